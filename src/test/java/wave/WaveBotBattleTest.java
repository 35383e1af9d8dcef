/*
 * Runs a three-round battle of WaveBot against the sample SpinBot on an 800 by 600 field through
 * Robocode's control API, then checks that WaveBot ranks first and dealt bullet damage. The
 * listener stores the sorted results, and runBattle is called with true so it waits for the battle
 * to end before the assertions read them.
 */
package wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;

public class WaveBotBattleTest {
    /**
     * Set by the listener when the battle completes, and read only after runBattle has returned.
     */
    private BattleResults[] results;

    @Test
    public void beatsSpinBotWithBulletDamage() {
        // The working directory that the build writes, whose config names target/classes.
        RobocodeEngine engine = new RobocodeEngine(new File(System.getProperty("robocode.home")));
        engine.addBattleListener(new BattleAdaptor() {
            public void onBattleCompleted(BattleCompletedEvent event) {
                results = event.getSortedResults();
            }
        });
        RobotSpecification[] robots = engine.getLocalRepository("wave.WaveBot*,sample.SpinBot");
        // Both robots must be found in the repository, or the battle would not be this match.
        assertEquals(2, robots.length);
        engine.runBattle(new BattleSpecification(3, new BattlefieldSpecification(800, 600), robots),
                true);
        engine.close();

        assertEquals("wave.WaveBot*", results[0].getTeamLeaderName());
        assertTrue(results[0].getBulletDamage() > 0);
    }
}
