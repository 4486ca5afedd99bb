/*
 * Drives a robot in randomly steered arcs and reverses near walls, while the radar and gun sweep
 * until an enemy is scanned. Each scan logs the enemy's position, heading and velocity
 * newest-first under its name. It then predicts an intercept point, by a quadratic solve if the
 * enemy is not turning or by stepping its turning path otherwise, and turns the gun there before
 * firing. Hit and miss events keep a miss streak that toggles the static isLead flag between
 * leading shots and random spread. The run loop and scan handler share saw, isFwd and firepower.
 */
package brivetia;

import java.awt.Color;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import robocode.AdvancedRobot;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.HitWallEvent;
import robocode.RoundEndedEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.WinEvent;
import robocode.util.Utils;

public class SimpleJack extends AdvancedRobot {

    private static class Vector2d {
        public double x, y;

        public Vector2d(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double magnitude() {
            double sqr = this.x * this.x + this.y * this.y;
            return sqr > 0 ? Math.sqrt(sqr) : sqr;
        }

        public Vector2d minus(Vector2d r) {
            return new Vector2d(this.x - r.x, this.y - r.y);
        }
    }

    private static class EnemySpot {
        public long time;
        public Vector2d position;

        public double heading;

        public double velocity;

        public EnemySpot(long time, Vector2d position, double heading, double velocity) {
            this.time = time;
            this.position = position;
            this.heading = heading;
            this.velocity = velocity;
        }
    }

    private double firepower = Rules.MAX_BULLET_POWER;

    /**
     * saw counts loop passes since the last scan. A scan resets it to 0, so the next pass skips
     * the sweep and later passes resume it.
     */
    private String target = null;
    private int saw = 10;
    private int missed = 0;
    private int sweep = 20;
    private boolean isRight = true;
    private boolean isFwd = true;
    /**
     * Static, so the aiming mode outlives the robot instance that set it.
     */
    private static boolean isLead = true;
    private boolean doSpread = false;
    /**
     * Bullets believed in flight: raised when firing, lowered by each hit, miss or bullet
     * collision event.
     */
    private int bullets = 0;

    /**
     * Spot lists per enemy name, newest at index 0.
     */
    private Map<String, LinkedList<EnemySpot>> positions = new HashMap<>();

    public void run() {
        setColors(Color.black, Color.red, Color.white);
        setBulletColor(Color.yellow);
        // Lets the gun and radar keep their own aim while the body turns.
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);
        while (true) {
            // Occasionally flip the steering direction
            if (Math.random() > 0.95) {
                isRight = !isRight;
            }
            double steer = Math.random() * 15.0 * (isRight ? 1 : -1);
            setTurnLeft(steer - getTurnRemaining());
            
            if (saw > 0) {
                setTurnRadarLeft(sweep * 2);
                setTurnGunLeft(sweep);
            }
            saw++;
            
            Vector2d src = new Vector2d(getX(), getY());
            // The look-ahead check runs only inside the 20-pixel margin; once outside it, reversal
            // is left to onHitWall.
            if (src.x >= 20 && src.x <= getBattleFieldWidth() - 20 &&
                    src.y >= 20 && src.y <= getBattleFieldHeight() - 20) {
                // Probes one full-speed step along the current heading and reverses if that step
                // would leave the margin.
                Vector2d dst = getPosition(src, Rules.MAX_VELOCITY * (isFwd ? 1 : -1),
                        getHeading());
                if (dst.x < 20 || dst.x > getBattleFieldWidth() - 20 ||
                        dst.y < 20 || dst.y > getBattleFieldHeight() - 20) {
                    isFwd = !isFwd;
                }
            }
            setAhead(Rules.MAX_VELOCITY * (isFwd ? 1 : -1));
            execute();
        }
    }

    private Vector2d leadVelocity(LinkedList<EnemySpot> spots) {
        // A zero vector makes aimPos return the current relative position, so the gun aims
        // straight at the enemy.
        if (!isLead) return new Vector2d(0, 0);
        return getPosition(new Vector2d(0, 0),
                spots.get(0).velocity, spots.get(0).heading - getHeading());
    }

    public void onScannedRobot(ScannedRobotEvent e) {
        this.target = e.getName();
        LinkedList<EnemySpot> spots = positions.get(this.target);
        // get(0) is the newest spot. A log older than 10 ticks is discarded, so stale data never
        // feeds the turn rate.
        if (spots == null || getTime() - spots.get(0).time > 10) {
            //create a new spot log
            spots = new LinkedList<>();
            positions.put(this.target, spots);
        }
        saw = 0;
        // Calculate enemy heading change
        Double oldHeading = spots.isEmpty() ? null : spots.get(0).heading;
        double newHeading = e.getHeading();
        // Change per scan, normalized to -180..180, for example old 350 and new 10 give 20.
        double deltaHeading = oldHeading == null ? 0
                : Utils.normalRelativeAngleDegrees(newHeading - oldHeading);
        // Radar track
        double radarTurn = Utils.normalRelativeAngleDegrees(
                e.getBearing() + (getHeading() - getRadarHeading()));
        // Absolute Position
        Vector2d source = new Vector2d(getX(), getY());
        Vector2d target = getPosition(source, e.getDistance(), e.getBearing());
        spots.add(0, new EnemySpot(getTime(), target, newHeading, e.getVelocity()));
        // Predict Position
        newHeading = Utils.normalRelativeAngleDegrees(e.getHeading() - getHeading());
        Vector2d relPos = target.minus(source);
        Vector2d vel = leadVelocity(spots);
        // Firepower is only ever lowered here, so once energy drops the weaker shots stay.
        if (getEnergy() < 20.0) {
            firepower = 1.0;
        }
        if (getEnergy() < 10.0) {
            firepower = Rules.MIN_BULLET_POWER;
        }
        // Bullet speed is taken as 20 - 3 * firepower, for example 11 at firepower 3.0 and 17 at
        // 1.0.
        Vector2d aimPos = aimPos(relPos, vel, newHeading, deltaHeading, 20.0 - 3 * firepower);
        // Angle towards the predicted aim point
        double angle = Math.toDegrees(Math.PI / 2 - Math.atan2(aimPos.y, aimPos.x));
        if (missed > 3 && doSpread || !isLead) {
            // Clamps 1024 minus distance into 10..45. At distance 1000 the shot scatters by ±24
            // degrees, and at 500 or less by ±45.
            double spread = Math.min(Math.max(1024 - relPos.magnitude(), 10.0), 45.0);
            angle += Math.random() * spread * 2 - spread;
        }
        // Adjust gun with resultant angle.
        double adjust = Utils.normalRelativeAngleDegrees(angle - (getGunHeading() - getHeading()));
        setTurnRadarRight(radarTurn);
        setTurnGunRight(adjust);
        if (getGunHeat() > getGunCoolingRate()) return;
        // With too little energy, the robot still fires at aim points within 50 pixels.
        if (getEnergy() <= firepower && aimPos.magnitude() > 50.0) return;
        doSpread = Math.random() < 0.5;
        bullets++;
        // Cancels steering and sends the queued gun turn and movement before the shot is queued.
        setTurnRight(0.0);
        setAhead(Rules.MAX_VELOCITY * (isFwd ? 1 : -1));
        execute();
        setFire(firepower);
    }

    /**
     * Uses compass degrees, where 0 points to +y and 90 to +x. For example, heading 90 and
     * distance 10 from (0,0) give (10,0).
     */
    private Vector2d getPosition(Vector2d source, double distance, double heading) {
        double angle = Math.toRadians(heading);
        return new Vector2d(source.x + Math.sin(angle) * distance,
                source.y + Math.cos(angle) * distance);
    }

    private Vector2d aimPos(Vector2d p, Vector2d v,
                            double heading, double turn, double speed) {
        // A near-stationary target is aimed at directly.
        if (v.magnitude() < 1.0) {
            return p;
        }
        if (Math.abs(turn) < 0.001) {
            return linearIntercept(p, v, speed);
        } else {
            return angularIntercept(p, v, heading, turn, speed);
        }
    }

    private Vector2d angularIntercept(Vector2d p, Vector2d v,
                                      double heading, double turn, double speed) {

        // Fixed-point loop: it starts with the direct flight time, replays the target's path for
        // that time, then recomputes the time from the new distance, 100 times.
        double t = p.magnitude() / speed;
        Vector2d Pt = new Vector2d(p.x, p.y);
        // The signed speed along the heading, so a target driving backwards steps backwards.
        double velocity = v.x * Math.sin(Math.toRadians(heading))
                + v.y * Math.cos(Math.toRadians(heading));

        for (int i = 0; i < 100; i++) {
            Pt.x = p.x;
            Pt.y = p.y;
            double Ht = heading;

            for (int j = 0; j < t; j++) {
                // A fractional flight time ends with a partial step, for example t=2.5 gives steps
                // 1, 1 and 0.5.
                double step = Math.min(1, t - j);
                Ht = Utils.normalRelativeAngleDegrees(Ht + turn * step);
                Pt = getPosition(Pt, velocity * step, Ht);
            }
            t = Pt.magnitude() / speed;
        }
        return Pt;
    }

    private Vector2d linearIntercept(Vector2d p, Vector2d v, double speed) {
        double t = timeOfIntercept(p, v, speed);
        return new Vector2d(p.x + t * v.x, p.y + t * v.y);
    }

    /**
     * Solves |p + v t| = s t as a quadratic in t. With no real root it returns 0, so the shot aims
     * at the current position.
     */
    private double timeOfIntercept(Vector2d p, Vector2d v, double s) {
        double a = v.x * v.x + v.y * v.y - s * s;
        double b = 2.0 * (p.x * v.x + p.y * v.y);
        double c = p.x * p.x + p.y * p.y;
        double d = b * b - 4.0 * a * c;
        if (d < 0.0) {
            return 0.0;
        }
        double dRoot = Math.sqrt(d);
        // When the bullet outruns the target, a is negative, so dRoot exceeds b and the minus
        // branch gives the positive root. For example, p=(100,0), v=0 and s=10 give
        // t=(0-2000)/(-200)=10.
        return (-b + (b < dRoot ? -dRoot : dRoot)) / (2.0 * a);
    }

    public void onHitByBullet(HitByBulletEvent e) {
        // Random turn in -15..15 degrees.
        double steer = Math.random() * 30.0 - 15.0;
        setTurnLeft(steer);
    }

    public void onHitWall(HitWallEvent e) {
        isFwd = !isFwd;
    }

    public void onBulletMissed(BulletMissedEvent e) {
        missed++;
        bullets--;
        if (missed > 10) {
            isLead = !isLead;
            // Starting the count at minus the bullets in flight means those shots' pending misses
            // only bring it back toward 0. For example, 3 in flight give -3.
            this.missed = -bullets;
        }
    }

    public void onBulletHit(BulletHitEvent e) {
        missed = 0;
        bullets--;
    }

    public void onBulletHitBullet(BulletHitBulletEvent e) {
        bullets--;
    }

    public void onRoundEnded(RoundEndedEvent e) {
        bullets = 0;
        missed = 0;
        positions.clear();
    }

    public void onWin(WinEvent e) {
        // Aligns the gun and radar with the body, then blocking moves rock the robot 4 pixels back
        // and forth three times.
        setTurnGunRight(getHeading() - getGunHeading());
        setTurnRight(0.0);
        setTurnRadarRight(getHeading() - getRadarHeading());
        ahead(4.0);
        ahead(-4.0);
        ahead(4.0);
        ahead(-4.0);
        ahead(4.0);
        ahead(-4.0);
    }
}
