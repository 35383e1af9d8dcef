package wave.targeting;

/*
 * Angles and distances on the battlefield, in Robocode's frame: angles in degrees, 0 is +y
 * (north) and they grow clockwise, so the sine of a bearing gives the x offset and the cosine
 * the y offset.
 */
public final class Geometry {
    private Geometry() {
    }

    public static double sin(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    public static double cos(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    /**
     * Compass bearing in [0, 360) from (x1, y1) to (x2, y2).
     */
    public static double absoluteBearing(double x1, double y1, double x2, double y2) {
        double bearing = Math.toDegrees(Math.atan2(x2 - x1, y2 - y1));
        return (bearing < 0) ? bearing + 360 : bearing;
    }

    /**
     * Maps the angle into (-180, 180].
     */
    public static double normalizeRelative(double angle) {
        angle %= 360;
        if (angle > 180) {
            return angle - 360;
        }
        return (angle <= -180) ? angle + 360 : angle;
    }

    public static double distance(double x1, double y1, double x2, double y2) {
        return Math.sqrt(distanceSq(x1, y1, x2, y2));
    }

    public static double distanceSq(double x1, double y1, double x2, double y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }
}
