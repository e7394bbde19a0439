package userapp;

import static org.junit.Assert.*;
import static userapp.FightTest.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The rules the fight rests on: hits, the reserve, knockdowns, regeneration, the AI's picks and the
 * count.
 */
public class FightRulesTest extends GameHarness
{
    static FightController fighter()
    {
        FightController f = new FightController(false, false);
        f.setAnimation(GameCanvas.getEffects());
        return f;
    }

    @Before
    public void toMainMenu()
    {
        // From the startup screen (23), the harness first walks to the main menu.
        if(screen() == 23)
            startToMainMenu(0);
    }

    @After
    public void leaveFight()
    {
        leave();
    }

    @Test
    public void aPunchThatLandsCostsStaminaAndGuardAndAnEarnedReserveRestores()
    {
        startFight(1);
        skipIntro();
        synchronized(locked())
        {
            ((GameState)field(fight(), "opponentAi")).timer = 1000000;
        }
        walk(RIGHT, () -> distance() < 5000);
        hit(FIRE);
        assertTrue(until(2000, () -> p2().guard < 4096));
        // Move 0 on a fresh opponent: 12 % of stamina, 6 % of guard.
        assertEquals(4096 - 491, p2().stamina, 10);
        assertEquals(4096 - 245, p2().guard);
        assertTrue(until(2000, () -> p1().getState() == 0));

        // Without a reserve the left soft key does nothing.
        synchronized(locked())
        {
            p1().stamina = 1000;
            p1().guard = 3000;
        }
        tap(SOFT_LEFT);
        // The limit of 1100 allows for regeneration while the key is handled.
        assertTrue(p1().stamina < 1100 && !p1().hasShield());
        // An earned reserve, shown bottom left, refills stamina, gives back 10 % guard and a
        // shield.
        synchronized(locked())
        {
            p1().reserve = 1;
        }
        int[] shown = shot();
        tap(SOFT_LEFT);
        assertEquals(4096, p1().stamina);
        // 3000 plus 10 % of 4096 (409) gives 3409.
        assertEquals(3409, p1().guard);
        assertEquals(0, p1().reserve);
        assertTrue(p1().hasShield());
        // Pixel 3 of row 236 on a 320-wide screen is where the reserve is shown.
        assertNotEquals(shown[236 * 320 + 3], shot()[236 * 320 + 3]);

        // A shielded punch hits 1.5 times as hard.
        walk(RIGHT, () -> distance() < 5000);
        final int guard = p2().guard;
        int stamina = p2().stamina;
        hit(FIRE);
        assertTrue(until(2000, () -> p2().guard < guard));
        // The scaler grows as the opponent's stamina falls: at 2048 it is 5120 (1.25). 245 * 1.5
        // gives 367 before scaling.
        int scaler = 4096 + (4096 - stamina) / 2;
        assertEquals(guard - 245 * 6144 / 4096 * scaler / 4096, p2().guard, 2);
    }

    @Test
    public void hitsGrowAsStaminaIsSpentAndShrinkByDefenceOrShield()
    {
        FightController f = fighter();
        // At full stamina a hit takes exactly its amounts.
        f.applyHit(1000, 500, 0);
        assertEquals(3096, f.stamina);
        assertEquals(3596, f.guard);

        // At half stamina both parts grow by DMGK's half (1.25), from the stamina before the hit.
        f = fighter();
        f.stamina = 2048;
        f.applyHit(1000, 500, 0);
        assertEquals(2048 - 1250, f.stamina);
        assertEquals(4096 - 625, f.guard);

        // A defence factor (a stat of 4: 0.8) scales by its index; a shield halves instead.
        f = fighter();
        // 3277 is 0.8 of 4096, so 1000 becomes 800.
        f.stack[1] = 3277;
        f.applyHit(1000, 0, 1);
        assertEquals(4096 - 800, f.stamina);
        f = fighter();
        f.stack[1] = 3277;
        f.shieldTimeLeft = 1;
        f.applyHit(1000, 1000, 1);
        assertEquals(4096 - 500, f.stamina);
        assertEquals(4096 - 500, f.guard);

        f = fighter();
        // Hits larger than what is left stop at 0.
        f.applyHit(5000, 5000, 0);
        assertEquals(0, f.stamina);
        assertEquals(0, f.guard);
    }

    @Test
    public void aHitKnocksDownOnlyAtAThirdOfGuardForLongerTheLowerItIs()
    {
        FightController f = fighter();
        // A third of 4096 is 1365.33, so 1366 is above it and 1365 is not.
        f.guard = 1366;
        f.knockDown();
        assertEquals(33, f.getState());

        f.guard = 1365;
        f.knockDown();
        assertEquals(8, f.getState());
        int down = f.getTimeLeft();
        assertTrue(down + "", down >= 1000 && down < 5000);

        // Guard 449 gives the longest time down, 6000 ms. After it, the fighter moves to state 20.
        f.guard = 449;
        f.knockDown();
        assertEquals(6000, f.getTimeLeft());
        f.update(5990);
        assertEquals(8, f.getState());
        f.update(20);
        assertEquals(20, f.getState());

        // Three head hits, each within 1200 ms of the last, stagger (32); the count then starts
        // again, and so it does after a slower hit.
        f = fighter();
        f.startState(6);
        f.startState(6);
        assertEquals(6, f.getState());
        f.startState(6);
        assertEquals(32, f.getState());
        f.startState(6);
        assertEquals(6, f.getState());
        // 1300 ms is more than the 1200 ms window, so the count of head hits restarts.
        sleep(1300);
        f.startState(6);
        f.startState(6);
        assertEquals(6, f.getState());
    }

    @Test
    public void staminaRegeneratesByRateUnlessHeldAndTheShieldWearsOff()
    {
        FightController f = fighter();
        f.stamina = 1000;
        f.regenRate = 3;
        f.update(1000);
        assertEquals(1061, f.stamina);
        f.update(200000);
        // Regeneration stops at the full 4096.
        assertEquals(4096, f.stamina);

        // A clinch (states 21 to 28) holds it.
        f.startState(21);
        f.stamina = 1000;
        f.update(1000);
        assertEquals(1000, f.stamina);

        f.reserve = 1;
        f.recoverStamina();
        // The shield lasts exactly GameState.shieldTime ms after the reserve is spent.
        f.update(GameState.shieldTime - 1);
        assertTrue(f.hasShield());
        f.update(1);
        assertFalse(f.hasShield());
    }

    @Test
    public void tunedOpponentBacksOffThenPunchesThePlayerDownPinsHimAndWins()
    {
        int gold = GameState.gold;
        startFight(1);
        skipIntro();
        // Near the ropes he cannot be pushed back, so the punches need no walking in between.
        walk(LEFT, () -> p1().worldX < 5000);
        final GameState ai = (GameState)field(fight(), "opponentAi");
        // A roll not below rollHigh, with guards equal, backs him off (mode 0).
        synchronized(locked())
        {
            // With rollHigh at 0, every roll is at or above it.
            GameState.rollHigh = 0;
            ai.timer = 0;
        }
        assertTrue(until(1000, () -> p2().getState() == 2));

        // Every weight on the punch: he walks in and punches as soon as he stands. Three hits
        // within 1200 ms of each other stagger the low-guard player into a knockdown.
        synchronized(locked())
        {
            GameState.rollHigh = 100;
            // Every far weight is zeroed except farB, the punch.
            GameState.farA = GameState.farE = GameState.farF = GameState.farG = 0;
            GameState.farB = 100;
            GameState.defaultTimer = 0;
            GameState.guardRoll = 100;
            ai.timer = 0;
            p1().guard = 400;
        }
        assertTrue(until(3000, () -> p2().getState() == 1));
        assertTrue(until(3000, () -> p2().getState() == 4));
        assertTrue(until(3000, () -> p1().guard == 400 - 245 && p1().stamina >= 4096 - 491
                && p1().stamina < 4106 - 491));
        assertTrue(until(10000, () -> p1().getState() == 8));

        // A player down is pinned, and after a count of three seconds the fight is lost.
        assertTrue(until(5000, () -> p2().getState() == 16));
        long pinned = System.currentTimeMillis();
        assertTrue(until(5000, () -> menuOpen()));
        // The count is three seconds, with 100 ms allowed for timing.
        assertTrue(System.currentTimeMillis() - pinned >= 2900);
        assertTrue(text().contains(s(203)));
        // A lost fight leaves gold and level as they were.
        assertEquals(gold, GameState.gold);
        assertEquals(1, GameState.level);
    }
}
