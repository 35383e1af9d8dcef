package wave.targeting;

import apv.MovSim;

import java.awt.Color;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

import simonton.utils.Cluster;
import simonton.utils.MyTree;

/*
 * Aims at an opponent by looking up situations similar to the current one in
 * its logged movement (kNN searches) and replaying the movement that followed
 * them to find firing angles.
 */
public class WaveTargeter {
    private TeamRobot robot;
    String name;

    private final boolean verbose = false;

    private MovSim movementSim = new MovSim();

    private int gapTicks = 0;

    private int misses = 0;
    /**
     * The length reset trims the log down to; onScan never trims it.
     */
    private int maxLogSize = 2400000;

    private int searchSize = 200;
    private int maxCandidates = 200;
    private int secondCheck = 100;

    private int firstCheck = 10;

    /**
     * Arms: 0 is best primary overall, 1 best of the first 100, 2 best of the first 10, 3 best
     * secondary overall, 4 best of the first 10 secondary.
     */
    private int armCount = 5;
    private boolean useSecondary = true;
    private long[] armHits = new long[armCount];

    /**
     * Hits counted per arm, used to pick the arm to fire with.
     */
    private double[] hitScores = { 0.0, 0.0, 0.0, 0.0, 0.0 };

    /**
     * Our list of bullet waves which have been fired.
     */
    private ArrayList bulletWaves;

    private int secondarySearch = 100;
    private int secondaryMax = 100;

    private int topCount = 10;

    private double botWidth = 25.0;

    private static int primaryDims = 10;
    private static int secondaryDims = 14;

    // Current feature values; the primary tree uses the first primaryDims of them.
    private double[] features = new double[secondaryDims];

    // kNN trees over the logged snapshots
    private MyTree primaryTree = new MyTree(primaryDims, 20, 1.0, 1000);
    private MyTree secondaryTree = new MyTree(secondaryDims, 20, 1.0,
            1000);

    // these just store the data points to add
    private Queue primaryQueue = new LinkedList();
    /**
     * A point reaches its tree only once more than maxPoints newer points are queued behind it. So
     * every searchable snapshot already has at least 20 later snapshots logged for the replay to
     * walk. Reset drops whatever is still queued, and those points never reach a tree.
     */
    private Queue secondaryQueue = new LinkedList();

    // and the max number of points held back in these queues
    private int maxPoints = 20;

    private KernelWeights weights = new KernelWeights();

    /** Pointer to the oldest snapshot. */
    public Snapshot oldestWave;
    /** Pointer to the newest snapshot. */
    public Snapshot newestWave;

    /** Number of snapshots recorded. */
    public int waveCount = 0;

    public double flattenerWeight = 0.0;
    public double energyDrop = 0.0;
    public double prevDirection = 0;
    public double recentHitRate = 0.0;

    /**
     * The lastNonZeroVelocity is always non-zero, even if the velocity was ever
     * zero in the past.
     */
    private double lastNonZeroVelocity = 1.0;
    /** Time when the velocity last changed. */
    private long lastChangeTime = 0;
    /** Time when we last saw a reversal or a stop. */
    private long lastDirChangeTime = 0;
    /** Ticks between the last two reversals or stops, capped at 40, scaled to [0,1]. */
    private double lastDirFactor = 0.0;
    private double prevVelocity;
    private double prevHeading;

    public double tiltFactor = 0.0;

    /**
     * Robot time at which relative time was last restarted.
     */
    long timeOffset = 0;

    double bulletPower = 3.0;

    private long lastEventTime = 0;

    private double fieldWidth;
    private double fieldHeight;

    private double angleTolerance = 0.0;

	double quarterTurn = (Math.PI / 2);

	 double wallMargin = 18;
	 double bottomMargin = wallMargin;
	 double leftMargin = wallMargin;
	 /**
	  * Bounds for an 800 by 600 field with an 18-unit margin. Only escapeWallDistance uses them;
	  * the rest reads the field size from the robot.
	  */
	 double topBound = 600-wallMargin;
	 double rightBound = 800-wallMargin;

    

    private final class Snapshot {
        public double x = 0.0;
        public double y = 0.0;
        public double heading = 0.0;
        public double direction = 0.0;
        /**
         * 404 marks a factor that was never measured. directAimOffset treats anything above 400 as
         * unset, so measured factors must stay below that.
         */
        public double factor = 404.0;
        public long time = 0;
        public boolean hasFired = false;
        public Snapshot prev;
        public Snapshot next;

        public Snapshot(double x, double y, double heading, long time) {
            this.x = x;
            this.y = y;
            this.heading = heading;
            this.time = time;
        }
    } // End inner class Snapshot

    private final class BulletWave {
        public long fireTime;
        public double power;
        public double speed;
        public double originX;
        public double originY;
        public double[] angles;
        public Snapshot sourceSnapshot;
        /**
         * Real waves score hits for the arms; other waves record how far the
         * enemy ended up from the source snapshot's angle.
         */
        public boolean isReal = true;

        public BulletWave(long fTime, double power, double firedX,
                double firedY, double[] angles) {
            this.power = power;
            // Robocode bullet speed: power 3 gives 11, power 0.1 gives 19.7.
            this.speed = 20 - 3 * this.power;
            this.fireTime = fTime;
            this.originX = firedX;
            this.originY = firedY;
            this.angles = angles;
        }
    } // End inner class BulletWave

    public WaveTargeter(TeamRobot robot, String name) {

        this.robot = robot;
        this.name = name;

        this.fieldWidth = this.robot.getBattleFieldWidth();
        this.fieldHeight = this.robot.getBattleFieldHeight();

        bulletWaves = new ArrayList();

    }

    public long getWaveCount() {
        return waveCount;
    }

    /**
     * Clears pending waves and queued points and trims the movement log.
     */
    public void reset() {
        this.bulletWaves.clear();
        primaryQueue.clear();
        secondaryQueue.clear();

        robot.out.println("Log size=" + waveCount);

        // An empty log has no oldestWave to trim.
        if (waveCount == 0)
            return;

        while (waveCount > maxLogSize) {
            this.oldestWave = oldestWave.next;
            waveCount--;
        }

        // Cuts the back link so dropped snapshots are no longer reachable from the log.
        this.oldestWave.prev = null;
    }

    ////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////
    //                       ON ENEMY SCANNED                         //
    ////////////////////////////////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////
    public void onScan(ScannedRobotEvent event) {
    	// Ticks since timeOffset. lastEventTime and the snapshot times all use this same relative
    	// clock.
    	long relTime = robot.getTime() - this.timeOffset;
        ////////////////////////////////////////////////////////
        // 1. RESET TIME
        // Count the ticks missed between scans.
        if (relTime - lastEventTime > 1) {
        	// Adds the ticks with no scan: a gap from relative 10 to 14 adds 3.
        	gapTicks += relTime - lastEventTime - 1;
        }

        // After a long gap or a jump back in time, restart the relative time.
        if (relTime - lastEventTime > 20 || relTime < lastEventTime) {
            this.timeOffset = robot.getTime();
            this.lastChangeTime = 0;
        }

        long elapsed = robot.getTime() - this.timeOffset;
        ////////////////////////////////////////////////////////
        // 2. BASIC MOVEMENT STATS
        double distance = event.getDistance();
        double velocity = event.getVelocity();
        // Robocode angles are degrees clockwise from north, so this is the absolute bearing in [0,
        // 360). The sine then gives the x offset and the cosine the y offset.
        double absBearing = (robot.getHeading() + event.getBearing()) % 360;
        if (absBearing < 0) {
            absBearing += 360;
        }

        double enemyX = robot.getX() + distance * Geometry.sin(absBearing);
        double enemyY = robot.getY() + distance * Geometry.cos(absBearing);

        ////////////////////////////////////////////////////////
        // 3. ARM UPDATES
        // Update any arms or waves?
        long time = robot.getTime();
        Iterator iterator = this.bulletWaves.iterator();
        while (iterator.hasNext()) {
            BulletWave wave = (BulletWave) iterator.next();
            // Arrival test: the radius travelled so far, counting one tick less than elapsed,
            // against the enemy's current distance from this robot. At power 3 (speed 11), a wave
            // fired at tick 100 reaches 429 at tick 140.
            if ((time - wave.fireTime - 1) * wave.speed >= distance) {
                // The wave has hit or passed the enemy.

                double angle = Geometry.absoluteBearing(wave.originX,
                        wave.originY, enemyX, enemyY);

                if (wave.isReal) {
                    // Real wave. Update the arm information and delete it.
                    // Hit tolerance in degrees is the bot width over the distance: 25 at 400
                    // gives about 3.6 degrees. Arms without an angle hold values of 1000 or
                    // more and never score.
                    double hitTolerance = Math.toDegrees(this.botWidth / distance);
                    for (int i = 0; i < wave.angles.length; i++) {
                        if (wave.angles[i] < 1000.0
                                && Math
                                        .abs(Geometry
                                                .normalizeRelative(angle
                                                        - wave.angles[i])) < hitTolerance) {
                            this.hitScores[i] += 1.0;
                        }
                    }
                } else {
                    // Not real. Just track how far from the hit we would have
                    // been.
                    double maxGF = Math.toDegrees(Math.asin(8.0 / wave.speed));
                    wave.sourceSnapshot.factor = Geometry.normalizeRelative(angle
                            - Geometry.absoluteBearing(wave.originX,
                            wave.originY, wave.sourceSnapshot.x, wave.sourceSnapshot.y))
                            / maxGF;
                }

                iterator.remove();
            }
        }

        ////////////////////////////////////////////////////////
        // 4. SNAPSHOT ME
        this.lastNonZeroVelocity = (velocity == 0) ? this.lastNonZeroVelocity
                : velocity;

        // A bot moving backwards is really heading the opposite way.
        double heading = (this.lastNonZeroVelocity < 0) ? (event.getHeading() + 180) % 360
                : event.getHeading();
        Snapshot snap = new Snapshot(enemyX, enemyY, heading, elapsed);

        // Ticks since the velocity last changed, capped at 40.
        if (velocity != this.prevVelocity) {
            this.lastChangeTime = elapsed;
        }
        // 10 ticks since the velocity changed gives 0.25; 40 or more gives 1.
        double changeFactor = Math.max(0.0,
                Math.min(40.0, elapsed - this.lastChangeTime)) / 40.0;

        // Direction change factor. 0 = just changed, 1 = not just
        // changed
        if (velocity * this.prevVelocity < 0 || velocity == 0) {
            // A stop counts as a change on every tick spent stopped. A reversal 20 ticks after the
            // previous one gives 0.5.
            this.lastDirFactor = Math.min(40.0, elapsed - this.lastDirChangeTime)
                    / 40.0;
            this.lastDirChangeTime = elapsed;
        }

        double lateralVelocity = Math.abs(velocity
                * Math.sin(event.getHeadingRadians()
                        - event.getBearingRadians() + robot.getHeadingRadians()))
                / 8; // Max 8

        double inverseTiltFactor = (this.tiltFactor + 1.0) / 2;

        // Scaled by 800 but capped at 8000, so this runs from 0 to 10: a distance of 400 gives
        // 0.5.
        double distanceFactor = Math.min(8000, event.getDistance()) / 800;

        double gunHeatScaler = Math.min(1.5, robot.getGunHeat()) / 1.5;

        double accelerationFactor = (Math.min(2,
                Math.max(-1, Math.abs(velocity) - Math.abs(this.prevVelocity))) + 1) / 3;
        // Must come after the change and direction factors above, which compare against the
        // previous scan's velocity.
        this.prevVelocity = velocity;

        // Where we are:  bearing Factor  (on [0,1])
        double bearingFactor = Math.abs(Geometry.normalizeRelative(heading
                - robot.getHeading() - event.getBearing()))
                / 180;

        // Sign of the enemy heading relative to the line from us to it.
        double direction = (Geometry.normalizeRelative(heading
                - robot.getHeading() - event.getBearing()) < 0) ? -1 : 1;
        snap.direction = direction;

        // Signed turn since the last scan, scaled by 10 degrees.
        double headingDelta = 0.0;
        if (elapsed > 0) {
            // Only the size of the turn is used, signed by direction. So headingFactor is 0.5 when
            // not turning, and 1 or 0 at a 10-degree turn.
            headingDelta = (Math.abs(Geometry.normalizeRelative(this.prevHeading
                    - event.getHeading())) / 10.0)
                    * direction;
        }
        double headingFactor = (headingDelta + 1.0) / 2.0;
        // Stores the raw event heading, not the flipped one, to match the turn measured above.
        this.prevHeading = event.getHeading();

        double maxWallDistance = 400.0;
        double xWallDistance;
        double yWallDistance;
        double wallProximity;
        // Distance along the heading to the top or bottom wall. Exactly 90 or 270 is skipped
        // because its cosine is 0. For y = 300 on a 600-high field at heading 60, it is 300 / 0.5
        // = 600.
        if (heading != 90.0 && heading != 270.0) {
            if (heading < 90 || heading > 270) { // Moving towards the top wall
                yWallDistance = (this.fieldHeight - enemyY)
                        / Geometry.cos(heading);
            } else {
                yWallDistance = enemyY
                        / Geometry.cos(heading - 180.0);
            }
        } else {
            yWallDistance = Double.POSITIVE_INFINITY;
        }

        if (heading != 180.0 && heading != 0.0) {
            if (heading < 180.0) { // Moving towards the right wall
                xWallDistance = (this.fieldWidth - enemyX)
                        / Geometry.cos(heading - 90.0);
            } else {
                xWallDistance = enemyX
                        / Geometry.cos((heading - 180.0) - 90.0);
            }
        } else {
            xWallDistance = Double.POSITIVE_INFINITY;
        }

        // 1 at a wall and 0 at 400 or more: a nearest wall 100 ahead gives 0.75.
        wallProximity = 1.0
                - Math.min(Math.min(yWallDistance, xWallDistance),
                        maxWallDistance) / maxWallDistance;

        // FEATURES FOR REVERSE HEADING
        double reverseWallProximity;
        double reverseHeading = (heading + 180) % 360;
        if (reverseHeading < 0)
            reverseHeading += 360;
        if (reverseHeading != 90.0 && reverseHeading != 270.0) {
            if (reverseHeading < 90.0 || reverseHeading > 270.0) { // Moving towards the top wall
                yWallDistance = (this.fieldHeight - enemyY)
                        / Geometry.cos(reverseHeading);
            } else {
                yWallDistance = enemyY / Geometry.cos(reverseHeading - 180.0);
            }
        } else {
            yWallDistance = Double.POSITIVE_INFINITY;
        }

        if (reverseHeading != 180.0 && reverseHeading != 0.0) {
            if (reverseHeading < 180.0) { // Moving towards the right wall
                xWallDistance = (this.fieldWidth - enemyX)
                        / Geometry.cos(reverseHeading - 90.0);
            } else {
                xWallDistance = enemyX
                        / Geometry.cos((reverseHeading - 180.0) - 90.0);
            }
        } else {
            xWallDistance = Double.POSITIVE_INFINITY;
        }

        reverseWallProximity = 1.0
                - Math.min(Math.min(yWallDistance, xWallDistance),
                        maxWallDistance) / maxWallDistance;

        // Side sign for the perpendicular headings; -1 when the relative heading is exactly 0.
        double sideSign = (Geometry.normalizeRelative(heading
                - robot.getHeading() - event.getBearing()) > 0) ? 1 : -1;

        // FEATURES FOR 90 DEGREES FROM HEADING
        double headingNinetyDegreesWallProximity;
        double headingNinetyDegrees = (heading - 90 * sideSign) % 360;
        if (headingNinetyDegrees < 0)
            headingNinetyDegrees += 360;
        if (headingNinetyDegrees != 90.0 && headingNinetyDegrees != 270.0) {
            if (headingNinetyDegrees < 90.0 || headingNinetyDegrees > 270.0) { // Moving towards the top wall
                yWallDistance = (this.fieldHeight - enemyY)
                        / Geometry.cos(headingNinetyDegrees);
            } else {
                yWallDistance = enemyY
                        / Geometry.cos(headingNinetyDegrees - 180.0);
            }
        } else {
            yWallDistance = Double.POSITIVE_INFINITY;
        }

        if (headingNinetyDegrees != 180.0 && headingNinetyDegrees != 0.0) {
            if (headingNinetyDegrees < 180.0) { // Moving towards the right wall
                xWallDistance = (this.fieldWidth - enemyX)
                        / Geometry.cos(headingNinetyDegrees - 90.0);
            } else {
                xWallDistance = enemyX
                        / Geometry.cos((headingNinetyDegrees - 180.0) - 90.0);
            }
        } else {
            xWallDistance = Double.POSITIVE_INFINITY;
        }

        headingNinetyDegreesWallProximity = 1.0
                - Math.min(Math.min(yWallDistance, xWallDistance),
                        maxWallDistance) / maxWallDistance;

        // FEATURES FOR -90 DEGREES FROM HEADING
        double headingNegativeNinetyDegreesWallProximity;
        double headingNegativeNinetyDegrees = (heading + 90 * sideSign) % 360;
        if (headingNegativeNinetyDegrees < 0)
            headingNegativeNinetyDegrees += 360;
        if (headingNegativeNinetyDegrees != 90.0
                && headingNegativeNinetyDegrees != 270.0) {
            if (headingNegativeNinetyDegrees < 90.0
                    || headingNegativeNinetyDegrees > 270.0) { // Moving towards the top wall
                yWallDistance = (this.fieldHeight - enemyY)
                        / Geometry.cos(headingNegativeNinetyDegrees);
            } else {
                yWallDistance = enemyY
                        / Geometry.cos(headingNegativeNinetyDegrees - 180.0);
            }
        } else {
            yWallDistance = Double.POSITIVE_INFINITY;
        }

        if (headingNegativeNinetyDegrees != 180.0
                && headingNegativeNinetyDegrees != 0.0) {
            if (headingNegativeNinetyDegrees < 180.0) { // Moving towards the right wall
                xWallDistance = (this.fieldWidth - enemyX)
                        / Geometry.cos(headingNegativeNinetyDegrees - 90.0);
            } else {
                xWallDistance = enemyX
                        / Geometry
                                .cos((headingNegativeNinetyDegrees - 180.0) - 90.0);
            }
        } else {
            xWallDistance = Double.POSITIVE_INFINITY;
        }

        headingNegativeNinetyDegreesWallProximity = 1.0
                - Math.min(Math.min(yWallDistance, xWallDistance),
                        maxWallDistance) / maxWallDistance;

        ///////////////////////////////////////////////////////////////
        // Append the snapshot to the movement log.
        if (waveCount == 0) {
            this.oldestWave = snap;
            this.newestWave = snap;
        } else {
            this.newestWave.next = snap;
            snap.prev = this.newestWave;
            this.newestWave = snap;
        }
        waveCount++;

        ///////////////////////////////////////////////////////////////
        // Displacement along the current heading over look-back spans of
        // 2, 4, ..., 128 ticks, clamped and scaled to [0,1].
        double advance2 = 0;
        double advance4 = 0;
        double advance8 = 0;
        double advance16 = 0;
        double advance32 = 0;
        double advance64 = 0;
        double advance128 = 0;
        if (waveCount > 1) {
            Snapshot other = this.newestWave;
            // elapsed now equals the newest snapshot's time, the same value it held before.
            elapsed = this.newestWave.time;

            int maxSpan = 128;
            double span = 2;
            int filledSpan = 0;
            // Walks back from the newest snapshot. Each older snapshot fills at most one span: the
            // first span whose threshold (2, 4, ... 128 ticks back) it meets. The walk ends at the
            // log start, at a time restart, or once the 128-tick span is filled. Spans never
            // reached keep 0, which differs from the scaled value for no movement (3/19 for the
            // 2-tick span).
            while (other.prev != null && (other = other.prev).time < elapsed
                    && filledSpan < maxSpan) {
                if (elapsed - other.time >= span) {
                    double travelled = Math.sqrt(square(other.x - snap.x)
                            + square(other.y - snap.y));
                    // This is the compass bearing of the move from the older position to the
                    // newest one, minus the current heading. Its cosine projects the distance
                    // travelled onto the heading, and is positive when the bot moved forward.
                    double angle = quarterTurn
                            - Math.atan2(snap.y - other.y, snap.x - other.x)
                            - Math.toRadians(snap.heading);
                    // span / (elapsed - other.time) scales the travel to the span
                    if (span == 2) {
                        // When the snapshot lies further back than the span, the travel is
                        // scaled down: 24 units over 3 ticks counts as 16 over the 2-tick span.
                        // At exactly 2 ticks and 16 units forward it is (16 + 3) / 19 = 1.
                        advance2 = (Math.min(16.0, Math.max(-3.0, travelled
                                * (span / (elapsed - other.time) * Math.cos(angle)))) + 3.0) / 19.0;
                        filledSpan = 2;
                        span = 4;
                    } else if (span == 4) {
                        advance4 = (Math.min(32.0, Math.max(-10.0, travelled
                                * (span / (elapsed - other.time) * Math.cos(angle)))) + 10.0) / 42.0;
                        filledSpan = 4;
                        span = 8;
                    } else if (span == 8) {
                        advance8 = (Math.min(64.0, Math.max(-36.0, travelled
                                * (span / (elapsed - other.time) * Math.cos(angle)))) + 36.0) / 100.0;
                        filledSpan = 8;
                        span = 16;
                    } else if (span == 16) {
                        advance16 = (Math.min(128.0, Math.max(-100.0, travelled
                                * (span / (elapsed - other.time) * Math.cos(angle)))) + 100.0) / 228.0;
                        filledSpan = 16;
                        span = 32;
                    } else if (span == 32) {
                        advance32 = (Math.min(256.0, Math.max(-228.0, travelled
                                * (span / (elapsed - other.time) * Math.cos(angle)))) + 228.0) / 484.0;
                        filledSpan = 32;
                        span = 64;
                    } else if (span == 64) {
                        advance64 = (Math.min(512.0, Math.max(-484.0, travelled
                                * (span / (elapsed - other.time) * Math.cos(angle)))) + 484.0) / 996.0;
                        filledSpan = 64;
                        span = 128;
                    } else if (span == 128) {
                        advance128 = (Math.min(1024.0, Math.max(-996.0, travelled
                                * (span / (elapsed - other.time) * Math.cos(angle)))) + 996.0) / 2020.0;
                        filledSpan = 128;
                        span = 0;
                    }
                }
            }
        }

        ///////////////////////////////////////////////////////////////
        // Fill the feature array
        int index = 0;
        // Order matters here. The first primaryDims (10) entries, up to advance8, form the
        // primary point. The four longer spans only reach the secondary tree.
        this.features[index++] = distanceFactor;
        this.features[index++] = bearingFactor;
        this.features[index++] = Math.abs(velocity) / 8.0;
        this.features[index++] = wallProximity;
        this.features[index++] = reverseWallProximity;
        this.features[index++] = changeFactor;
        this.features[index++] = (direction + 1) / 2.0;
        this.features[index++] = advance2;
        this.features[index++] = advance4;
        this.features[index++] = advance8;
        this.features[index++] = advance16;
        this.features[index++] = advance32;
        this.features[index++] = advance64;
        this.features[index++] = advance128;

        ////////////////////////////////////////////////////////////////////////////
        // PRIMARY
        ////////////////////////////////////////////////////////////////////////////
        double[] pfeat = new double[primaryDims];
        for (int i = 0; i < primaryDims; i++) {
            pfeat[i] = this.features[i];
        }

        // The point carries the snapshot itself, and a match is later replayed by following that
        // snapshot's next links.
        Cluster.Point point = new Cluster.Point(snap, pfeat);
        primaryQueue.add(point);

        // Points enter the tree once more than maxPoints are queued.
        while (primaryQueue.size() > maxPoints) {
            primaryTree.a((Cluster.Point) primaryQueue
                    .poll());
        }

        ////////////////////////////////////////////////////////////////////////////
        // SECONDARY
        ////////////////////////////////////////////////////////////////////////////

        if (useSecondary) {
            double[] sfeat = new double[secondaryDims];
            for (int i = 0; i < secondaryDims; i++) {
                sfeat[i] = this.features[i];
            }

            Cluster.Point secPoint = new Cluster.Point(snap, sfeat);
            secondaryQueue.add(secPoint);

            // Points enter the tree once more than maxPoints are queued.
            while (secondaryQueue.size() > maxPoints) {
                secondaryTree.a((Cluster.Point) secondaryQueue
                        .poll());
            }
        }

        lastEventTime = elapsed;
    }

    public void onRoundStart() {
    }

    /**
     * Return a firing angle to use.
     */
    public double getAimOffset(double x, double y) {
        // Can't do anything if we aren't scanned.
        if (newestWave == null)
            return 10000.0;

        ////////////////////////////////////////////////////////////////////////////
        // 0. Initialise
        double[] aimOffsets = { 10000.0, 10000.0, 10000.0, 10000.0, 10000.0 };

        ////////////////////////////////////////////////////////////////////////////
        // 1. Primary kernel density query

        double[] arms = { 0.0, 0.0, 0.0, 0.0, 0.0 };
        double absBearing = Geometry.absoluteBearing(x, y, newestWave.x,
                newestWave.y);

        double[] pfeat = new double[primaryDims];
        for (int i = 0; i < primaryDims; i++)
            pfeat[i] = this.features[i];

        Cluster cluster = primaryTree.a(pfeat, this.searchSize, weights);
        // Queue up the closest snapshots, nearest first.
        int matchCount = cluster.for_();

        Snapshot[] matches = new Snapshot[matchCount];
        double[] distances = new double[matchCount];
        for (int i = matchCount - 1; i >= 0; i--) {
            Cluster.Point next = cluster.a();
            distances[i] = next.if_;
            matches[i] = (Snapshot) next.do_;
        }

        double[][] candidates = new double[matchCount][4];
        // col 1: offset
        // col 2: half width
        // col 3: "score" (sum of kernel weights)
        // col 4: kernel weight

        double maxCandWeight = 0.0;
        int maxCand = 0;

        for (int i = 0; i < matchCount; i++) {
            // Unfilled rows keep 1000, so the pairing loop's "< 1000" test skips them.
            candidates[i][0] = 1000.0;
        }

        int candIndex = 0;
        // At most maxCandidates (200) simulations produce candidates; failed simulations don't
        // count toward that limit.
        for (int i = 0; i < matchCount && candIndex < maxCandidates; i++) {
            double finalAngle = simulateHitAngle(matches[i], x, y, false);
            if (finalAngle < 1000.0) {
                // Consider adding it as a candidate.
                double offset = Geometry.normalizeRelative(finalAngle
                        - absBearing);
                candidates[candIndex][0] = offset;
                // angleTolerance is set as a side effect of the simulateHitAngle call just above,
                // so it must be read before the next simulation. It is 25 units seen from the hit
                // distance, about 3.6 degrees at 400.
                candidates[candIndex][1] = angleTolerance;

                // Each candidate starts with a score of 1 for itself and a weight of 1 that it
                // lends to its neighbours.
                candidates[candIndex][2] = 1;
                candidates[candIndex][3] = 1;

                // Consider this angle as a block candidate.
                for (int j = 0; j < candIndex; j++) {
                    if (!(candidates[j][0] < 1000.0)) {
                        // reject, an nonexistent bucket
                        continue;
                    }

                    // Scoring is two-way. The earlier candidate gains when it lies within the new
                    // candidate's width, and the new candidate gains when it lies within the
                    // earlier one's width. If no pair ever matches, maxCand stays 0 and the first
                    // candidate becomes arm 0.
                    if (Math.abs(candidates[j][0] - candidates[candIndex][0]) < angleTolerance) {
                        candidates[j][2] += candidates[candIndex][3];
                        if (candidates[j][2] > maxCandWeight) {
                            maxCandWeight = candidates[j][2];
                            maxCand = j;
                        }
                    }

                    if (Math.abs(candidates[candIndex][0] - candidates[j][0]) < candidates[j][1]) {
                        candidates[candIndex][2] += candidates[j][3];
                        if (candidates[candIndex][2] > maxCandWeight) {
                            maxCandWeight = candidates[candIndex][2];
                            maxCand = candIndex;
                        }
                    }
                }

                candIndex++;

                // After firstCheck candidates, find the best of the first topCount.
                if (candIndex == firstCheck) {
                    double bestWeight = 0.0;
                    int best = 0;

                    for (int c = 0; c < this.topCount; c++) {
                        if (candidates[c][2] > bestWeight) {
                            bestWeight = candidates[c][2];
                            best = c;
                        }
                    }

                    aimOffsets[2] = candidates[best][0];
                    arms[2] = bestWeight / firstCheck;
                }
                // After secondCheck candidates, find the best candidate.
                else if (candIndex == this.secondCheck) {
                    double bestWeight = 0.0;
                    int best = 0;

                    for (int c = 0; c < this.secondCheck; c++) {
                        if (candidates[c][2] > bestWeight) {
                            bestWeight = candidates[c][2];
                            best = c;
                        }
                    }

                    aimOffsets[1] = candidates[best][0];
                    arms[1] = bestWeight / firstCheck;
                }
            }
        }

        // Find the best aiming offset over all.
        if (candIndex>0) {
        	// Arm 0 is the best candidate over all. A score of 30 over 100 candidates gives a
        	// weight of 0.6.
        	arms[0] = maxCandWeight / candIndex * 2.0;
        	aimOffsets[0] = candidates[maxCand][0];
        }

        ////////////////////////////////////////////////////////////////////////////
        // 3. Secondary kernel density query
        if (this.useSecondary) {
            double[] sfeat = new double[secondaryDims];
            for (int i = 0; i < secondaryDims; i++) {
                sfeat[i] = this.features[i];
            }

            Cluster cluster2 = secondaryTree.a(
                    sfeat, this.secondarySearch, weights);

            int matchCount2 = cluster2.for_();

            Snapshot[] matches2 = new Snapshot[matchCount2];
            double[] distances2 = new double[matchCount2];
            for (int i = matchCount2 - 1; i >= 0; i--) {
                Cluster.Point next = cluster2.a();
                distances2[i] = next.if_;
                matches2[i] = (Snapshot) next.do_;
            }

            double[][] candidates2 = new double[matchCount2][4];

            double maxCandWeight2 = 0.0;
            int maxCand2 = 0;

            for (int i = 0; i < matchCount2; i++) {
                candidates2[i][0] = 1000.0;
            }

            int candIndex2 = 0;
            for (int i = 0; i < matchCount2 && candIndex2 < this.secondaryMax; i++) {
                double finalAngle = simulateHitAngle(matches2[i], x, y, false);

                if (finalAngle < 1000.0) {

                    // Consider adding it as a candidate.
                    double offset = Geometry.normalizeRelative(finalAngle
                            - absBearing);
                    candidates2[candIndex2][0] = offset;
                    candidates2[candIndex2][1] = angleTolerance;

                    candidates2[candIndex2][2] = 1.0;
                    candidates2[candIndex2][3] = 1.0;

                    // Consider this angle as a block candidate.
                    for (int j = 0; j < candIndex2; j++) {
                        if (!(candidates2[j][0] < 1000.0)) {
                            // reject, an nonexistent bucket
                            continue;
                        }

                        if (Math.abs(candidates2[j][0] - candidates2[candIndex2][0]) < angleTolerance) {
                            candidates2[j][2] += candidates2[candIndex2][3];
                            if (candidates2[j][2] > maxCandWeight2) {
                                maxCandWeight2 = candidates2[j][2];
                                maxCand2 = j;

                            }
                        }

                        if (Math.abs(candidates2[candIndex2][0] - candidates2[j][0]) < candidates2[j][1]) {
                            candidates2[candIndex2][2] += candidates2[j][3];
                            if (candidates2[candIndex2][2] > maxCandWeight2) {
                                maxCandWeight2 = candidates2[candIndex2][2];
                                maxCand2 = candIndex2;
                            }
                        }
                    }
                    candIndex2++;

                    // After topCount candidates, find the best candidate.
                    if (candIndex2 == this.topCount) {
                        double bestWeight = 0.0;
                        int best = 0;

                        for (int c = 0; c < this.topCount; c++) {
                            if (candidates2[c][2] > bestWeight) {
                                bestWeight = candidates2[c][2];
                                best = c;
                            }
                        }

                        aimOffsets[4] = candidates2[best][0];
                        arms[4] = bestWeight / this.topCount;
                    }
                }
            }

            // Find the best aiming offset over all.
            if (candIndex2 > 0) {
                aimOffsets[3] = candidates2[maxCand2][0];
                arms[3] = maxCandWeight2 / candIndex2;
            }
        }

        ////////////////////////////////////////////////////////////////////////////
        // 4. Arm Selection

        // Make sure at least one arm found an angle.
        boolean hit = false;

        for (double aim : aimOffsets) {
            if (aim < 1000.0) {
                hit = true;
            }
        }

        // Reached only when every arm lacks an angle; it is counted as a miss.
        if (!hit) {
            this.misses++;
            return (10000.0);
        }

        // Pick the best arm. This introduces a bias toward the first arm.
        int bestArm = 0;
        // An arm with an angle replaces one without; else the strict comparison keeps the lowest
        // index on ties.
        for (int i = 1; i < aimOffsets.length; i++) {
            if (aimOffsets[i] < 1000.0 && (aimOffsets[bestArm] >= 1000.0
                    || this.hitScores[i] > this.hitScores[bestArm])) {
                bestArm = i;
            }
        }

        // Counts how often each arm was chosen.
        this.armHits[bestArm]++;

        // Convert relative bearings into absolute bearings.
        for (int i = 0; i < aimOffsets.length; i++) {
            // Sentinel offsets of 10000 stay above 1000 after the bearing is added. So the later
            // "< 1000" checks, in scoring and in painting, still skip arms with no angle.
            aimOffsets[i] += absBearing;
        }

        // If the gun is about to fire, track the angles of all arms as a wave.
        if (robot.getGunHeat() <= robot.getGunCoolingRate()) {
            BulletWave bulletWave = new BulletWave(robot.getTime(),
                    this.bulletPower, x, y, aimOffsets);
            this.bulletWaves.add(bulletWave);
            // The wave remembers the snapshot it was aimed from.
            bulletWave.sourceSnapshot = this.newestWave;
            this.newestWave.hasFired = true;
        }

        return (aimOffsets[bestArm]);
    }

    /**
     * Replays the movement logged after target from a virtual shooter and returns the absolute
     * angle from (x, y), in degrees, to where a bullet fired now would meet it. Returns positive
     * infinity when the path runs out or ends near a wall. With opposite set, the path is turned
     * half a turn and the result reflected across reverseAngle.
     */
    private double simulateHitAngle(Snapshot target, double x, double y, boolean opposite) {
        this.angleTolerance = 0.0;

        Snapshot step = target;

        // Replay the movement that followed the matched snapshot from the enemy's
        // current position and find when a bullet fired now would reach it. If that
        // point lies inside the field, its angle is a candidate.
        double eventDistance = Geometry.distance(this.newestWave.x, this.newestWave.y, x, y);
        double angleToMe = Geometry.absoluteBearing(this.newestWave.x, this.newestWave.y, x, y);

        double reverseAngle = angleToMe + 180;
        double offset = target.heading - this.newestWave.heading;

        if (opposite) {
            offset += 180;
        }

        // Places a virtual shooter as far from the matched snapshot as we are from the enemy now,
        // in our direction rotated by the heading difference.
        double shooterX = target.x + eventDistance
                * Geometry.sin(angleToMe + offset);
        double shooterY = target.y + eventDistance
                * Geometry.cos(angleToMe + offset);

        // The bullet radius grows by one bullet speed per logged snapshot, not per tick. It is
        // already two speeds at the first snapshot checked: 22, then 33, at power 3.
        double trialDistance = (20 - 3 * this.bulletPower);

        while ((step = step.next) != null
                && step.time >= target.time) {
            trialDistance += (20 - 3 * this.bulletPower);

            double distanceSq = Geometry.distanceSq(shooterX, shooterY,
                    step.x, step.y);

            if (square(trialDistance) >= distanceSq) {
                double finalDistance = Math.sqrt(distanceSq);
                // Removing the offset turns the recorded bearing back into our frame. The same
                // distance is then laid out from (x, y).
                double bearing = Geometry.absoluteBearing(shooterX, shooterY, step.x,
                        step.y)
                        - offset;

                if (opposite) {
                    bearing = 2 * (reverseAngle) - bearing;
                }

                double finalX = x + finalDistance
                        * Geometry.sin(bearing);
                double finalY = y + finalDistance
                        * Geometry.cos(bearing);

                // wallMargin, 18 units, is half a robot's size. An end point closer to a wall rejects
                // the whole path.
                if (finalX < this.wallMargin
                        || finalX > this.fieldWidth - this.wallMargin
                        || finalY < this.wallMargin
                        || finalY > this.fieldHeight - this.wallMargin) {
                    // (x,y) is a wallhit. Ignore.
                    return Double.POSITIVE_INFINITY;
                }

                this.angleTolerance = Math.toDegrees(this.botWidth
                        / finalDistance);
                // % keeps the sign, so negative bearings stay negative. Callers normalize the
                // result relative to absBearing.
                return (bearing % 360.0);
            }
        }

        // The bullet didn't hit. Ignore this stat.
        return Double.POSITIVE_INFINITY;
    }

    private double directAimOffset(Snapshot target, double x, double y) {
        // Don't aim if the recorded factor is unset.
        if (target.factor > 400.0) {
            return 10000.0;
        }

        this.angleTolerance = 0.0;

        double bulletSpeed = (20 - 3 * this.bulletPower);
        double eventDistance = Geometry.distance(this.newestWave.x, this.newestWave.y, x, y);
        double aimOffset = Geometry.absoluteBearing(this.newestWave.x, this.newestWave.y, x, y)
                + 180 + Math.toDegrees(Math.asin(8.0 / bulletSpeed))
                * target.factor * this.newestWave.direction;

        this.angleTolerance = Math.toDegrees(this.botWidth / eventDistance);
        return (aimOffset % 360.0);
    }

    /**
     * Paints any firing waves on the robot.
     */
    public void paintWaves(Graphics2D g) {
        g.setColor(Color.RED);

        Iterator it = this.bulletWaves.iterator();
        while (it.hasNext()) {
            BulletWave wave = (BulletWave) it.next();
            // Same radius as the arrival test in onScan.
            double dist = (robot.getTime() - wave.fireTime - 1) * wave.speed;
            g.setColor(Color.RED);
            for (int i = 0; i < wave.angles.length; i++) {
                if (wave.angles[i] < 1000.0) {
                    g.drawLine((int) wave.originX, (int) wave.originY, (int) (wave.originX + Geometry
                            .sin(wave.angles[i])
                            * dist), (int) (wave.originY + Geometry
                            .cos(wave.angles[i])
                            * dist));
                    // The first angle drawn is red and later ones darker; the color resets for
                    // each wave.
                    g.setColor(Color.RED.darker().darker());
                }
            }
        }
    }

    /**
     * Shannon entropy in bits of x, taken as weights over their sum; zero entries add nothing.
     * {1,1} gives 1, {1,1,1,1} gives 2, and all-zero input gives 0.
     */
    public static final double entropy(double[] x) {
        double sum = 0.0;
        for (int j = 0; j < x.length; j++) {
            sum += x[j];
        }

        double n = 0.0;
        for (int j = 0; j < x.length; j++) {
            if (x[j] != 0) {
                n += -x[j] / sum * Math.log(x[j] / sum) / Math.log(2);
            }
        }

        return n;
    }

    public static final double log2(int n) {
        return Math.log(n) / Math.log(2);
    }

    /**
     * Smallest wallEscape result over the four walls, in radians, using the robot's own position
     * and the fixed bounds. Each wall's bearing is turned a further quarter turn.
     */
    double escapeWallDistance(double radius, double bearing, int direction) {
        return Math.min(Math.min(Math.min(wallEscape(topBound - robot.getY(), radius, bearing-quarterTurn, direction),
                wallEscape(rightBound - robot.getX(), radius, bearing+Math.PI, direction)),
                wallEscape(robot.getY() - bottomMargin, radius, bearing+quarterTurn, direction)),
                wallEscape(robot.getX() - leftMargin, radius, bearing, direction));
    }
    double wallEscape(double wallDistance, double radius, double bearing, int direction) {
        // A wall farther away than radius cannot be reached and gives infinity. If all four walls
        // are out of reach, the result is infinity.
        if (radius <= wallDistance) return Double.POSITIVE_INFINITY;
        return normalizeRadians(direction * ((Math.acos(-direction * wallDistance / radius) + (direction * quarterTurn)) - bearing));
    }
    
    /**
     * Maps the angle into [0, 2π).
     */
    private static final double normalizeRadians(double angle) {
        while (angle < 0) {
            angle += 2 * Math.PI;
        }
        return angle % (2 * Math.PI);
    }

    /**
     * Divided by log2 of the length, so an even spread gives 1. A single-element array gives 0/0,
     * which is NaN.
     */
    public static final double normalizedEntropy(double[] x) {
        return entropy(x) / log2(x.length);
    }

    private static final double square(double x) {
        return x * x;
    }
}
