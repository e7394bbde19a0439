/*
 * Tests the gym menus by setting GameState's statics to known values, then driving the menus with
 * device keys through choose and tap. Each test checks the screen number, the visible texts and
 * the statics the purchase or edit changed. The name and colour tests clear a value and call
 * loadProfile, so that their checks pass only if backing out saved the profile. The closing
 * choices back out of the gym, because the next test's setup asserts the main menu. The last test
 * calls the cost and rank helpers directly under the frame lock, with no keys.
 */
package userapp;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import vallevel.GameResources;

/**
 * The gym ("My boxer"): the fighter profile, training and the special moves, bought with gold.
 */
public class GymTest extends MenuHarness
{
    /**
     * Screen 23 is the state boot waits for. From there startToMainMenu takes the first language,
     * so every test starts from screen 0.
     */
    @Before
    public void atMainMenu()
    {
        if(screen() == 23)
            startToMainMenu(0);
        assertEquals(0, screen());
    }

    @Test
    public void aTypedNameIsShownAndSaved()
    {
        // A known name with a capital, a space and lower-case letters gives the entry field a
        // fixed start. By the assertions, DOWN on the first slot turns 'Z' into 'A' and
        // capitalises the 'a' after the space. A further RIGHT and DOWN replaces the space with
        // 'a'.
        GameState.playerName = "Z ab";
        choose(2);
        choose(0);
        choose(0);
        assertEquals(4, screen());
        NameEntryField field = (NameEntryField) child(4);
        assertEquals("Z ab", field.getText());

        // Right past the eighth slot wraps to the first. Past the space the first slot takes 'a',
        // never a space, and every word starts with a capital.
        for(int i = 0; i < 4; i++)
            tap(RIGHT);
        tap(DOWN);
        assertEquals("A Ab", field.getText());
        tap(RIGHT);
        tap(DOWN);
        assertEquals("Aaab", field.getText());
        tap(FIRE);
        assertEquals(3, screen());
        assertEquals("Aaab", GameState.playerName);
        assertTrue((child(3).flags & 1) != 0);

        choose(4);
        assertEquals(2, screen());
        // With the name cleared, the next check can pass only if the name came back from the saved
        // profile.
        GameState.playerName = null;
        GameState.loadProfile();
        assertEquals("Aaab", GameState.playerName);
        choose(4);
    }

    @Test
    public void aColourChangeShowsOnThePreviewAndIsKeptInTheProfile()
    {
        // Colour 5 is the last one, so a single RIGHT must wrap to 0.
        GameState.gloveColor = 5;
        choose(2);
        choose(0);
        tap(DOWN);
        assertEquals(1, child(3).mode);

        // Right past the last glove colour wraps to the first, left wraps back.
        int[] before = shot();
        tap(RIGHT);
        assertEquals(0, GameState.gloveColor);
        int[] after = shot();
        int changed = 0;
        // Only the preview area is compared: x 0 to 79 and y 100 to 235, indexed y*320+x in the
        // shot's 320-wide pixel array. One changed pixel is enough.
        for(int y = 100; y < 236; y++)
            for(int x = 0; x < 80; x++)
                if(before[y * 320 + x] != after[y * 320 + x])
                    changed++;
        assertTrue("the preview fighter takes the colour", changed > 0);
        tap(LEFT);
        assertEquals(5, GameState.gloveColor);
        tap(LEFT);
        assertEquals(4, GameState.gloveColor);

        choose(4);
        // A different colour before loading proves that 4 was read from the saved profile.
        GameState.gloveColor = 0;
        GameState.loadProfile();
        assertEquals(4, GameState.gloveColor);
        choose(4);
    }

    @Test
    public void trainingBuysAStatLevelForGoldAndRefusesWithoutGoldOrAtTheTop()
    {
        // With 5 gold, stat 0 at level 0 costs 5 times 1 and is just affordable. Stat 1 is already
        // at the top, 8, so its cost text is empty.
        GameState.baseLevels = new int[] { 0, 8, 0 };
        GameState.gold = 5;
        choose(2);
        choose(1);
        assertEquals(9, screen());
        StatsMenu stats = (StatsMenu) child(9);
        assertEquals("0/8", stats.levelTexts[0]);
        assertEquals("Cost: 5 gold", stats.costTexts[0]);
        assertEquals("", stats.costTexts[1]);

        // The question starts on "Yes".
        tap(FIRE);
        assertEquals(15, screen());
        assertEquals(GameResources.formatString(170, new String[] { "5", GameResources.getString(140) }), text(15));
        tap(FIRE);
        assertEquals(9, screen());
        // Paying 5 leaves 0 gold. The next level costs 5 times 2, which is 10, so the next FIRE
        // must bring the refusal on screen 16.
        assertEquals(0, GameState.gold);
        assertEquals(1, GameState.baseLevels[0]);
        assertEquals("1/8", stats.levelTexts[0]);
        assertEquals("Cost: 10 gold", stats.costTexts[0]);

        tap(FIRE);
        assertEquals(16, screen());
        assertEquals("You do not have enough gold.", text(16));
        tap(FIRE);
        assertEquals(1, GameState.baseLevels[0]);

        GameState.gold = 1000;
        // Choosing stat 1 at 8/8 is refused even with 1000 gold, and the gold stays untouched.
        choose(1);
        assertEquals(16, screen());
        assertEquals("This skill is already at its top level.", text(16));
        tap(FIRE);
        assertEquals(1000, GameState.gold);
        assertEquals(8, GameState.baseLevels[1]);
        choose(3);
        choose(4);
    }

    @Test
    public void specialMovesAreBoughtForGoldUpToTheirLastVariant()
    {
        // Every move starts at variant 2. Then 90 gold buys exactly the third (30) and the fourth
        // (60), leaving 0.
        GameState.levelA = new int[] { 2, 2, 2 };
        GameState.levelB = new int[] { 2, 2, 2 };
        GameState.gold = 90;
        choose(2);
        choose(2);
        assertEquals(10, screen());
        assertTrue(text(10).endsWith(" Cost: 30 gold"));
        tap(FIRE);
        assertEquals(15, screen());
        tap(FIRE);
        assertEquals(3, GameState.levelA[0]);
        assertEquals(60, GameState.gold);
        assertEquals("You learned a new variant. Try it in your next fight!", text(16));
        tap(FIRE);
        assertTrue(text(10).endsWith(" Cost: 60 gold"));
        tap(FIRE);
        tap(FIRE);
        assertEquals(4, GameState.levelA[0]);
        assertEquals(0, GameState.gold);
        assertEquals("You know every variant of this combo now.", text(16));
        tap(FIRE);
        assertTrue(text(10).endsWith(" You already know every variant of this move."));
        tap(FIRE);
        assertEquals("You already know every variant of this move.", text(16));
        tap(FIRE);
        choose(3);

        // Counters, the moves of set B.
        GameState.gold = 29;
        // 29 gold is one short of the 30 that a counter's third variant costs. Raising it to 30
        // while still on the menu lets the next FIRE buy it.
        choose(3);
        assertEquals(11, screen());
        tap(FIRE);
        assertEquals("You do not have enough gold.", text(16));
        tap(FIRE);
        GameState.gold = 30;
        tap(FIRE);
        tap(FIRE);
        assertEquals(3, GameState.levelB[0]);
        assertEquals(0, GameState.gold);
        assertEquals("You learned a new counter variant. Try it in your next fight!", text(16));
        tap(FIRE);
        choose(3);
        choose(4);
    }

    @Test
    public void costsCapsAndTheRankTheyAddUpTo()
    {
        // The lock keeps the running game from reading or changing these statics while they are
        // swapped and checked.
        synchronized(locked())
        {
            // Each stat level costs 5, 3 or 2 gold times the next level.
            GameState.baseLevels = new int[] { 2, 0, 7 };
            // Stat 0 at level 2 costs 5 times 3, which is 15. Stat 1 at level 0 costs 3 times 1,
            // which is 3. Stat 2 at level 7 costs 2 times 8, which is 16. Index 3 is not a stat
            // and gives -1.
            assertEquals(15, GameState.getCostForLevel(0));
            assertEquals(3, GameState.getCostForLevel(1));
            assertEquals(16, GameState.getCostForLevel(2));
            assertEquals(-1, GameState.getCostForLevel(3));

            // A move's second variant costs 30, its third 60; the fourth is the last.
            GameState.levelA = new int[] { 2, 3, 4 };
            GameState.levelB = new int[] { 4, 3, 2 };
            // Variant 2 gives 30 and variant 3 gives 60. Variant 4 is the last and gives -1, as
            // does index 3, which is past the three moves.
            assertEquals(30, GameState.levelACost(0));
            assertEquals(60, GameState.levelACost(1));
            assertEquals(-1, GameState.levelACost(2));
            assertEquals(-1, GameState.levelACost(3));
            assertEquals(-1, GameState.levelBCost(0));
            assertEquals(30, GameState.levelBCost(2));

            // The rank goes up one title for every 5 points bought, from 177 up to 184.
            GameState.levelA = new int[] { 2, 2, 2 };
            GameState.levelB = new int[] { 2, 2, 2 };
            GameState.baseLevels = new int[] { 0, 0, 0 };
            // Points are base levels plus variants above 2. Both 0 and 5 points give 177, and 6
            // points give 178. The maximum of 24 plus 12 reaches 184.
            assertEquals(177, GameState.rankTitleKey());
            GameState.baseLevels = new int[] { 5, 0, 0 };
            assertEquals(177, GameState.rankTitleKey());
            GameState.levelB = new int[] { 3, 2, 2 };
            assertEquals(178, GameState.rankTitleKey());
            GameState.baseLevels = new int[] { 8, 8, 8 };
            GameState.levelA = new int[] { 4, 4, 4 };
            GameState.levelB = new int[] { 4, 4, 4 };
            assertEquals(184, GameState.rankTitleKey());
        }
    }
}
