/*
 * Runs real Robocode battles of SimpleJack against sample robots and checks its colours, steering,
 * firing power, win count and end-of-round movement. Each test passes a lambda to wins, which
 * feeds it every turn snapshot and then returns SimpleJack's first places. The lambdas only tally
 * counts into captured arrays and sets, and the assertions run after the battle has finished. The
 * tests read robot 0 as SimpleJack because it is listed first in the battle.
 */
package brivetia;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;
import robocode.util.Utils;

class SimpleJackBattleTest {
    private static final String JACK = "brivetia.SimpleJack*";
    /**
     * One engine serves all tests, so each battle adds its listener and removes it afterwards.
     */
    private static final RobocodeEngine engine = new RobocodeEngine(new File("target"));

    /**
     * Fights SimpleJack (robot 0) against the enemy, hands on each turn, and returns SimpleJack's wins.
     * The engine swallows what a listener throws, so the turns are checked after the battle.
     */
    private static int wins(String enemy, int rounds, Consumer<ITurnSnapshot> turns) {
        // Starts at -1 so that a battle whose results never match SimpleJack's name fails the
        // callers' win assertions.
        int[] wins = {-1};
        BattleAdaptor listener = new BattleAdaptor() {
            public void onTurnEnded(TurnEndedEvent e) {
                turns.accept(e.getTurnSnapshot());
            }

            public void onBattleCompleted(BattleCompletedEvent e) {
                for (BattleResults r : e.getIndexedResults()) {
                    if (r.getTeamLeaderName().equals(JACK)) wins[0] = r.getFirsts();
                }
            }
        };
        engine.addBattleListener(listener);
        // The true flag makes runBattle block until the battle ends, so wins[0] is already set
        // when the listener is removed and the count returned.
        engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600),
                engine.getLocalRepository(JACK + "," + enemy)), true);
        engine.removeBattleListener(listener);
        return wins[0];
    }

    private static double turned(double from, double to) {
        // Gives the signed change in degrees between two radian headings, for example from 10 to
        // 350 degrees yields -20, so left turns come out negative.
        return Utils.normalRelativeAngleDegrees(Math.toDegrees(to - from));
    }

    @Test
    void drivesInItsColoursAndSteersOffTheWallsAndSweeps() {
        // The counters hold all turns, turns moving with a changed heading, wall hits, and sweep
        // turns. The array last holds the previous body, gun and radar headings, which start at 0
        // on the first turn.
        int[] turns = {0, 0, 0, 0};
        double[] last = {0, 0, 0};
        Set<List<Integer>> colours = new HashSet<>();
        wins("sample.SpinBot", 2, t -> {
            IRobotSnapshot jack = t.getRobots()[0];
            colours.add(List.of(jack.getBodyColor(), jack.getGunColor(), jack.getRadarColor()));
            for (IBulletSnapshot b : t.getBullets()) {
                // Bullet colours go in as one-element lists, so they stay apart from the robot's
                // colour triple in the expected set.
                if (b.getOwnerIndex() == 0) colours.add(List.of(b.getColor()));
            }
            turns[0]++;
            if (jack.getVelocity() != 0 && jack.getBodyHeading() != last[0]) turns[1]++;
            if (jack.getState() == RobotState.HIT_WALL) turns[2]++;
            // The search sweep turns the gun 20 degrees left and the radar 40 in one turn.
            if (Math.abs(turned(last[1], jack.getGunHeading()) + 20) < 1e-6
                    && Math.abs(turned(last[2], jack.getRadarHeading()) + 40) < 1e-6) turns[3]++;
            last[0] = jack.getBodyHeading();
            last[1] = jack.getGunHeading();
            last[2] = jack.getRadarHeading();
        });
        assertEquals(Set.of(List.of(Color.black.getRGB(), Color.red.getRGB(), Color.white.getRGB()),
                List.of(Color.yellow.getRGB())), colours);
        assertTrue(turns[1] > turns[0] / 2, "moves and turns on most turns: " + turns[1] + " of " + turns[0]);
        // Integer division: over 1000 turns this allows at most 9 wall hits.
        assertTrue(turns[2] < turns[0] / 100, "seldom hits a wall: " + turns[2] + " of " + turns[0]);
        assertTrue(turns[3] > 0, "sweeps for the enemy");
    }

    @Test
    void beatsSittingDuckWithFullPowerAndLeadsWalls() {
        Set<Double> powers = new HashSet<>();
        assertEquals(1, wins("sample.SittingDuck", 1, t -> {
            for (IBulletSnapshot b : t.getBullets()) {
                if (b.getOwnerIndex() == 0) powers.add(b.getPower());
            }
        }));
        assertEquals(Set.of(3.0), powers);
        // SimpleJack must win at least 3 of the 5 rounds.
        assertTrue(wins("sample.Walls", 5, t -> { }) >= 3);
    }

    @Test
    void dancesBackAndForthOnceTheEnemyIsDead() {
        int[] reversals = {0};
        double[] moving = {0};
        wins("sample.SittingDuck", 1, t -> {
            IRobotSnapshot[] robots = t.getRobots();
            double velocity = robots[0].getVelocity();
            // Only counts once the enemy is dead and SimpleJack is moving. moving[0] starts at 0,
            // so the first product is 0 and is not counted as a reversal.
            if (robots[1].getState() != RobotState.DEAD || Math.abs(velocity) < 0.1) return;
            if (velocity * moving[0] < 0) reversals[0]++;
            moving[0] = velocity;
        });
        assertTrue(reversals[0] >= 4, "reversals after the win: " + reversals[0]);
    }
}
