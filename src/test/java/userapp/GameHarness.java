package userapp;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real MIDlet in MicroEmulator's headless host, once per test JVM, and plays it with
 * device keys.
 */
public abstract class GameHarness
{
    /**
     * Raw key codes of the emulated device, passed to keyPressed as they are.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;
    static GameCanvas game;

    @BeforeClass
    public static void boot() throws Exception
    {
        // Every test class calls this, but the MIDlet is booted only once per JVM and then shared.
        if(midlet != null)
            return;
        // The 320x240 screen is what the tests' pixel indexes (y * 320 + x) assume.
        Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "320", "240", "vallevel.Framework" });
        midlet = MIDletBridge.getCurrentMIDlet();
        // Up to 200 tries of 25 ms, 5 s, for the canvas to exist and reach the language screen
        // (23).
        for(int i = 0; i < 200 && (game == null || game.root == null || game.root.state != 23); i++)
        {
            game = GameCanvas.instance;
            Thread.sleep(25);
        }
        settle();
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    static void sleep(int ms)
    {
        try
        {
            Thread.sleep(ms);
        } catch(InterruptedException e)
        {
            // Unchecked, so the helpers can be used inside lambdas.
            throw new RuntimeException(e);
        }
    }

    /**
     * Waits out the menus' 200 ms key lock after a screen change and a few frames.
     */
    static void settle()
    {
        sleep(300);
    }

    static void press(int key)
    {
        display().keyPressed(key);
        sleep(100);
    }

    static void release(int key)
    {
        display().keyReleased(key);
        sleep(100);
    }

    static void tap(int key)
    {
        press(key);
        release(key);
        settle();
    }

    static int screen()
    {
        return game.root.state;
    }

    static BattleScreen fight()
    {
        return game.battle;
    }

    /**
     * Runs code on the game's state under the lock that frames, paints and keys take.
     */
    static Object locked()
    {
        return display().getCurrent();
    }

    /**
     * A private field of the game's, which the tests read where no member shows it.
     */
    static Object field(Object o, String name)
    {
        try
        {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch(ReflectiveOperationException e)
        {
            // A missing field fails the test instead of reading as null.
            throw new AssertionError(e);
        }
    }

    /**
     * Polls the check under the frame lock until it holds or ms have passed.
     */
    static boolean until(int ms, BooleanSupplier check)
    {
        long end = System.currentTimeMillis() + ms;
        while(true)
        {
            // The check runs under the frame lock, so that it never sees a half-updated frame.
            synchronized(locked())
            {
                if(check.getAsBoolean())
                    return true;
            }
            // The deadline is tested after a check, so even ms = 0 runs the check once.
            if(System.currentTimeMillis() > end)
                return false;
            sleep(5);
        }
    }

    /**
     * Paints the current screen into a fresh 320x240 image and returns its pixels.
     */
    static int[] shot()
    {
        Displayable current = display().getCurrent();
        Image image = Image.createImage(current.getWidth(), current.getHeight());
        Graphics g = image.getGraphics();
        display().paint(g);
        // ARGB, one int per pixel, rows of image width.
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    /**
     * From the language screen through the sound prompt, the intro and the splash to the main
     * menu.
     */
    static void startToMainMenu(int language)
    {
        // The language is picked by its position, one down press per entry.
        for(int i = 0; i < language; i++)
            tap(DOWN);
        tap(FIRE);
        tap(FIRE);
        // Up to 400 tries of 25 ms, 10 s, for the intro and splash to reach the main menu (screen
        // 0).
        for(int i = 0; i < 400 && screen() != 0; i++)
            sleep(25);
        settle();
    }
}
