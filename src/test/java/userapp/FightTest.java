package userapp;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import vallevel.GameResources;

/**
 * The fight's jobs, each tried from the menus with device keys as a player would.
 */
public class FightTest extends GameHarness
{
    /**
     * The player's own fighter, whose getter is the one public way in.
     */
    static FightController p1()
    {
        return fight().getPlayer1();
    }

    static FightController p2()
    {
        // Read through field(), as the other private fight state below.
        return (FightController)field(fight(), "player2");
    }

    static int scene()
    {
        return (Integer)field(fight(), "currentScreen");
    }

    static boolean menuOpen()
    {
        // The result panel's regen flag is what the tests take as an open menu: pause, result and
        // tip panels alike.
        return ((FightController)field(fight(), "resultPanel")).isRegenEnabled();
    }

    static int distance()
    {
        // In world units, the scale the tests use for rush, pin and clinch range (3800 to 5900).
        return Math.abs(p1().worldX - p2().worldX);
    }

    static String s(int id)
    {
        return GameResources.getString(id);
    }

    /**
     * The texts one frame paints, joined by spaces (wrapped lines join back into their string).
     */
    static String text()
    {
        // Starts with a space, so every text sits between spaces and a lone count "2" can be
        // matched as " 2 " even when painted first.
        final StringBuffer out = new StringBuffer(" ");
        // Neither override calls on, so nothing is drawn; the frame's texts are only collected.
        GameResources painter = new GameResources()
        {
            public void drawString(String t, int x, int y, int anchor)
            {
                out.append(t).append(' ');
            }

            public void drawStringBuffer(StringBuffer t, int x, int y, int anchor)
            {
                out.append(t).append(' ');
            }
        };
        // Sized like the emulated screen so that layout and wrapping match a real frame.
        painter.setGraphics(Image.createImage(320, 240).getGraphics());
        // Under the frame lock, so that the frame cannot change while it is being read.
        synchronized(locked())
        {
            game.onPaint(painter);
        }
        return out.toString();
    }

    static boolean shows(int ms, final int id)
    {
        return until(ms, () -> text().contains(s(id)));
    }

    static void hit(int key)
    {
        // Held 50 ms, half of press(), and with no settle(), so timed fight checks start soon
        // after the key.
        display().keyPressed(key);
        sleep(50);
        display().keyReleased(key);
        sleep(50);
    }

    /**
     * From the main menu: Career, Next fight (the opponent of this level), Fight!
     */
    static void startFight(int level)
    {
        // Set directly: it picks the opponent that "Next fight" offers.
        GameState.level = level;
        tap(DOWN);
        tap(FIRE);
        tap(FIRE);
        tap(FIRE);
        // Scene 8 is the spoken dialogue around a fight; 0 is the ring.
        assertTrue(until(5000, () -> fight() != null && scene() == 8));
    }

    static void skipIntro()
    {
        // At most ten lines of dialogue are skipped, one fire each.
        for(int i = 0; i < 10 && scene() == 8; i++)
        {
            hit(FIRE);
            sleep(150);
        }
        assertEquals(0, scene());
        // The walk timers run from here: a first press within 350 ms would count as a double one.
        sleep(400);
    }

    /**
     * A precondition where AI timing would make a check flaky: the opponent stands and waits, and
     * does not react to attacks.
     */
    static void opponentWaits()
    {
        // A timer this large keeps the opponent's AI from its next step for the rest of any test.
        synchronized(locked())
        {
            ((GameState)field(fight(), "opponentAi")).timer = 1000000;
            GameState.dashCost = 0;
        }
    }

    static void walk(int key, BooleanSupplier until)
    {
        press(key);
        assertTrue(until(5000, until));
        release(key);
    }

    /**
     * Backs off, rushes in (a double press held) at the waiting opponent whose guard is low,
     * walks up to him as he lies down and pins him.
     */
    static void knockDownAndPin()
    {
        opponentWaits();
        synchronized(locked())
        {
            // A low guard, so that the rush knocks him down rather than being taken.
            p2().guard = 300;
        }
        // Backs off first to leave room for the rush.
        walk(LEFT, () -> p1().worldX < 5800);
        // No sleeps between the presses: the second comes well within the 350 ms that make a
        // double press, and is held.
        display().keyPressed(RIGHT);
        display().keyReleased(RIGHT);
        display().keyPressed(RIGHT);
        assertTrue(until(3000, () -> p1().getState() == 3));
        assertTrue(until(5000, () -> p2().getState() == 8));
        display().keyReleased(RIGHT);
        sleep(200);
        // Within 3800 the pin reaches him; fire then pins (state 16).
        walk(RIGHT, () -> distance() < 3800);
        hit(FIRE);
        assertTrue(until(1000, () -> p1().getState() == 16));
    }

    static DataInputStream record(int id) throws Exception
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(GameResources.readResourceBytes(id)));
        // Each saved record starts with an int that the tests skip before its fields.
        in.readInt();
        return in;
    }

    @Before
    public void toMainMenu()
    {
        // Screen 23 is the language screen the MIDlet boots into; only the first test of a run
        // walks past it.
        if(screen() == 23)
            startToMainMenu(0);
    }

    @After
    public void leaveFight()
    {
        leave();
    }

    static void leave()
    {
        if(fight() != null)
        {
            synchronized(locked())
            {
                // Frame step 2 ends the running fight; the wait below is for the game to drop it.
                fight().updateFrame(2);
            }
            assertTrue(until(3000, () -> fight() == null));
        }
        synchronized(locked())
        {
            game.root.switchState(0);
        }
        // The tutorial test turns tips off; later fights expect them on.
        GameState.hintsEnabled = true;
        settle();
    }

    @Test
    public void introDialogueLeadsToTheStartTextAndTheHud()
    {
        startFight(1);
        assertTrue(shows(3000, 235));
        hit(FIRE);
        assertTrue(shows(3000, 236));
        assertEquals(8, scene());
        // The next two lines are "-": they are skipped and the fight starts.
        hit(FIRE);
        assertTrue(until(1000, () -> scene() == 0));
        assertTrue(shows(1500, 199));
        String hud = text();
        assertTrue(hud.contains(GameState.playerName) && hud.contains(s(110)));
        // The start text goes away on its own within 3 s.
        assertTrue(until(3000, () -> !text().contains(s(199))));

        // The bars show stamina and guard: the opponent's empty bars are gone, the player's stay.
        opponentWaits();
        int[] full = shot();
        synchronized(locked())
        {
            p2().stamina = 0;
            p2().guard = 0;
        }
        int[] empty = shot();
        // Index y * 320 + x: (310, 12) and (310, 38) are the opponent's stamina and guard bars,
        // (10, 12) and (10, 38) the player's.
        assertNotEquals(full[12 * 320 + 310], empty[12 * 320 + 310]);
        assertNotEquals(full[38 * 320 + 310], empty[38 * 320 + 310]);
        assertEquals(full[12 * 320 + 10], empty[12 * 320 + 10]);
        assertEquals(full[38 * 320 + 10], empty[38 * 320 + 10]);
    }

    @Test
    public void playerWalksBlocksRushesPunchesKicksAndClinches()
    {
        startFight(1);
        skipIntro();
        opponentWaits();
        final int x = p1().worldX;
        walk(RIGHT, () -> p1().getState() == 1 && p1().worldX > x + 1000);
        assertTrue(until(500, () -> p1().getState() == 0));
        final int x2 = p1().worldX;
        walk(LEFT, () -> p1().getState() == 2 && p1().worldX < x2 - 1000);
        assertTrue(until(500, () -> p1().getState() == 0));

        // A second press within 350 ms: away from him blocks, towards him rushes in.
        sleep(400);
        // Press and release take 100 ms each, so the held press that follows is within 350 ms of
        // the first.
        press(LEFT);
        release(LEFT);
        walk(LEFT, () -> p1().getState() == 17);
        sleep(400);
        press(RIGHT);
        release(RIGHT);
        walk(RIGHT, () -> p1().getState() == 3);
        assertTrue(until(500, () -> p1().getState() == 0));

        // Key and the state it starts: fire punches (4), up kicks (5), down starts move 49.
        int[][] moves = { { FIRE, 4 }, { UP, 5 }, { DOWN, 49 } };
        for(final int[] move : moves)
        {
            hit(move[0]);
            assertTrue(until(1000, () -> p1().getState() == move[1]));
            assertTrue(until(2000, () -> p1().getState() == 0));
        }

        // Down next to a tired opponent slips his guard and clinches.
        synchronized(locked())
        {
            // Out of a full 4096, low enough to count as tired.
            p2().stamina = 1500;
        }
        walk(RIGHT, () -> distance() < 5000);
        hit(DOWN);
        assertTrue(until(2000, () -> scene() == 1 && p1().getState() == 9 && p2().getState() == 10));
    }

    @Test
    public void opponentWalksInAttacksBlocksClinchesAndRecovers()
    {
        startFight(2);
        skipIntro();
        synchronized(locked())
        {
            p2().stamina = 2000;
        }
        final boolean[] walked = { false };
        // Wraps a check so that every poll also notes whether he was ever seen walking (state 1).
        Function<BooleanSupplier, BooleanSupplier> watch = check -> () -> {
            walked[0] |= p2().getState() == 1;
            return check.getAsBoolean();
        };
        // His first hit on the fresh player is one of his moves (punch, kick, rush or throw) as
        // applyHit computes it; meanwhile his own stamina came back.
        assertTrue(until(30000, watch.apply(() -> p1().guard < 4096)));
        int stamina = p1().stamina, guard = p1().guard;
        boolean matched = false;
        for(int move : new int[] { 0, 1, 2, 27 })
        {
            // Worked example: a move taking 15 % costs 4096 * 15 / 100 = 614; the stamina window
            // allows up to 9 points regained since the hit.
            int lost = 4096 * GameState.fighterTable[move].selectedIndex / 100;
            matched |= guard == 4096 - 4096 * GameState.fighterTable[move].timer / 100
                    && stamina >= 4096 - lost && stamina < 4106 - lost;
        }
        assertTrue(stamina + "/" + guard, matched);
        assertTrue(p2().stamina > 2000);

        // He blocks the player's punches, the likelier the more punches.
        boolean blocked = false;
        // The player's guard is refilled before each try, so that repeated counters never end the
        // fight.
        for(int i = 0; i < 20 && !blocked; i++)
        {
            synchronized(locked())
            {
                p1().guard = 4096;
            }
            // Keys pressed mid-move are not relied on; only a standing player punches.
            if(p1().isStanding())
                hit(FIRE);
            blocked = until(1000, watch.apply(() -> p2().getState() == 17));
        }
        assertTrue(blocked);

        // A tired player gets clinched; he is kept tired, as his stamina comes back over time.
        boolean clinched = false;
        // Stamina is set back to 1000 every try, as it comes back on its own.
        for(int i = 0; i < 60 && !clinched; i++)
        {
            synchronized(locked())
            {
                p1().stamina = 1000;
                p1().guard = 4096;
            }
            clinched = until(1000, watch.apply(() -> scene() == 1 && p2().getState() == 9 && p1().getState() == 10));
        }
        assertTrue(clinched);
        assertTrue(walked[0]);
    }

    @Test
    public void ropesLaunchTheSlideAndTheDashThrowsTheOpponent()
    {
        startFight(1);
        skipIntro();
        opponentWaits();
        synchronized(locked())
        {
            // Put far away, so that the ropes behind the player launch the slide towards him.
            p2().worldX = 13000;
            p2().guard = 1000;
        }
        // Released within 100 ms, a direction key would call the slide off.
        press(LEFT);
        assertTrue(until(3000, () -> scene() == 7 && p1().getState() == 34));
        sleep(200);
        release(LEFT);
        final Scene slide = ((Scene[])field(fight(), "screens"))[7];
        // The slide is at him (13000) from about 11500; the dash is fired from there.
        assertTrue(until(3000, () -> (Integer)field(slide, "slidePos") > 11500));
        hit(FIRE);
        assertTrue(until(500, () -> p1().getState() == 36));
        // The throw (15 %, 12 %) knocks him down, as his guard is low.
        assertTrue(until(2000, () -> p2().getState() == 8));
        // 4096 * 12 / 100 = 491 off the guard, 4096 * 15 / 100 = 614 off the stamina, within 10
        // for regain.
        assertEquals(1000 - 491, p2().guard);
        assertEquals(4096 - 614, p2().stamina, 10);
        assertTrue(until(2000, () -> scene() == 0));
    }

    @Test
    public void pinCountWinsTheCareerFightWithGoldAndTimeBonus() throws Exception
    {
        int gold = GameState.gold;
        startFight(1);
        skipIntro();
        knockDownAndPin();
        long pinned = System.currentTimeMillis();
        assertTrue(until(2500, () -> text().contains(" 2 ")));
        assertTrue(until(4000, () -> menuOpen()));
        // The count took at least 2.9 s from the pin before the result showed.
        assertTrue(System.currentTimeMillis() - pinned >= 2900);
        String result = text();
        assertTrue(result, result.contains(s(202)) && result.contains(s(206)));

        // 15 gold, the time bonus (135 less a gold a second) and 20 for a full guard.
        int seconds = (Integer)field(fight(), "introTimer") / 1000;
        // Example: 40 s in the ring gives 15 + 95 + 20 = 130 gold.
        assertEquals(gold + 15 + 135 - seconds + 20, GameState.gold);
        assertEquals(2, GameState.level);
        // Record 72 holds gold, then level, after its leading int.
        DataInputStream saved = record(72);
        assertEquals(GameState.gold, saved.readInt());
        assertEquals(2, saved.readInt());

        sleep(1000);
        tap(FIRE);
        assertTrue(until(2000, () -> fight() == null));
        assertEquals(13, screen());
        assertTrue(text().contains(s(111)));
    }

    @Test
    public void pauseMenuResumesSetsOptionsShowsHelpAndQuits() throws Exception
    {
        startFight(1);
        skipIntro();
        tap(SOFT_RIGHT);
        assertTrue(menuOpen() && text().contains(s(200)));
        Object time = field(fight(), "gameTime");
        sleep(200);
        // The fight clock stands still while the pause menu is open.
        assertEquals(time, field(fight(), "gameTime"));
        tap(FIRE);
        assertFalse(menuOpen());

        // Pausing the MIDlet opens it too.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        settle();
        assertTrue(menuOpen());

        // Options: the music is switched and saved with Back.
        tap(DOWN);
        tap(FIRE);
        boolean music = GameState.musicEnabled;
        assertTrue(text().contains(s(music ? 12 : 13)));
        tap(FIRE);
        assertEquals(!music, GameState.musicEnabled);
        assertTrue(text().contains(s(music ? 13 : 12)));
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        DataInputStream saved = record(73);
        // The first boolean of record 73 is passed over; the second is music.
        saved.readBoolean();
        assertEquals(!music, saved.readBoolean());
        assertTrue(text().contains(s(200)));

        // Help, and back.
        tap(DOWN);
        tap(FIRE);
        assertTrue(text().contains(s(57)));
        tap(FIRE);

        // Quit asks first: No stays, Yes leaves for the menus.
        tap(DOWN);
        tap(FIRE);
        assertTrue(text().contains(s(201)));
        tap(FIRE);
        assertTrue(menuOpen() && text().contains(s(200)));
        // The cursor is still on Quit, so fire asks again; Yes is the entry above No.
        tap(FIRE);
        tap(UP);
        tap(FIRE);
        assertTrue(until(2000, () -> fight() == null));
        assertEquals(13, screen());
    }

    @Test
    public void tutorialShowsItsHintsAndItsTipCanBeTurnedOff()
    {
        startFight(0);
        skipIntro();
        // The bars are explained one hint at a time; the coach waits until fire closes each.
        assertTrue(shows(3000, 221));
        int x = p2().worldX;
        assertTrue(fight().dialogShown);
        hit(FIRE);
        assertTrue(shows(3000, 222));
        hit(FIRE);
        assertTrue(shows(1500, 199));
        // He did not move while the hints were up.
        assertEquals(x, p2().worldX);

        opponentWaits();
        walk(RIGHT, () -> distance() < 5900);
        assertTrue(shows(1000, 223));
        // The coach takes 9000/4096 of a punch.
        hit(FIRE);
        assertTrue(until(2000, () -> p2().guard < 4096));
        // 245 * 9000 / 4096 = 538 (rounded down), leaving 3558.
        assertEquals(4096 - 245 * 9000 / 4096, p2().guard);

        // After a won clinch the training tip shows; after it the player turns tips off, and the
        // next one stays away.
        final boolean[] pending = (boolean[])field(fight(), "triggerFlags");
        synchronized(locked())
        {
            fight().queueTrainingTip();
        }
        assertTrue(until(7000, () -> menuOpen()));
        assertTrue(text().contains(s(213)));
        sleep(1000);
        tap(FIRE);
        assertTrue(until(2000, () -> text().contains(s(220))));
        tap(DOWN);
        tap(FIRE);
        assertFalse(menuOpen());
        assertFalse(GameState.hintsEnabled);
        synchronized(locked())
        {
            fight().queueTrainingTip();
        }
        assertTrue(until(7000, () -> pending[13]));
        assertFalse(menuOpen());
        GameState.hintsEnabled = true;
    }

    @Test
    public void finalOpponentSpeaksAfterTheWin()
    {
        startFight(25);
        skipIntro();
        knockDownAndPin();
        // After the last opponent, the win opens dialogue scene 8 again, the player in state 46;
        // the result waits for its four lines.
        assertTrue(until(8000, () -> scene() == 8 && p1().getState() == 46));
        for(int id = 335; id <= 338; id++)
        {
            assertTrue(shows(5000, id));
            assertFalse(menuOpen());
            hit(FIRE);
        }
        assertTrue(until(2000, () -> menuOpen()));
        assertTrue(text().contains(s(202)));
        sleep(1000);
        tap(FIRE);
        assertTrue(until(2000, () -> fight() == null));
        assertTrue(text().contains(s(185)));
    }
}
