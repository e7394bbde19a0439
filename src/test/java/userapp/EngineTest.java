package userapp;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.DeviceImpl;

import vallevel.GameResources;

/**
 * The engine's loop under MicroEmulator: frames, paints, keys and the MIDlet's life cycle. The
 * menus' event clock (GameState.nextRandomEventTimer) goes down by each frame's delta, so it shows
 * how much game time the frames have counted. The methods run in name order; the last one ends
 * the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineTest extends GameHarness
{
    /** The clock's value at each repaint the host makes, as the player's screen is drawn. */
    static final List<Integer> painted = Collections.synchronizedList(new ArrayList<Integer>());
    static Thread loop;

    @BeforeClass
    public static void watch()
    {
        // Each time the host redraws its display, the menus' clock is recorded.
        DeviceImpl.getEmulatorContext().getDisplayComponent()
                .addDisplayRepaintListener(image -> painted.add(GameState.nextRandomEventTimer));
        // The loop's thread is the one with Framework.run on its stack.
        for(Thread t : Thread.getAllStackTraces().keySet())
            for(StackTraceElement e : t.getStackTrace())
                if(e.getClassName().equals("vallevel.Framework") && e.getMethodName().equals("run"))
                    loop = t;
        assertNotNull("the game loop's thread", loop);
    }

    /** Starts the event clock far from its wrap, so what it has counted can be read off. */
    static void setClock()
    {
        synchronized(locked())
        {
            GameState.nextRandomEventTimer = 1000000;
        }
    }

    static int counted()
    {
        synchronized(locked())
        {
            // The clock goes down, so what it has counted is the start value minus its current
            // value.
            return 1000000 - GameState.nextRandomEventTimer;
        }
    }

    @Test
    public void a_framesCountTheTimeThatPassedAndEachIsPainted()
    {
        setClock();
        painted.clear();
        long start = System.currentTimeMillis();
        sleep(1000);
        int counted = counted();
        long wall = System.currentTimeMillis() - start;
        // At least half the wall time must be counted, and no more than the wall time plus 200 ms.
        assertTrue("game time " + counted + " in " + wall + " ms",
                counted > wall / 2 && counted <= wall + 200);

        List<Integer> values;
        synchronized(painted)
        {
            values = new ArrayList<Integer>(painted);
        }
        assertTrue("repaints: " + values.size(), values.size() >= 10);
        // A frame counts at least 40 ms, so a frame left unpainted would double the game time
        // between two repaints.
        List<Integer> gaps = new ArrayList<Integer>();
        for(int i = 1; i < values.size(); i++)
            gaps.add(values.get(i - 1) - values.get(i));
        // The median is used, so a few slow repaints do not decide the result.
        Collections.sort(gaps);
        // A single frame of 50 ms stays under 78, while two frames would count at least 80.
        assertTrue("game time between repaints " + gaps, gaps.get(gaps.size() / 2) < 78);
    }

    @Test
    public void b_aPressAndAReleaseReachTheHubApart()
    {
        // Screen 23 is the language select.
        assertEquals(23, screen());
        // The press of down moves the selection to the second language; the press of fire
        // selects nothing, its release does.
        press(DOWN);
        press(FIRE);
        settle();
        assertEquals(23, screen());
        release(FIRE);
        release(DOWN);
        settle();
        assertEquals(17, screen());
        assertEquals("es", GameResources.currentLocaleName());
    }

    @Test
    public void c_pauseAppHoldsTheLoopAndStartAppGoesOnWithoutThePause() throws Exception
    {
        setClock();
        sleep(200);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        // This gives the loop time to reach its pause before the counts are read.
        sleep(100);
        int before = counted();
        int paints = painted.size();
        // Keys while paused are dropped: down would move the sound prompt's selection to No.
        tap(DOWN);
        sleep(1500);
        // While paused, neither the clock nor the repaints move.
        assertEquals(before, counted());
        assertEquals(paints, painted.size());

        MIDletBridge.getMIDletAccess(midlet).startApp();
        sleep(300);
        int after = counted();
        // The 1500 ms spent paused must not be counted when the loop goes on.
        assertTrue("game time " + before + " -> " + after, after > before && after < before + 1000);
        assertTrue(painted.size() > paints);
        tap(FIRE);
        assertEquals(18, screen());
        // Since the dropped down never moved the selection, fire accepted Yes.
        assertTrue(GameState.musicEnabled);
    }

    @Test
    public void d_destroyAppEndsTheLoop() throws Exception
    {
        assertTrue(loop.isAlive());
        // The host's serviceRepaints waits for ever for a paint that a destroyed display never
        // makes, so the destroy comes just after a repaint, while the loop waits for its next
        // frame.
        int paints = painted.size();
        // This waits up to about 1000 ms for the next repaint.
        for(int i = 0; i < 1000 && painted.size() == paints; i++)
            Thread.sleep(1);
        // Under the lock, the destroy cannot land in the middle of a frame.
        synchronized(locked())
        {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        loop.join(5000);
        assertFalse(Arrays.toString(loop.getStackTrace()), loop.isAlive());
        int clock = GameState.nextRandomEventTimer;
        paints = painted.size();
        sleep(300);
        // Once the loop has ended, the clock and the repaints stay still.
        assertEquals(clock, GameState.nextRandomEventTimer);
        assertEquals(paints, painted.size());
    }
}
