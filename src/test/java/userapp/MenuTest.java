/*
 * Plays the root menus with device keys from the main menu. Before each test, atMainMenu replays
 * the start-up only when the game stands on the language screen (23): it picks Portuguese, answers
 * No on the sound prompt, and records each screen it passes and the sound flags the prompt left.
 * The tests then read those records and drive the menus with choose and tap. Every test must start
 * and end on the main menu (screen 0), because atMainMenu asserts it. The static fields carry the
 * start-up observations from one test instance to the next, since JUnit creates a new instance for
 * each test.
 */
package userapp;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import vallevel.GameResources;

/**
 * The jobs of the root menus, played with device keys in Portuguese from the main menu.
 */
public class MenuTest extends MenuHarness
{
    /**
     * Set as the MIDlet-Version system property before any test runs. The help test expects the
     * About page's first line to end with it.
     */
    static final String VERSION = "1.0.0";

    /**
     * Screens seen during the last start-up replay, in order. A screen is added only when it
     * differs from the one before it.
     */
    static List<Integer> startScreens = new ArrayList<Integer>();
    /**
     * Music and effects flags, and whether the sound library silenced both, read right after the
     * sound prompt was answered.
     */
    static boolean promptMusic, promptEffects, promptSilenced;

    /**
     * Headless runs the MIDlet from its classes, without a manifest: getAppProperty falls back to
     * the system property, as the run command passes it. The About text is built after the splash.
     */
    @BeforeClass
    public static void version()
    {
        System.setProperty("MIDlet-Version", VERSION);
    }

    /**
     * Starts the game (Portuguese, no sound) when it stands on the language screen, noting each
     * screen it passes.
     */
    @Before
    public void atMainMenu()
    {
        // The start-up is replayed only on the language screen. Otherwise the previous test left
        // the game on the main menu, and the assertion below checks that.
        if(screen() == 23)
        {
            // Clearing first means a later replay, after a test restarts the game, records only
            // its own screens.
            startScreens.clear();
            startScreens.add(screen());
            // Two downs reach the third language, which theChosenLanguageSetsTheTexts expects to
            // be ptbr. StartupTest shows that one down gives es.
            tap(DOWN);
            tap(DOWN);
            // The right soft key selects as fire does.
            tap(SOFT_RIGHT);
            startScreens.add(screen());
            // On the sound prompt, down then fire answers No.
            tap(DOWN);
            tap(FIRE);
            // These are read at once, before the intro and splash run, so what the prompt set is
            // captured before anything else can change it.
            promptMusic = GameState.musicEnabled;
            promptEffects = GameState.effectsEnabled;
            promptSilenced = silenced("musicMuted") && silenced("effectsMuted");
            // Polls up to 2000 times with 10 ms sleeps, roughly 20 seconds. A screen is added only
            // when it changes, so the list reads 23, 17, 18, 19, 0 rather than holding one entry
            // per poll.
            for(int i = 0; i < 2000; i++)
            {
                int now = screen();
                if(now != startScreens.get(startScreens.size() - 1))
                    startScreens.add(now);
                if(now == 0)
                    break;
                sleep(10);
            }
            settle();
        }
        // Every test begins here, whether or not the start-up ran.
        assertEquals(0, screen());
    }

    /**
     * The sound library's own flags, which are true while music or effects are silenced.
     */
    static boolean silenced(String flag)
    {
        try
        {
            // Reads a private static boolean of GameResources by reflection. getBoolean(null)
            // works because the field is static. A missing field becomes an AssertionError, so the
            // test fails.
            Field field = GameResources.class.getDeclaredField(flag);
            field.setAccessible(true);
            return field.getBoolean(null);
        } catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startGoesFromTheLanguageThroughTheSoundPromptIntroAndSplashToTheMainMenu()
    {
        // Compares against whichever start-up replay ran last.
        assertEquals(Arrays.asList(23, 17, 18, 19, 0), startScreens);
    }

    @Test
    public void theChosenLanguageSetsTheTexts()
    {
        assertEquals("ptbr", GameResources.currentLocaleName());
        // child(0) is the main menu. Its option order is what choose indexes in the other tests: 0
        // Exhibition, 1 Career, 2 My fighter, 3 Options, 4 Help.
        assertArrayEquals(new String[] { "Exibição", "Carreira", "Meu lutador", "Opções", "Ajuda", "Sair" },
            child(0).options);
    }

    @Test
    public void thePromptAndTheOptionsTurnMusicAndEffectsOnAndOff()
    {
        // "No" on the sound prompt turns both off.
        assertFalse(promptMusic);
        assertFalse(promptEffects);
        assertTrue(promptSilenced);

        // Both flags are forced off so that the first fire on Options turns music on, whatever
        // earlier tests left.
        GameState.musicEnabled = GameState.effectsEnabled = false;
        choose(3);
        assertEquals(14, screen());
        // The labels follow the flags. Option 0 shows string 13 while music is off and string 12
        // once it is on. Option 1 shows string 11 while effects are off and string 10 once they
        // are on.
        assertEquals(GameResources.getString(13), child(14).options[0]);
        assertEquals(GameResources.getString(11), child(14).options[1]);
        // Fire acts on option 0, where the cursor opens. It sets musicEnabled and also clears the
        // library's musicMuted flag.
        tap(FIRE);
        assertTrue(GameState.musicEnabled);
        assertFalse(silenced("musicMuted"));
        assertEquals(GameResources.getString(12), child(14).options[0]);
        choose(1);
        assertTrue(GameState.effectsEnabled);
        assertFalse(silenced("effectsMuted"));
        assertEquals(GameResources.getString(10), child(14).options[1]);
        // Option 3 of Options goes back to the main menu.
        choose(3);
        assertEquals(0, screen());
    }

    @Test
    public void exhibitionStepsThroughTheUnlockedOpponentsAndFightsWithoutRewards()
    {
        // With level 2 there are three Exhibition opponents, 109 to 111, so right from the first
        // wraps back to it after three steps.
        GameState.level = 2;
        game.root.menuCount = 0;
        choose(0);
        GameState exhibition = child(1);
        assertEquals(1, screen());
        assertEquals(GameResources.getString(109), exhibition.title);
        assertTrue(GameResources.getString(83).startsWith(exhibition.lines[0]));
        // The expected icon is 162 shifted by tierHeadOffset. The offset is taken from the game
        // rather than fixed here.
        assertEquals(162 + GameState.tierHeadOffset(), exhibition.iconIndex);
        assertTrue(exhibition.showArrows);

        // Right steps up to the unlocked level and wraps to the first; left wraps to the last.
        tap(RIGHT);
        assertEquals(GameResources.getString(110), exhibition.title);
        assertTrue(GameResources.getString(84).startsWith(exhibition.lines[0]));
        tap(RIGHT);
        tap(RIGHT);
        assertEquals(GameResources.getString(109), exhibition.title);
        tap(LEFT);
        assertEquals(GameResources.getString(111), exhibition.title);
        // This second left leaves 110 shown, which the check after the Career detour expects to
        // find again.
        tap(LEFT);

        // A look at the Career's next fight leaves the opponent shown here.
        choose(1);
        assertEquals(0, screen());
        choose(1);
        choose(0);
        assertEquals(GameResources.getString(111), child(13).title);
        // Back from the next fight (1), back from Career (2), then Exhibition (0) again, which
        // still shows 110.
        choose(1);
        choose(2);
        choose(0);
        assertEquals(GameResources.getString(110), child(1).title);
        tap(FIRE);
        waitFor(() -> fight() != null);
        // careerFight stays false for an Exhibition fight, and the opponent id equals the string
        // id of the title shown.
        assertFalse(BattleScreen.careerFight);
        assertEquals(110, GameState.opponentId);
        quitFight();
        assertEquals(1, screen());
        choose(1);
        // Level is put back for the tests that follow.
        GameState.level = 0;
    }

    @Test
    public void careerShowsTheStatusFightsTheNextLevelForRewardsAndEndsAfterTheLast()
    {
        // With level 3 the next Career opponent is 112. That is 109 plus the level, matching the
        // level-2 check in the Exhibition test, which gave 111.
        GameState.level = 3;
        choose(1);
        choose(1);
        // Career, then its option 1, opens the status screen, 20.
        assertEquals(20, screen());
        // The status draws the gold: a change shows on the screen.
        synchronized(locked())
        {
            int[] before = shot();
            GameState.gold += 98765;
            assertFalse(Arrays.equals(before, shot()));
            GameState.gold -= 98765;
        }
        // Fire leaves the status screen for the Career menu.
        tap(FIRE);

        choose(0);
        assertEquals(13, screen());
        assertEquals(GameResources.getString(112), child(13).title);
        tap(FIRE);
        waitFor(() -> fight() != null);
        // careerFight is true here, unlike in Exhibition.
        assertTrue(BattleScreen.careerFight);
        assertEquals(112, GameState.opponentId);
        quitFight();
        assertEquals(13, screen());
        choose(1);

        // Past the last level the next fight is the champion's message.
        GameState.level = 26;
        choose(0);
        assertEquals(16, screen());
        assertTrue(GameResources.getString(185).startsWith(child(16).lines[0]));
        tap(FIRE);
        assertEquals(12, screen());
        choose(2);
        GameState.level = 0;
    }

    @Test
    public void resetAsksFirstThenClearsTheProfile()
    {
        // A profile unlike the defaults, so that everything the reset clears is visible.
        GameState.gold = 500;
        GameState.level = 5;
        GameState.playerName = "Zed";
        GameState.baseLevels = new int[] { 3, 0, 1 };
        GameState.levelA = new int[] { 4, 2, 2 };
        GameState.levelB = new int[] { 2, 3, 2 };
        // Options, then its option 2, asks the reset question on screen 15.
        choose(3);
        choose(2);
        // The question starts on "No".
        assertEquals(15, screen());
        // Fire on the default No returns to Options and leaves the profile untouched.
        tap(FIRE);
        assertEquals(14, screen());
        assertEquals(500, GameState.gold);

        choose(2);
        // Up moves the prompt to Yes.
        tap(UP);
        tap(FIRE);
        assertEquals(14, screen());
        assertEquals(0, GameState.gold);
        assertEquals(0, GameState.level);
        // After the reset the name is string 82, baseLevels are all 0, both stat arrays are all 2,
        // and menuCount is 0.
        assertEquals(GameResources.getString(82), GameState.playerName);
        assertArrayEquals(new int[] { 0, 0, 0 }, GameState.baseLevels);
        assertArrayEquals(new int[] { 2, 2, 2 }, GameState.levelA);
        assertArrayEquals(new int[] { 2, 2, 2 }, GameState.levelB);
        assertEquals(0, game.root.menuCount);
        choose(3);
    }

    @Test
    public void helpPagesHowToPlayControlsAndAboutWithTheVersion()
    {
        // Help, then option 0, opens page 6. Right steps through pages 6, 7 and 8 and wraps back
        // to 6. Left from 6 wraps to 8.
        choose(4);
        choose(0);
        assertEquals(6, screen());
        assertTrue(GameResources.getString(135).startsWith(child(6).lines[0]));
        tap(RIGHT);
        assertEquals(7, screen());
        // Page 7's text starts with BattleScreen's title text.
        assertTrue(BattleScreen.getTitleText().startsWith(child(7).lines[0]));
        tap(RIGHT);
        assertEquals(8, screen());
        // The About page's first line ends with the MIDlet-Version set in version(). Its second
        // line starts with the first ten characters of string 4.
        assertTrue(child(8).lines[0].endsWith(" " + VERSION));
        assertEquals(GameResources.getString(4).substring(0, 10), child(8).lines[1].substring(0, 10));
        tap(RIGHT);
        assertEquals(6, screen());
        tap(LEFT);
        assertEquals(8, screen());
        // Fire on a help page returns to the Help menu, screen 5, with the cursor on option 2.
        // Option 3 there goes back to the main menu.
        tap(FIRE);
        assertEquals(5, screen());
        assertEquals(2, child(5).mode);
        choose(3);
    }

    @Test
    public void theProfileAndTheOptionsComeBackOnTheNextStart()
    {
        // Every field gets a value unlike its default, so each one can be recognised after the
        // restart.
        GameState.gold = 345;
        GameState.level = 7;
        GameState.playerName = "Kid";
        GameState.gloveColor = 1;
        GameState.shortsColor = 2;
        GameState.trimColor = 4;
        GameState.baseLevels = new int[] { 1, 2, 3 };
        GameState.levelA = new int[] { 3, 2, 4 };
        GameState.levelB = new int[] { 2, 4, 3 };
        GameState.musicEnabled = true;
        GameState.effectsEnabled = false;
        // Back from Options saves the options, Back from Training the profile.
        choose(3);
        // The path is Options, Back, My fighter, Training, Back from Training, then My fighter's
        // option 4 to the main menu.
        choose(3);
        choose(2);
        choose(1);
        choose(3);
        choose(4);
        assertEquals(0, screen());

        // A new start: nothing in memory, the game's own start-up reads the records.
        synchronized(locked())
        {
            // Every field is cleared to a value unlike the saved one, with effects flipped on and
            // music off. Each assertion below can then pass only if init read the value back from
            // the records.
            GameState.gold = GameState.level = GameState.gloveColor = GameState.shortsColor = GameState.trimColor = 0;
            GameState.playerName = null;
            GameState.baseLevels = GameState.levelA = GameState.levelB = null;
            GameState.musicEnabled = false;
            GameState.effectsEnabled = true;
            // init starts the game over on the language screen, 23, so the next test's atMainMenu
            // replays the start-up.
            game.init();
        }
        assertEquals(23, screen());
        assertEquals(345, GameState.gold);
        assertEquals(7, GameState.level);
        assertEquals("Kid", GameState.playerName);
        assertArrayEquals(new int[] { 1, 2, 4 }, new int[] { GameState.gloveColor, GameState.shortsColor, GameState.trimColor });
        assertArrayEquals(new int[] { 1, 2, 3 }, GameState.baseLevels);
        assertArrayEquals(new int[] { 3, 2, 4 }, GameState.levelA);
        assertArrayEquals(new int[] { 2, 4, 3 }, GameState.levelB);
        assertTrue(GameState.musicEnabled);
        assertFalse(GameState.effectsEnabled);
    }
}
