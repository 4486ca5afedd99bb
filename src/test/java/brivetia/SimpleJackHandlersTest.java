package brivetia;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import robocode.ScannedRobotEvent;
import robocode.robotinterfaces.peer.IAdvancedRobotPeer;

/**
 * Calls SimpleJack's handlers directly, for the rules no battle fact tells apart. The robot stands at
 * the origin facing north with a cool gun; its peer keeps the last value of each call it gets.
 */
class SimpleJackHandlersTest {
    private final Map<String, Object> last = new HashMap<>();
    private double energy = 100.0;
    private final IAdvancedRobotPeer peer = (IAdvancedRobotPeer) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {IAdvancedRobotPeer.class}, (proxy, method, args) -> {
                if (args != null) last.put(method.getName(), args[0]);
                Class<?> type = method.getReturnType();
                if (type == double.class) return method.getName().equals("getEnergy") ? energy : 0.0;
                return type == long.class ? 0L : type == boolean.class ? false : null;
            });
    private SimpleJack jack = newRound();

    /** Robocode makes a new robot for each round. */
    private SimpleJack newRound() {
        SimpleJack robot = new SimpleJack();
        robot.setPeer(peer);
        return robot;
    }

    /** Scans a target 400 units north that drives east at 8 a tick, and returns the gun turn in degrees. */
    private double aim(double heading) {
        return aim("target", 0, heading, 8);
    }

    private double aim(String name, double bearing, double heading, double velocity) {
        jack.onScannedRobot(new ScannedRobotEvent(name, 100, Math.toRadians(bearing), 400, Math.toRadians(heading), velocity));
        return Math.toDegrees((Double) last.get("setTurnGun"));
    }

    private double shootAndMiss(int shots) {
        double angle = 0;
        for (int i = 0; i < shots; i++) angle = aim(90);
        for (int i = 0; i < shots; i++) jack.onBulletMissed(null);
        return angle;
    }

    @Test
    void swervesWhenHitAndReversesAtAWall() {
        for (int i = 0; i < 20; i++) {
            jack.onHitByBullet(null);
            double swerve = Math.toDegrees((Double) last.get("setTurnBody"));
            assertTrue(Math.abs(swerve) <= 15, "turns by up to 15 degrees either way: " + swerve);
        }
        aim(90);
        assertEquals(8.0, last.get("setMove"));
        jack.onHitWall(null);
        aim(90);
        assertEquals(-8.0, last.get("setMove"));
    }

    @Test
    void leadsTheTargetAlongItsStraightOrTurningPath() {
        assertEquals(46.66, aim(90), 0.01);
        assertEquals(3.0, last.get("setFire"));
        // Turning 0.002 degrees a tick between scans.
        assertEquals(46.66, aim(90.002), 0.01);
        // Driving backwards on that path, it is led to the west.
        assertEquals(-46.66, aim("target", 0, 90.004, -8), 0.01);
        // Turning the same way across north, from a target 400 units east.
        aim("east", 90, 359.999, 8);
        assertEquals(43.34, aim("east", 90, 0.001, 8), 0.01);
        // Below 20 energy it fires at 1.0, whose bullets fly at 17 units a tick.
        energy = 15;
        assertEquals(28.07, aim(90), 0.01);
        assertEquals(1.0, last.get("setFire"));
        energy = 5;
        aim(90);
        assertEquals(0.1, last.get("setFire"));
        // With no more energy than a shot costs, it keeps it for a target within 50 units.
        energy = 0.05;
        last.clear();
        aim(90);
        assertNull(last.get("setFire"));
    }

    @Test
    void switchesAimAfterMoreThanTenMissesAndKeepsTheChoiceAcrossRounds() {
        aim(90);
        aim(90);
        assertEquals(46.66, shootAndMiss(11), 0.01);
        // Now direct aim with a spread of at most 45 degrees; the two bullets in flight count below zero.
        assertTrue(Math.abs(shootAndMiss(12)) <= 45);
        jack.onRoundEnded(null);
        assertTrue(Math.abs(shootAndMiss(1)) <= 45);
        jack = newRound();
        assertTrue(Math.abs(aim(90)) <= 45);
        shootAndMiss(10);
        jack.onBulletHit(null);
        assertTrue(Math.abs(shootAndMiss(10)) <= 45);
        assertTrue(Math.abs(shootAndMiss(1)) <= 45);
        assertEquals(46.66, aim(90), 0.01);
    }
}
