import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The driving rules, on the racers of a race started from the race menu and held in the in-race
 * menu (so the game itself moves nobody): Config's collision rule between two racers, and the
 * player's gears and boost (RoadScene.update and handleKey).
 */
public class RacerRulesTest {
    private static final int BAR = 1048576;

    @BeforeClass
    public static void raceHeldInItsMenu() throws Exception {
        Emu.toRaceHeldInItsMenu();
    }

    /** Rear-end: the rear racer loses 2/3 of the speed gap, the front one gains 1/2 and is pushed to 256 ahead. */
    @Test
    public void rearEndSlowsTheRearCarAndPushesTheFrontCar() throws Exception {
        Racer rear = ai(0), front = ai(1);
        place(rear, 700, 1000, 0, 0);
        place(front, 1200, 1200, 0, 0);
        rear.speed = 90000;
        front.speed = 60000;
        assertTrue(collide(rear, front));
        assertEquals(70000, rear.speed);
        assertEquals(75000, front.speed);
        assertEquals(1256, front.position);
        assertEquals(1000, rear.position);
    }

    /** Side contact: both take the mean sideSpeed and are pushed apart by their overlap. */
    @Test
    public void sideContactSharesSideSpeedAndPushesApart() throws Exception {
        Racer left = ai(2), right = ai(3);
        place(left, 3000, 3000, -400, -100);
        place(right, 3000, 3000, 150, 150);
        left.sideSpeed = 2000;
        right.sideSpeed = -1000;
        int overlap = (-100 + 149) - (150 - 149);
        assertTrue(collide(left, right));
        assertEquals(500, left.sideSpeed);
        assertEquals(500, right.sideSpeed);
        assertEquals(-100 - overlap, left.lateralPos);
        assertEquals(150 + overlap, right.lateralPos);
        assertEquals(3000, left.position);
        assertEquals(3000, right.position);
    }

    /** rpm = speed*1024/gearSpeeds[gear-1]; up a gear above 896, down below 597, held between. */
    @Test
    public void gearsFollowRpm() {
        RoadScene p = Config.player;
        assertEquals(3, shiftFrom(p, 2, 950));
        assertEquals("rpm of the gear it left", p.speed * 1024 / p.gearSpeeds[1], p.rpm);
        assertEquals(3, shiftFrom(p, 3, 700));
        assertEquals(2, shiftFrom(p, 3, 560));
    }

    /** Boost spends whole bars of nitro (one, two or three) and multiplies the pull by 2.75, 3 or 3.25. */
    @Test
    public void boostSpendsWholeBarsAndMultipliesThePull() {
        RoadScene p = Config.player;
        p.state = 2;
        p.boost = 0;
        p.nitro = BAR * 5 / 2;
        p.handleKey(388);
        assertEquals(2, p.boostLevel);
        assertEquals(2 * BAR, p.boost);
        assertEquals(BAR / 2, p.nitro);
        p.handleKey(388);
        assertEquals("no second boost while one runs", BAR / 2, p.nitro);
        p.boost = 0;
        p.handleKey(388);
        assertEquals("half a bar is not enough", 0, p.boost);
        assertEquals(BAR / 2, p.nitro);

        int plain = pullOneStep(p, 0);
        assertEquals(2.75, pullOneStep(p, 1) / (double) plain, 0.02);
        assertEquals(3.0, pullOneStep(p, 2) / (double) plain, 0.02);
        assertEquals(3.25, pullOneStep(p, 3) / (double) plain, 0.02);
    }

    /** One update in the given gear at the given rpm; returns the gear after it. */
    private static int shiftFrom(RoadScene p, int gear, int rpm) {
        onRoad(p);
        p.throttle = 0;
        p.gear = gear;
        p.speed = p.gearSpeeds[gear - 1] * rpm / 1024;
        p.update();
        return p.gear;
    }

    /** Speed gained in one update from standstill in first gear at full rpm with the given boost level. */
    private static int pullOneStep(RoadScene p, int boostLevel) {
        onRoad(p);
        p.throttle = 1;
        p.gear = 1;
        p.rpm = 1024;
        p.speed = 0;
        p.boostLevel = boostLevel;
        p.boost = boostLevel * BAR;
        p.update();
        return p.speed;
    }

    private static void onRoad(RoadScene p) {
        p.state = 2;
        p.drifting = false;
        p.launchBoost = false;
        p.altitude = 0;
        p.lastGround = 0;
        p.verticalSpeed = 0;
        p.boost = 0;
        p.boostLevel = 0;
    }

    /** Sets a racer's last and current place (along the track, sideways) and its bounding boxes. */
    private static void place(Racer r, int lastPosition, int position, int lastLateral, int lateral) {
        r.drifting = false;
        r.position = lastPosition;
        r.lateralPos = lastLateral;
        r.saveBounds();
        r.position = position;
        r.lateralPos = lateral;
        r.saveBounds();
    }

    private static Racer ai(int i) throws Exception {
        return ((Racer[]) MenuNav.get(Config.class, "aiCars"))[i];
    }

    private static boolean collide(Racer first, Racer second) throws Exception {
        Method m = Config.class.getDeclaredMethod("resolveCollision", Racer.class, Racer.class);
        m.setAccessible(true);
        return ((Boolean) m.invoke(null, first, second)).booleanValue();
    }
}
