package userapp;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The hub's jobs: from the startup screens to the main menu, into a fight and back to the menus,
 * and out of the game. The methods run in name order; the last one ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HubTest extends MenuHarness
{
    @Test
    public void aFightStartsFromAMenuAndItsQuitReturnsThere() throws Exception
    {
        startToMainMenu(0);
        assertEquals(0, screen());
        assertNull(fight());

        // Exhibition, then Fight!
        tap(FIRE);
        assertEquals(1, screen());
        int[] menu = shot();
        tap(FIRE);
        waitFor(() -> fight() != null);
        // The fight draws over the Exhibition screen, so the frame no longer matches the shot
        // taken there.
        assertFalse(Arrays.equals(menu, shot()));

        // Pausing the MIDlet opens the fight's pause menu, so after the resume the keys choose
        // Quit fight and Yes on its prompt (which opens on No); without that menu they would go
        // to the fight, and it would go on.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        settle();
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        assertNotNull(fight());
        tap(UP);
        tap(FIRE);
        waitFor(() -> fight() == null);
        assertEquals(1, screen());

        // The rebuilt menus paint and take keys: Back leads to the main menu.
        int[] pixels = shot();
        // The pixel at row 120, column 160 of the 320-pixel-wide frame is the centre. It differs
        // from the corner pixel, so the menus drew something, not a flat fill.
        assertNotEquals(pixels[0], pixels[120 * 320 + 160]);
        tap(DOWN);
        tap(FIRE);
        assertEquals(0, screen());
    }

    @Test
    public void nextRandomIsZeroWithoutARangeAndCoversItsRange()
    {
        // A range of zero or less gives 0. Integer.MIN_VALUE is included because negating it
        // overflows back to itself.
        assertEquals(0, GameCanvas.nextRandom(0));
        assertEquals(0, GameCanvas.nextRandom(-5));
        assertEquals(0, GameCanvas.nextRandom(Integer.MIN_VALUE));
        boolean[] seen = new boolean[3];
        // If the spread is even, each of the three values is missed with chance (2/3)^300, so all
        // three turning up is near certain.
        for(int i = 0; i < 300; i++)
        {
            int n = GameCanvas.nextRandom(3);
            assertTrue(n >= 0 && n < 3);
            seen[n] = true;
        }
        assertTrue(seen[0] && seen[1] && seen[2]);
    }

    @Test
    public void z_exitFromTheMainMenuEndsTheGame() throws Exception
    {
        Thread loop = null;
        // The game loop is the thread with vallevel.Framework.run on its stack. This test ends
        // that thread, which is why it runs last.
        for(Thread t : Thread.getAllStackTraces().keySet())
            for(StackTraceElement e : t.getStackTrace())
                if(e.getClassName().equals("vallevel.Framework") && e.getMethodName().equals("run"))
                    loop = t;
        assertNotNull(loop);
        assertEquals(0, screen());
        // Exit, then Yes on its prompt, which opens on No.
        tap(UP);
        tap(FIRE);
        // Screen 15 is the yes/no question.
        assertEquals(15, screen());
        tap(UP);
        tap(FIRE);
        // Waits at most five seconds; isAlive then shows whether Yes ended the loop.
        loop.join(5000);
        assertFalse(loop.isAlive());
    }
}
