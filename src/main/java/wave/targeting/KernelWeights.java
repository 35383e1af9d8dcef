package wave.targeting;

/*
 * How the kNN searches measure closeness between two feature points. Every feature counts the
 * same, so one object serves trees of any number of features.
 */
public class KernelWeights {
    /**
     * Euclidean distance over the features of a.
     */
    public double distance(double[] a, double[] b) {
        double sum = 0.0;
        for (int i = 0; i < a.length; i++) {
            sum += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return Math.sqrt(sum);
    }
}
