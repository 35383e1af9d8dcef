/*
 * Tests WaveTargeter against a scripted enemy that patrols back and forth, fired at by a Shooter
 * whose getters return fixed values. scanUntil advances the shooter's clock and feeds one scan per
 * tick, building the history that the aim and the fired waves depend on. The tests cover wave
 * logging and the reset report, a predicted aim, painting until reset, and the entropy helpers.
 */
package wave.targeting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;

public class WaveTargeterTest {
    /** A still shooter: Robocode's getters read a peer that only the engine sets. */
    static class Shooter extends TeamRobot {
        /**
         * Receives what the targeter prints, so a test can search it for the reset report.
         */
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        long time;
        /**
         * Stays above zero unless a test sets it to 0.0 before aiming, which is how a fired wave
         * is produced.
         */
        double gunHeat = 3.0;

        Shooter() {
            setOut(new PrintStream(log, true));
        }

        public double getX() { return 400; }
        public double getY() { return 100; }
        public long getTime() { return time; }
        public double getHeading() { return 0; }
        public double getHeadingRadians() { return 0; }
        public double getBattleFieldWidth() { return 800; }
        public double getBattleFieldHeight() { return 600; }
        public double getGunHeat() { return gunHeat; }
        public double getGunCoolingRate() { return 0.1; }
    }

    private final Shooter shooter = new Shooter();
    private final WaveTargeter targeter = new WaveTargeter(shooter, "enemy");

    /** The enemy's x at a tick: along y = 400 at speed 8, 60 ticks right, then 60 back. */
    private static double enemyX(long tick) {
        // A period of 120 ticks: x goes from 160 up to 640, then back; tick 130 gives p = 10 and x
        // = 240.
        long p = tick % 120;
        return p < 60 ? 160 + 8 * p : 640 - 8 * (p - 60);
    }

    /** Scans the enemy once a tick, from the tick after the current one up to last. */
    private void scanUntil(long last) {
        for (long tick = shooter.time + 1; tick <= last; tick++) {
            shooter.time = tick;
            // The shooter sits at (400, 100) and the enemy's path is at y = 400, so dy is always
            // 300.
            double dx = enemyX(tick) - 400, dy = 300;
            double velocity = tick % 120 < 60 ? 8 : -8;
            targeter.onScan(new ScannedRobotEvent("enemy", 100, Math.atan2(dx, dy),
                    Math.hypot(dx, dy), Math.PI / 2, velocity));
        }
    }

    @Test
    public void logsEveryScanAndReportsTheLogOnReset() {
        // With no scans there is no angle, so the result is 10000, at or above WaveBot's 1000
        // limit.
        assertEquals(10000.0, targeter.getAimOffset(400, 100), 0.0);
        scanUntil(50);
        // One wave is logged per scan, so 50 scans give 50.
        assertEquals(50, targeter.getWaveCount());
        targeter.reset();
        assertTrue(shooter.log.toString().contains("Log size=50"));
    }

    @Test
    public void aimsWhereTheRepeatedPathMeetsTheBullet() {
        // Four whole periods give repeated history; the last scan is at tick 490, where the enemy
        // is at x = 240 heading right.
        scanUntil(4 * 120 + 10);
        double aim = targeter.getAimOffset(400, 100);

        // Where the path puts the enemy when a power-3 bullet (speed 11) reaches it.
        long now = shooter.time;
        // Counts ticks until a speed-11 bullet covers the distance: from tick 490, k = 27 falls
        // short (297 < 305.2), and k = 28 reaches it (308 >= 306.7), with dx = 64.
        long k = 1;
        while (11 * k < Math.hypot(enemyX(now + k) - 400, 300)) {
            k++;
        }
        double dx = enemyX(now + k) - 400;
        double expected = Math.toDegrees(Math.atan2(dx, 300));
        // The angle that 25 units subtend at the enemy's distance, about 4.7 degrees for dx = 64.
        double tolerance = Math.toDegrees(25 / Math.hypot(dx, 300));
        double headOn = Math.toDegrees(Math.atan2(enemyX(now) - 400, 300));

        // IEEEremainder wraps the difference into [-180, 180] before comparing.
        assertEquals(0, Math.IEEEremainder(aim - expected, 360), tolerance);
        // Head-on aim here is about -28 degrees against an expected 12, so passing requires a real
        // lead.
        assertTrue(Math.abs(Math.IEEEremainder(aim - headOn, 360)) > tolerance);
    }

    @Test
    public void paintsAFiredWaveUntilReset() {
        scanUntil(4 * 120 + 10);
        shooter.gunHeat = 0.0;
        targeter.getAimOffset(400, 100);
        // Five more scans follow, so the fired wave is in flight when painted.
        scanUntil(shooter.time + 5);

        assertTrue(paintsSomething());
        targeter.reset();
        assertFalse(paintsSomething());
    }

    private boolean paintsSomething() {
        BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        targeter.paintWaves(g);
        g.dispose();
        for (int x = 0; x < 800; x++) {
            for (int y = 0; y < 600; y++) {
                // A new RGB image reads as 0xff000000 everywhere, so any other pixel was drawn.
                if (image.getRGB(x, y) != 0xff000000) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void entropyCountsBitsOfAnEvenSpread() {
        // Entropy is in bits: two equal weights give log2 2 = 1, four give 2, and all-zero weights
        // give 0.
        assertEquals(1.0, WaveTargeter.entropy(new double[] { 1, 1 }), 1e-9);
        assertEquals(2.0, WaveTargeter.entropy(new double[] { 1, 1, 1, 1 }), 1e-9);
        assertEquals(0.0, WaveTargeter.entropy(new double[] { 0, 0 }), 0.0);
        // An even spread of four normalizes to 1.
        assertEquals(1.0, WaveTargeter.normalizedEntropy(new double[] { 1, 1, 1, 1 }), 1e-9);
    }
}
