package userapp;

import java.util.Random;

import ixrovan.Animation;

import vallevel.GameResources;

/**
 * The game's hub: the engine hands it each frame, each key and each paint, and it runs either the
 * root menus or a fight.
 */
public class GameCanvas extends GameResources
{
    /**
     * The fighters' animation set and the first object id of its parts.
     */
    private static final int FIGHTER_ANIMATION = 186;
    private static final int FIGHTER_OBJECTS = 162;

    /**
     * Milliseconds from one frame to the next. The fight's per-frame rules divide the frame's time
     * by 50 (the AI's guard reaction) or make a point of stamina from it at the slowest regen rate,
     * so a frame takes no less.
     */
    private static final int FRAME_TIME = 50;

    static boolean cheatEnabled = false;
    static boolean cheatMode;
    static boolean quitRequested;
    static boolean loaded;
    static String titleText;

    static GameCanvas instance;
    private static Random random = new Random();
    private static Animation effects;

    GameState root;
    BattleScreen battle;
    private int lastTime = -1;
    private boolean backToMenus;

    public GameCanvas()
    {
        instance = this;
    }

    static int nextRandom(int n)
    {
        if(n <= 0)
            return 0;
        // The shift clears the sign bit, so the result is in 0 to n - 1. An n of zero or less
        // gives 0.
        return (random.nextInt() >>> 1) % n;
    }

    /**
     * Every call site means "leave the game".
     */
    static void releaseAll()
    {
        exitApp();
    }

    /**
     * 4 shows the menus after the startup screens, 1 starts a fight against the chosen opponent.
     */
    static void switchScreen(int screen)
    {
        GameState root = instance.root;
        if(screen == 4)
        {
            root.buildAllPanels(0);
            // The panels are built before state 0 is entered.
            root.switchState(0);
        }
        else if(screen == 1)
        {
            // The menus' resources are released before the fight builds its own.
            root.releaseResources();
            instance.battle = new BattleScreen();
            instance.battle.init();
        }
    }

    /**
     * 0 goes back to the menus. The fight is left on the next frame, since the caller goes on using
     * it after this call.
     */
    static void switchTo(int screen)
    {
        if(screen == 0)
            instance.backToMenus = true;
    }

    /**
     * No music loops in the game: each sound plays once, so nothing waits to be resumed.
     */
    static void resumeSound()
    {
    }

    static Animation getEffects()
    {
        // The set is built on first use and then shared by every later fight.
        if(effects == null)
            effects = new Animation(FIGHTER_ANIMATION, FIGHTER_OBJECTS);
        return effects;
    }

    static int getScreenHeight()
    {
        return screenHeight();
    }

    /**
     * There is no store to buy the full version from, so it is never unlocked.
     */
    static boolean tryUnlock()
    {
        return false;
    }

    static boolean checkDemoLink()
    {
        return false;
    }

    /**
     * The engine repaints after every frame, so a request needs nothing more.
     */
    void requestRepaint()
    {
    }

    protected void init()
    {
        GameState.loadSettings();
        GameState.loadProfile();
        GameState.loadFighterTable();
        root = new GameState(this);
        root.buildMenus();
    }

    protected void onShutdown()
    {
        // When the menus are current there is no fight to dispose of.
        if(battle != null)
            battle.dispose();
        battle = null;
    }

    protected int onFrame(int now)
    {
        // The first frame counts no time, since there is no earlier frame to measure from.
        int delta = lastTime < 0 ? 0 : now - lastTime;
        lastTime = now;
        // The fight is disposed of before this frame's update, so the whole frame runs the menus.
        if(backToMenus)
        {
            backToMenus = false;
            battle.dispose();
            battle = null;
            root.buildAllPanels(0);
            root.redrawCurrent();
        }
        if(battle != null)
            battle.update(delta);
        else
            root.tick(delta);
        return FRAME_TIME;
    }

    /**
     * A key press.
     */
    protected void onKeyPressed(int key)
    {
        if(battle != null)
            battle.onKeyPressed(key);
        else
            root.onKeyPressed(key);
    }

    /**
     * A key release.
     */
    protected void onKeyReleased(int key)
    {
        if(battle != null)
            battle.onKeyReleased(key);
        else
            root.onKeyReleased(key);
    }

    protected void onPaint(GameResources g)
    {
        if(battle != null)
            battle.render(g);
        else
            root.paint(g);
    }

    protected void recolorPalette(byte[] data, int offset, int length, int objectIndex, int palette)
    {
        BattleScreen.applyPalette(data, offset, length, objectIndex, palette);
    }

    /**
     * The MIDlet is paused: a running fight opens its pause menu, as the right soft key does. An
     * open menu takes no action on that key.
     */
    protected void onPause()
    {
        if(battle != null)
            battle.onKeyReleased(-7);
    }

    protected void onResume()
    {
        resumeSound();
    }
}
