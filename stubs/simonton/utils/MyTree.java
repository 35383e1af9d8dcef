package simonton.utils;

import java.util.ArrayList;
import java.util.List;

import wave.targeting.KernelWeights;

/*
 * Stand-in for a kNN tree from a library that can't be had here. It searches exhaustively, so
 * the layout settings that a real tree takes are accepted and not used.
 */
public class MyTree {
    private final List<Cluster.Point> points = new ArrayList<>();

    public MyTree(int dims, int bucketSize, double unused, int unusedToo) {
    }

    /**
     * Adds a point.
     */
    public void a(Cluster.Point point) {
        points.add(point);
    }

    /**
     * The count points nearest to point by weights (all of them while fewer are held).
     */
    public Cluster a(double[] point, int count, KernelWeights weights) {
        Cluster nearest = new Cluster();
        for (Cluster.Point p : points) {
            double distance = weights.distance(point, p.features);
            if (nearest.for_() < count || distance < nearest.farthest().if_) {
                Cluster.Point found = new Cluster.Point(p.do_, p.features);
                found.if_ = distance;
                nearest.add(found);
                if (nearest.for_() > count) {
                    nearest.a();
                }
            }
        }
        return nearest;
    }
}
