/*
 * Loads generated resources through the classes the game itself uses. It checks each language's
 * strings from two groups, with a formatted string, and compares them across languages. It also
 * opens the animations the code uses and looks up every named cycle of the fighter set.
 */
package userapp;

import static org.junit.Assert.*;

import org.junit.Test;

import ixrovan.Animation;
import vallevel.GameResources;

public class ResourcesTest extends GameHarness
{
    /**
     * Each language's two string groups are read from its own tables, and formatString fills the
     * placeholders.
     */
    @Test
    public void everyLanguageReadsItsOwnTexts()
    {
        // One row per language: string 5, string 300, and string 3 formatted with two arguments.
        String[][] texts = new String[GameState.languageCodes.length][];
        // The locale is global state, so switching it happens under locked(). The first language
        // is restored before the lock is released.
        synchronized(locked())
        {
            for(int i = 0; i < texts.length; i++)
            {
                assertTrue(GameResources.setLocale(GameState.languageCodes[i]));
                // The caches are reset after each switch, so getString reads the new locale's
                // tables and not texts cached from the previous one.
                GameResources.resetStringCaches();
                texts[i] = new String[] { GameResources.getString(5), GameResources.getString(300),
                        GameResources.formatString(3, new String[] { "9.9", "x" }) };
            }
            GameResources.setLocale(GameState.languageCodes[0]);
            GameResources.resetStringCaches();
        }
        for(int i = 0; i < texts.length; i++)
        {
            // The formatted text must contain the 9.9 argument and no leftover %.
            assertTrue(texts[i][2].indexOf("9.9") >= 0 && texts[i][2].indexOf('%') < 0);
            for(int j = 0; j < i; j++)
            {
                // Each pair of languages must differ in both strings, which shows that each reads
                // its own tables.
                assertFalse(texts[i][0].equals(texts[j][0]));
                assertFalse(texts[i][1].equals(texts[j][1]));
            }
        }
    }

    /**
     * Every animation the code opens parses and has cycles of some length, and the fighter set
     * holds every cycle the fight looks up by name.
     */
    @Test
    public void everyAnimationLoads()
    {
        // Each pair is passed to the Animation constructor as the code opens that animation. Cycle
        // 0 must have a positive length.
        int[][] opened = { { 44, 36 }, { 101, 50 }, { 108, 78 }, { 140, 260 }, { 146, 272 }, { 153, 282 },
                { 175, 303 }, { 185, 317 } };
        for(int i = 0; i < opened.length; i++)
            assertTrue(new Animation(opened[i][0], opened[i][1]).getCycleLength(0) > 0);

        Animation fighter = GameCanvas.getEffects();
        String names = "aaa|balls kicked|bam|block_pl1|charge|charge_suffer|clinch2_pl1|clinch2_pl2|clinch3_pl1|"
                + "clinch3_pl2|clinch4_pl1|clinch4_pl2|clinch5_pl1|clinch5_pl2|clinch_pl1|clinch_pl2|corner_1|"
                + "corner_2|corner_3|getup|head_pl1|head_pl2|hold2_pl1|hold2_pl2|idle1|idle2|kick|leg_pl1|leg_pl2|"
                + "no_clinch|punch|punch_head|reversal|shake_pl1|shake_pl2|slip|slip_pl2|speak|suffer|throw1_pl1|"
                + "throw1_pl2|throw2_pl1|throw2_pl2|throw3_pl1|throw3_pl2|throw4_pl1|throw4_pl2|walk back|"
                + "walk forward|win";
        // Splits on '|' by hand. When no '|' remains, the last name runs to the end. Names may
        // contain spaces.
        for(int start = 0, end; start < names.length(); start = end + 1)
        {
            end = names.indexOf('|', start);
            if(end < 0)
                end = names.length();
            String name = names.substring(start, end);
            int cycle = fighter.indexOfName(name);
            // The name is the assertion message, so a failure names the missing cycle.
            assertTrue(name, cycle >= 0 && fighter.getCycleLength(cycle) > 0);
        }
    }
}
