package userapp;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The clinch and what follows it, played with device keys in a real exhibition fight: the clinch
 * (RoundScreen, screen 1), the choice (3), the take-down's balance meter (4), the course selects
 * after the choice (5) and after a pin (6), and the combo or counter they end in.
 */
public class ClinchTest extends GameHarness
{
    static int current()
    {
        return (Integer) field(fight(), "currentScreen");
    }

    static FightController p1()
    {
        return (FightController) field(fight(), "player1");
    }

    static FightController p2()
    {
        return (FightController) field(fight(), "player2");
    }

    /**
     * From wherever the last test left off to free fighting against opponent 110 (109 is the
     * tutorial): the player has reached level 1 and has bought combos up to level 3 and counters
     * up to level 4 in the gym.
     */
    static void fightOn()
    {
        if(fight() == null)
        {
            // From the startup screen (23), the harness first walks to the main menu.
            if(screen() == 23)
                startToMainMenu(0);
            GameState.level = 1;
            tap(FIRE);
            tap(RIGHT);
            tap(FIRE);
            assertTrue(until(5000, () -> fight() != null));
        }
        // These are set on every call. Moving one step left from the first variant then lands on
        // variant 2 of a combo and variant 3 of a counter.
        GameState.levelA = new int[] { 3, 3, 3 };
        GameState.levelB = new int[] { 4, 4, 4 };
        // Fire steps past screen 8, at most eight times, before free fighting (0) is awaited.
        for(int i = 0; i < 8 && current() == 8; i++)
            tap(FIRE);
        assertTrue(until(3000, () -> current() == 0));
    }

    /**
     * Down next to a tired opponent starts the player's clinch. He stands at the ropes, where he
     * cannot back out of reach; his attacks may still get in the way, so each try starts again
     * from free fighting.
     */
    static void startClinch()
    {
        for(int attempt = 0; attempt < 6; attempt++)
        {
            assertTrue(until(15000, () -> current() == 0 && p1().isStanding() && p2().isStanding()));
            // Under the lock, no frame runs while the fighters are only partly placed.
            synchronized(locked())
            {
                p1().stamina = 4096;
                p1().guard = 4096;
                p1().worldX = 31500;
                p2().stamina = 1000;
                p2().guard = 4096;
                // 4500 units apart, with the opponent tired (1000) and the player fresh.
                p2().worldX = 36000;
            }
            press(DOWN);
            release(DOWN);
            if(until(1500, () -> current() == 1))
            {
                synchronized(locked())
                {
                    // Both states are read under the lock, so they come from the same frame.
                    assertEquals(9, p1().getState());
                    assertEquals(10, p2().getState());
                }
                return;
            }
        }
        fail("no clinch");
    }

    /**
     * Pressing fire on the pull twice wins the clinch; a lost clinch is tried again.
     */
    static void winClinch()
    {
        for(int attempt = 0; attempt < 4; attempt++)
        {
            startClinch();
            while(current() == 1)
            {
                // The loop waits for the pull (state 21) before pressing, and stops as soon as the
                // clinch screen closes.
                assertTrue(until(3000, () -> current() != 1 || p1().getState() == 21));
                if(current() != 1)
                    break;
                press(FIRE);
                release(FIRE);
                // The loop waits for the pull to end so that one press counts once. A timeout here
                // is not a failure.
                until(3000, () -> current() != 1 || p1().getState() != 21);
            }
            // Screen 3 is the choice, reached only by a won clinch.
            if(current() == 3)
            {
                assertEquals(23, p1().getState());
                assertEquals(24, p2().getState());
                return;
            }
        }
        fail("the clinch was never won");
    }

    /**
     * Takes the opponent down from the choice and stops the balance meter's marker as it enters
     * its zone, far enough in for a key that takes two frames to arrive; a missed pin knocks the
     * player down for a while, and the whole clinch is tried again.
     */
    static void pin()
    {
        for(int attempt = 0; attempt < 4; attempt++)
        {
            winClinch();
            // Up on the choice takes the opponent down. Down leads to the combo select (5)
            // instead.
            tap(UP);
            assertTrue(until(2000, () -> current() == 4));
            final Scene meter = ((Scene[]) field(fight(), "screens"))[4];
            if(until(3000, () -> {
                int pos = (Integer) field(meter, "pos");
                int zone = (Integer) field(meter, "zone");
                // This is the distance still to travel before the marker leaves the zone on its
                // current heading.
                int left = (Integer) field(meter, "dir") > 0 ? zone - pos : pos + zone;
                // Inside the zone and within its first 150 units. With a zone of 224, at least 298
                // units are left, about two 50 ms frames at 3 units per ms.
                return BattleScreen.abs(pos) <= zone && left > 2 * zone - 150;
            }))
            {
                // If the marker is never caught in time, no press is made and the meter fails on
                // its own.
                press(FIRE);
                release(FIRE);
            }
            assertTrue(until(4000, () -> current() != 4));
            if(current() == 6)
            {
                assertEquals(27, p1().getState());
                assertEquals(28, p2().getState());
                return;
            }
            // A missed pin leaves the player in state 8 before the next attempt.
            assertEquals(8, p1().getState());
        }
        fail("the pin never held");
    }

    /**
     * Picks a move and variant on the course select with the keys given, then fire.
     */
    static void pick(int... keys)
    {
        for(int key : keys)
            tap(key);
        press(FIRE);
        release(FIRE);
        // Screen 0 means the pick has been played out and free fighting has resumed.
        assertTrue(until(2000, () -> current() == 0));
    }

    @Test
    public void aPinLeadsToACounterOfSetBAndTheSameCounterTwiceIsReversed()
    {
        fightOn();
        pin();
        int stamina = p2().stamina;
        // The second counter, one step left from its first variant: the last of levelB[1] = 4.
        pick(DOWN, LEFT);
        synchronized(locked())
        {
            assertEquals(37, p1().getState());
            assertEquals(38, p2().getState());
            // The counter is remembered in targetIndex, which the same pick in the next round is
            // compared against.
            assertEquals(GameState.levelAStepKey(1, 3), p1().targetIndex);
            assertTrue(p2().stamina < stamina);
        }

        // The same clinch and pick again: the move is reversed onto the player, and targetIndex is
        // cleared.
        fightOn();
        pin();
        stamina = p1().stamina;
        pick(DOWN, LEFT);
        synchronized(locked())
        {
            assertEquals(38, p1().getState());
            assertEquals(37, p2().getState());
            assertEquals(-1, p1().targetIndex);
            assertTrue(p1().stamina < stamina);
        }
    }

    @Test
    public void theChoiceLeadsToAComboOfSetAAndTheSameComboTwiceIsReversed()
    {
        fightOn();
        winClinch();
        tap(DOWN);
        assertTrue(until(2000, () -> current() == 5));
        int stamina = p2().stamina;
        // The first combo, one step left from its first variant: the last of levelA[0] = 3.
        pick(LEFT);
        synchronized(locked())
        {
            assertEquals(41, p1().getState());
            assertEquals(42, p2().getState());
            assertEquals(GameState.baseStepKey(0, 2), p1().targetIndex);
            assertTrue(p2().stamina < stamina);
        }

        fightOn();
        winClinch();
        tap(DOWN);
        assertTrue(until(2000, () -> current() == 5));
        stamina = p1().stamina;
        pick(LEFT);
        synchronized(locked())
        {
            assertEquals(42, p1().getState());
            assertEquals(41, p2().getState());
            assertEquals(-1, p1().targetIndex);
            assertTrue(p1().stamina < stamina);
        }
    }

    @Test
    public void aThirdCounterInARowEarnsAReserve()
    {
        fightOn();
        int reserve = p1().reserve;
        synchronized(locked())
        {
            // The player's last two moves were counters.
            p1().targetIndex = GameState.levelAStepKey(0, 0);
            // This marks two counters in a row. Up then picks move 2, which differs from the
            // remembered one, so it is not reversed.
            p1().repeatCount = 1;
        }
        pin();
        pick(UP);
        synchronized(locked())
        {
            assertEquals(39, p1().getState());
            assertEquals(40, p2().getState());
            assertEquals(reserve + 1, p1().reserve);
            assertEquals(0, p1().repeatCount);
            assertEquals(-1, p1().targetIndex);
        }
    }

    @Test
    public void aClinchWithoutPullsIsLostAndAMeterWithoutFireFails()
    {
        fightOn();
        startClinch();
        // With no presses on the pull, the clinch ends by itself within 6000 ms.
        assertTrue(until(6000, () -> current() != 1));
        synchronized(locked())
        {
            assertEquals(0, current());
            assertEquals(31, p1().getState());
            assertEquals(19, p2().getState());
        }

        winClinch();
        tap(UP);
        assertTrue(until(2000, () -> current() == 4));
        // The marker runs for 3000 ms, then blinks for 500 ms.
        assertFalse(until(2500, () -> current() != 4));
        // 3000 ms of running plus 500 ms of blinking ends between 2500 and 4500 ms after the meter
        // opens.
        assertTrue(until(2000, () -> current() != 4));
        synchronized(locked())
        {
            assertEquals(0, current());
            assertEquals(8, p1().getState());
            assertEquals(33, p2().getState());
        }
    }
}
