package wave;

import java.awt.Graphics2D;
import java.util.HashMap;
import java.util.Map;

import robocode.ScannedRobotEvent;
import robocode.TeamRobot;
import robocode.util.Utils;

import wave.targeting.WaveTargeter;

/*
 * A team robot that stands still, keeps its radar on an enemy and fires with a WaveTargeter as
 * its gun.
 */
public class WaveBot extends TeamRobot {
    /**
     * One targeter per enemy name, kept for the whole battle: Robocode builds a new robot each
     * round, but the robot a targeter was built with still answers for the current round.
     */
    private static final Map<String, WaveTargeter> targeters = new HashMap<>();

    public void run() {
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        for (WaveTargeter targeter : targeters.values()) {
            targeter.reset();
            targeter.onRoundStart();
        }
        while (true) {
            // Turns until a scan sets a shorter turn back across the enemy.
            turnRadarRight(Double.POSITIVE_INFINITY);
        }
    }

    public void onScannedRobot(ScannedRobotEvent event) {
        double absBearing = getHeading() + event.getBearing();
        // Twice the way to the enemy keeps the radar sweeping across it, a scan every tick.
        setTurnRadarRight(2 * Utils.normalRelativeAngleDegrees(absBearing - getRadarHeading()));

        WaveTargeter targeter = targeters.computeIfAbsent(event.getName(),
                name -> new WaveTargeter(this, name));
        targeter.onScan(event);
        double aim = targeter.getAimOffset(getX(), getY());
        // 1000 or more means no angle was found.
        if (aim < 1000.0) {
            setTurnGunRight(Utils.normalRelativeAngleDegrees(aim - getGunHeading()));
            // Fires only once the gun has cooled.
            setFire(3.0);
        }
    }

    public void onPaint(Graphics2D g) {
        for (WaveTargeter targeter : targeters.values()) {
            targeter.paintWaves(g);
        }
    }
}
