/*
 * Runs one fight between the player's fighter (player1) and a computer opponent (player2). init
 * builds the sub-screens, fighters, opponent AI and stage, and dispose releases them. Each update
 * call advances the clock and scrolls the camera so both fighters stay in view. It then steps the
 * current sub-screen, the AI and both fighters, resolves pending attacks in checkSpecialStates,
 * pushes overlapping fighters apart and collects pickups. Input handlers start fighter states and
 * set actionPending, and hits go through applyHit, which feeds the popups and bar flashes that
 * render draws. Static helpers do 20.12 fixed-point math, palette hue shifts and text wrapping.
 */
package userapp;

import ixrovan.Animation;

import java.util.Vector;

import vallevel.GameResources;

/**
 * World x positions use 4096 as 1.0 across a 40960-wide arena. Fighters are normally held between
 * 4096 and 36864, and worldToScreen turns a world x into a pixel column using the stage width and
 * scrollOffset.
 */
class BattleScreen
{
    /**
     * The player's fighter, driven by the walk, punch, kick and slip handlers and by the
     * sub-screens.
     */
    private FightController player1;
    /**
     * The computer's fighter; its moves come through the opponent* methods, applyDash and
     * onClinchResult.
     */
    private FightController player2;
    /**
     * Bound to player2 in init. update steps it only while the current sub-screen reports busy and
     * no tutorial dialog is open.
     */
    private GameState opponentAi;
    /**
     * Pixel width of string 50 in font 1, measured once in init. computeCameraX uses it as the
     * width of the panel it places the choice and course screens for.
     */
    private int cameraWindow;
    /**
     * Milliseconds during which one fighter is in state 16 while the other is in state 8. update
     * ends the round once it passes 3000 and resets it to 0 whenever that pairing breaks. render
     * shows it as seconds once it passes 500.
     */
    private int knockoutTimer;
    /**
     * Milliseconds of fight time, advanced only while the result panel is inactive. It drives
     * effect frames, the bar flash deadlines and the tutorial schedule held in nextTriggerTime.
     */
    private int gameTime;
    private Animation dustEffect;
    /**
     * Set when a punch, kick, slip, charge or dash starts. checkSpecialStates returns at once
     * while it is false.
     */
    private boolean actionPending;
    /**
     * Set only when player1 is the pinner (state 16) at the moment the knockout timer passes 3000
     * ms. showResult and onConfirm read it.
     */
    private boolean playerWon;
    private Animation hitSpark;
    private Animation guardEffect;
    /**
     * While true, update skips the popup timers, the AI, both fighters, attack resolution and the
     * knockout clock. showReversal and the variant-3 counter flash set it, and it clears when the
     * pan or flash ends.
     */
    private boolean cameraFrozen;
    /**
     * Full-screen hitSpark flash, started only by startCounter. effectFrame counts its
     * milliseconds and is held at 0 while it is off.
     */
    private boolean effectActive;
    private int effectFrame;
    /**
     * Milliseconds spent outside dialog screen 8 with no tutorial dialog open. render shows the
     * round banner while it is between 100 and 1000, and showResult takes its whole seconds off
     * the time bonus.
     */
    private int introTimer;
    /**
     * String drawn above the pan effect, or -1 for none. Only showReversal sets it (to 198), and
     * it goes back to -1 when the pan ends.
     */
    private int effectTextId = -1;
    /**
     * An animation from fighterAnim playing at world x effectX for effectDuration milliseconds,
     * timed by effectTimer.
     */
    private boolean panActive;
    /**
     * Flat pairs of runAction code and gameTime threshold, read two entries at a time using
     * forwardEventIndex and backEventIndex.
     */
    private int[] forwardEvents;
    private int[] backEvents;
    /**
     * One animation set shared by both fighters and by the bam, reversal and aaa effects.
     */
    public Animation fighterAnim;
    /**
     * Sequence index of the current pan animation. init starts it on bam, and showHitEffect,
     * showReversal and startCombo switch it.
     */
    private int effectAnimId;
    /**
     * End pixel position of each popup slot. Together with gaugeStartXs and gaugeStartYs it fixes
     * the path that render eases each popup along.
     */
    private int[] gaugeEndYs;
    private int[] gaugeEndXs;
    private int effectX;
    private int effectTimer;
    private int effectDuration;
    private int bamAnimId;
    private int reversalAnimId;
    private int aaaAnimId;
    private boolean effectFlipped;
    private FightController resultPanel;
    private GameState stage;
    /**
     * Four pickup slots stored as [kind, worldX] pairs. Kind 0 is free, 1 restores guard and 2
     * restores stamina when a standing fighter reaches it. startCombo fills the first free slot
     * and releaseAttachment frees it.
     */
    private int[] attachments;
    private FightController dialogBox;
    /**
     * A win pays gold, raises GameState.level and saves the profile in showResult only while this
     * is true.
     */
    public static boolean careerFight;
    /**
     * Per popup slot, the guard change in whole percent, drawn left of the popup point with object
     * 27. gaugeValues holds the stamina change, drawn on the right with object 24.
     */
    private int[] gaugeYs;
    private int[] gaugeStartXs;
    /**
     * Per popup slot, milliseconds of flight from 0 to 1000. A value of 1000 or more means the
     * slot is free; it is then neither advanced nor drawn.
     */
    private int[] gaugeTimers;
    /**
     * Offset from string 344 that runAction code 12 shows next; each use moves it on by one.
     */
    private int tutorialStep;
    private int[] gaugeStartYs;
    /**
     * Reused for every number render draws, cleared with setLength(0) before each use.
     */
    private StringBuffer textBuffer;
    /**
     * True only against opponent 109. It enables the tip schedule and the trigger flags.
     */
    private boolean tutorialMode;
    private int[] gaugeValues;
    /**
     * True while a tutorial tip waits for key 103 or -5. It keeps key presses from the sub-screen
     * and stops the AI and introTimer.
     */
    public boolean dialogShown;
    /**
     * Hue angles in the 0..1474560 range that shiftHue wraps to (1474560 is 360 × 4096). The
     * colour indices in GameState and paletteSelection[0] select entries, so valid indices are
     * 0..5.
     */
    static int[] hueValues;
    /**
     * Only element 0 is read, by applyPalette mode 1.
     */
    static int[] paletteSelection;
    /**
     * Set by walkRight and walkLeft, and cleared by the stop handlers, changeState and the
     * launches. While set, update restarts the walk each time player1 returns to state 0.
     */
    boolean rightKeyHeld;
    boolean leftKeyHeld;
    /**
     * Bar flash pairs: each time field is a gameTime deadline, and its value field is the old bar
     * value render shows on alternate 200 ms periods until then. X and Left are player1's guard
     * and stamina; Y and Right are player2's.
     */
    private long hpFlashXTime;
    private int hpFlashX;
    private long hpFlashYTime;
    private int hpFlashY;
    private long hpFlashLeftTime;
    private int hpFlashLeft;
    private long hpFlashRightTime;
    private int hpFlashRight;
    private int forwardEventIndex;
    private int backEventIndex;
    /**
     * gameTime before which tutorial tips are not checked. Tips push it 5000 ms ahead, and closing
     * a dialog or making a choice pulls it back so the next check runs at once.
     */
    private int nextTriggerTime;
    /**
     * Stage pixel offset, recomputed by update from cameraX and subtracted in worldToScreen.
     */
    int scrollOffset;
    /**
     * Starting camera position in world units. It is 2.0 in 4096 fixed point, the same value init
     * gives player1.worldX.
     */
    int cameraX = 8192;
    /**
     * The player name as drawn, shortened in init when it is too wide.
     */
    private String playerTitle;
    /**
     * Index into screens: 0 ControlScreen, 1 RoundScreen, 3 ChoiceScreen, 4 BalanceMeter, 5 and 6
     * CourseSelectScreen, 7 SlideScreen, 8 DialogScreen. Slot 2 stays null, so 2 is not a valid
     * value.
     */
    private int currentScreen;
    private Scene[] screens;
    /**
     * One flag per tutorial tip, 0..13; true means done or held back. A tip is considered only
     * while its flag is false, and several code paths set flags back to false to show a tip again.
     */
    private boolean[] triggerFlags;
    private static final int MAX_GAUGES = 10;
    /**
     * Pixel y used as the baseline for fighters, pickups and the pan and flash effects.
     */
    private static final int SCREEN_Y = 164;

    static
    {
        // Decodes a lookup table from the string; the result is not kept.
        int next = 0 + 1;
        int index = 0;
        char count = "[\0G\u008e\u00d6\u011d\u0165\u01ac\u01f3\u023a\u0281\u02c7\u030d\u0353\u0399\u03de\u0424\u0468\u04ad\u04f1\u0535\u0578\u05bc\u05fe\u0640\u0681\u06c2\u0703\u0743\u0782\u07c1\u0800\u083d\u087a\u08b6\u08f2\u092d\u0967\u09a0\u09d9\u0a11\u0a48\u0a7e\u0ab4\u0ae9\u0b1d\u0b50\u0b82\u0bb3\u0be3\u0c13\u0c41\u0c6f\u0c9b\u0cc7\u0cf1\u0d1b\u0d43\u0d6a\u0d91\u0db6\u0ddb\u0dfe\u0e20\u0e41\u0e61\u0e80\u0e9d\u0eba\u0ed5\u0eef\u0f09\u0f20\u0f37\u0f4d\u0f61\u0f74\u0f86\u0f97\u0fa6\u0fb4\u0fc1\u0fcd\u0fd8\u0fe1\u0fe9\u0ff0\u0ff6\u0ffa\u0ffd\u0fff\u1000"
                .charAt(0);
        short[] table = new short[count];

        while (true)
        {
            int pos = next;

            if (index >= count)
            {
                break;
            }

            next = pos + 1;
            table[index] = (short) "[\0G\u008e\u00d6\u011d\u0165\u01ac\u01f3\u023a\u0281\u02c7\u030d\u0353\u0399\u03de\u0424\u0468\u04ad\u04f1\u0535\u0578\u05bc\u05fe\u0640\u0681\u06c2\u0703\u0743\u0782\u07c1\u0800\u083d\u087a\u08b6\u08f2\u092d\u0967\u09a0\u09d9\u0a11\u0a48\u0a7e\u0ab4\u0ae9\u0b1d\u0b50\u0b82\u0bb3\u0be3\u0c13\u0c41\u0c6f\u0c9b\u0cc7\u0cf1\u0d1b\u0d43\u0d6a\u0d91\u0db6\u0ddb\u0dfe\u0e20\u0e41\u0e61\u0e80\u0e9d\u0eba\u0ed5\u0eef\u0f09\u0f20\u0f37\u0f4d\u0f61\u0f74\u0f86\u0f97\u0fa6\u0fb4\u0fc1\u0fcd\u0fd8\u0fe1\u0fe9\u0ff0\u0ff6\u0ffa\u0ffd\u0fff\u1000"
                    .charAt(pos);
            index++;
        }

        // hueValues[0] is 0, so a colour index of 0 leaves the hue at zero.
        hueValues = new int[] { 0, 860160, 135168, 1146880, 266240, 487424 };
        // All selections start at zero, so mode 1 uses hueValues[0] until a selection is stored.
        paletteSelection = new int[3];
    }

    /**
     * Handles the two ChoiceScreen options set up in init. Option 0 hands both fighters to the
     * BalanceMeter and opens it; option 1 places course screen 5 beside the fighters and opens it.
     * Any other n runs only the tutorial part.
     */
    public void selectOption(int n)
    {
        // Choosing marks tip 7 done and clears its text. Setting nextTriggerTime to 0 makes the
        // next update check the tips at once.
        if (this.tutorialMode)
        {
            this.triggerFlags[7] = true;
            this.dialogBox.resetText();
            this.nextTriggerTime = 0;
        }

        switch (n)
        {
        case 0:
            ((BalanceMeter) this.screens[4]).setTracks(this.player1, this.player2);

            this.changeState(4);
            break;
        case 1:
            ((CourseSelectScreen) this.screens[5]).setX(this.computeCameraX(this.cameraWindow));

            this.changeState(5);
            break;
        }
    }

    /**
     * Call once and only after init: it uses the sub-screens, AI, fighters, stage, dialog and
     * result panel, then sets them to null.
     */
    public void dispose()
    {
        for (int i = 0; i < 9; i++)
        {
            if (this.screens[i] != null)
            {
                this.screens[i].release();
                this.screens[i] = null;
            }
        }

        this.screens = null;

        this.opponentAi.shutdown();
        this.opponentAi = null;

        this.player1.unload();
        this.player1 = null;

        this.player2.unload();
        this.player2 = null;

        this.fighterAnim = null;

        // Cache ids 102..108 include the sheets init loads as 102, 103 and 103 + GameState.tier,
        // for tiers up to 5.
        GameResources.purgeCache(108);
        GameResources.purgeCache(102);
        GameResources.purgeCache(103);
        GameResources.purgeCache(104);
        GameResources.purgeCache(105);
        GameResources.purgeCache(106);
        GameResources.purgeCache(107);

        this.stage.unloadLayout();
        this.stage = null;

        this.dialogBox.releaseSprites();
        this.dialogBox = null;

        this.resultPanel.close();
        this.resultPanel = null;

        this.hitSpark = null;

        // 260, 36 and 303 are the caches behind hitSpark, dustEffect and guardEffect, built in
        // init.
        GameResources.purgeCache(260);

        this.dustEffect = null;

        GameResources.purgeCache(36);

        this.guardEffect = null;

        GameResources.purgeCache(303);
        GameResources.purgeCache(24);
        GameResources.purgeCache(27);
        GameResources.purgeCache(28);
        GameResources.purgeCache(259);

        // Purges whichever of objects 20, 21 or 22 render draws in the bottom-right corner for the
        // current language index. Object 23 is the reserve marker drawn bottom-left.
        if (GameState.lastLanguageIndex != 1)
        {
            if (GameState.lastLanguageIndex != 2)
            {
                GameResources.purgeCache(20);
            }

            else
            {
                GameResources.purgeCache(22);
            }
        }

        else
        {
            GameResources.purgeCache(21);
        }

        GameResources.purgeCache(23);

        this.attachments = null;
        this.gaugeYs = null;
        this.gaugeValues = null;
        this.gaugeTimers = null;
        this.gaugeEndXs = null;
        this.gaugeEndYs = null;
        this.gaugeStartXs = null;
        this.gaugeStartYs = null;
    }

    public void init()
    {
        // Round state in GameState is reset before either fighter reads its stats.
        GameState.resetRound();

        this.playerWon = false;

        // Nine slots. Slot 2 is left null, and dispose skips nulls.
        this.screens = new Scene[9];

        this.screens[0] = new ControlScreen();

        this.screens[0].init(this);

        this.screens[1] = new RoundScreen();

        this.screens[1].init(this);

        ChoiceScreen choiceScreen;
        this.screens[3] = choiceScreen = new ChoiceScreen();

        // The option values 0 and 1 come back through selectOption.
        choiceScreen.init(this, new int[] { 0, 1 });

        this.screens[4] = new BalanceMeter();

        this.screens[4].init(this);

        CourseSelectScreen courseSelectScreen;
        this.screens[5] = courseSelectScreen = new CourseSelectScreen();

        // Screen 5 is built with false and screen 6 with true. selectOption opens 5 and
        // onPinChoice opens 6.
        courseSelectScreen.init(this, false);

        this.screens[6] = courseSelectScreen = new CourseSelectScreen();

        courseSelectScreen.init(this, true);

        this.screens[7] = new SlideScreen();

        this.screens[7].init(this);

        this.currentScreen = 0;

        this.fighterAnim = GameCanvas.getEffects();

        this.player1 = new FightController(false, false);

        this.player1.setAnimation(this.fighterAnim);

        // Stack entries are 4096-based, and [1] and [2] lose 5 percent per stat level. With
        // baseLevels[1] = 3: 4096 - 3*4096*5/100 = 4096 - 614 = 3482.
        this.player1.stack[0] = 4096;
        this.player1.stack[1] = 4096 - GameState.baseLevels[1] * 4096 * 5 / 100;
        this.player1.stack[2] = 4096 - GameState.baseLevels[2] * 4096 * 5 / 100;
        // Player regen grows one step per two levels: level 3 gives 3/2 + 1 = 2.
        this.player1.regenRate = GameState.baseLevels[0] / 2 + 1;
        this.player1.worldX = 8192;

        this.player1.setAppearance(2, 0);

        this.player2 = new FightController(false, false);

        this.player2.setAnimation(this.fighterAnim);

        this.player2.setFacing(-1);
        this.player2.stack[0] = 4096;
        this.player2.stack[1] = 4096 - GameState.statBase[1] * 4096 * 5 / 100;
        this.player2.stack[2] = 4096 - GameState.statBase[2] * 4096 * 5 / 100;
        // The opponent's regen is statBase[0] + 1, without the halving applied to the player.
        this.player2.regenRate = GameState.statBase[0] + 1;

        this.player2.setAppearance(3, GameState.tierHeadOffset());

        this.opponentAi = new GameState(false, false);

        this.opponentAi.init(this.player2, this);

        this.stage = new GameState(false, false, false);

        this.stage.loadLayout();

        // Opponent 109 is the tutorial bout: tips are enabled, and player2.stack[0] becomes 9000
        // instead of 4096.
        if (GameState.opponentId == 109)
        {
            this.tutorialMode = true;
            this.player2.stack[0] = 9000;
        }

        else
        {
            this.tutorialMode = false;
        }

        this.dialogBox = new FightController(false);

        // The argument is true only for opponent ids below 115.
        this.dialogBox.initSprites(GameState.opponentId < 115);

        this.resultPanel = new FightController();

        this.resultPanel.initParts(this);

        DialogScreen dialogScreen;
        this.screens[8] = dialogScreen = new DialogScreen();

        dialogScreen.init(this, this.dialogBox, this.player1, GameState.getIntroTextId(), false);

        // Sprite loads alternate with GameCanvas.preloadSingle calls. The second 103-based load
        // picks its sheet by GameState.tier.
        GameResources.loadSprite(102, 2);

        GameCanvas.preloadSingle();

        GameResources.loadSprite(102, 3);

        GameCanvas.preloadSingle();

        GameResources.loadSprite(103, 2);

        GameResources.loadSprite(103 + GameState.tier, 3);

        this.hitSpark = new Animation(140, 260);

        this.dustEffect = new Animation(44, 36);

        this.guardEffect = new Animation(175, 303);

        // Effect sequences are looked up by name once, and effectAnimId starts on bam.
        this.bamAnimId = this.fighterAnim.indexOfName("bam");

        this.reversalAnimId = this.fighterAnim.indexOfName("reversal");

        this.aaaAnimId = this.fighterAnim.indexOfName("aaa");

        this.effectAnimId = this.bamAnimId;

        // Eight ints hold the four [kind, worldX] pickup pairs.
        this.attachments = new int[8];

        this.gaugeYs = new int[MAX_GAUGES];

        this.gaugeValues = new int[MAX_GAUGES];

        this.gaugeTimers = new int[MAX_GAUGES];

        this.gaugeEndXs = new int[MAX_GAUGES];
        this.gaugeEndYs = new int[MAX_GAUGES];

        this.gaugeStartXs = new int[MAX_GAUGES];
        this.gaugeStartYs = new int[MAX_GAUGES];

        // Every slot starts free: update will not advance it, render skips it, and addGaugePopup
        // reuses the largest timer first.
        for (int i = 0; i < MAX_GAUGES; i++)
        {
            this.gaugeTimers[i] = 1000;
        }

        this.effectActive = false;
        this.panActive = false;

        this.hpFlashX = 0;
        this.hpFlashXTime = 0L;
        this.hpFlashY = 0;
        this.hpFlashYTime = 0L;
        this.hpFlashLeft = 0;
        this.hpFlashLeftTime = 0L;
        this.hpFlashRight = 0;
        this.hpFlashRightTime = 0L;

        this.cameraWindow = GameResources.measureStringWidth(1,
                GameResources.getString(50));

        this.introTimer = 0;
        this.gameTime = 0;

        this.triggerFlags = new boolean[14];

        // Tip 13 starts done, so the menu tip appears only after queueTrainingTip clears it.
        this.triggerFlags[13] = true;

        this.nextTriggerTime = 0;

        this.dialogShown = false;

        if (0 != 0)
        {
            this.forwardEvents = new int[] { 12, 200, 13, 300, 12, 6000, 0,
                    11000, 1, 11800, 2, 13900, 12, 14000, 4, 14500, 3, 15300, 9,
                    18000, 12, 18100, 0, 20000, 1, 20300, 4, 20600, 5, 22000,
                    11, 24000, 4, 24600, 6, 26000, 4, 29000, 3, 30000, 12,
                    31000, 10, 31500, 11, 33300, 0, 34000, 1, 34500, 3, 35000,
                    5, 36700, 11, 38700, 7, 40000, 12, 39900, 14, 41000, 15,
                    47000 };

            this.backEvents = new int[] { 0, 11000, 1, 11800, 4, 11900, 3,
                    13600, 8, 16200, 11, 25000, 11, 35400 };
        }

        else
        {
            // The fight opens on the intro DialogScreen in slot 8, set up above.
            this.changeState(8);
        }

        this.textBuffer = new StringBuffer(10);

        this.playerTitle = GameState.playerName;

        // A name wider than half the screen in font 2 loses its last two characters and gains
        // "...". This happens only once, so the result can still be wider than that.
        if ((GameResources.measureStringWidth(2, this.playerTitle) * 2 > GameCanvas.screenWidth()))
        {
            String str = this.playerTitle.substring(0,
                    this.playerTitle.length() - 2);

            this.playerTitle = str + "...";
        }

        GameCanvas.preloadSingle();
    }

    /**
     * Routes one key release. The result panel takes every key while it is active. After that come
     * the special keys, then closing an open tutorial dialog, and finally the current sub-screen.
     */
    public void onKeyReleased(int n)
    {
        boolean cheat = GameCanvas.cheatMode;

        if (0 == 0)
        {
            // While the result panel is active, it takes every key.
            if (this.resultPanel.isRegenEnabled())
            {
                this.resultPanel.handleKey(n);

                return;
            }

            // Keys -7 and 0 open menu 0. A standing player1 first stops walking, so no held
            // direction resumes.
            if ((n == -7) || (n == 0))
            {
                if (this.player1.isStanding())
                {
                    this.leftKeyHeld = false;

                    this.rightKeyHeld = false;

                    this.player1.startState(0);
                }

                this.resultPanel.openMenu(0, -1);

                return;
            }

            // Key -6 only calls player1.recoverStamina.
            if (n == -6)
            {
                this.player1.recoverStamina();

                return;
            }

            // Keys 114 and 121 never reach the sub-screen. With GameCanvas.cheatMode on, they
            // force a pin and set knockoutTimer to 100000, so the next update that sees the 16/8
            // pair ends the round: 114 lets player1 win, 121 player2.
            if (n != 114)
            {
                if (n != 121)
                {
                    // Keys 103 and -5 close an open tutorial dialog. Setting the flash deadlines
                    // and nextTriggerTime to now stops the bar blinking that tips 0 and 1 started
                    // and lets the next tip be checked straight away.
                    if (this.dialogShown && ((n == 103) || (n == -5)))
                    {
                        this.dialogShown = false;

                        this.dialogBox.resetText();

                        this.hpFlashLeftTime = this.gameTime;

                        this.hpFlashXTime = this.gameTime;

                        this.nextTriggerTime = this.gameTime;

                        return;
                    }

                    // Every other key goes to the active sub-screen.
                    this.screens[this.currentScreen].onKeyReleased(n);

                    return;
                }

                if (GameCanvas.cheatMode)
                {
                    this.player2.startState(16);

                    this.player1.startState(8);

                    this.knockoutTimer = 100000;

                    return;
                }
            }

            else if (GameCanvas.cheatMode)
            {
                this.player1.startState(16);

                this.player2.startState(8);

                this.knockoutTimer = 100000;

                return;
            }
        }

        else
        {
            if (this.resultPanel.isRegenEnabled())
            {
                this.resultPanel.handleKey(n);

                return;
            }

            if ((n != -7) && (n != 0))
            {
                if (n == -6)
                {
                    if (!GameCanvas.checkDemoLink())
                    {
                        this.resultPanel.openMenu(4, 1);

                        return;
                    }

                    this.updateFrame(2);

                    return;
                }
            }

            else
            {
                this.resultPanel.openMenu(0, -1);
            }
        }
    }

    /**
     * Advances the fight by n milliseconds. While the result panel is active only its timer moves.
     * Otherwise the camera, effects, sub-screen, fighters and tutorial are stepped in that order.
     */
    public void update(int n)
    {
        if (!this.resultPanel.isRegenEnabled())
        {
            this.gameTime += n;

            this.dialogBox.updateText(n);

            // n2 is the visible world width, 40960 * screenWidth / stageWidth. A 240-pixel screen
            // on a 480-pixel stage gives 20480, half the arena.
            int n2 = 40960 * GameCanvas.screenWidth() / this.stage.getWidth();

            // The camera moves only as far as needed to keep 6144 world units of margin beyond
            // both fighters. The left-hand fighter is checked against the left edge and the
            // right-hand one against the right edge.
            if ((this.player1.worldX > this.player2.worldX))
            {
                if ((this.player2.worldX - 6144 < this.cameraX))
                {
                    this.cameraX = (this.player2.worldX - 6144);
                }

                if ((this.cameraX + n2 < this.player1.worldX + 6144))
                {
                    this.cameraX = (this.player1.worldX - n2 + 6144);
                }

            }

            else
            {
                if ((this.player2.worldX + 6144 > this.cameraX + n2))
                {
                    this.cameraX = (this.player2.worldX - n2 + 6144);
                }

                if ((this.player1.worldX - 6144 < this.cameraX))
                {
                    this.cameraX = (this.player1.worldX - 6144);
                }

            }

            // The camera is then held inside 0..40960 - n2; with n2 at 20480, the largest cameraX
            // is 20480.
            if ((this.cameraX < 0))
            {
                this.cameraX = 0;
            }

            if ((this.cameraX + n2 > 40960))
            {
                this.cameraX = (40960 - n2);
            }

            // Pixel scroll from cameraX: with a 480-pixel stage and cameraX 8192, 480 * 8192 /
            // 40960 = 96.
            this.scrollOffset = (this.stage.getWidth() * this.cameraX / 40960);

            switch (this.player1.getState())
            {
            case 12:
            case 14:
            case 16:
            case 25:
            case 27:
            case 29:
            case 34:
            case 35:
            case 36:
            case 37:
            case 39:
            case 41:
            case 43:
            case 46:
                // These player1 states raise the crowd's flash chance to 80 percent; every other
                // state uses 20.
                this.stage.setFlashChance(80);
                break;
            default:
                this.stage.setFlashChance(20);
                break;
            }

            // Popup timers run at half speed for their first 500 units and at full speed after, so
            // a popup lasts about 1500 ms in all. A frozen camera pauses them.
            if (!this.cameraFrozen)
            {
                for (int i = 0; i < MAX_GAUGES; ++i)
                {
                    if ((this.gaugeTimers[i] < 1000))
                    {
                        if ((this.gaugeTimers[i] < 500))
                        {
                            this.gaugeTimers[i] += (n / 2);
                        }

                        else
                        {
                            this.gaugeTimers[i] += n;
                        }

                    }

                }

            }

            // The pan ends after effectDuration ms, which also clears its text and the freeze that
            // showReversal set.
            if ((this.panActive))
            {
                this.effectTimer += n;

                if ((this.effectTimer >= this.effectDuration))
                {
                    this.panActive = false;

                    this.effectTextId = -1;

                    this.cameraFrozen = false;
                }

            }

            // The flash ends once effectFrame passes the length of hitSpark's sequence 0.
            if ((this.effectActive))
            {
                this.effectFrame += n;

                if ((this.effectFrame > this.hitSpark.getCycleLength(0)))
                {
                    this.effectActive = false;

                    this.cameraFrozen = false;
                }

            }

            else
            {
                this.effectFrame = 0;
            }

            boolean cheat = GameCanvas.cheatMode;

            if (0 == 0)
            {
                // The sub-screen is updated every frame, even while the camera is frozen.
                this.screens[this.currentScreen].update(n);

                // introTimer stops while the intro dialog screen is up or a tip is open.
                if ((this.currentScreen != 8) && (!this.dialogShown))
                {
                    this.introTimer += n;
                }

                if (!this.cameraFrozen)
                {
                    if ((this.screens[this.currentScreen].isBusy()) && (!this.dialogShown))
                    {
                        this.opponentAi.updateLogic(n);
                    }

                    // Steps run in this order: player1 moves, a held direction restarts its walk,
                    // and player2 moves. Then checkSpecialStates resolves attacks on the new
                    // states and elapsed times, clampPositions fixes positions, and updateTethers
                    // collects pickups at the final positions.
                    this.player1.update(n);

                    // leftKeyHeld repeats walkLeft and rightKeyHeld repeats walkRight. Each of
                    // those handlers sets its flag, so a held direction restarts its move each
                    // time player1 returns to state 0.
                    if ((this.player1.getState() == 0) && (this.leftKeyHeld))
                    {
                        this.walkLeft();
                    }

                    if ((this.player1.getState() == 0) && (this.rightKeyHeld))
                    {
                        this.walkRight();
                    }

                    this.player2.update(n);

                    this.checkSpecialStates(n);

                    this.clampPositions();

                    this.updateTethers(n);

                    // The knockout clock runs only while one fighter pins (16) and the other is
                    // down (8). Any other pairing resets it.
                    if (((this.player1.getState() == 16) && (this.player2.getState() == 8))
                            || ((this.player2.getState() == 16) && (this.player1.getState() == 8)))
                    {
                        this.knockoutTimer += n;

                        // The pin must hold past 3000 ms, for example 61 frames of 50 ms (3050).
                        // playerWon is set only if player1 is the pinner, and both time limits
                        // become 100000.
                        if (this.knockoutTimer > 3000)
                        {
                            if ((this.player1.getState() == 16))
                            {
                                this.playerWon = true;
                            }

                            this.player2.setTimeLimit(100000);

                            this.player1.setTimeLimit(100000);

                            // Beating opponent 134 first plays dialog 335 on screen 8 with player1
                            // in state 46. onConfirm then shows the result.
                            if ((this.playerWon) && (GameState.opponentId == 134))
                            {
                                this.player1.startState(46);

                                ((DialogScreen) this.screens[8]).init(this,
                                        this.dialogBox, this.player1, 335, true);

                                this.changeState(8);
                            }

                            else
                            {
                                this.showResult();
                            }

                        }

                    }

                    else
                    {
                        this.knockoutTimer = 0;
                    }

                }

                // Tips are checked only once gameTime reaches nextTriggerTime. distance is the
                // fighters' world gap.
                if ((this.tutorialMode) && (this.gameTime >= this.nextTriggerTime))
                {
                    int distance = abs(this.player1.worldX - this.player2.worldX);

                    // Flags are scanned from 0 up, and the scan stops at the first tip that marks
                    // itself done. Tips 2, 4, 5 and 8 show text without setting their flag, so
                    // they repeat every 5000 ms until a landed punch, kick, clinch or pin choice
                    // sets it. A later tip in the same pass can replace their text.
                    for (int j = 0; j < 14; ++j)
                    {
                        if (!this.triggerFlags[j])
                        {
                            switch (j)
                            {
                            case 0:
                                if (this.currentScreen == 0)
                                {
                                    this.dialogBox.showMessage(GameResources.getString(221));

                                    this.dialogBox.setDuration(0);

                                    this.triggerFlags[j] = true;

                                    // Tips 0 and 1 open a dialog and push the next check and a bar
                                    // flash 5000000 ms ahead. With flash value 0, player1's
                                    // stamina bar (tip 0) or guard bar (tip 1) blinks empty until
                                    // key 103 or -5 closes the dialog.
                                    this.hpFlashLeftTime = (this.gameTime + 5000000);

                                    this.hpFlashLeft = 0;

                                    this.nextTriggerTime = (this.gameTime + 5000000);

                                    this.dialogShown = true;
                                }

                                break;
                            case 1:
                                if (this.currentScreen == 0)
                                {
                                    this.dialogBox.showMessage(GameResources.getString(222));

                                    this.dialogBox.setDuration(0);

                                    this.triggerFlags[j] = true;

                                    this.hpFlashXTime = (this.gameTime + 5000000);

                                    this.hpFlashX = 0;

                                    this.nextTriggerTime = (this.gameTime + 5000000);

                                    this.dialogShown = true;
                                }

                                break;
                            case 2:
                                // Tip 2 appears when the fighters are under 6000 apart, the punch
                                // reach. Tip 4 appears under 5096, the kick reach.
                                if ((this.currentScreen == 0) && (distance < 6000))
                                {
                                    this.dialogBox.showTitle(GameResources.getString(223), 5, false);

                                    this.nextTriggerTime = (this.gameTime + 5000);
                                }

                                break;
                            case 4:
                                if ((this.currentScreen == 0) && (distance < 5096))
                                {
                                    this.dialogBox.showTitle(GameResources.getString(224), 3, false);

                                    this.nextTriggerTime = (this.gameTime + 5000);
                                }

                                break;
                            case 5:
                                // Tip 5 needs tip 4 done and a gap under 6096, the same reach
                                // updateFrame uses for a clinch.
                                if ((this.currentScreen == 0) && (distance < 6096)
                                        && (this.triggerFlags[4]))
                                {
                                    this.dialogBox.showTitle(GameResources.getString(225), 1, false);

                                    this.nextTriggerTime = (this.gameTime + 5000);
                                }

                                break;
                            case 6:
                                // Tip 6 fires on the round screen. Like tips 0 and 1 it opens a
                                // dialog, but it pushes the next check only 5000 ms.
                                if (this.currentScreen == 1)
                                {
                                    this.dialogBox.showTitle(GameResources.getString(215), 5, true);

                                    this.dialogBox.setDuration(0);

                                    this.dialogShown = true;

                                    this.nextTriggerTime = (this.gameTime + 5000);

                                    this.triggerFlags[j] = true;
                                }

                                break;
                            case 7:
                                if (this.currentScreen == 3)
                                {
                                    this.dialogBox.showMessage(GameResources.getString(227));

                                    this.triggerFlags[j] = true;
                                }

                                break;
                            case 8:
                                if (this.currentScreen == 4)
                                {
                                    this.dialogBox.showTitle(GameResources.getString(216), 6, true);

                                    this.nextTriggerTime = (this.gameTime + 5000);
                                }

                                break;
                            case 9:
                                if ((this.currentScreen == 5)
                                        || (this.currentScreen == 6))
                                {
                                    this.dialogBox.showMessage(GameResources.getString(228));

                                    this.triggerFlags[j] = true;

                                    this.nextTriggerTime = (this.gameTime + 5000);
                                }

                                break;
                            case 10:
                                // Tip 10 appears once the opponent is down (state 8) within 6096.
                                if ((distance < 6096) && (this.player2.getState() == 8))
                                {
                                    this.dialogBox.showMessage(GameResources.getString(226));

                                    this.triggerFlags[j] = true;

                                    this.nextTriggerTime = (this.gameTime + 5000);
                                }

                                break;
                            // Tip 13 opens menu 4 with argument 0. It can run only after
                            // queueTrainingTip clears its flag.
                            case 13:
                                this.resultPanel.openMenu(4, 0);

                                this.triggerFlags[j] = true;
                                break;
                            default:
                                break;
                            }

                            if (this.triggerFlags[j])
                            {
                                break;
                            }
                        }
                    }

                    // Tip 5 is re-armed whenever the opponent's stamina is under 500 while its
                    // guard is still above 3000.
                    if ((this.player2.stamina < 500) && (this.player2.guard > 3000))
                    {
                        this.triggerFlags[5] = false;
                    }

                    return;
                }

                return;
            }

            if ((this.forwardEventIndex * 2 < this.forwardEvents.length)
                    && (this.gameTime > this.forwardEvents[(this.forwardEventIndex * 2 + 1)]))
            {
                this.runAction(this.forwardEvents[(this.forwardEventIndex * 2)],
                        this.player1, this.player2);

                ++this.forwardEventIndex;
            }

            if ((this.backEventIndex * 2 < this.backEvents.length)
                    && (this.gameTime > this.backEvents[(this.backEventIndex * 2 + 1)]))
            {
                this.runAction(this.backEvents[(this.backEventIndex * 2)],
                        this.player2, this.player1);

                ++this.backEventIndex;
            }

            this.player1.update(n);

            this.player2.update(n);

            this.clampPositions();

            this.checkSpecialStates(n);

            this.updateTethers(n);

            return;
        }

        // With the result panel active, gameTime and the fighters stand still.
        this.resultPanel.reduceTimer(n);
    }

    /**
     * Draws back to front: stage background, pickups, fighters, status effects, sub-screen overlay
     * and stage foreground. Then come HUD bars and names, the knockout count, intro banner,
     * popups, pan and flash effects, the sub-screen, corner icons and dialog text, with the result
     * panel last.
     */
    public void render(GameResources graphics)
    {
        GameCanvas.screenWidth();

        int sx2 = this.worldToScreen(this.player2.worldX);
        int sx1 = this.worldToScreen(this.player1.worldX);
        int i = 0;

        this.stage.drawBackground(graphics, this.scrollOffset);

        for (i = 0; i < 4; ++i)
        {
            // Kind 1 pickups use object 143 and kind 2 use object 129, drawn at the pickup's world
            // x on SCREEN_Y.
            if ((this.attachments[(i * 2)] == 1))
            {
                graphics.drawObject(143,
                        this.worldToScreen(this.attachments[(i * 2 + 1)]),
                        SCREEN_Y, 33);
            }

            else if ((this.attachments[(i * 2)] == 2))
            {
                graphics.drawObject(129,
                        this.worldToScreen(this.attachments[(i * 2 + 1)]),
                        SCREEN_Y, 33);
            }

        }

        // Both fighters are hidden while the reversal pan is showing its text.
        if ((!this.panActive) || (this.effectAnimId != this.reversalAnimId)
                || (this.effectTextId < 0))
        {
            // The fighter drawn second appears on top. player2 is on top only while it attacks and
            // player1 does not; otherwise player1 is.
            if (this.player2.isAttacking() && !this.player1.isAttacking())
            {
                this.player1.draw(graphics, sx1, SCREEN_Y);
                this.player2.draw(graphics, sx2, SCREEN_Y);
            }

            else
            {
                this.player2.draw(graphics, sx2, SCREEN_Y);
                this.player1.draw(graphics, sx1, SCREEN_Y);
            }

        }

        // dustEffect sequence 0 marks a standing player1 without a shield, 1 any shielded fighter,
        // and 2 a standing fighter under 2048 stamina, which is half.
        if ((this.player1.isStanding()) && (this.player1.hasShield() == false))
        {
            this.dustEffect.draw(graphics, 0, this.gameTime, sx1, SCREEN_Y, 0);
        }

        if ((this.player1.hasShield()))
        {
            this.dustEffect.draw(graphics, 1, this.gameTime, sx1, SCREEN_Y, 0);
        }

        if ((this.player2.hasShield()))
        {
            this.dustEffect.draw(graphics, 1, this.gameTime, sx2, SCREEN_Y, 0);
        }

        if (this.player1.stamina < 2048 && this.player1.isStanding())
        {
            this.dustEffect.draw(graphics, 2, this.gameTime, sx1, SCREEN_Y, 0);
        }

        if (this.player2.stamina < 2048 && this.player2.isStanding())
        {
            this.dustEffect.draw(graphics, 2, this.gameTime, sx2, SCREEN_Y, 0);
        }

        this.screens[this.currentScreen].paintOverlay(graphics);

        this.stage.drawForeground(graphics, this.scrollOffset);

        // n is the pixel width of a full bar (4096). If object 28 is 79 pixels wide, n is 80 and a
        // guard of 2048 fills 40 pixels.
        int n = GameResources.getObjectWidth(28) + 1;

        graphics.drawObject(259, 0, 30, 20);

        graphics.drawObjectTransformed(259, GameCanvas.screenWidth() - 0, 30, 24, 2);

        int n6 = n * this.player1.guard / 4096;

        // During a flash the bar shows the old value whenever (deadline - gameTime) / 200 is even,
        // so it alternates every 200 ms. A 2000 ms flash gives ten periods.
        if ((this.hpFlashXTime > this.gameTime)
                && ((this.hpFlashXTime - this.gameTime) / 200L % 2L == 0L))
        {
            n6 = n * this.hpFlashX / 4096;
        }

        if (n6 > 0)
        {
            // player1's bars are clipped from x 4 rightward and player2's from screenWidth - 4
            // leftward, so each empties toward its own screen edge.
            graphics.setClip(4, 34, n6, 10);

            graphics.drawObjectTransformed(28, 4, 34, 20, 2);
        }

        int n7 = n * this.player2.guard / 4096;

        if ((this.hpFlashYTime > this.gameTime)
                && ((this.hpFlashYTime - this.gameTime) / 200L % 2L == 0L))
        {
            n7 = n * this.hpFlashY / 4096;
        }

        graphics.setClip(GameCanvas.screenWidth() - 4 - n7, 34, n7, 10);

        graphics.drawObject(28, GameCanvas.screenWidth() - 4, 34, 24);

        int n8 = n * this.player1.stamina / 4096;

        if ((this.hpFlashLeftTime > this.gameTime)
                && ((this.hpFlashLeftTime - this.gameTime) / 200L % 2L == 0L))
        {
            n8 = n * this.hpFlashLeft / 4096;
        }

        // The stamina bar is six copies of object 24, 16 pixels apart, revealed only up to the
        // clip width.
        graphics.setClip(4, 9, n8, GameResources.getObjectHeight(24));

        for (i = 0; i < 6; ++i)
        {
            graphics.drawObject(24, 4 + i * 16, 9, 20);
        }

        int n9 = n * this.player2.stamina / 4096;

        if ((this.hpFlashRightTime > this.gameTime)
                && ((this.hpFlashRightTime - this.gameTime) / 200L % 2L == 0L))
        {
            n9 = n * this.hpFlashRight / 4096;
        }

        graphics.setClip(GameCanvas.screenWidth() - 4 - n9, 9, n9,
                GameResources.getObjectHeight(24));

        for (i = 0; i < 6; ++i)
        {
            graphics.drawObject(24, GameCanvas.screenWidth() - 4 - i * 16,
                    9, 24);
        }

        // The clip is reset to the whole screen before any text is drawn.
        graphics.setClip(0, 0, GameCanvas.screenWidth(),
                GameCanvas.screenHeight());

        graphics.setCurrentFont(2);

        // A fighter's name uses the alternate palette while that fighter has a shield, and the
        // palette is reset afterwards.
        if (!this.player1.hasShield())
        {
            setInverted(graphics, false);
        }

        else
        {
            setInverted(graphics, true);
        }

        graphics.drawString(this.playerTitle, 0, 47, 20);

        if (this.player2.hasShield())
        {
            setInverted(graphics, true);
        }

        else
        {
            setInverted(graphics, false);
        }

        graphics.drawString(GameState.opponentName, GameCanvas.screenWidth() - 0, 47, 24);

        setInverted(graphics, false);

        if (this.player1.hasShield())
        {
            this.guardEffect.draw(graphics, 0, this.gameTime, 0, 30, 0);
        }

        if ((this.player2.hasShield()))
        {
            this.guardEffect.draw(graphics, 0, this.gameTime,
                    GameCanvas.screenWidth() - 0, 30, 4);
        }

        // The count is rounded seconds: 1600 ms shows (1600 + 500) / 1000 = 2. It appears only
        // after 500 ms, when it first reads 1.
        if (this.knockoutTimer > 500)
        {
            graphics.setDrawColor(65280);

            this.textBuffer.setLength(0);

            this.textBuffer.append((this.knockoutTimer + 500) / 1000);

            graphics.drawStringBuffer(this.textBuffer, GameCanvas.screenWidth() / 2,
                    GameCanvas.screenHeight() / 2, 3);
        }

        // The round banner, string 199, shows while introTimer is between 100 and 1000 ms.
        if ((this.introTimer < 1000) && (this.introTimer > 100)
                && (!this.dialogShown))
        {
            graphics.setCurrentFont(2);

            graphics.drawString(GameResources.getString(199), GameCanvas.screenWidth() / 2,
                    GameCanvas.screenHeight() / 2, 3);
        }

        // Each active popup moves from start to end by timer² / 1000000, easing in. At timer 500
        // it has covered a quarter of the path, and at 1000 all of it.
        for (int i1 = 0; i1 < MAX_GAUGES; ++i1)
        {
            if (this.gaugeTimers[i1] < 1000)
            {
                this.textBuffer.setLength(0);

                this.textBuffer.append(this.gaugeValues[i1]);

                int n16 = this.gaugeStartXs[i1]
                        + (this.gaugeEndXs[i1] - this.gaugeStartXs[i1])
                                * this.gaugeTimers[i1] * this.gaugeTimers[i1]
                                / 1000000;

                int leftX = n16 - 15;
                int rightX = n16 + 5;

                int y = this.gaugeStartYs[i1]
                        + (this.gaugeEndYs[i1] - this.gaugeStartYs[i1])
                                * this.gaugeTimers[i1] * this.gaugeTimers[i1]
                                / 1000000;

                // The stamina number sits right of the popup point, ending at iconX, and the guard
                // number sits at leftX. Zero values are not drawn.
                int iconX = rightX + GameResources.measureBuffer(2, this.textBuffer);

                if (abs(this.gaugeValues[i1]) > 0)
                {
                    graphics.drawStringBuffer(this.textBuffer, iconX, y, 10);

                    graphics.drawObject(24, iconX, y, 6);
                }

                if (abs(this.gaugeYs[i1]) > 0)
                {
                    this.textBuffer.setLength(0);

                    this.textBuffer.append(this.gaugeYs[i1]);

                    graphics.drawStringBuffer(this.textBuffer, leftX, y, 10);

                    graphics.drawObject(27, leftX, y, 6);
                }

            }

        }

        // The pan animation plays at effectX, and a reversal's text is drawn at y 70 above it.
        if ((this.panActive))
        {
            i = this.worldToScreen(this.effectX);

            this.fighterAnim.draw(graphics, this.effectAnimId, this.effectTimer, i,
                    SCREEN_Y, 0);

            if ((this.effectTextId >= 0))
            {
                graphics.setCurrentFont(2);

                graphics.drawString(GameResources.getString(this.effectTextId), i, 70,
                        17);
            }

        }

        // The counter flash fills the screen black and draws hitSpark at player1's position,
        // passing 4 instead of 0 when effectFlipped is set.
        if ((this.effectActive))
        {
            graphics.setDrawColor(0);

            graphics.fillRect(0, 0, GameCanvas.screenWidth(),
                    GameCanvas.screenHeight());

            i = this.worldToScreen(this.player1.worldX);

            this.hitSpark.draw(graphics, 0, this.effectFrame, i, SCREEN_Y,
                    this.effectFlipped ? 4 : 0);
        }

        this.screens[this.currentScreen].paint(graphics);

        if ((!this.resultPanel.isRegenEnabled()))
        {
            boolean cheat = GameCanvas.cheatMode;

            if (0 == 0)
            {
                // While the result panel is off, the bottom-right corner shows object 20, 21 or 22
                // by language index. Object 23 appears bottom-left while player1 has reserve.
                if (GameState.lastLanguageIndex != 1)
                {
                    if (GameState.lastLanguageIndex != 2)
                    {
                        graphics.drawObject(20, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 40);
                    }

                    else
                    {
                        graphics.drawObject(22, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 40);
                    }
                }

                else
                {
                    graphics.drawObject(21, GameCanvas.screenWidth(), GameCanvas.screenHeight(), 40);
                }

                if (this.player1.reserve > 0)
                {
                    graphics.drawObject(23, 0, GameCanvas.screenHeight(), 36);
                }

            }

            else
            {
                graphics.setCurrentFont(2);

                graphics.drawString(GameResources.getString(53), 0, GameCanvas.screenHeight(), 36);

                graphics.drawString(GameResources.getString(197), GameCanvas.screenWidth(),
                        GameCanvas.screenHeight(), 40);
            }

        }

        // Dialog text is drawn over the game, and the result panel over everything.
        this.dialogBox.drawText(graphics);

        if (this.resultPanel.isRegenEnabled())
        {
            this.resultPanel.drawPart(graphics);
        }

    }

    /**
     * Switches the active sub-screen and resets it. Held directions are cleared first, so walking
     * does not carry into the new screen. n must be a filled slot: 0, 1 or 3..8.
     */
    public void changeState(int n)
    {
        this.rightKeyHeld = false;

        this.leftKeyHeld = false;

        this.currentScreen = n;

        this.screens[this.currentScreen].reset();
    }

    /**
     * Stops a standing player1 and resets the current sub-screen. It then clears the result
     * panel's input if that panel is active, or opens menu 0 if not.
     */
    public void update()
    {
        if ((this.player1.isStanding()))
        {
            boolean cheat = GameCanvas.cheatMode;

            if (0 == 0)
            {
                this.leftKeyHeld = false;

                this.rightKeyHeld = false;

                this.player1.startState(0);
            }
        }

        this.screens[this.currentScreen].reset();

        if ((this.resultPanel.isRegenEnabled()))
        {
            this.resultPanel.clearPartInput();

            return;
        }

        this.resultPanel.openMenu(0, -1);
    }

    /**
     * Only in the tutorial: clearing flag 13 makes the next tip check open menu 4.
     */
    public void queueTrainingTip()
    {
        if (this.tutorialMode)
        {
            this.triggerFlags[13] = false;
        }

    }

    /**
     * Plays one scripted action code for fighter f against f2. Codes 3, 4 and 9 start states 4, 5
     * and 3 and set actionPending; 5 and 10 start counters and 6 a combo. Code 7 puts f in state
     * 16 with both limits at 100000, 12 shows the next tutorial string, 13 and 14 play sounds, and
     * 15 restarts through updateFrame(2).
     */
    private void runAction(int n, FightController f, FightController f2)
    {
        switch (n)
        {
        case 0:
            this.faceOpponent(f);

            f.startState(1);
            return;
        case 1:
            f.startState(0);
            return;
        case 2:
            f.startState(17);
            return;
        case 3:
            this.faceOpponent(f);

            f.startState(4);

            this.actionPending = true;
            return;
        case 4:
            this.faceOpponent(f);

            f.startState(5);

            this.actionPending = true;
            return;
        case 5:
            this.faceOpponent(f);

            this.faceOpponent(f2);

            this.startCounter(f, f2, 1, 1);
            return;
        case 6:
            this.faceOpponent(f);

            this.faceOpponent(f2);

            this.startCombo(f, f2, 0, 1);
            return;
        case 7:
            this.faceOpponent(f);

            f.startState(16);

            f.setTimeLimit(100000);

            f2.setTimeLimit(100000);
            return;
        case 8:
            f.startState(2);
            return;
        case 9:
            f.startState(3);

            this.actionPending = true;
            break;
        case 10:
            this.faceOpponent(f);

            this.faceOpponent(f2);

            this.startCounter(f, f2, 0, 1);
            return;
        case 11:
            this.faceOpponent(f);
            return;
        case 12:
            this.dialogBox.showMessage(GameResources.getString(344 + this.tutorialStep));

            ++this.tutorialStep;
            return;
        case 13:
            GameResources.playEffect(17, false);
            return;
        case 14:
            GameResources.playEffect(19, false);
            return;
        case 15:
            this.updateFrame(2);
            return;
        default:
            break;
        }

    }

    /**
     * Settles a clinch from the round screen. If player1 started it (state 9), 0 leads to the
     * choice screen and 1 ends it with player1 in 31. Otherwise 0 ends it with player2 in 31, and
     * 1 lets the opponent perform a random combo or counter.
     */
    public void onClinchResult(int n)
    {
        if (this.player1.getState() == 9)
        {
            if (n == 0)
            {
                this.player1.startState(23);

                this.player2.startState(24);

                ((ChoiceScreen) this.screens[3]).show(0, this.computeCameraX(this.cameraWindow));

                this.changeState(3);

                if (this.tutorialMode)
                {
                    this.triggerFlags[6] = true;

                    this.dialogBox.resetText();

                    this.nextTriggerTime = 0;

                    // In the tutorial, tip 6 is marked done but set back to false when
                    // nextRandom(100) exceeds 80, so it can show again.
                    if (GameCanvas.nextRandom(100) > 80)
                    {
                        this.triggerFlags[6] = false;

                        return;
                    }
                }
            }

            else if (n == 1)
            {
                this.player1.startState(31);

                this.player2.startState(19);

                this.changeState(0);

                return;
            }
        }

        else if (n != 0)
        {
            if (n == 1)
            {
                // The opponent's move is 0..2. The variant is drawn below statCapA[move] for a
                // combo or below statCapB[move] for a counter, depending on whether
                // opponentAi.getMenuCount() is 5. Opponent 114 always uses move 1, variant 1.
                int move = GameCanvas.nextRandom(3);

                if (this.opponentAi.getMenuCount() != 5)
                {
                    int variant = GameCanvas.nextRandom(GameState.statCapA[move]);

                    if (GameState.opponentId == 114)
                    {
                        move = 1;
                        variant = 1;
                    }

                    this.startCombo(this.player2, this.player1, move, variant);
                }

                else
                {
                    int variant = GameCanvas.nextRandom(GameState.statCapB[move]);

                    if (GameState.opponentId == 114)
                    {
                        variant = 1;
                        move = 1;
                    }

                    this.startCounter(this.player2, this.player1, move, variant);
                }

                this.changeState(0);

                return;
            }
        }

        else
        {
            this.player2.startState(31);

            this.player1.startState(19);

            this.changeState(0);
        }
    }

    /**
     * Result of the pin choice. 0 sets states 27/28 and opens course screen 6 beside the fighters;
     * 1 returns to play with player1 in state 8 and player2 in 33.
     */
    public void onPinChoice(int n)
    {
        if (n == 0)
        {
            this.player1.startState(27);

            this.player2.startState(28);

            ((CourseSelectScreen) this.screens[6]).setX(this.computeCameraX(this.cameraWindow));

            this.changeState(6);

            if (this.tutorialMode)
            {
                this.triggerFlags[8] = true;

                this.dialogBox.resetText();

                this.nextTriggerTime = 0;

                // As with tip 6, tip 8 is re-armed when nextRandom(100) exceeds 80.
                if (GameCanvas.nextRandom(100) > 80)
                {
                    this.triggerFlags[8] = false;
                }
            }
        }

        else if (n == 1)
        {
            this.player1.startState(8);

            this.player2.startState(33);

            this.changeState(0);

            // In the tutorial, if the opponent still has more than half its guard (above 2048),
            // string 218 is shown and tip 12 is marked done.
            if (this.tutorialMode && this.player2.guard * 2 > 4096)
            {
                this.dialogBox.showMessage(GameResources.getString(218));

                this.triggerFlags[12] = true;

                this.nextTriggerTime = this.gameTime + 5000;

                return;
            }
        }
    }

    /**
     * A cancel from any sub-screen puts player1 back in state 0 and returns to the control screen.
     */
    public void onCancel()
    {
        this.player1.startState(0);

        this.changeState(0);
    }

    /**
     * After a dialog, the one that follows beating opponent 134 leads to the result. Any other
     * dialog restarts gameTime at 0 and returns to the control screen.
     */
    public void onConfirm()
    {
        if (GameState.opponentId == 134 && this.playerWon)
        {
            this.showResult();
        }

        else
        {
            this.gameTime = 0;

            this.changeState(0);
        }

    }

    private void showResult()
    {
        // Stats for the result panel: [0] base gold, [1] time bonus, [2] full-guard bonus, [3] 0,
        // [4] introTimer in ms, [5] 1 for a win and 0 for a loss.
        int[] arr = new int[6];
        int n;
        arr[4] = this.introTimer;
        if ((this.playerWon))
        {
            arr[5] = 1;
            // Only career wins pay: 15 gold, plus a time bonus, plus 20 more if player1's guard is
            // full.
            if (careerFight)
            {
                arr[0] = 15;
                arr[3] = 0 * 5;
                GameState.gold += (15 + 0 * 5);
                // The time bonus starts at 135, 150, 165 or 180 by opponent id band and loses one
                // per whole second of introTimer. Opponent 120 after 62000 ms earns 150 - 62 = 88.
                // At 150 seconds or more it pays nothing and [1] stays 0.
                if (GameState.opponentId > 127)
                {
                    n = 180;
                }

                else if (GameState.opponentId > 121)
                {
                    n = 165;
                }

                else if (GameState.opponentId > 115)
                {
                    n = 150;
                }

                else
                {
                    n = 135;
                }

                n -= this.introTimer / 1000;
                if ((n > 0))
                {
                    GameState.gold += n;
                    arr[1] = n;
                }

                // Guard above 4095 means it is at 4096 or more.
                if ((this.player1.guard > 4095))
                {
                    GameState.gold += 20;
                    arr[2] = 20;
                }

                // A career win also raises GameState.level and saves the profile.
                ++GameState.level;
                GameState.saveProfile();
            }

            // Effect 19 plays on a win and 18 on a loss.
            GameResources.playEffect(19, false);
        }

        else
        {
            arr[5] = 0;

            GameResources.playEffect(18, false);
        }

        this.resultPanel.setStats(arr);
        this.resultPanel.openMenu(6, -1);
    }

    /**
     * Starts a dash toward world x n2 at distance*1000/600 units per second, so that it arrives in
     * 600 ms. player2's distance is padded by 2048 and clamped to 4096..12288, which gives
     * 6826..20480 units per second.
     */
    public void applyDash(int n, int n2)
    {
        // Only n 0 (player1) and 1 (player2) start a dash. Both set actionPending, so
        // checkSpecialStates settles it through resolveThrow after 600 ms. Player1's speed is not
        // clamped: a gap of 6000 gives 6000 * 1000 / 600 = 10000.
        switch (n)
        {
        case 0:
            this.player1.startState(36);

            this.actionPending = true;
            this.player1.setDashSpeed(abs(this.player1.worldX
                    - n2) * 1000 / 600);
            return;
        case 1:
            this.player2.startState(36);

            // Example: player2 1000 from the target gets 3048, which is raised to 4096 for a speed
            // of 6826.
            n = abs(this.player2.worldX - n2) + 2048;
            if ((n > 12288))
            {
                n = 12288;
            }

            else if (n < 4096)
            {
                n = 4096;
            }

            this.player2.setDashSpeed(n * 1000 / 600);

            this.actionPending = true;
            return;
        }
    }

    public void onPause()
    {
    }

    /**
     * The result panel takes key combos while it is active. Otherwise keys go to the sub-screen
     * unless a tutorial dialog is open.
     */
    public void onKeyPressed(int n)
    {
        if (this.resultPanel.isRegenEnabled())
        {
            this.resultPanel.handleKeyCombo(n);

            return;
        }

        boolean cheat = GameCanvas.cheatMode;

        if (0 == 0 && !this.dialogShown)
        {
            this.screens[this.currentScreen].onKeyPressed(n);
        }

    }

    /**
     * Returns the pixel x centre for a panel width pixels wide, placed beside the fighters. n is
     * that width in world units: 60 pixels on a 480-pixel stage gives 5120.
     */
    private int computeCameraX(int width)
    {
        int n = width * 40960 / this.stage.getWidth();
        int n2 = width / 2;

        int left = this.cameraX;

        // left and right bound the visible world range, computed as in update.
        int right = this.cameraX + 40960 * GameCanvas.screenWidth() / this.stage.getWidth();

        int windowPx;
        // With player2 on the right, the panel goes 2048 plus half its width to the left of
        // player1. If that crosses the left edge and player2's right side has room, it goes right
        // of player2 instead. The mirrored rule applies when player2 is on the left.
        if (this.player2.worldX - this.player1.worldX >= 0)
        {
            if (this.player1.worldX - n - 2048 <= left)
            {
                if (this.player2.worldX + n + 2048 >= right)
                {
                    windowPx = this.worldToScreen(this.player1.worldX - 2048
                            - n / 2);
                }

                else
                {
                    windowPx = this.worldToScreen(this.player2.worldX + 2048
                            + n / 2);
                }

            }

            else
            {
                windowPx = this.worldToScreen(this.player1.worldX - 2048
                        - n / 2);
            }

        }

        else if (this.player1.worldX + n + 2048 >= right)
        {
            if (this.player2.worldX - n - 2048 > left)
            {
                windowPx = this.worldToScreen(this.player2.worldX - 2048
                        - n / 2);
            }

            else
            {
                windowPx = this.worldToScreen(this.player1.worldX + 2048
                        + n / 2);
            }

        }

        else
        {
            windowPx = this.worldToScreen(this.player1.worldX + 2048
                    + n / 2);
        }

        // The centre is then kept at least half a width inside both screen edges. The right-edge
        // limit wins if both apply.
        if ((windowPx - n2 < 0))
        {
            windowPx = n2;
        }

        if ((windowPx + n2 > GameCanvas.screenWidth()))
        {
            return GameCanvas.screenWidth() - n2;
        }

        return windowPx;
    }

    /**
     * A standing fighter collects a pickup when it is within 2048 world units of it (twice the gap
     * under 4096). player1 is checked first; if it takes the pickup the slot is emptied, and
     * player2's call then adds nothing.
     */
    public void updateTethers(int n)
    {
        for (int i = 0; i < 4; ++i)
        {
            if ((this.attachments[(i * 2)] != 0))
            {
                if (abs(this.attachments[(i * 2 + 1)]
                        - this.player1.worldX)
                        * 2 < 4096)
                {
                    if ((this.player1.isStanding()))
                    {
                        this.releaseAttachment(this.player1, i);
                    }

                }

                if (abs(this.attachments[(i * 2 + 1)]
                        - this.player2.worldX)
                        * 2 < 4096)
                {
                    if ((this.player2.isStanding()))
                    {
                        this.releaseAttachment(this.player2, i);
                    }

                }

            }

        }

    }

    /**
     * Resolves moves once their wind-up has passed, using each fighter's elapsed time in its
     * state: 800 ms for a punch (4), 500 for a kick (5) or slip (49), and 600 for a dash (36). A
     * charge (3) resolves as soon as the fighters are under 4096 apart and the other is not
     * dashing.
     */
    private void checkSpecialStates(int n)
    {
        // actionPending is read only here. Both fighters' states are therefore checked in the same
        // call, even when player1's resolution clears it.
        if (!this.actionPending)
        {
            return;
        }

        int n2 = this.player1.getElapsed();
        int n3 = this.player2.getElapsed();
        switch (this.player1.getState())
        {
        case 3:
            if (abs(this.player1.worldX - this.player2.worldX) < 4096)
            {
                if ((this.player2.getState() != 36))
                {
                    // Two charges that meet clash: both take grab damage, a bam plays at the
                    // midpoint, and both enter state 32.
                    if ((this.player2.getState() == 3))
                    {
                        this.applyHit(this.player2, GameState.fighterTable[2].selectedIndex,
                                GameState.fighterTable[2].timer, 0, false);

                        this.applyHit(this.player1, GameState.fighterTable[2].selectedIndex,
                                GameState.fighterTable[2].timer, 0, false);

                        this.showHitEffect((this.player1.worldX + this.player2.worldX) / 2);

                        this.player2.startState(32);

                        this.player1.startState(32);

                        this.actionPending = false;

                        GameResources.playEffect(3, false);
                    }

                    else
                    {
                        this.resolveGrab(this.player1, this.player2);
                    }

                }

            }

            break;
        case 4:
            if (n2 > 800)
            {
                this.resolveHeavyHit(this.player1, this.player2);
            }

            break;
        case 5:
            if (n2 > 500)
            {
                this.resolveMediumHit(this.player1, this.player2);
            }

            break;
        case 36:
            if (n2 > 600)
            {
                this.resolveThrow(this.player1, this.player2);
            }

            break;
        case 49:
            if (n2 > 500)
            {
                this.updateFrame(0);
            }

            break;
        default:
            break;
        }

        switch (this.player2.getState())
        {
        case 3:
            if (abs(this.player1.worldX - this.player2.worldX) < 4096)
            {
                if ((this.player1.getState() != 36))
                {
                    this.resolveGrab(this.player2, this.player1);
                }

            }

            break;
        case 4:
            if (n3 > 800)
            {
                this.resolveHeavyHit(this.player2, this.player1);

                return;
            }

            break;
        case 5:
            if (n3 > 500)
            {
                this.resolveMediumHit(this.player2, this.player1);

                return;
            }

            break;
        case 36:
            if (n3 > 600)
            {
                this.resolveThrow(this.player2, this.player1);

                return;
            }

            break;
        case 49:
            if (n3 > 500)
            {
                this.updateFrame(1);

                return;
            }

            break;
        default:
            break;
        }

    }

    /**
     * A punch from f misses (effect 10) if the fighters are over 6000 apart or f2 is behind f.
     * With f at 10000 facing right (+1) and f2 at 8000, (10000 - 8000) * 1 > 0, so it misses.
     */
    private void resolveHeavyHit(FightController f, FightController f2)
    {
        if (abs(f.worldX - f2.worldX) > 6000 || (f.worldX - f2.worldX)
                * f.getDirection() > 0)
        {
            GameResources.playEffect(10, false);

            return;
        }

        // A blocking target (state 17) stops the punch: effect 0 plays and f recoils into state
        // 18.
        if (f2.getState() == 17)
        {
            GameResources.playEffect(0, false);

            f.startState(18);

            return;
        }

        // Damage is table entry 0's percentage. It is doubled when player2 attacks as opponent
        // 127, 133, 118 or 134, and doubled when player2 is hit while the opponent is 111.
        if ((f2.canBePunched()))
        {
            int n = GameState.fighterTable[0].selectedIndex;

            if ((f == this.player2)
                    && ((GameState.opponentId == 127) || (GameState.opponentId == 133)
                            || (GameState.opponentId == 118) || (GameState.opponentId == 134)))
            {
                n *= 2;
            }

            if ((f2 == this.player2) && (GameState.opponentId == 111))
            {
                n *= 2;
            }

            // A landed hit ends the slide screen.
            if (this.currentScreen == 7)
            {
                this.changeState(0);
            }

            this.applyHit(f2, n, GameState.fighterTable[0].timer, 0, f.hasShield());

            // The target is pushed 728 units along the attacker's facing and enters state 6. Only
            // player1's landed punch completes tutorial tip 2.
            f2.moveBy(728 * f.getDirection());

            f2.startState(6);

            this.actionPending = false;

            GameResources.playEffect(9, false);

            if ((this.tutorialMode && this.player1 == f))
            {
                this.triggerFlags[2] = true;
            }

        }

    }

    private void resolveMediumHit(FightController f, FightController f2)
    {
        // Same checks as resolveHeavyHit, with a 5096 reach and table entry 1. Opponent 115 also
        // doubles, and a target in state 8 or 33 is not moved to state 7. Only player1's landed
        // kick completes tip 4.
        if (abs(f.worldX - f2.worldX) > 5096 || (f.worldX - f2.worldX)
                * f.getDirection() > 0)
        {
            GameResources.playEffect(10, false);

            return;
        }

        if (f2.getState() == 17)
        {
            GameResources.playEffect(0, false);

            f.startState(18);

            return;
        }

        if ((f2.canBeKicked()))
        {
            int n = GameState.fighterTable[1].selectedIndex;

            if ((f == this.player2)
                    && ((GameState.opponentId == 127) || (GameState.opponentId == 133)
                            || (GameState.opponentId == 115) || (GameState.opponentId == 118)
                            || (GameState.opponentId == 134)))
            {
                n *= 2;
            }

            if ((f2 == this.player2) && (GameState.opponentId == 111))
            {
                n *= 2;
            }

            this.applyHit(f2, n, GameState.fighterTable[1].timer, 0, f.hasShield());

            f2.moveBy(728 * f.getDirection());

            if ((f2.getState() != 8) && (f2.getState() != 33))
            {
                f2.startState(7);
            }

            this.actionPending = false;

            GameResources.playEffect(5, false);

            if ((this.tutorialMode && this.player1 == f))
            {
                this.triggerFlags[4] = true;
            }

        }

    }

    /**
     * Settles a charge by f on f2 by f's timer: above GameState.grabSuccessTime the grab lands. At
     * or above grabMinTime it is stopped (f to 48, a standing f2 to 19). Below that, f simply
     * returns to state 0.
     */
    private void resolveGrab(FightController f, FightController f2)
    {
        if (f2.getState() == 17)
        {
            GameResources.playEffect(0, false);

            f.startState(48);

            this.actionPending = false;

            return;
        }

        // A knocked-down target leaves the grab unresolved with actionPending still set, so it is
        // tried again on the next frame.
        if (f2.isKnockedDown())
        {
            return;
        }

        if (f.getTimer() > GameState.grabSuccessTime)
        {
            this.faceOpponent(f2);

            // Grab damage is table entry 2, doubled only when player2 attacks as opponent 123.
            int n = GameState.fighterTable[2].selectedIndex;

            if ((f == this.player2) && (GameState.opponentId == 123))
            {
                n *= 2;
            }

            if (this.currentScreen == 7)
            {
                this.changeState(0);
            }

            GameResources.playEffect(3, false);

            this.applyHit(f2, n, GameState.fighterTable[2].timer, 0, f.hasShield());

            // A landed grab shows the bam at the midpoint and sets the pair 32 (target) and 6
            // (grabber).
            this.showHitEffect((f.worldX + f2.worldX) / 2);

            f2.startState(32);
            f.startState(6);
        }

        else if (f.getTimer() >= GameState.grabMinTime)
        {
            f.startState(48);

            if ((f2.isStanding()))
            {
                f2.startState(19);
            }

        }

        else
        {
            f.startState(0);
        }

        this.actionPending = false;
    }

    private void resolveThrow(FightController f, FightController f2)
    {
        // The dash is settled whatever happens. Within 4096, f2 takes table entry 27, with both
        // values doubled for opponents 121, 129 and 134, and is knocked down. Otherwise f takes
        // the damage itself, with no guard loss, and enters state 33.
        this.actionPending = false;

        int n = GameState.fighterTable[27].selectedIndex;
        int x2 = GameState.fighterTable[27].timer;

        if (abs(f.worldX - f2.worldX) < 4096)
        {
            if (f == this.player2 && (GameState.opponentId == 121 || GameState.opponentId == 129
                    || GameState.opponentId == 134))
            {
                x2 *= 2;
                n *= 2;
            }

            this.applyHit(f2, n, x2, 0, f.hasShield());

            f2.knockDown();
        }

        else
        {
            this.applyHit(f, n, 0, 0, false);

            f.startState(33);
        }

        GameResources.playEffect(8, false);

    }

    /**
     * Keeps each fighter that canAct inside 4096..36864, then pushes overlapping fighters apart.
     */
    public void clampPositions()
    {
        int i;
        if ((this.player1.canAct()))
        {
            if (this.player1.worldX - 4096 < 0)
            {
                this.player1.worldX = 4096;

                // If player1 walks (state 1 or 2) into an edge, launchLeft or launchRight moves it
                // past that edge and the slide screen opens. A charge (state 3) into an edge stops
                // in state 48. player2 has only the charge rule.
                if ((this.player1.getState() == 2) || (this.player1.getState() == 1))
                {
                    this.launchLeft(this.player1);

                    this.changeState(7);
                }

                else if ((this.player1.getState() == 3))
                {
                    this.player1.startState(48);
                }

            }

            else if ((this.player1.worldX >= 36864))
            {
                this.player1.worldX = 36864;

                if ((this.player1.getState() == 2) || (this.player1.getState() == 1))
                {
                    this.launchRight(this.player1);

                    this.changeState(7);
                }

                else if ((this.player1.getState() == 3))
                {
                    this.player1.startState(48);
                }

            }

        }

        if ((this.player2.canAct()))
        {
            if (this.player2.worldX - 4096 < 0)
            {
                this.player2.worldX = 4096;

                if ((this.player2.getState() == 3))
                {
                    this.player2.startState(48);
                }

            }

            else if ((this.player2.worldX >= 36864))
            {
                this.player2.worldX = 36864;

                if ((this.player2.getState() == 3))
                {
                    this.player2.startState(48);
                }

            }

        }

        // Unless either fighter is in a special move, fighters closer than 4096 are split evenly
        // toward 4096 apart; a gap of 3000 moves each by 548. An odd shortfall loses one unit, so
        // a gap of 3001 ends at 4095, and a gap of 0 sends player1 right. The edge limits are not
        // applied again after this push.
        if ((this.player2.isInSpecialMove() == false)
                && (this.player1.isInSpecialMove() == false))
        {
            i = this.player2.worldX - this.player1.worldX;

            if (abs(i) < 4096)
            {
                int n3 = (4096 - abs(i)) / 2;

                if ((i > 0))
                {
                    this.player1.worldX -= n3;

                    this.player2.worldX += n3;
                }

                else
                {
                    this.player1.worldX += n3;

                    this.player2.worldX -= n3;
                }

            }

        }

    }

    /**
     * Runs combo move n (0..2), variant n2, from f on f2. The key from GameState.baseStepKey is
     * remembered in f.targetIndex. Using the same key twice in a row reverses the combo: the key
     * is forgotten, the reversal effect plays and the two roles swap.
     */
    public void startCombo(FightController f, FightController f2, int n, int n2)
    {
        int i = GameState.baseStepKey(n, n2);
        int n4 = f.targetIndex;

        boolean reversed = false;

        f.targetIndex = i;

        if (n4 == i)
        {
            reversed = true;

            f.targetIndex = -1;

            this.showReversal((f2.worldX + f.worldX) / 2);

            FightController f3 = f;

            f = f2;

            f2 = f3;
        }

        int n5 = 0;
        int n6 = 0;
        int n7 = 0;

        // Each move sets the performer's and receiver's states. Move 1 also places the receiver
        // 2640 ahead of the performer; the others put it on the performer's spot.
        switch (n)
        {
        case 0:
            n6 = 41;
            n7 = 42;
            n5 = 0;
            break;
        case 1:
            n5 = 2640;

            n6 = 14;
            n7 = 15;
            break;
        case 2:
            n5 = 0;

            n6 = 43;
            n7 = 44;
            break;
        default:
            break;
        }

        f.startState(n6);

        f2.startState(n7);

        if (f.direction < 0)
        {
            f2.worldX = f.worldX - n5;
        }

        else
        {
            f2.worldX = f.worldX + n5;
        }

        // Variant 3 plays the aaa animation at the receiver, unless the combo was reversed.
        if ((n2 == 3) && (!reversed))
        {
            int i2 = f2.worldX;

            this.panActive = true;

            this.effectX = i2;

            this.effectTimer = 0;

            this.effectDuration = this.fighterAnim.getCycleLength(this.aaaAnimId);

            this.effectAnimId = this.aaaAnimId;
        }

        int n8 = GameState.fighterTable[i].selectedIndex;

        int n9 = GameState.fighterTable[i].timer;

        // Damage and guard loss come from the table at the key, doubled when player2 performs as
        // opponent 128, 122, 117 or 134. They are applied as hit type 2 with the performer's
        // shield.
        if ((f == this.player2)
                && ((GameState.opponentId == 128) || (GameState.opponentId == 122)
                        || (GameState.opponentId == 117) || (GameState.opponentId == 134)))
        {
            n8 *= 2;
            n9 *= 2;
        }

        this.applyHit(f2, n8, n9, 2, f.hasShield());

        int n10 = f2.worldX;

        // A pickup of random kind drops within 8192 of the receiver, clamped to 4096..36864, into
        // the first free slot. With all four slots full, none is dropped.
        int n11 = GameCanvas.nextRandom(2);

        int n12 = GameCanvas.nextRandom(16384) - 8192 + n10;

        if ((n12 > 36864))
        {
            n12 = 36864;
        }

        if ((n12 < 4096))
        {
            n12 = 4096;
        }

        for (int i3 = 0; i3 < 4; ++i3)
        {
            if ((this.attachments[(i3 * 2)] == 0))
            {
                this.attachments[(i3 * 2)] = (n11 != 0) ? 1 : 2;

                this.attachments[(i3 * 2 + 1)] = n12;

                break;
            }

        }

        if ((reversed))
        {
            GameResources.playEffect(1, false);
        }

        else
        {
            GameResources.playEffect(4, false);
        }

    }

    public void startCounter(FightController f, FightController f2, int n,
            int n2)
    {
        // Counter move n (0..2), variant n2: f4 performs and f3 receives. As in startCombo, the
        // same levelAStepKey twice in a row reverses the roles and also resets f's repeatCount.
        int n4 = f.targetIndex;
        int n5 = GameState.levelAStepKey(n, n2);

        f.targetIndex = n5;

        boolean reversed = false;

        FightController f3, f4;

        if (n4 == n5)
        {
            f3 = f;

            reversed = true;

            f.targetIndex = -1;

            f.repeatCount = 0;

            this.showReversal((f2.worldX + f.worldX) / 2);

            f4 = f2;
        }

        else
        {
            f3 = f2;

            f4 = f;
        }

        // After a previous key whose table state is 2, the performer's repeatCount grows; at 2 it
        // earns one reserve, and both the count and the key reset. Any other previous key resets
        // the count.
        if (!reversed)
        {
            if ((n4 >= 0) && (GameState.fighterTable[n4].state == 2))
            {
                ++f4.repeatCount;

                if (f4.repeatCount >= 2)
                {
                    ++f4.reserve;

                    f4.repeatCount = 0;

                    f4.targetIndex = -1;
                }

            }

            else
            {
                f4.repeatCount = 0;
            }

        }

        int n8 = GameState.fighterTable[n5].selectedIndex;
        int n9 = GameState.fighterTable[n5].timer;

        // Values are doubled when player2 performs as opponent 128, 131 or 134, and applied as hit
        // type 1.
        if ((f4 == this.player2)
                && ((GameState.opponentId == 128) || (GameState.opponentId == 131)
                        || (GameState.opponentId == 134)))
        {
            n9 *= 2;
            n8 *= 2;
        }

        int n10 = 0;
        int n11 = 0;

        this.applyHit(f3, n8, n9, 1, f4.hasShield());

        int n12 = 0;

        // Each move sets the state pair and the receiver's offset from the performer: 5643 ahead,
        // on the spot, or 6068 behind.
        switch (n)
        {
        case 0:
            n10 = 30;
            n11 = 5643;
            n12 = 29;
            break;
        case 1:
            n10 = 38;
            n11 = 0;
            n12 = 37;
            break;
        case 2:
            n10 = 40;

            n12 = 39;

            n11 = -6068;
            break;
        default:
            break;
        }

        f4.startState(n12);

        f3.startState(n10);

        // Facing left, a receiver placed past 36864 pulls both fighters back by the overshoot. A
        // performer at 34000 with offset -6068 puts the receiver at 40068, so both move 3204 left.
        // Facing right, a receiver below 4096 pushes both right the same way.
        if (f4.direction < 0)
        {
            f3.worldX = f4.worldX - n11;

            if ((f3.worldX > 36864))
            {
                int shift = f3.worldX - 40960 + 4096;

                f3.worldX -= shift;

                f4.worldX -= shift;
            }

        }

        else
        {
            f3.worldX = f4.worldX + n11;

            if ((f3.worldX < 4096))
            {
                int shift = 4096 - f3.worldX;

                f3.worldX = shift + f3.worldX;

                f4.worldX = shift + f4.worldX;
            }

        }

        // Variant 3 starts the full-screen flash, unless the counter was reversed. The flash is
        // mirrored when the performer faces left and freezes the camera until it ends.
        if ((n2 == 3) && (!reversed))
        {
            boolean flipped = f4.getDirection() < 0;

            this.effectActive = true;

            this.effectFlipped = flipped;

            this.cameraFrozen = true;
        }

        if (!reversed)
        {
            GameResources.playEffect(13, false);

            return;
        }

        GameResources.playEffect(1, false);

    }

    // 20.12 fixed-point multiplication.
    static int mulFixed(int a, int b)
    {
        // Example 1.5 × 2.0: 6144 * 8192 >> 12 = 12288, which is 3.0. The long product keeps the
        // intermediate value from overflowing an int.
        return (int) (((long) a * b) >> 12);

    }

    // 20.12 fixed-point division, pre-scaling large dividends to avoid overflow.
    static int divFixed(int a, int b)
    {
        // Fast paths: dividing by 1.0 returns a. A divisor with no fraction bits is divided by its
        // whole part, so 12288 / 8192 gives 12288 / 2 = 6144.
        if (b == 4096)
        {
            return a;
        }

        if ((b & (1 << 12) - 1) == 0)
        {
            return a / (b >> 12);
        }

        boolean s = false;

        if (a < 0)
        {
            a = -a;
            s = true;
        }

        if (b < 0)
        {
            b = -b;

            s = !s;
        }

        // d2 grows with a so that a << (12 - d2) stays below 2^31; at the first threshold, 413695
        // << 12 is about 1.69e9. The same 2^d2 is added to both a and b before b is shifted right
        // by d2.
        int d2 = 0;

        if (a > 413695)
        {
            d2 = 3;
        }

        if (a > 4100095)
        {
            d2 = 4;
        }

        if (a > 8257535)
        {
            d2 = 6;
        }

        if (a > 32833535)
        {
            d2 = 8;
        }

        if (a > 132120575)
        {
            d2 = 10;
        }

        if (d2 > 0)
        {
            int a2 = 2 << d2 - 1;
            a += a2;
            b += a2;
        }

        // Unscaled example: 4096 / 6144 gives (4096 << 12) / 6144 = 2730, about 0.667.
        a = (a << 12 - d2) / (b >> d2);

        if (s)
        {
            return -a;
        }

        return a;
    }

    // Computes one RGB channel from the HSL helper values for hue d.
    private static final int interpolateAngle(int a, int b, int d)
    {
        // d is wrapped once into 0..4096. Below 683 (1/6) the result ramps from a toward b. Up to
        // 2048 (1/2) it is b, below 2731 (2/3) it ramps back toward a, and after that it is a.
        if (d < 0)
        {
            d += 4096;
        }

        if (d > 4096)
        {
            d -= 4096;
        }

        if (mulFixed(24576, d) >= 4096)
        {
            if (mulFixed(8192, d) >= 4096)
            {
                if (mulFixed(12288, d) < 8192)
                {
                    return a + mulFixed((b - a), 16384 - mulFixed(d,
                            24576));
                }

                return a;
            }

            return b;
        }

        return a + mulFixed(mulFixed((b - a), 24576), d);
    }

    // Converts each RGB triple to HSL, replaces the hue and converts back.
    static void shiftHue(byte[] data, int offset, int length, int hue)
    {
        try
        {
            // Any out-of-range index ends the loop in the catch, leaving later bytes as they were,
            // so length should be a multiple of 3.
            for (int pos = 0; pos < length; pos += 3)
            {
                int[] rgb = new int[3];
                rgb[0] = data[offset + pos + 0];
                rgb[1] = data[offset + pos + 1];
                rgb[2] = data[offset + pos + 2];

                // Java bytes are signed, so 256 is added to get back 0..255.
                if (rgb[0] < 0)
                {
                    rgb[0] += 256;
                }

                if (rgb[1] < 0)
                {
                    rgb[1] += 256;
                }

                if (rgb[2] < 0)
                {
                    rgb[2] += 256;
                }

                // Channels become 0..4096 by dividing by 255.0 (1044480): 128 becomes 524288 / 255
                // = 2056.
                rgb[0] = divFixed(rgb[0] << 12, 1044480);
                rgb[1] = divFixed(rgb[1] << 12, 1044480);
                rgb[2] = divFixed(rgb[2] << 12, 1044480);

                int[] hsl = new int[3];
                hsl[0] = 0;
                hsl[1] = 0;
                hsl[2] = 0;

                int low = rgb[0];
                int lowGreen = rgb[1];
                int lowBlue = rgb[2];

                if (low >= lowGreen)
                {
                    low = lowGreen;
                }

                int min;

                if (low >= lowBlue)
                {
                    min = lowBlue;
                }

                else
                {
                    min = low;
                }

                int max = rgb[0];
                int highGreen = rgb[1];
                int highBlue = rgb[2];

                if (max <= highGreen)
                {
                    max = highGreen;
                }

                if (max <= highBlue)
                {
                    max = highBlue;
                }

                // Lightness is the mean of the smallest and largest channel.
                hsl[2] = min + max >> 1;

                if (min != max)
                {
                    // Saturation is (max - min) / (max + min) below half lightness and (max - min)
                    // / (2 - max - min) from half up.
                    if (hsl[2] < 2048)
                    {
                        hsl[1] = divFixed(max - min, max + min);
                    }

                    else
                    {
                        hsl[1] = divFixed(max - min, 8192 - max - min);
                    }

                    if (rgb[0] != max)
                    {
                        if (rgb[1] == max)
                        {
                            hsl[0] = 8192 + divFixed(rgb[2] - rgb[0], max - min);
                        }

                        else
                        {
                            hsl[0] = 16384 + divFixed(rgb[0] - rgb[1], max - min);
                        }
                    }

                    else
                    {
                        hsl[0] = divFixed(rgb[1] - rgb[0], max - min);
                    }

                    hsl[0] = mulFixed(hsl[0], 245760);
                }

                else
                {
                    hsl[1] = 0;
                    hsl[0] = 0;
                }

                hsl[0] = hue;

                // A negative hue gains one full turn and one above a turn loses one. A hue more
                // than one turn outside the range stays outside it.
                if (hsl[0] < 0)
                {
                    hsl[0] += 1474560;
                }

                if (hsl[0] > 1474560)
                {
                    hsl[0] -= 1474560;
                }

                if (hsl[1] != 0)
                {
                    int upper;

                    // upper and lower are the two HSL helper values. upper is l·(1+s) below half
                    // lightness and l + s - l·s from half up; lower is 2l - upper.
                    if (hsl[2] >= 2048)
                    {
                        upper = hsl[2] + hsl[1] - mulFixed(hsl[2], hsl[1]);
                    }

                    else
                    {
                        upper = mulFixed(hsl[2], 4096 + hsl[1]);
                    }

                    int lower = mulFixed(8192, hsl[2]) - upper;
                    // h is the hue as a 0..4096 fraction of a turn. 1365 is a third of 4096,
                    // placing the first and last channels a third of a turn either side of the
                    // middle one.
                    int h = divFixed(hsl[0], 1474560);

                    rgb[0] = interpolateAngle(lower, upper, h + 1365);
                    rgb[1] = interpolateAngle(lower, upper, h);
                    rgb[2] = interpolateAngle(lower, upper, h - 1365);
                }

                else
                {
                    // A grey pixel keeps its lightness in all three channels.
                    int lightness = hsl[2];
                    rgb[2] = lightness;
                    rgb[1] = lightness;
                    rgb[0] = lightness;
                }

                // Back to 0..255 with truncation: 2056 gives (255 * 2056) >> 12 = 127, so a grey
                // 128 comes back as 127.
                data[offset + pos + 0] = (byte) (mulFixed(1044480, rgb[0]) >> 12);
                data[offset + pos + 1] = (byte) (mulFixed(1044480, rgb[1]) >> 12);
                data[offset + pos + 2] = (byte) (mulFixed(1044480, rgb[2]) >> 12);
            }

            return;
        }

        catch (RuntimeException ex)
        {
            ex.printStackTrace();

            return;
        }
    }

    /**
     * Rewrites palette bytes from offset according to mode. 0 copies the first length bytes of
     * resource 98, and 1 shifts the whole range to hueValues[paletteSelection[0]]. 2 recolours the
     * glove, shorts and trim ranges with the player's colours, and 3 does the same with the
     * opponent's. Other modes leave data unchanged.
     */
    public static void applyPalette(byte[] data, int offset, int length, int objectIndex, int mode)
    {
        if (mode != 0)
        {
            if (mode == 1)
            {
                shiftHue(data, offset, length, hueValues[paletteSelection[0]]);

                return;
            }

            if (mode != 2)
            {
                if (mode == 3)
                {
                    // With GameState.hidePalette set, mode 3 zeroes 14 colours (42 bytes) from
                    // offset + 30 instead of recolouring.
                    if (GameState.hidePalette)
                    {
                        int start = offset + 30;

                        try
                        {
                            for (int i = 0; i < 42; i += 3)
                            {
                                int index = start + i;
                                data[index] = 0;
                                data[index + 1] = 0;
                                data[index + 2] = 0;
                            }

                            return;
                        }

                        catch (RuntimeException ex)
                        {
                            ex.printStackTrace();

                            return;
                        }
                    }

                    // Ranges in RGB triples from offset: 30..38 take the glove hue (3 colours),
                    // 39..53 the shorts hue (5) and 54..71 the trim hue (6).
                    shiftHue(data, offset + 54, 18, hueValues[GameState.opponentTrimColor]);
                    shiftHue(data, offset + 39, 15, hueValues[GameState.opponentShortsColor]);
                    shiftHue(data, offset + 30, 9, hueValues[GameState.opponentGloveColor]);

                    return;
                }
            }

            else
            {
                shiftHue(data, offset + 39, 15, hueValues[GameState.shortsColor]);
                shiftHue(data, offset + 30, 9, hueValues[GameState.gloveColor]);
                shiftHue(data, offset + 54, 18, hueValues[GameState.trimColor]);
            }
        }

        else
        {
            byte[] source = GameResources.readResourceBytes(98);

            for (int i = 0; i < length; i++)
            {
                data[offset + i] = source[i];
            }
        }
    }

    /**
     * setFacing receives the signed gap to player1, so player2 turns toward it.
     */
    public void faceTarget()
    {
        this.player2.setFacing(this.player1.worldX - this.player2.worldX);
    }

    /**
     * Same as faceTarget, for player1 toward player2.
     */
    public void orientPlayer1()
    {
        this.player1.setFacing(this.player2.worldX - this.player1.worldX);
    }

    /**
     * Any f that is not player2 is treated as player1.
     */
    public void faceOpponent(FightController f)
    {
        if (this.player2 == f)
        {
            this.faceTarget();

            return;
        }

        this.orientPlayer1();
    }

    /**
     * A kick starts only from standing. The AI rolls its reaction, and resolveMediumHit settles
     * the kick after 500 ms.
     */
    public void playerKick()
    {
        if (this.player1.isStanding())
        {
            this.orientPlayer1();

            this.player1.startState(5);

            this.opponentAi.rollReaction();

            this.actionPending = true;
        }
    }

    /**
     * A double tap away from the way player1 faces blocks (state 17). Toward it, the tap starts a
     * charge (state 3) that resolveGrab settles on contact.
     */
    public void doubleTapLeft()
    {
        if (this.player1.isStanding())
        {
            if (this.player1.direction > 0)
            {
                this.player1.startState(17);

                return;
            }

            this.player1.startState(3);

            this.opponentAi.rollReaction();

            this.actionPending = true;
        }
    }

    /**
     * The fighter blocks (state 17) when facing left, near a guarding opponent (under 6000 away).
     * Otherwise it moves with state 1 or 2 depending on facing. rightKeyHeld makes update repeat
     * this.
     */
    public void walkRight()
    {
        this.rightKeyHeld = true;

        if (this.player1.isStanding())
        {
            this.orientPlayer1();

            if (this.player1.getDirection() < 0 && this.player2.isGuarding()
                    && abs(this.player1.worldX - this.player2.worldX) < 6000)
            {
                this.player1.startState(17);

                return;
            }

            // State 1 is used when moving the way player1 faces and state 2 when moving against
            // it; walkLeft uses the same pairing.
            if (this.player1.getDirection() > 0)
            {
                this.player1.startState(1);

                return;
            }

            this.player1.startState(2);
        }

    }

    /**
     * This mirrors walkRight. It blocks when facing right near a guarding opponent.
     */
    public void walkLeft()
    {
        this.leftKeyHeld = true;

        if (this.player1.isStanding())
        {
            this.orientPlayer1();

            // Direction 0 counts as facing right here, so the step uses state 2.
            if (this.player1.getDirection() <= 0 || !this.player2.isGuarding()
                    || abs(this.player1.worldX - this.player2.worldX) >= 6000)
            {
                if (this.player1.getDirection() >= 0)
                {
                    this.player1.startState(2);

                    return;
                }

                this.player1.startState(1);

                return;
            }

            this.player1.startState(17);
        }

    }

    /**
     * The opponent's attacks start only from standing, turn player2 toward player1 and set
     * actionPending; unlike the player's moves, they roll no AI reaction.
     */
    public void opponentPunch()
    {
        if (this.player2.isStanding())
        {
            this.faceTarget();

            this.player2.startState(4);

            this.actionPending = true;
        }
    }

    public void opponentKick()
    {
        if (this.player2.isStanding())
        {
            this.faceTarget();

            this.player2.startState(5);

            this.actionPending = true;
        }
    }

    /**
     * A slip is settled by updateFrame(1) once player2 has spent 500 ms in state 49.
     */
    public void opponentSlip()
    {
        if (this.player2.isStanding())
        {
            this.faceTarget();

            this.player2.startState(49);

            this.actionPending = true;
        }
    }

    /**
     * Puts a standing fighter at 38960, past the 36864 limit, facing left in state 34. For player1
     * the held directions are cleared, so no walk restarts when it returns to state 0.
     */
    public void launchRight(FightController actor)
    {
        if (actor.isStanding())
        {
            actor.setFacing(-1);

            actor.startState(34);

            actor.worldX = 38960;

            if ((actor == this.player1))
            {
                this.leftKeyHeld = false;

                this.rightKeyHeld = false;
            }
        }
    }

    /**
     * Mirror of launchRight: x 2000, facing right.
     */
    public void launchLeft(FightController actor)
    {
        if (actor.isStanding())
        {
            actor.setFacing(1);

            actor.startState(34);

            actor.worldX = 2000;

            if ((actor == this.player1))
            {
                this.leftKeyHeld = false;

                this.rightKeyHeld = false;
            }
        }
    }

    /**
     * Unlike the other opponent moves, the charge does not turn player2 first.
     */
    public void opponentCharge()
    {
        if ((this.player2.isStanding()))
        {
            this.player2.startState(3);

            this.actionPending = true;
        }

    }

    /**
     * Against a downed opponent (state 8), the punch key tries a pin instead.
     */
    public void playerPunch()
    {
        if (this.player1.isStanding())
        {
            if (this.player2.getState() == 8)
            {
                this.tryPin(this.player1, this.player2);

                return;
            }

            this.orientPlayer1();

            this.player1.startState(4);

            this.opponentAi.rollReaction();

            this.actionPending = true;
        }
    }

    /**
     * As with the punch, a downed opponent turns the slip into a pin attempt.
     */
    public void playerSlip()
    {
        if (this.player1.isStanding())
        {
            if (this.player2.getState() != 8)
            {
                this.orientPlayer1();

                this.player1.startState(49);

                this.actionPending = true;

                return;
            }

            this.tryPin(this.player1, this.player2);
        }

    }

    /**
     * Releasing a direction clears only its own held flag; a standing player1 returns to state 0.
     */
    public void stopRight()
    {
        this.rightKeyHeld = false;

        if ((this.player1.isStanding()))
        {
            this.player1.startState(0);
        }

    }

    public void stopLeft()
    {
        this.leftKeyHeld = false;

        if ((this.player1.isStanding()))
        {
            this.player1.startState(0);
        }

    }

    /**
     * Mirror of doubleTapLeft: facing left, a right tap blocks.
     */
    public void doubleTapRight()
    {
        if (this.player1.isStanding())
        {
            if (this.player1.direction < 0)
            {
                this.player1.startState(17);

                return;
            }

            this.player1.startState(3);

            this.opponentAi.rollReaction();

            this.actionPending = true;
        }
    }

    public void opponentBlock()
    {
        if ((this.player2.isStanding()))
        {
            this.player2.startState(17);
        }

    }

    /**
     * A pin needs the fighters within 4096. If the target's time left is above 2600, both
     * parts are set to 100000, which ends the pin at once.
     */
    public void tryPin(FightController f, FightController f2)
    {
        if (abs(f.worldX - f2.worldX) < 4096)
        {
            this.faceOpponent(f);

            f.startState(16);

            int timeLeft = f2.getTimeLeft();

            // Otherwise the pinner's limit equals the target's time left; for example, 1800 gives
            // the pinner 1800.
            f.setTimeLimit(timeLeft);

            if (timeLeft > 2600)
            {
                f.setTimeLimit(100000);

                f2.setTimeLimit(100000);
            }
        }
    }

    /**
     * Plays the bam animation at position for one full cycle, with no text and no camera freeze.
     */
    public void showHitEffect(int position)
    {
        this.panActive = true;

        this.effectX = position;

        this.effectTimer = 0;

        this.effectDuration = this.fighterAnim.getCycleLength(this.bamAnimId);

        this.effectAnimId = this.bamAnimId;
    }

    /**
     * Plays the reversal animation with string 198 for 1000 ms and freezes the fighters until it
     * ends; render hides them meanwhile.
     */
    public void showReversal(int position)
    {
        this.panActive = true;

        this.effectX = position;

        this.effectTimer = 0;

        this.effectDuration = 1000;

        this.effectAnimId = this.reversalAnimId;

        this.effectTextId = 198;

        this.cameraFrozen = true;
    }

    /**
     * With a 480-pixel stage, world 8192 maps to pixel 96 before scrolling, and with scrollOffset
     * 96 it lands at 0.
     */
    public int worldToScreen(int n)
    {
        return this.stage.getWidth() * n / 40960 - this.scrollOffset;
    }

    public FightController getPlayer1()
    {
        return this.player1;
    }

    /**
     * Formats template 3 with the MIDlet-Version application property (empty when absent) and
     * string 4.
     */
    public static String getVersionText()
    {
        String[] arr = new String[2];

        arr[0] = GameCanvas.getAppProperty("MIDlet-Version");

        if (arr[0] == null)
        {
            arr[0] = "";
        }

        arr[1] = GameResources.getString(4);

        return GameResources.formatString(3, arr);
    }

    /**
     * Handles three cases: 0 settles player1's slip, 1 settles player2's slip and 2 restarts the
     * fight. Other values do nothing.
     */
    public void updateFrame(int n)
    {
        if ((n != 0))
        {
            if ((n != 1))
            {
                if ((n == 2))
                {
                    // A restart resets both fighters' stats, player2's stack values and facing,
                    // player1's position, the knockout timer and the clock, then switches the
                    // canvas to 0.
                    this.player1.resetStats();

                    this.player2.resetStats();

                    this.player2.setFacing(-1);

                    this.player1.worldX = 8192;

                    this.knockoutTimer = 0;

                    this.cameraFrozen = false;

                    this.gameTime = 0;

                    this.dialogBox.resetText();

                    this.player2.stack[0] = 4096;
                    this.player2.stack[1] = 4096 - GameState.statBase[1] * 4096 * 5 / 100;
                    this.player2.stack[2] = 4096 - GameState.statBase[2] * 4096 * 5 / 100;

                    GameCanvas.switchTo(0);
                }

                return;
            }

            // For player2's slip, player1 must be within 6096 and counterable. If player1 has more
            // than 2048 stamina it escapes (state 19); otherwise the clinch starts with player1
            // placed 3368 in front of player2 and the round screen opens.
            this.faceTarget();

            if ((abs(this.player1.worldX - this.player2.worldX) < 6096)
                    && (this.player1.isCounterable()))
            {
                this.orientPlayer1();

                if ((this.player1.stamina <= 2048))
                {
                    this.actionPending = false;

                    this.clampPositions();

                    this.player2.startState(9);

                    this.player1.startState(10);

                    if ((this.player2.direction >= 0))
                    {
                        this.player1.worldX = (this.player2.worldX + 3368);
                    }

                    else
                    {
                        this.player1.worldX = (this.player2.worldX - 3368);
                    }

                    this.orientPlayer1();

                    ((RoundScreen) this.screens[1]).init(this.player2,
                            this.player1, true);

                    this.changeState(1);

                    return;
                }

                this.player1.startState(19);

                // An escape during the slide screen returns to the control screen.
                if (this.currentScreen == 7)
                {
                    this.changeState(0);

                    return;
                }

            }

        }

        else
        {
            // player1's slip mirrors this: a player2 with more than 2048 stamina escapes,
            // otherwise player1 clinches with player2 set 3368 ahead.
            this.orientPlayer1();

            if ((abs(this.player1.worldX - this.player2.worldX) < 6096)
                    && (this.player2.isCounterable()))
            {
                this.faceTarget();

                if ((this.player2.stamina > 2048))
                {
                    this.player2.startState(19);

                    return;
                }

                this.actionPending = false;

                this.clampPositions();

                this.player1.startState(9);

                this.player2.startState(10);

                if ((this.player1.direction >= 0))
                {
                    this.player2.worldX = (this.player1.worldX + 3368);
                }

                else
                {
                    this.player2.worldX = (this.player1.worldX - 3368);
                }

                this.faceTarget();

                ((RoundScreen) this.screens[1]).init(this.player1,
                        this.player2, false);

                this.changeState(1);

                // In the tutorial, the round screen waits for the dialog unless tip 6 is done. Tip
                // 5 is then marked done and the tips are checked at once.
                if (this.tutorialMode)
                {
                    if ((!this.triggerFlags[6]))
                    {
                        ((RoundScreen) this.screens[1]).waitForDialog();
                    }

                    this.triggerFlags[5] = true;

                    this.dialogBox.resetText();

                    this.nextTriggerTime = 0;
                }

            }

        }

    }

    /**
     * Applies and frees pickup slot n, ignoring n of 4 or more. A pickup adds 204 (about 5 percent
     * of 4096), capped at 4096, and shows a popup of 204 * 100 / 4096 = 4 percent.
     */
    public void releaseAttachment(FightController fighter, int n)
    {
        if (n >= 4)
        {
            return;
        }

        if ((this.attachments[(n * 2)] == 1))
        {
            fighter.guard += 204;

            if ((fighter.guard > 4096))
            {
                fighter.guard = 4096;
            }

            this.addGaugePopup(0, 204, fighter);
        }

        else if ((this.attachments[(n * 2)] == 2))
        {
            fighter.stamina += 204;

            if ((fighter.stamina > 4096))
            {
                fighter.stamina = 4096;
            }

            this.addGaugePopup(204, 0, fighter);
        }

        this.attachments[(n * 2)] = 0;
    }

    /**
     * Starts a popup for a stamina change n and a guard change n2. Both come in 4096 units and
     * show as whole percent truncated toward zero, so -300 becomes -7.
     */
    public void addGaugePopup(int n, int n2, FightController f)
    {
        int n4 = this.worldToScreen(f.worldX);
        int n5 = 20;

        if ((f == this.player2))
        {
            n5 = GameCanvas.screenWidth() - 20;
        }

        n = n * 100 / 4096;
        int n6 = this.gaugeTimers[0];
        n2 = n2 * 100 / 4096;
        int n7 = 0;

        // The slot with the largest timer is reused: a free one (1000) first, otherwise the
        // oldest. Ties go to the lowest index.
        for (int i = 0; i < MAX_GAUGES; ++i)
        {
            if ((this.gaugeTimers[i] > n6))
            {
                n6 = this.gaugeTimers[(n7 = i)];
            }

        }

        // The popup flies from the fighter's screen x at y 120 to y 40 near that fighter's bars: x
        // 20 for player1, screenWidth - 20 for player2.
        this.gaugeValues[n7] = n;
        this.gaugeYs[n7] = n2;
        this.gaugeEndXs[n7] = n5;
        this.gaugeEndYs[n7] = 40;
        this.gaugeStartXs[n7] = n4;
        this.gaugeStartYs[n7] = 120;
        this.gaugeTimers[n7] = 0;
    }

    /**
     * Applies percentage damage: 10 percent becomes 4096 * 10 / 100 = 409. When the attacker has a
     * shield, both values are scaled by GameState.powerMultiplier.
     */
    private void applyHit(FightController fighter, int damage, int guardDamage, int type, boolean powered)
    {
        int oldStamina = fighter.stamina;
        int oldGuard = fighter.guard;

        int n2 = 4096 * damage / 100;

        int n3 = 4096 * guardDamage / 100;

        if ((powered))
        {
            n2 = mulFixed(n2, GameState.powerMultiplier);

            n3 = mulFixed(n3, GameState.powerMultiplier);
        }

        fighter.applyHit(n2, n3, type);

        // The popup shows the change that fighter.applyHit actually made, not the amount
        // requested.
        this.addGaugePopup(fighter.stamina - oldStamina, fighter.guard - oldGuard, fighter);

        // Changed bars flash between old and new values for 2000 ms. player1's guard and stamina
        // use hpFlashX and hpFlashLeft; player2's use hpFlashY and hpFlashRight.
        if ((fighter != this.player1))
        {
            if ((fighter == this.player2))
            {
                if ((fighter.guard != oldGuard))
                {
                    this.hpFlashY = oldGuard;

                    this.hpFlashYTime = (this.gameTime + 2000);
                }

                if ((fighter.stamina != oldStamina))
                {
                    this.hpFlashRight = oldStamina;

                    this.hpFlashRightTime = (this.gameTime + 2000);
                }
            }

        }

        else
        {
            if ((fighter.guard != oldGuard))
            {
                this.hpFlashX = oldGuard;

                this.hpFlashXTime = (this.gameTime + 2000);
            }

            if ((fighter.stamina != oldStamina))
            {
                this.hpFlashLeft = oldStamina;

                this.hpFlashLeftTime = (this.gameTime + 2000);

                return;
            }

        }

    }

    static int abs(int sum)
    {
        if (sum >= 0)
        {
            return sum;
        }

        return -sum;
    }

    static int min(int a, int b)
    {
        if (a <= b)
        {
            return a;
        }

        else
        {
            return b;
        }

    }

    static int max(int a, int b)
    {
        if (a >= b)
        {
            return a;
        }

        else
        {
            return b;
        }

    }

    /**
     * Palette -1 is normal drawing, and 0 is the alternate palette used for shielded names.
     */
    public static void setInverted(GameResources g, boolean isInverted)
    {
        if (!isInverted)
        {
            g.setPalette(-1);

            return;
        }

        g.setPalette(0);
    }

    /**
     * Result of the balance meter: player1 performs move n, variant n2, as a counter when counter
     * is true and as a combo otherwise.
     */
    public void applyBalanceHit(boolean counter, int n, int n2)
    {
        if (!counter)
        {
            this.startCombo(this.player1, this.player2, n, n2);

            return;
        }

        this.startCounter(this.player1, this.player2, n, n2);
    }

    /**
     * Formats template 2 with string 57 as the first argument and string 56 as the second.
     */
    public static String getTitleText()
    {
        String[] args = new String[2];

        args[1] = GameResources.getString(56);

        args[0] = GameResources.getString(57);

        return GameResources.formatString(2, args);
    }

    /**
     * Wraps input into lines no wider than maxWidth in fontId, using GameResources.wrapText for
     * each line's end. Each line is trimmed, and the next one starts after skipped whitespace. An
     * empty input gives an empty array.
     */
    public static String[] splitText(String input, int maxWidth, int fontId)
    {
        int inputLen = input.length();

        Vector v = new Vector();

        int lineBegin = 0;
        int lineEnd = 0;

        String temp;

        while (lineBegin < inputLen)
        {
            lineEnd = GameResources.wrapText(input, lineBegin, fontId, maxWidth);

            temp = input.substring(lineBegin, lineEnd);

            temp = temp.trim();

            v.addElement(temp);

            lineBegin = GameResources.skipWhitespace(input, lineEnd);
        }

        String[] result = new String[v.size()];

        v.copyInto(result);

        return result;
    }
}
