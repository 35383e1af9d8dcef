package simonton.utils;

import java.util.PriorityQueue;

/*
 * Stand-in for a kNN library that can't be had here: the points that one MyTree search found,
 * handed out farthest first.
 */
public class Cluster {
    private final PriorityQueue<Point> points = new PriorityQueue<>(
            (p, q) -> Double.compare(q.if_, p.if_));

    /**
     * A feature point with the object it carries.
     */
    public static class Point {
        /** The object carried with the point. */
        public Object do_;
        /** Distance from the searched point, set by the search. */
        public double if_;
        final double[] features;

        public Point(Object value, double[] features) {
            this.do_ = value;
            this.features = features;
        }
    }

    /**
     * Number of points held.
     */
    public int for_() {
        return points.size();
    }

    /**
     * Takes out the farthest point held.
     */
    public Point a() {
        return points.poll();
    }

    Point farthest() {
        return points.peek();
    }

    void add(Point point) {
        points.add(point);
    }
}
