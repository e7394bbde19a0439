/*
 * Holds the game-wide data and drives both the menu system and the computer opponent. Static
 * fields carry tuning, fighter-table values, the player profile and the sound settings; the load
 * methods read them from resource records, and the profile and settings save methods write them
 * back in the same field order. An instance built with a GameCanvas owns 24 child screens indexed
 * by state. It keeps a back stack in itemStates with selectedIndex as its depth, and routes ticks,
 * key events and painting to children[state]. An instance set up by init with a FightController
 * and a BattleScreen plans and runs opponent actions each frame through updateLogic. The same
 * instance fields take different meanings in each role, so their meaning must be read from the
 * calling code.
 */
package userapp;

import ixrovan.Animation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import vallevel.GameResources;

/**
 * Which constructor made an instance decides only its starting values; the boolean overloads
 * differ in those values, not in behavior.
 */
public class GameState {

    /**
     * Parallel to languageNames: the option index chosen on screen 23 picks the code passed to
     * GameResources.setLocale, so both arrays must keep the same order and length.
     */
    public static final String languageCodes[] = {
      "en", "es", "ptbr"
    };
    public static final String languageNames[] = {
      "English", "Espa\361ol", "Portugu\352s"
    };
    /**
     * Set to the chosen language index once a locale has been applied; stays -1 until then.
     */
    public static int lastLanguageIndex = -1;

    /**
     * Milliseconds the opponent stays idle in mode 6, after its action queue ends, before
     * updateLogic replans; tuning records overwrite it.
     */
    public static int defaultTimer = 3000;
    /**
     * Percent chance that, when the other fighter drops its guard during an opponent block, the
     * opponent replans instead of moving on to its next queued action.
     */
    public static int restChance = 10;
    public static int opponentGloveColor;
    public static int opponentShortsColor;
    public static int opponentTrimColor;
    /**
     * Filled from the tuning record with three entries; resetTuning restores zeros.
     */
    public static int[] statBase;
    /**
     * Sized by counts stored in the tuning record; resetTuning restores three entries of 2.
     */
    public static int[] statCapA;
    public static int[] statCapB;
    /**
     * Chooses the head sprite offset in tierHeadOffset; values outside 1 to 4 give offset 0, and
     * resetTuning sets 1.
     */
    public static int tier;
    /**
     * Set by startFight to 109 plus the fight index, and -1 until the first fight; rollReaction
     * and getIntroTextId read it.
     */
    public static int opponentId = -1;
    public static String opponentName;
    public static boolean effectsEnabled = true;
    public static boolean musicEnabled = true;
    public static boolean hintsEnabled = true;
    /**
     * Each turns false after a failed save and nothing here sets it back, so from then on the
     * matching save method returns at once.
     */
    public static boolean settingsStorageOk = true;
    public static boolean profileStorageOk = true;
    public static boolean hidePalette;
    /**
     * Loaded on first use from strings 54 and 55 and drawn on either side of the selected item.
     */
    public static String leftSymbol;
    public static String rightSymbol;
    public static String leftHint;
    public static String rightHint;
    public static int gold;
    public static int level;
    /**
     * These starting colors match what resetProfile restores.
     */
    public static int gloveColor = 3;
    public static int shortsColor;
    public static int trimColor = 5;
    public static String playerName;
    public static int[] baseLevels;
    public static int[] levelA;
    public static int[] levelB;
    /**
     * Replaced by loadFighterTable with as many entries as the record lists; each entry keeps its
     * data in its selectedIndex, timer and state fields.
     */
    public static GameState[] fighterTable = new GameState[28];
    /**
     * Defaults kept unless fighter-table records of version 2 and up supply values.
     */
    public static int roundTimeLimit = 6000;
    public static int countdownTime = 3000;
    public static int resultDelay = 5000;
    public static int idleTimeout = 20000;
    public static int messageTime = 6000;
    public static int flashTime = 400;
    public static int scoreBonus;
    public static int blinkTime = 300;
    public static int randMin = 300;
    public static int randMax = 600;
    public static int comboWindow = 4000;
    public static int introDelay = 1800;
    public static int recoveryFrames = 30;
    /**
     * Percent chances that planActions chooses to attack rather than walk: rollHigh when its own
     * guard is above 2048, rollMid when above 1024, rollLow otherwise.
     */
    public static int rollHigh = 85;
    public static int rollMid = 65;
    public static int rollLow = 25;
    /**
     * Percent chance of a pin (action 1) when the other fighter is in state 8.
     */
    public static int guardRoll = 75;
    /**
     * Action weights for the far band (other fighter's stamina above 2048), in planActions order:
     * A kick, B punch, C and D the two slips, E the queue 10, 9, 2, F three action-3 steps, G
     * action 8.
     */
    public static int farA = 40;
    public static int farB = 40;
    public static int farC;
    public static int farD;
    public static int farE = 10;
    public static int farF = 10;
    public static int farG = 10;
    /**
     * The same seven weights for the middle band, stamina above 1024.
     */
    public static int midA = 30;
    public static int midB = 10;
    public static int midC = 35;
    public static int midD = 10;
    public static int midE = 10;
    public static int midF = 10;
    public static int midG = 10;
    /**
     * The same seven weights for the near band, stamina 1024 or less.
     */
    public static int nearA = 10;
    public static int nearB = 10;
    public static int nearC = 35;
    public static int nearD = 35;
    public static int nearE = 10;
    public static int nearF = 5;
    public static int nearG = 20;
    /**
     * Milliseconds startAction allows an action before updateLogic replans a standing opponent
     * outside mode 8.
     */
    public static int actionTimer = 5000;
    /**
     * Floor of the opponent's block threshold: init starts the threshold here and it decays back
     * toward it while standing. Zero turns the whole guard-reaction block in updateLogic off.
     */
    public static int dashCost = 25;
    /**
     * Ceiling for that threshold after each 30-point rise on a guard release.
     */
    public static int capValue = 200;
    /**
     * Milliseconds mode 8 waits in fighter state 35 before it either dashes or gives up.
     */
    public static int sliderMax = 1000;
    // Walking speeds in world units per second; the ring is 40960 wide.
    public static int maxWalkSpeed = 6000;
    public static int minWalkSpeed = 3000;
    // Fixed-point factors (4096 = 1.0): damage taken at no stamina, and a hit made under a shield.
    public static int DMGK = 6144;
    public static int powerMultiplier = 6144;
    // Milliseconds each combo hit takes off the 800 ms punch window.
    public static int COMBO_INCR = 100;
    // Milliseconds of shield that a reserve grants.
    public static int shieldTime = 3000;
    // The clinch beat: its wait is baseTime less the weighted stamina and guard of the opponent.
    public static int baseTime = 800;
    public static int weightA = 200;
    public static int weightB = 200;
    // Charge distance in world units that a grab needs to fail, or to land.
    public static int grabMinTime = 4096;
    public static int grabSuccessTime = 8192;

    /**
     * Shared menu animations: the logo plays once and then holds, while the event animation idles
     * in phase 0 and tick starts phase 1 at random intervals.
     */
    static Animation logoAnimation;
    static int logoTimer;
    static Animation eventAnimation;
    static int eventPhase;
    static int eventTimer;
    /**
     * Milliseconds until tick next starts phase 1 of the event animation.
     */
    static int nextRandomEventTimer = 2000;

    /**
     * Exists only on instances built with a GameCanvas; buildAllPanels and buildMenus replace some
     * slots with subclass instances.
     */
    private GameState children[];
    /**
     * The last seven cheat key values, oldest first.
     */
    private byte inputHistory[];
    private byte cheatSequences[][];
    /**
     * Root: current screen id. Opponent: block threshold compared with the reaction roll. Timed
     * screens: countdown in milliseconds. draw reuses it as a y cursor.
     */
    public int state;
    /**
     * Root: input lockout in milliseconds. Opponent: milliseconds left before replanning. Text
     * screens: index of the first visible line.
     */
    public int timer;
    /**
     * Root: depth of the back stack in itemStates. Menus: selected line. Opponent: latest reaction
     * roll out of 100.
     */
    public int selectedIndex;
    String title;
    int titleWidth;
    int iconIndex;
    int iconPalette;
    boolean showArrows;
    boolean highlight;
    /**
     * Root: tuning record of the selected fight, 45 plus the fight index. Text screens: the
     * largest allowed scroll offset.
     */
    int timerLimit;
    boolean scrollUp;
    boolean scrollDown;
    /**
     * Opponent: hold off planning until the fighter is back in state 0. Menus: left arrow held.
     * Root: repaint request consumed by tick.
     */
    boolean pendingRepaint;
    boolean rightHeld;
    String[] lines;
    BattleScreen world;
    FightController player;
    int flags;
    String[] options;
    /**
     * Root: back stack of screen ids. Menus: per-option flags, bit 0 meaning disabled. Opponent:
     * queue of up to three action modes, -1 meaning empty.
     */
    int itemStates[];
    String leftLabel;
    String rightLabel;
    /**
     * Root: selected fight index. Menus: number of options added. Dialog boxes: scroll offset.
     */
    int menuCount;
    /**
     * Menus: highlighted option. Opponent: current action. Root: screen that opened the confirm
     * dialog. Dialog boxes: largest scroll offset.
     */
    int mode;
    /**
     * Picture resource id, -1 for none; also the item count of list screens, the chosen item for
     * the confirm dialog and the opponent's queue position.
     */
    int itemCount;
    Animation sprite;
    GameCanvas owner;

	/**
	 * Offset added to 162 to pick the head sprite; for example tier 2 gives 162 + 63 = 225.
	 */
	public static int tierHeadOffset()
	{
	    switch(tier)
	    {
	        case 1: return 52;
	        case 2: return 63;
	        case 3: return 74;
	        case 4: return 85;
	    }
	    return 0;
	}

	  /**
	   * String key of the current level's title; level 26 gives 135, which enterState and
	   * paintContent handle specially.
	   */
	  public static int levelTitleKey()
	  {
	    return 109 + level;
	  }

	  /**
	   * Ranks span five points each: 1 to 5 points give 177, 6 to 10 give 178, up to 31 to 35
	   * giving 183, and more than 35 give 184. Zero points also map to 177, because (0 - 1) / 5
	   * truncates to 0 in Java.
	   */
	  public static int rankTitleKey()
	  {
	    int i = totalPoints();
	    return i <= 35 ? 177 + (i - 1) / 5 : 184;
	  }

	  /**
	   * Every step-key method keeps j within 0 to 3 and returns -1 otherwise; i is not checked.
	   * Blocks of four keys per i start at 41 here and at 29, 15 and 3 in the methods below; for
	   * example baseStepKey(1, 2) is 3 + 4 + 2 = 9.
	   */
	  public static int extraStepKey(int i, int j)
	  {
	    if(j < 0 || j >= 4)
	      return -1;
	    else
	      return 41 + i * 4 + j;
	  }

	  public static int levelBStepKey(int i, int j)
	  {
	    if(j < 0 || j >= 4)
	      return -1;
	    else
	      return 29 + i * 4 + j;
	  }

	  public static int levelAStepKey(int i, int j)
	  {
	    if(j < 0 || j >= 4)
	      return -1;
	    else
	      return 15 + i * 4 + j;
	  }

	  public static int baseStepKey(int i, int j)
	  {
	    if(j < 0 || j >= 4)
	      return -1;
	    else
	      return 3 + i * 4 + j;
	  }

	  /**
	   * Valid i is 0 to 3; levelADescriptionKey(1) is 24 and levelBDescriptionKey(1) is 27.
	   */
	  public static int levelADescriptionKey(int i)
	  {
	    if(i < 0 || i >= 4)
	      return -1;
	    else
	      return 23 + i;
	  }

	  public static int levelBDescriptionKey(int i)
	  {
	    if(i < 0 || i >= 4)
	      return -1;
	    else
	      return 26 + i;
	  }

	  /**
	   * Cost of the next step for slot 0 to 2: level 2 costs 30, level 3 costs 60, and any other
	   * level or slot gives -1. levelBCost applies the same table to levelB.
	   */
	  public static int levelACost(int i)
	  {
	    if(i > 2 || i < 0)
	      return -1;
	    if(levelA[i] == 2)
	      return 30;
	    return levelA[i] != 3 ? -1 : 60;
	  }

	  public static int levelBCost(int i)
	  {
	    if(i > 2 || i < 0)
	      return -1;
	    if(levelB[i] == 2)
	      return 30;
	    return levelB[i] != 3 ? -1 : 60;
	  }

	  /**
	   * The price grows with the current level: stat 0 costs 5, stat 1 costs 3 and stat 2 costs 2,
	   * each times the level plus one. For example, baseLevels[0] of 2 costs 15. Other indexes
	   * give -1.
	   */
	  public static final int getCostForLevel(int i)
	  {
	    switch(i)
	    {
	    default:
	      break;

	    case 0:
	      return 5 * (baseLevels[i] + 1);

	    case 2:
	      return 2 * (baseLevels[i] + 1);

	    case 1:
	      return 3 * (baseLevels[i] + 1);
	    }
	    return -1;
	  }

	/**
	 * Four text keys per opponent, starting at 231, so opponentId 110 gives 235.
	 */
	public static int getIntroTextId()
	{
	  return 231 + (opponentId - 109) * 4;
	}

    // Record 71 holds the fighter table; versions 0 to 7 differ only in the trailing values.
    public static void loadFighterTable()
    {
      // Without the record, every table value keeps its default.
      byte[] bs = GameResources.readResourceBytes(71);
      if(bs == null)
        return;
      ByteArrayInputStream stream = new ByteArrayInputStream(bs);
      DataInputStream in = new DataInputStream(stream);
      try
      {
        int version = in.readInt();
        // Versions outside 0 to 7 are skipped without changing anything.
        if(version >= 0 && version <= 7)
        {
          int count = in.readInt();
          // The old table is dropped before reading; if the record ends early, the remaining
          // entries stay null.
          fighterTable = new GameState[count];
          for(int i = 0; i < count; i++)
          {
            fighterTable[i] = new GameState(false, false, false, false);
            fighterTable[i].selectedIndex = in.readInt();
            // Version 0 entries carry no timer, so it stays 0 from the empty constructor.
            if(version >= 1)
              fighterTable[i].timer = in.readInt();
            fighterTable[i].state = in.readInt();
            // four values per entry that are not used
            in.readInt();
            in.readInt();
            in.readInt();
            in.readInt();
          }
          // Each later version appends fields after those of the one before, so the reads must
          // stay in this order.
          if(version >= 2)
          {
            roundTimeLimit = in.readInt();
            countdownTime = in.readInt();
            resultDelay = in.readInt();
          }
          if(version >= 3)
            flashTime = in.readInt();
          if(version >= 4)
          {
            scoreBonus = in.readInt();
            blinkTime = in.readInt();
            // Read and discarded to keep the stream aligned with the record layout.
            in.readInt();
          }
          if(version >= 5)
          {
            randMin = in.readInt();
            randMax = in.readInt();
          }
          if(version >= 6)
            comboWindow = in.readInt();
          // Only version 7 carries the last field, which fits the 0 to 7 range accepted above.
          if(version == 7)
            recoveryFrames = in.readInt();
        }
      } catch(Exception ex)
      {
        // a damaged record keeps whatever was read so far
      } finally
      {
        try
        {
          in.close();
          stream.close();
        } catch(Exception ex)
        {
          // closing an in-memory stream is not expected to fail
        }
      }
    }

    /**
     * Reads the opponent tuning stored under record, which callers pass as 45 plus the fight
     * index. A missing record, or a version other than 9 or 10, runs resetTuning, which resets
     * only statBase, statCapA, statCapB and tier; the roll chances and action weights keep
     * whatever the previous fight loaded.
     */
    public static void loadTuning(int record)
    {
      byte[] bs = GameResources.readResourceBytes(record);
      if(bs == null)
      {
        resetTuning();
        return;
      }
      ByteArrayInputStream stream = new ByteArrayInputStream(bs);
      DataInputStream in = new DataInputStream(stream);
      try
      {
        int version = in.readInt();
        // Version 10 differs from 9 only by the capValue field read below.
        if(version == 9 || version == 10)
        {
          rollHigh = in.readInt();
          rollMid = in.readInt();
          rollLow = in.readInt();
          farA = in.readInt();
          farB = in.readInt();
          farC = in.readInt();
          farD = in.readInt();
          farE = in.readInt();
          farF = in.readInt();
          farG = in.readInt();
          midA = in.readInt();
          midB = in.readInt();
          midC = in.readInt();
          midD = in.readInt();
          midE = in.readInt();
          midF = in.readInt();
          midG = in.readInt();
          nearA = in.readInt();
          nearB = in.readInt();
          nearC = in.readInt();
          nearD = in.readInt();
          nearE = in.readInt();
          nearF = in.readInt();
          nearG = in.readInt();
          guardRoll = in.readInt();
          // A skipped value; the read order must match the record layout exactly.
          in.readInt();
          actionTimer = in.readInt();
          defaultTimer = in.readInt();
          dashCost = in.readInt();
          // the cap was added in version 10
          if(version == 10)
            capValue = in.readInt();
          restChance = in.readInt();
          sliderMax = in.readInt();
          opponentGloveColor = in.readInt();
          opponentShortsColor = in.readInt();
          opponentTrimColor = in.readInt();
          statBase = new int[3];
          statBase[0] = in.readInt();
          statBase[1] = in.readInt();
          statBase[2] = in.readInt();
          // The two cap arrays take their lengths from the record, so they need not hold three
          // entries.
          int countA = in.readInt();
          statCapA = new int[countA];
          for(int i = 0; i < countA; i++)
            statCapA[i] = in.readInt();
          int countB = in.readInt();
          statCapB = new int[countB];
          for(int i = 0; i < countB; i++)
            statCapB[i] = in.readInt();
          tier = in.readInt();
          in.readInt();
          hidePalette = in.readBoolean();
        } else
        {
          resetTuning();
        }
      } catch(Exception ex)
      {
        // a damaged record keeps whatever was read so far
      } finally
      {
        try
        {
          in.close();
          stream.close();
        } catch(Exception ex)
        {
          // closing an in-memory stream is not expected to fail
        }
      }
    }

    /**
     * Loads the player profile from record 72. When the record is absent, the defaults are written
     * back at once so that the next start finds a record; a record of another version resets to
     * defaults without saving.
     */
    public static void loadProfile()
    {
      byte[] bs = GameResources.readResourceBytes(72);
      if(bs == null)
      {
        resetProfile();
        saveProfile();
        return;
      }
      ByteArrayInputStream stream = new ByteArrayInputStream(bs);
      DataInputStream in = new DataInputStream(stream);
      try
      {
        // The read order here and the write order in saveProfile must stay identical.
        if(in.readInt() == 2)
        {
          gold = in.readInt();
          level = in.readInt();
          gloveColor = in.readInt();
          shortsColor = in.readInt();
          trimColor = in.readInt();
          playerName = in.readUTF();
          baseLevels = new int[3];
          baseLevels[0] = in.readInt();
          baseLevels[1] = in.readInt();
          baseLevels[2] = in.readInt();
          levelA = new int[3];
          for(int i = 0; i < 3; i++)
            levelA[i] = in.readInt();
          levelB = new int[3];
          for(int i = 0; i < 3; i++)
            levelB[i] = in.readInt();
        } else
        {
          resetProfile();
        }
      } catch(Exception ex)
      {
        // a damaged record keeps whatever was read so far
      } finally
      {
        try
        {
          in.close();
          stream.close();
        } catch(Exception ex)
        {
          // closing an in-memory stream is not expected to fail
        }
      }
    }

    /**
     * Record 73 follows the same pattern as loadProfile: a missing record means defaults plus an
     * immediate save, and a record of another version means defaults only.
     */
    public static void loadSettings()
    {
      byte[] bs = GameResources.readResourceBytes(73);
      if(bs == null)
      {
        resetSettings();
        saveSettings();
        return;
      }
      ByteArrayInputStream stream = new ByteArrayInputStream(bs);
      DataInputStream in = new DataInputStream(stream);
      try
      {
        if(in.readInt() == 2)
        {
          effectsEnabled = in.readBoolean();
          musicEnabled = in.readBoolean();
          hintsEnabled = in.readBoolean();
        } else
        {
          resetSettings();
        }
      } catch(Exception ex)
      {
        // a damaged record keeps whatever was read so far
      } finally
      {
        try
        {
          in.close();
          stream.close();
        } catch(Exception ex)
        {
          // closing an in-memory stream is not expected to fail
        }
      }
    }

    /**
     * Writes version 2 and the three flags to record 73. After the first failed save, from the
     * result of saveRecord or from an exception, settingsStorageOk stays false and later calls do
     * nothing.
     */
    public static void saveSettings()
    {
      if(!settingsStorageOk)
        return;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(stream);
      try
      {
        out.writeInt(2);
        out.writeBoolean(effectsEnabled);
        out.writeBoolean(musicEnabled);
        out.writeBoolean(hintsEnabled);
        out.flush();
        settingsStorageOk = GameResources.saveRecord(73, stream.toByteArray(), null);
      } catch(Exception ex)
      {
        settingsStorageOk = false;
      } finally
      {
        try
        {
          out.close();
          stream.close();
        } catch(Exception ex)
        {
          // closing an in-memory stream is not expected to fail
        }
      }
    }

    /**
     * Writes the profile to record 72 in the order loadProfile reads it. Any exception, such as
     * writeUTF on a null playerName, is caught and turns profileStorageOk off for later calls.
     */
    public static void saveProfile()
    {
      if(!profileStorageOk)
        return;
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(stream);
      try
      {
        out.writeInt(2);
        out.writeInt(gold);
        out.writeInt(level);
        out.writeInt(gloveColor);
        out.writeInt(shortsColor);
        out.writeInt(trimColor);
        out.writeUTF(playerName);
        out.writeInt(baseLevels[0]);
        out.writeInt(baseLevels[1]);
        out.writeInt(baseLevels[2]);
        for(int i = 0; i < 3; i++)
          out.writeInt(levelA[i]);
        for(int i = 0; i < 3; i++)
          out.writeInt(levelB[i]);
        out.flush();
        profileStorageOk = GameResources.saveRecord(72, stream.toByteArray(), null);
      } catch(Exception ex)
      {
        profileStorageOk = false;
      } finally
      {
        try
        {
          out.close();
          stream.close();
        } catch(Exception ex)
        {
          // closing an in-memory stream is not expected to fail
        }
      }
    }

    /**
     * False only for the startup screens 17, 18, 19 and 23 that advanceStartup steps through.
     */
    public boolean isNavigable()
    {
      switch(state)
      {
      default:
        return true;

      case 17:
      case 18:
      case 19:
      case 23:
        return false;
      }
    }

    /**
     * A plain child screen. itemCount and iconIndex of -1 mean no picture or icon, which
     * releaseItems checks before purging; state starts at 2000 as the countdown used by timed
     * screens.
     */
    GameState()
    {
      itemCount = -1;
      state = 2000;
      iconIndex = -1;
      iconPalette = -1;
    }

    /**
     * The menu root: 24 child screens and a back stack with room for 24 screen ids.
     */
    GameState(GameCanvas gamecanvas)
    {
      timerLimit = 45;
      menuCount = -1;
      children = new GameState[24];
      itemStates = new int[24];
      inputHistory = new byte[7];
      cheatSequences = (new byte[][] {
          new byte[] {
              7, 3, 7, 7, 3, 7, 7
          }, new byte[] {
              7, 7, 2, 3, 8, 6, 7
          }
      });
      for(int i = 0; i < 24; i++)
        children[i] = new GameState();

      owner = gamecanvas;
    }

    /**
     * Starts idle in mode 6 with the default replanning delay; menuCount 6 lets setMode clamp into
     * 0 to 5.
     */
    GameState(boolean flag, boolean flag1)
    {
      mode = 6;
      timer = defaultTimer;
      menuCount = 6;
    }

    GameState(boolean flag, boolean flag1, boolean flag2)
    {
      timer = 50;
    }

    GameState(boolean flag, boolean flag1, boolean flag2, boolean flag3)
    {
    }

    GameState(boolean flag)
    {
      pendingRepaint = true;
    }

    /**
     * In an opponent, true makes updateLogic wait until the fighter is back in state 0 before
     * planning.
     */
    public void setInputEnabled(boolean flag)
    {
      pendingRepaint = flag;
    }

    /**
     * drawBackground reads timer as a percent chance per call of drawing the flash object.
     */
    public void setFlashChance(int i)
    {
      timer = i;
    }

    /**
     * Clamps into 0 to menuCount - 1; with menuCount 0 the first clamp gives -1 and the second
     * raises it to 0.
     */
    public void setMode(int i)
    {
      if(i >= menuCount)
        i = menuCount - 1;
      if(i < 0)
        i = 0;
      mode = i;
    }

    int getSelectedIndex()
    {
      return selectedIndex;
    }

    int getMode()
    {
      return mode;
    }

    public int getMenuCount()
    {
      return menuCount;
    }

    /**
     * Draws a tiled frame from objects 1 to 8, two pixels in from each side of the screen, then
     * fills the inside. The top edge sits at 15, moved down by the picture height less 10 when
     * flag 0x800 shows a picture; a 30-pixel picture puts it at 35.
     */
    protected void paintBorder(GameResources gameresources)
    {
      int l = 15;
      if((flags & 0x800) != 0)
        l = 15 + (GameResources.getObjectHeight(itemCount) - 10);
      int k = GameCanvas.screenHeight() - 2;
      int i1 = GameCanvas.screenWidth() - 2;
      int j = GameResources.getObjectWidth(1);
      int h = GameResources.getObjectHeight(1);
      gameresources.drawObject(1, 2, l, 20);
      gameresources.drawObject(2, i1, l, 24);
      gameresources.drawObject(3, 2, k, 36);
      // Edge tiles start five pixels inside the corner width, so the strips overlap the corners.
      int i = 2 + j - 5;
      gameresources.drawObject(4, i1, k, 40);
      gameresources.drawObject(8, 2, k - h, 36);
      gameresources.drawObject(6, i1, k - h, 40);
      for(; i < i1 - j - 5; i += j)
      {
        gameresources.drawObject(5, i, l, 20);
        gameresources.drawObject(7, i, k, 36);
      }

      for(int y = l + h - 5; y < k - h - 5; y += h)
      {
        gameresources.drawObject(6, i1, y, 24);
        gameresources.drawObject(8, 2, y, 20);
      }

      // The interior fill is inset by one tile width and one tile height on each side.
      gameresources.setPaintMode(1);
      gameresources.setFillColor(14531413);
      gameresources.fillOrDrawRect(2 + j, l + h, i1 - 2 - j * 2, k - l - h * 2);
    }

    /**
     * Clamps like setMode, but against itemCount.
     */
    public void setSelectedIndex(int i)
    {
      if(i >= itemCount)
        i = itemCount - 1;
      if(i < 0)
        i = 0;
      selectedIndex = i;
    }

    /**
     * Shows screen i: clears that screen's scroll flags, asks for a repaint and blocks key
     * handling for 200 ms, since onKeyPressed and onKeyReleased act only once timer is 0 or less.
     * The switch then fills in content that depends on current data.
     */
    void enterState(int i)
    {
      state = i;
      GameState gamestate = children[i];
      gamestate.resetFlags();
      pendingRepaint = true;
      timer = 200;
      switch(i)
      {
      // The option labels follow the current music and effect settings.
      case 14:
        if(!musicEnabled)
          gamestate.setOptionLabel(0, 13);
        else
          gamestate.setOptionLabel(0, 12);
        if(!effectsEnabled)
          gamestate.setOptionLabel(1, 11);
        else
          gamestate.setOptionLabel(1, 10);
        if(false)
        {
          gamestate.setMode(2);
          return;
        }
        break;

      case 4:
        ((NameEntryField)gamestate).setText(playerName);
        break;

      case 10:
      case 11:
        ((HelpMenu)gamestate).buildHelpText();
        break;

      // Fight selection: arrows appear only once the player has a nonzero level, and the tuning
      // record, title and text follow the fight index in menuCount.
      case 1:
        if(level != 0)
          gamestate.showArrows = true;
        else
          gamestate.showArrows = false;
        // refreshPanel reads timerLimit, so it has to be set first.
        timerLimit = 45 + menuCount;
        refreshPanel();
        gamestate.setTitleKey(109 + menuCount);
        gamestate.setLinesFromKey(83 + menuCount);
        break;

      // At the level whose title key is 135 there is no fight screen: this screen pops itself and
      // opens message screen 16 with picture 67. popState re-enters the previous screen before
      // openState pushes it, so Back from the message returns there.
      case 13:
        if(levelTitleKey() == 135)
        {
          popState();
          children[16].setTitleKey(79);
          children[16].setWrappedLines(GameResources.getString(185));
          children[16].setPicture(67, 0);
          openState(16, true);
        } else
        {
          // Otherwise the title, text and tuning follow the player's level, and startFight later
          // uses that level through timerLimit.
          gamestate.setTitleKey(levelTitleKey());
          gamestate.setLinesFromKey(83 + level);
          timerLimit = 45 + level;
          refreshPanel();
        }
        break;
      }
    }

    /**
     * Rolls 0 to 99 into selectedIndex, which updateLogic compares with the block threshold in
     * state; the opponent blocks when the roll is below it. Opponent 110 facing state 4 forces
     * 100, so it blocks only when the threshold exceeds 100. Opponent 112 facing state 3 forces 0,
     * so it blocks whenever the threshold is positive.
     */
    public void rollReaction()
    {
      selectedIndex = GameCanvas.nextRandom(100);
      if(opponentId == 110 && world.getPlayer1().getState() == 4)
        selectedIndex = 100;
      if(opponentId == 112 && world.getPlayer1().getState() == 3)
        selectedIndex = 0;
    }

    // Picks the opponent's next action, or a queue of up to three actions.
    private void planActions()
    {
      // Clear the queue; itemCount is the position that advanceAction moves through.
      itemCount = 0;
      itemStates[0] = -1;
      itemStates[1] = -1;
      itemStates[2] = -1;
      int k = GameCanvas.nextRandom(100);
      int l1;
      // Against state 8, a pin (action 1) is picked with a guardRoll percent chance; otherwise the
      // attack-or-walk choice follows.
      if(world.getPlayer1().getState() == 8)
      {
        if(k < guardRoll)
          l1 = 1;
        else
          l1 = 2;
      } else
      {
        l1 = 2;
      }
      if(l1 != 1)
      {
        k = GameCanvas.nextRandom(100);
        int i1;
        // guard is on a 4096 scale, so these tests mean above half and above a quarter; for
        // example guard 3000 uses rollHigh and guard 1500 uses rollMid.
        if(player.guard * 2 > 4096)
        {
          if(k < rollHigh)
            i1 = 1;
          else
            i1 = 0;
        } else
        if(player.guard * 4 > 4096)
        {
          if(k < rollMid)
            i1 = 1;
          else
            i1 = 0;
        } else
        if(k < rollLow)
          i1 = 1;
        else
          i1 = 0;
        // A walk can still turn into an attack on a coin flip when this fighter's guard is above
        // the other's.
        if(i1 == 0 && player.guard > world.getPlayer1().guard && GameCanvas.nextRandom(2) == 0)
          i1 = 1;
        if(i1 != 0)
        {
          // The weight band comes from the other fighter's stamina, on the same 4096 scale.
          int j1 = world.getPlayer1().stamina;
          int k1;
          int l;
          int i2;
          int j2;
          int k2;
          int l2;
          int i3;
          if(j1 > 2048)
          {
            k1 = farA;
            l = farB;
            i2 = farC;
            j2 = farD;
            k2 = farE;
            l2 = farF;
            i3 = farG;
          }
          else if(j1 > 1024)
          {
              k1 = midA;
              l = midB;
              i2 = midC;
              j2 = midD;
              k2 = midE;
              l2 = midF;
              i3 = midG;
            } 
          else
            {
              k1 = nearA;
              l = nearB;
              i2 = nearC;
              j2 = nearD;
              k2 = nearE;
              l2 = nearF;
              i3 = nearG;
            }
          j1 = world.getPlayer1().worldX;
          i1 = player.worldX;
          boolean flag;
          // The last action (weight i3) stays possible only when the opponent is hurt, or is
          // standing and more than 8192 units away.
          if(!world.getPlayer1().isHurt())
          {
            if(!world.getPlayer1().isKnockedDown())
            {
              if(i1 > j1)
              {
                if(i1 - j1 > 8192)
                  flag = true;
                else
                  flag = false;
              } else
              if(i1 < j1)
              {
                if(j1 - i1 > 8192)
                  flag = true;
                else
                  flag = false;
              } else
              {
                flag = false;
              }
            } else
            {
              flag = false;
            }
          } else
          {
            flag = true;
          }
          if(!flag)
            i3 = 0;
          j1 = world.getPlayer1().worldX;
          i1 = player.worldX;
          boolean flag1;
          // The queued-combo weight stays possible only while the worldX of this fighter is
          // inside a band that depends on which side the opponent is on.
          if(i1 > j1 && i1 < 28672)
            flag1 = true;
          else
          if(i1 < j1 && i1 > 12288)
            flag1 = true;
          else
            flag1 = false;
          if(!flag1)
            k2 = 0;
          // Weights of moves the other fighter cannot take right now drop to zero, so they cannot
          // be drawn.
          if(!world.getPlayer1().canBeKicked())
            k1 = 0;
          if(!world.getPlayer1().canBePunched())
          {
            l2 = 0;
            l = 0;
          }
          if(!world.getPlayer1().isCounterable())
          {
            i2 = 0;
            j2 = 0;
          }
          // Weighted draw: the roll loses each weight in turn, and the first weight that makes it
          // negative wins. With weights 40, 40, 0, 0, 10, 10, 10 the total is 110; a roll of 85
          // drops to 5 after the kick and punch weights, stays 5 through the zeros and goes
          // negative at the fifth weight, so the queue 10, 9, 2 starts.
          k = GameCanvas.nextRandom(k1 + l + i2 + j2 + k2 + l2 + i3);
          k -= k1;
          if(k < 0)
          {
            startAction(2);
          } else
          {
            k -= l;
            if(k < 0)
            {
              startAction(3);
            } else
            {
              k -= i2;
              if(k < 0)
              {
                startAction(4);
              } else
              {
                k -= j2;
                if(k < 0)
                {
                  startAction(5);
                } else
                {
                  k -= k2;
                  if(k < 0)
                  {
                    // Queue positions 1 and 2 run through advanceAction after action 10 ends.
                    itemStates[0] = 10;
                    itemStates[1] = 9;
                    itemStates[2] = 2;
                    itemCount = 0;
                    startAction(10);
                  } else
                  {
                    k -= l2;
                    if(k < 0)
                    {
                      // Three evades in a row. startAction turns every evade after the first
                      // into mode 3.
                      itemStates[0] = 3;
                      itemStates[1] = 3;
                      itemStates[2] = 3;
                      itemCount = 0;
                      startAction(3);
                    } else
                    {
                      k -= i3;
                      if(k < 0)
                        startAction(8);
                    }
                  }
                }
              }
            }
          }
        } else
        {
          // The attack roll failed, so the fighter walks (mode 0).
          startAction(0);
        }
      } else
      {
        // The pin was chosen.
        startAction(1);
      }
    }

    /**
     * Per-frame opponent logic, where i is the elapsed time in milliseconds. It first adjusts the
     * block threshold, then replans when the fighter faces the wrong way or timer runs out, then
     * starts a newly chosen action once, and finally checks whether the current action should act
     * or has finished.
     */
    public void updateLogic(int i)
    {
      if(player != null)
      {
        // timer counts down toward replanning.
        timer -= i;
        if(pendingRepaint)
        {
          if(player.getState() != 0)
            return;
          pendingRepaint = false;
        }
        
        if(dashCost != 0)
        {
          // While standing, the threshold decays by i / 50 per frame toward dashCost; a 50 ms
          // frame takes 1 point off.
          if(player.isStanding() && state > dashCost)
            state -= i / 50;
          if(world.getPlayer1().isGuarding())
            highlight = true;
          // Each release of the other fighter's guard raises the threshold by 30, capped at
          // capValue, so frequent guarding makes blocks more likely.
          if(!world.getPlayer1().isGuarding() && highlight)
          {
            highlight = false;
            state += 30;
            if(state > capValue) {
            	state = capValue;
            }
            // A block in progress ends on the release.
            if(mode == 7)
            {
              if(GameCanvas.nextRandom(100) >= restChance)
                advanceAction();
              else
                planActions();
            }
          }
          // A new block needs the other fighter guarding within 12288 units, the reaction roll
          // below the threshold, and this fighter outside mode 8 unless it is in state 1 or 2. The
          // block lasts 1000 ms before timer forces a replan.
          if(world.getPlayer1().isGuarding() && mode != 7)
          {
            if(mode != 8 || player.getState() == 1 || player.getState() == 2)
            {
              // react to the guard only while both fighters are close
              if(BattleScreen.abs(world.getPlayer1().worldX - player.worldX) < 12288)
              {
                  if(selectedIndex < state)
                  {
                    startAction(7);
                    timer = 1000;
                  }
                }
            }
          }
        }
        // In state 1, the sign of the distance times the direction tells whether the fighter faces
        // the other one; facing away outside mode 8 turns it around and replans. In mode 8 the
        // opposite case replans, unless the other fighter is in a special move.
        if(player.getState() == 1 && mode != 8 && (world.getPlayer1().worldX - player.worldX) * player.getDirection() < 0)
        {
          world.faceTarget();
          planActions();
        }
        if(player.getState() == 1 && mode == 8 && (world.getPlayer1().worldX - player.worldX) * player.getDirection() > 0 && !world.getPlayer1().isInSpecialMove())
        {
          world.faceTarget();
          planActions();
        }
        // Outside mode 8, a standing fighter replans when timer runs out; mode 8 instead replans
        // once its fighter is back in state 0.
        if(timer < 0 && player.isStanding() && mode != 8)
          planActions();
        if(mode == 8 && player.getState() == 0)
          planActions();
        // scrollDown is set only by startAction. It starts the chosen action once and is then
        // cleared.
        if(scrollDown)
        {
          // Runs once per startAction, after the fighter has turned toward the other one.
          world.faceTarget();
          switch(mode)
          {
         
          // Idle, slips and the timed attack modes start by walking in with state 1 until inRange
          // holds.
          case -1:
          default:
            if(!inRange() && player.isStanding())
              player.startState(1);
            break;

          // Walk and the combo opener move with state 2.
          case 0:
          case 10:
            if(player.isStanding())
              player.startState(2);
            break;

          case 7:
            world.opponentBlock();
            break;

          // When the other fighter is in a special move, and this one is left of 16384 facing left
          // with the other further left, or at 24576 or beyond facing right with the other further
          // right, it takes state 1; otherwise state 2.
          case 8:
            int j2 = world.getPlayer1().worldX;
            if(world.getPlayer1().isInSpecialMove())
            {
              if(player.worldX < 16384 && player.direction < 0 && j2 - player.worldX < 0)
              {
                if(player.isStanding())
                  player.startState(1);
              } else
              if(player.worldX >= 24576 && player.direction > 0 && j2 - player.worldX > 0)
              {
                if(player.isStanding())
                  player.startState(1);
              } else
              if(player.isStanding())
                player.startState(2);
            } else
            if(player.isStanding())
              player.startState(2);
            break;

          case 9:
            world.opponentCharge();
            break;
          }
          scrollDown = false;
        }
        switch(mode)
        {
        // Action 10 ends once the fighters are more than 8192 apart, and the queue moves on to its
        // next step.
        case 10:
          if(BattleScreen.abs(player.worldX - world.getPlayer1().worldX) > 8192)
          {
            advanceAction();
            if(player.isStanding())
              player.startState(0);
          }
          break;

        // Mode 0 keeps running while worldX is strictly between 4096 and 36864, and ends at
        // either edge.
        case 0:
          if(player.worldX > 4096 && player.worldX < 36864)
            break;
          advanceAction();
          if(player.isStanding())
            player.startState(0);
          break;

        // Action 9 ends when the fighter leaves state 3; pendingRepaint then holds planning until
        // state 0.
        case 9:
          if(player.getState() != 3)
          {
            advanceAction();
            pendingRepaint = true;
          }
          break;

        // Timed attacks wait until inRange holds, fire once, then advance the queue and wait for
        // state 0 before planning again.
        default:
          if(!inRange())
            break;
          switch(mode)
          {
          // After a slip, menuCount records which of the two slips was used.
          case 5:
            world.opponentSlip();
            menuCount = 5;
            break;

          case 4:
            world.opponentSlip();
            menuCount = 4;
            break;

          case 3:
            world.opponentPunch();
            break;

          case 2:
            world.opponentKick();
            break;

          case 1:
            world.tryPin(player, world.getPlayer1());
            break;

          // Idle, blocking and any other mode return here without advancing the queue.
          case 6:
          default:
            return;
          }
          advanceAction();
          pendingRepaint = true;
          break;
        
        // Action 8: in state 35, after sliderMax ms, a dash lands when the fighters are within
        // 16384 units, otherwise the fighter returns to state 0; both paths advance the queue.
        case 8:
          if(player.getState() != 2 && player.getState() != 1)
          {
            if(player.getState() == 35)
            {
              if(player.getElapsed() > sliderMax)
              {
                int l2 = world.getPlayer1().worldX;
                if(BattleScreen.abs(player.worldX - l2) < 16384)
                {
                  world.applyDash(1, l2);
                  advanceAction();
                  pendingRepaint = true;
                } else
                {
                  player.startState(0);
                  advanceAction();
                }
              }
            }
          } else
          {
            // While in state 1 or 2 at 4096 or below, or at 36864 or above, the fighter is
            // launched: launchLeft when worldX is at most 8192, launchRight otherwise.
            int k2 = player.worldX;
            boolean flag2;
            if(k2 > 4096 && k2 < 36864)
              flag2 = false;
            else
              flag2 = true;
            if(flag2)
            {
              if(player.worldX <= 8192)
                world.launchLeft(player);
              else
                world.launchRight(player);
            }
          }
          break;
        }
      }
    }

    /**
     * Clears a screen's scroll state before it is shown; a movie screen (flag 0x1000) also passes
     * itemCount with false to playEffect.
     */
    void resetFlags()
    {
      timer = 0;
      scrollUp = false;
      scrollDown = false;
      if((flags & 0x1000) != 0)
        GameResources.playEffect(itemCount, false);
    }

    /**
     * Moves to the next queued action; past the third slot or at a -1 entry the opponent goes idle
     * and waits defaultTimer. With the queue 10, 9, 2 the positions run 10, then 9, then 2, then
     * idle.
     */
    private void advanceAction()
    {
      itemCount++;
      if(itemCount <= 2 && itemStates[itemCount] != -1)
      {
        startAction(itemStates[itemCount]);
      } else
      {
        mode = 6;
        timer = defaultTimer;
      }
    }

    /**
     * Sets the action, gives it actionTimer milliseconds and flags the one-time dispatch in
     * updateLogic. scrollUp here remembers whether the previous action was a slip (4 or 5).
     */
    private void startAction(int i)
    {
      mode = i;
      timer = actionTimer;
      scrollDown = true;
      boolean evade = mode == 4 || mode == 5;
      // two evades in a row become a counter
      if(evade && scrollUp)
        mode = 3;
      scrollUp = evade;
    }

    /**
     * Drops held keys on the current screen.
     */
    void clearSelection()
    {
      if(children[state] != null)
      {
        children[state].scrollUp = false;
        children[state].scrollDown = false;
        children[state].pendingRepaint = false;
        children[state].rightHeld = false;
      }
    }

    /**
     * Startup runs screens 23, 17, 18 and 19, then switchScreen(4). Each step opens the next
     * screen without pushing the stack and frees screens no longer needed; leaving 18 also frees
     * the movie sprite 317 and player 21 that buildMenus created.
     */
    private void advanceStartup()
    {
      switch(state)
      {
      default:
        break;

      case 19:
        children[19].releaseItems();
        children[17].releaseItems();
        children[22].releaseItems();
        children[23].releaseItems();
        if(false)
        {
          startFight(false);
          return;
        }
        GameCanvas.switchScreen(4);
        break;

      case 18:
        openState(19, false);
        children[18].releaseItems();
        GameResources.purgeCache(317);
        GameResources.closePlayer(21);
        GameCanvas.preloadSingle();
        break;

      case 17:
        openState(18, false);
        children[17].releaseItems();
        GameCanvas.preloadSingle();
        break;

      case 23:
        openState(17, false);
        children[23].releaseItems();
        GameCanvas.preloadSingle();
        break;
      }
    }

    private void soundOff()
    {
      if(false)
        GameCanvas.releaseAll();
      else
      {
    	effectsEnabled = false; 
    	musicEnabled =false;
        GameResources.setEffectsMuted(!effectsEnabled);
        GameResources.setMusicMuted(!musicEnabled);
      }
    }

    /**
     * Loads tuning for the fight in timerLimit, then reloads the head sprite for the tier that
     * record sets and gives it as the icon of the current screen. Because tier comes from the
     * tuning record, loadTuning has to run before the sprite lookups.
     */
    private void refreshPanel()
    {
      loadTuning(timerLimit);
      GameResources.purgeCache(162 + tierHeadOffset());
      GameResources.loadSprite(162 + tierHeadOffset(), 3);
      GameState gamestate = children[state];
      gamestate.iconIndex = 162 + tierHeadOffset();
      gamestate.iconPalette = 3;
    }

    /**
     * Fighters are in range when strictly closer than 5096 units, or 4096 for a pin; at 5000 apart
     * a kick fires but a pin keeps walking.
     */
    private boolean inRange()
    {
      int i = 5096;
      int j = world.getPlayer1().worldX;
      if(mode == 1)
        i = 4096;
      if(BattleScreen.abs(j - player.worldX) < i)
    	  return true;
      else
    	  return false;
    }

    /**
     * Draws background object 100 twice, the second copy mirrored and one width to the right, both
     * shifted left by the camera offset i. timer is a percent chance per call of a flash at a
     * random x and a y below 60.
     */
    public void drawBackground(GameResources gameresources, int i)
    {
      gameresources.drawObjectTransformed(100, -i, 0, 20, 0);
      gameresources.drawObjectTransformed(100, (-i + (GameResources.getObjectWidth(100) ) ), 0, 20, 2);
      if(GameCanvas.nextRandom(100) < timer)
        gameresources.drawObject(35, GameCanvas.nextRandom(GameCanvas.screenWidth()), GameCanvas.nextRandom(60), 20);
    }

    /**
     * Two background widths.
     */
    public int getWidth()
    {
      return GameResources.getObjectWidth(100) * 2;
    }

    /**
     * Object 101 inset 18 pixels from both ends of that width, the right copy mirrored.
     */
    public void drawForeground(GameResources gameresources, int i)
    {
      gameresources.drawObjectTransformed(101, -i + 18, 125, 20, 0);
      gameresources.drawObjectTransformed(101, (-i + getWidth()) - 18, 125, 24, 2);
    }

    /**
     * Resets the scroll offset and the held scroll flags.
     */
    void activate()
    {
      menuCount = 0;
      scrollUp = false;
      scrollDown = false;
    }

    public void clearInputFlags()
    {
      scrollUp = false;
      scrollDown = false;
    }

    /**
     * Nothing of a round outlives its BattleScreen, which builds its fighters, HUD and screens anew
     * in init.
     */
    public static void resetRound()
    {
    }

    /**
     * A fresh profile. levelA and levelB start at 2, the level that costs 30, and totalPoints
     * counts them from 2, so a new profile scores 0.
     */
    public static void resetProfile()
    {
      level = 0;
      gold = 0;
      levelA = (new int[] {
          2, 2, 2
      });
      levelB = (new int[] {
          2, 2, 2
      });
      baseLevels = (new int[] {
          0, 0, 0
      });
      gloveColor = 3;
      shortsColor = 0;
      trimColor = 5;
      playerName = GameResources.getString(82);
    }

    /**
     * Covers only the stat arrays and tier; the roll chances and action weights are left as they
     * are.
     */
    private static void resetTuning()
    {
      statCapA = (new int[] {
          2, 2, 2
      });
      statCapB = (new int[] {
          2, 2, 2
      });
      statBase = (new int[] {
          0, 0, 0
      });
      tier = 1;
    }

    public static void resetSettings()
    {
      musicEnabled = true;
      effectsEnabled = true;
      hintsEnabled = true;
    }

    /**
     * Points are the base levels plus the levelA and levelB steps above 2, floored at 0. Base {1,
     * 0, 2}, levelA {3, 2, 2} and levelB {2, 2, 4} give 3 + 1 + 2 = 6.
     */
    private static int totalPoints()
    {
      int i = 0;
      for(int j = 0; j < 3; j++)
        i = i + baseLevels[j] + (levelA[j] - 2) + (levelB[j] - 2);
      if(i < 0)
        return 0;
      return i;
    }

    /**
     * itemCount takes the picture id and selectedIndex takes the fill color used by solid and
     * movie screens.
     */
    void setPicture(int i, int j)
    {
      itemCount = i;
      selectedIndex = j;
    }

    /**
     * Screen 16 gets its default picture 73 back after use, since callers set other pictures
     * before opening it.
     */
    void leaveState(int i)
    {
      if(i == 16)
        children[16].setPicture(73, 0);
    }

    /**
     * Draws with palette 2 and then resets it to -1, so later drawing is unaffected.
     */
    public static void paintEventAnimation(GameResources gameresources, int i, int j)
    {
      if(eventAnimation != null)
      {
        gameresources.setPalette(2);
        eventAnimation.draw(gameresources, eventPhase, eventTimer, i, j, 0);
        gameresources.setPalette(-1);
      }
    }

    /**
     * Rank offsets 0 to 5 recolor the event animation through setRemap with 68 plus the offset;
     * higher offsets clear the remap. Sprite 50 is then reloaded.
     */
    public static void updateRankSprite()
    {
      if(eventAnimation != null)
      {
        int i = rankTitleKey();
        i -= 177;
        if(i > 5)
          eventAnimation.setRemap(-1, -1, 0);
        else
          eventAnimation.setRemap(68 + i, 72, 5);
      }
      GameResources.purgeCache(50);
      GameResources.loadSprite(50, 2);
    }

    /**
     * Frees every child's content and the shared menu sprites.
     */
    void releaseResources()
    {
      for(int i = 0; i < 24; i++)
        children[i].releaseItems();
      GameResources.purgeCache(83);
      GameResources.purgeCache(0);
      GameResources.purgeCache(85);
      GameResources.purgeCache(84);
      GameResources.purgeCache(50);
      GameResources.purgeCache(86);
      GameResources.purgeCache(103);
      GameResources.purgeCache(104);
      GameResources.purgeCache(105);
      GameResources.purgeCache(106);
      GameResources.purgeCache(107);
      GameResources.purgeCache(315);
      GameResources.purgeCache(314);
    }

    /**
     * Clears to black and lets the current screen paint over it.
     */
    void paint(GameResources gameresources)
    {
      gameresources.setPaintMode(1);
      gameresources.setFillColor(0);
      gameresources.fillOrDrawRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
      children[state].paintContent(gameresources);
    }

    protected void paintHeader(GameResources gameresources)
    {
      gameresources.drawObject(85, GameCanvas.screenWidth() / 2, GameCanvas.screenHeight(), 33);
    }

    /**
     * Drops text and labels, zeroes the option count and cursor, and purges the screen's picture
     * and icon when they are set (not negative).
     */
    void releaseItems()
    {
      if(lines != null)
        lines = null;
      if(options != null)
      {
        for(int i = 0; i < options.length; i++)
          if(options[i] != null)
            options[i] = null;

        options = null;
      }
      leftLabel = null;
      rightLabel = null;
      menuCount = 0;
      mode = 0;
      sprite = null;
      if(itemCount >= 0)
        GameResources.purgeCache(itemCount);
      if(iconIndex >= 0)
        GameResources.purgeCache(iconIndex);
    }

    public void unloadLayout()
    {
      GameResources.purgeCache(101);
      GameResources.purgeCache(100);
      GameResources.purgeCache(35);
    }

    /**
     * Unlike releaseItems, this purges no picture and also sets itemCount and selectedIndex to 0.
     */
    void clearOptions()
    {
      if(options != null)
        options = null;
      if(lines != null)
      {
        for(int i = 0; i < lines.length; i++)
          if(lines[i] != null)
            lines[i] = null;

        lines = null;
      }
      itemStates = null;
      rightLabel = null;
      leftLabel = null;
      itemCount = 0;
      selectedIndex = 0;
    }

    /**
     * Wraps s to the dialog text width used by draw: the screen width less 136.
     */
    void setWrappedText(String s)
    {
      if(options != null)
        options = null;
      options = BattleScreen.splitText(s, GameCanvas.screenWidth() - 106 - 30, 1);
    }

    /**
     * Wraps s to the panel width and sets timerLimit to how many lines overflow the visible area,
     * as paintLines lays it out. With a 320-pixel screen, two options, a 16-pixel font 2 and a
     * 14-pixel font 1: 320 - 7 - 44 - 28 + 8 = 249, less 28 gives 221, so 15 lines fit and 20
     * lines give timerLimit 5. menuCount, flags and the picture must be set before this is called.
     */
    void setWrappedLines(String s)
    {
      if(lines != null)
        lines = null;
      int i = GameCanvas.screenWidth() - 30 - 30;
      int j = 28;
      if((flags & 0x800) != 0)
        j = 28 + (GameResources.getObjectHeight(itemCount) - 10);
      int k = GameResources.fontHeight(2) / 2;
      int l = (GameCanvas.screenHeight() - 7 - 22 * menuCount) - j + k;
      l -= 20 + k;
      lines = BattleScreen.splitText(s, i, 1);
      timerLimit = lines.length - l / GameResources.fontHeight(1);
    }

    /**
     * Empties the screen and sizes lines and itemStates for i items, loading the arrow strings on
     * first use.
     */
    void setItemCount(int i)
    {
      clearOptions();
      if(leftSymbol == null)
        leftSymbol = GameResources.getString(54);
      if(rightSymbol == null)
        rightSymbol = GameResources.getString(55);
      lines = new String[i];
      itemStates = new int[i];
    }

    /**
     * Clears the screen, sets its flag bits and makes room for i options; addOption fails beyond
     * that capacity.
     */
    void initOptions(int i, int j)
    {
      releaseItems();
      if(leftHint == null)
        leftHint = GameResources.getString(54);
      if(rightHint == null)
        rightHint = GameResources.getString(55);
      flags = j;
      options = new String[i];
      itemStates = new int[i];
    }

    void setLinesFromKey(int i)
    {
      setWrappedLines(GameResources.getString(i));
    }

    void setTextId(int i)
    {
      setWrappedText(GameResources.getString(i));
    }

    /**
     * true sets leftLabel and false sets rightLabel; a negative key clears it.
     */
    void setLabelFromKey(int i, boolean flag)
    {
      String s = null;
      if(!flag)
        rightLabel = null;
      else
        leftLabel = null;
      if(i >= 0)
        s = new String(GameResources.getString(i));
      if(flag)
        leftLabel = s;
      else
        rightLabel = s;
    }

    boolean addOption(int i)
    {
      return addOptionText(GameResources.getString(i));
    }

    /**
     * The reverse mapping: false sets leftLabel and true sets rightLabel.
     */
    void setPartLabelFromKey(int i, boolean flag)
    {
      String s = null;
      if(!flag)
        leftLabel = null;
      else
        rightLabel = null;
      if(i >= 0)
        s = new String(GameResources.getString(i));
      if(!flag)
        leftLabel = s;
      else
        rightLabel = s;
    }

    void setTitle(int i)
    {
      title = GameResources.getString(i);
      GameResources.measureStringWidth(2, title);
    }

    /**
     * titleWidth places the arrow drawn after the title in paintLines.
     */
    void setTitleKey(int i)
    {
      title = GameResources.getString(i);
      titleWidth = GameResources.measureStringWidth(2, title);
    }

    /**
     * Bit 0 of itemStates marks an item disabled, and the navigation loops skip it.
     */
    void setItemEnabled(int i, boolean flag)
    {
      if(i >= 0 && i < itemCount)
        if(!flag)
          itemStates[i] |= 1;
        else
          itemStates[i] &= -2;
    }

    /**
     * Opens screen i. With flag, the current screen id is pushed and selectedIndex grows as the
     * stack depth; without it, Back skips the current screen. The new screen's cursor returns to
     * its first option.
     */
    void openState(int i, boolean flag)
    {
      leaveState(state);
      if(flag)
        itemStates[selectedIndex++] = state;
      state = i;
      children[i].setMode(0);
      enterState(state);
    }

    /**
     * Opens screen i and empties the back stack.
     */
    public void switchState(int i)
    {
      leaveState(state);
      selectedIndex = 0;
      state = i;
      children[i].setMode(0);
      enterState(state);
    }

    void setOptionText(int i, int j)
    {
      if(i < itemCount)
        lines[i] = GameResources.getString(j);
    }

    void setOptionLabel(int i, int j)
    {
      if(i < menuCount)
        options[i] = GameResources.getString(j);
    }

    /**
     * Appends string i while lines has room, and returns false once it is full.
     */
    boolean addItem(int i)
    {
      String s = GameResources.getString(i);
      if(itemCount < lines.length)
      {
        lines[itemCount] = s;
        itemCount++;
        return true;
      } else
      {
        return false;
      }
    }

    boolean addOptionText(String s)
    {
      if(menuCount < options.length)
      {
        options[menuCount] = s;
        menuCount++;
        return true;
      } else
      {
        return false;
      }
    }

    /**
     * Does nothing at stack depth 0; otherwise leaves the current screen and re-enters the one
     * below it.
     */
    void popState()
    {
      if(selectedIndex != 0)
      {
        leaveState(state);
        state = itemStates[--selectedIndex];
        enterState(state);
      }
    }

    /**
     * Re-runs enterState to rebuild the content of the current screen.
     */
    public void redrawCurrent()
    {
      enterState(state);
    }

    void deactivate()
    {
    }

    /**
     * Up and down each arrive as one of two codes (-1 or 116, -2 or 98); releasing one clears its
     * scroll flag.
     */
    boolean handleKey(int i)
    {
      switch(i)
      {
      default:
        return false;

      case -2: 
      case 98:
        scrollDown = false;
        return true;

      case -1: 
      case 116:
        scrollUp = false;
        return true;
      }
    }

    /**
     * With one item or none, up and down scroll the text instead; otherwise the selection moves
     * with wrap-around, skipping disabled items.
     */
    boolean handleKeyCombo(int i)
    {
      switch(i)
      {
      default:
        return false;

      case -1:
      case 116:
        if(itemCount <= 1)
        {
          scrollUp = true;
          return true;
        }
        do
        {
          if(--selectedIndex < 0)
            selectedIndex = itemCount - 1;
        } while((itemStates[selectedIndex] & 1) != 0);
        return true;
      case -2:
      case 98:
        if(itemCount <= 1)
        {
          scrollDown = true;
          return true;
        }
        do
        {
          if(++selectedIndex >= itemCount)
            selectedIndex = 0;
        } while((itemStates[selectedIndex] & 1) != 0);
        return true;
      }
    }

    /**
     * Left and right only mark an arrow as held for paintLines. Up and down move the highlighted
     * option with wrap-around past disabled ones, or set the scroll flags when there is at most
     * one option.
     */
    boolean onMenuPressed(int i)
    {
      switch(i)
      {
      default:
        return false;

      case -4: 
      case 104:
        rightHeld = true;
        return true;

      case -3: 
      case 102:
        pendingRepaint = true;
        return true;

      case -2:
      case 98:
        if(menuCount <= 1)
        {
          scrollDown = true;
          return true;
        }
        do
        {
          if(++mode >= menuCount)
            mode = 0;
        } while((itemStates[mode] & 1) != 0);
        return true;
      case -1:
      case 116:
        if(menuCount <= 1)
        {
          scrollUp = true;
          return true;
        }
        do
        {
          if(--mode < 0)
            mode = menuCount - 1;
        } while((itemStates[mode] & 1) != 0);
        return true;
      }
    }

    /**
     * Clears what onMenuPressed set.
     */
    boolean onMenuReleased(int i)
    {
      switch(i)
      {
      default:
        return false;

      case -4:
      case 104:
        rightHeld = false;
        return true;

      case -3:
      case 102:
        pendingRepaint = false;
        return true;

      case -2:
      case 98:
        scrollDown = false;
        return true;

      case -1:
      case 116:
        scrollUp = false;
        return true;
      }
    }

    /**
     * Options stack from the bottom in 22-pixel rows, right-aligned 23 pixels from the edge, and
     * the highlighted one gets the hint strings on both sides. A single option is centered
     * instead.
     */
    protected void paintOptions(GameResources gameresources)
    {
      int i = GameCanvas.screenWidth() - 23;
      int j = GameCanvas.screenHeight() - 7 - 22 * menuCount;
      gameresources.setCurrentFont(2);
      if(menuCount == 1)
      {
        int l = GameCanvas.screenWidth() / 2;
        BattleScreen.setInverted(gameresources, true);
        gameresources.drawString(options[0], l, j, 17);
        gameresources.drawString(rightHint, l - GameResources.measureStringWidth(2, options[0]) / 2, j, 24);
        gameresources.drawString(leftHint, l + GameResources.measureStringWidth(2, options[0]) / 2, j, 20);
        BattleScreen.setInverted(gameresources, false);
      } else
      {
        BattleScreen.setInverted(gameresources, false);
        for(int k = 0; k < menuCount; i += 0)
        {
          if((itemStates[k] & 1) == 0)
          {
            if(k == mode)
              BattleScreen.setInverted(gameresources, true);
            gameresources.drawString(options[k], i, j, 24);
            if(k == mode)
            {
              gameresources.drawString(rightHint, i - GameResources.measureStringWidth(2, options[k]), j, 24);
              gameresources.drawString(leftHint, i, j, 20);
            }
            BattleScreen.setInverted(gameresources, false);
          }
          j += 22;
          k++;
        }

      }
    }

    /**
     * Paints a screen by its flag bits: 0x40 a solid color with a centered picture, 0x1000 a movie
     * frame, otherwise header (unless 0x100), picture (0x800), border (2), rank panel (0x200, with
     * level and gold under 0x400), scrolling text (4) and options (1), then the corner labels.
     */
    void paintContent(GameResources gameresources)
    {
      int i = GameCanvas.screenWidth();
      int j = GameCanvas.screenHeight();
      if((flags & 0x40) != 0)
      {
        gameresources.setPaintMode(1);
        gameresources.setFillColor(selectedIndex);
        gameresources.fillOrDrawRect(0, 0, i, j);
        gameresources.drawObject(itemCount, i / 2, j / 2, 3);
        return;
      }
      if((flags & 0x1000) != 0)
      {
        gameresources.setPaintMode(1);
        gameresources.setFillColor(selectedIndex);
        gameresources.fillOrDrawRect(0, 0, i, j);
        // state counts down in tickHold, so the frame time rises from 10 ms; once state drops
        // below 0, tick moves the startup on.
        sprite.draw(gameresources, 0, sprite.getCycleLength(0) - state, i / 2, j / 2, 0);
        return;
      }
      if((flags & 0x100) == 0)
      {
        paintHeader(gameresources);
        int w = GameCanvas.screenWidth();
        int h = GameCanvas.screenHeight();
        if((flags & 0x10) != 0)
        {
          paintEventAnimation(gameresources, 2, h - 2);
          // At the level with title key 135, a fixed picture replaces the logo.
          if(levelTitleKey() != 135)
          {
            if(logoAnimation != null)
              logoAnimation.draw(gameresources, 0, logoTimer, w, 0, 0);
          } else
          {
            gameresources.drawObject(84, w, 0, 24);
          }
        } else
        if((flags & 0x20) != 0)
          gameresources.drawObject(0, w, 0, 24);
      }
      if((flags & 0x800) != 0)
        gameresources.drawObject(itemCount, i / 2, GameResources.getObjectHeight(0) + 2, 17);
      if((flags & 2) != 0)
        paintBorder(gameresources);
      if((flags & 0x200) != 0)
      {
        int k = totalPoints();
        int k1 = i - 10;
        int k2;
        // Rank badge by points: 11 to 20 gives object 29, 21 to 30 gives 30, 31 to 35 gives 31, 36
        // and more gives 32, and fewer than 11 draws none.
        if(k >= 11)
        {
          if(k >= 21)
          {
            if(k >= 31)
            {
              if(k >= 36)
                k2 = 32;
              else
                k2 = 31;
            } else
            {
              k2 = 30;
            }
          } else
          {
            k2 = 29;
          }
        } else
        {
          k2 = -1;
        }
        int l2 = GameResources.fontHeight(1);
        int i3 = GameResources.fontHeight(2);
        if(k2 > 0)
          gameresources.drawObject(k2, k1, 10, 40);
        gameresources.setCurrentFont(1);
        gameresources.setDrawColor(0xffffff);
        int j3 = 10 + l2;
        gameresources.drawString(GameResources.getString(175), k1, j3, 40);
        gameresources.setCurrentFont(2);
        gameresources.drawString(GameResources.getString(rankTitleKey()), k1, j3, 24);
        if((flags & 0x400) != 0)
        {
          int rankY = j3 + GameResources.fontHeight(2);
          int levelY = rankY + l2;
          int goldY = levelY + i3;
          gameresources.setCurrentFont(1);
          gameresources.drawString(GameResources.getString(186), k1, rankY, 24);
          gameresources.setCurrentFont(2);
          gameresources.drawString((new StringBuffer()).append("").append(level).append(GameResources.getString(176)).toString(), k1, levelY, 24);
          gameresources.setCurrentFont(1);
          gameresources.drawString(GameResources.getString(147), k1, goldY, 24);
          gameresources.setCurrentFont(2);
          gameresources.drawString((new StringBuffer()).append("").append(gold).toString(), k1, goldY + l2, 24);
        }
      }
      if((flags & 4) != 0)
        paintLines(gameresources);
      if((flags & 1) != 0)
        paintOptions(gameresources);
      gameresources.setDrawColor(0x60a0ff);
      if(leftLabel != null)
        gameresources.drawString(leftLabel, 15, j - 2, 36);
      if(rightLabel != null)
        gameresources.drawString(rightLabel, i - 15, j - 2, 40);
    }

    /**
     * Draws a centered dialog box and reuses fields: timer becomes the box height, state the y
     * cursor, mode the largest scroll offset, menuCount the scroll offset and pendingRepaint
     * whether the item list shows. The height is the tile height plus a title line, 22 pixels per
     * item and the text lines, capped at the screen height less 90 when there is text.
     */
    void draw(GameResources gameresources)
    {
      int i = GameCanvas.screenWidth();
      int j = GameCanvas.screenHeight();
      int k = GameResources.fontHeight(2) / 2;
      timer = GameResources.getObjectHeight(1);
      if(title != null && options == null)
        timer += GameResources.fontHeight(2);
      timer += 22 * itemCount;
      if(options != null)
      {
        timer += GameResources.fontHeight(1) * (options.length + 1) + 20 + k;
        if(timer > j - 90)
          timer = j - 90;
      }
      int i1 = GameCanvas.screenHeight() / 2;
      int j1 = i1 - timer / 2;
      int k1 = i1 + timer / 2;
      int l1 = GameCanvas.screenWidth() - 45;
      int j2 = GameResources.getObjectWidth(1);
      int k2 = GameResources.getObjectHeight(1);
      gameresources.drawObject(1, 45, j1, 20);
      gameresources.drawObject(2, l1, j1, 24);
      gameresources.drawObject(3, 45, k1, 36);
      gameresources.drawObject(4, l1, k1, 40);
      gameresources.drawObject(8, 45, k1 - k2, 36);
      gameresources.drawObject(6, l1, k1 - k2, 40);
      for(int i2 = 45 + j2 - 5; i2 < l1 - j2 - 5; i2 += j2)
      {
        gameresources.drawObject(5, i2, j1, 20);
        gameresources.drawObject(7, i2, k1, 36);
      }

      for(int i3 = j1 + k2 - 5; i3 < k1 - k2 - 5; i3 += k2)
      {
        gameresources.drawObject(6, l1, i3, 24);
        gameresources.drawObject(8, 45, i3, 20);
      }

      gameresources.setPaintMode(1);
      gameresources.setFillColor(14531413);
      gameresources.fillOrDrawRect(45 + j2, j1 + k2, l1 - 45 - j2 * 2, (k1 - j1) - k2 * 2);
      state = j1;
      if(options != null && options != null)
      {
        int j3 = GameCanvas.screenWidth();
        int l3 = GameCanvas.screenHeight();
        int quarter = GameResources.fontHeight(2) / 4;
        int k4 = GameResources.fontHeight(1);
        int l4 = state + quarter * 2;
        int margin = quarter * 2;
        int j5 = timer - 16 - GameResources.fontHeight(2) * itemCount + margin;
        int k5 = j5 - 20 - margin;
        mode = options.length - k5 / GameResources.fontHeight(1);
        gameresources.setPaintMode(3);
        gameresources.setFillColor(7362844);
        gameresources.setDrawColor(0xffffff);
        int l5 = j3 - 106;
        gameresources.fillOrDrawRect(53, l4, l5, j5);
        int rowY = l4 + 20;
        gameresources.setClip(68, rowY, l5 - 30, k5);
        gameresources.setCurrentFont(1);
        // Lines from the scroll offset onward are drawn until the clipped area is full.
        for(int j6 = menuCount; rowY < l4 + j5 - margin - k4 && j6 < options.length; j6++, rowY += k4)
          gameresources.drawString(options[j6], 68, rowY, 20);

        gameresources.setClip(0, 0, j3, l3);
        int l6 = GameResources.getObjectHeight(19);
        if(mode > 0)
        {
          int top = l4 + 20;
          int bottom = top + k5 - 1;
          int barX = 53 + l5 - 7;
          gameresources.setDrawColor(0xffffff);
          gameresources.drawLine(barX - 1, top, barX - 1, bottom);
          gameresources.setDrawColor(0);
          gameresources.drawLine(barX, top + 1, barX, bottom);
          // The thumb moves along the bar in proportion to the offset over the maximum.
          gameresources.drawObject(19, barX, top + ((k5 - l6) * menuCount) / mode, 17);
        }
        state += j5 - quarter * 5;
      }
      if(title != null)
      {
        int k3 = GameResources.fontHeight(2) / 4;
        int i5 = (GameCanvas.screenHeight() - timer) / 2 + k3;
        gameresources.setCurrentFont(2);
        BattleScreen.setInverted(gameresources, false);
        gameresources.drawString(title, 53, i5, 20);
        state += k3 * 5;
      }
      if(pendingRepaint)
      {
        int l2 = GameCanvas.screenWidth() - 45 - 16;
        GameCanvas.screenHeight();
        int j4 = state;
        gameresources.setCurrentFont(2);
        if(itemCount == 1)
        {
          int i7 = GameCanvas.screenWidth() / 2;
          BattleScreen.setInverted(gameresources, true);
          gameresources.drawString(lines[0], i7, j4, 17);
          gameresources.drawString(rightSymbol, i7 - GameResources.measureStringWidth(2, lines[0]) / 2, j4, 24);
          gameresources.drawString(leftSymbol, i7 + GameResources.measureStringWidth(2, lines[0]) / 2, j4, 20);
          BattleScreen.setInverted(gameresources, false);
        } else
        {
          BattleScreen.setInverted(gameresources, false);
          for(int k6 = 0; k6 < itemCount; l2 += 0)
          {
            if((itemStates[k6] & 1) == 0)
            {
              if(k6 == selectedIndex)
                BattleScreen.setInverted(gameresources, true);
              gameresources.drawString(lines[k6], l2, j4, 24);
              if(k6 == selectedIndex)
              {
                gameresources.drawString(rightSymbol, l2 - GameResources.measureStringWidth(2, lines[k6]), j4, 24);
                gameresources.drawString(leftSymbol, l2, j4, 20);
              }
              BattleScreen.setInverted(gameresources, false);
            }
            j4 += 22;
            k6++;
          }

        }
      }
      gameresources.setDrawColor(0x60a0ff);
      if(rightLabel != null)
        gameresources.drawString(rightLabel, 15, j - 2, 36);
      if(leftLabel != null)
        gameresources.drawString(leftLabel, i - 15, j - 2, 40);
    }

    /**
     * Draws the scrolling text panel with timer as the first visible line, a scrollbar when there
     * are lines to scroll and at most one option, and a title row with an optional icon and
     * arrows.
     */
    protected void paintLines(GameResources gameresources)
    {
      if(lines != null)
      {
        int i = GameCanvas.screenWidth();
        int j = GameCanvas.screenHeight();
        int k = GameResources.fontHeight(2) / 4;
        int l = GameResources.fontHeight(2) / 2;
        int k2 = GameResources.fontHeight(1);
        int l2 = 28;
        if((flags & 0x800) != 0)
          l2 = 28 + (GameResources.getObjectHeight(itemCount) - 10);
        int j3 = l2 + 20;
        int k4 = j - 7 - 22 * menuCount - l2 + l;
        int i4 = k4 - 20 - l;
        gameresources.setPaintMode(3);
        gameresources.setFillColor(7362844);
        int j5 = (j3 + i4) - k2;
        gameresources.setDrawColor(0xffffff);
        int l5 = i - 30;
        gameresources.fillOrDrawRect(15, l2, l5, k4);
        int clipWidth = l5 - 30;
        gameresources.setClip(30, j3, clipWidth, i4);
        if(highlight && itemCount >= 0)
          gameresources.drawObject(itemCount, 30 + clipWidth / 2, j3 + i4 / 2, 3);
        gameresources.setCurrentFont(1);
        for(int i7 = timer; j3 < j5 && i7 < lines.length;)
        {
          gameresources.drawString(lines[i7], 30, j3, 20);
          j3 += k2;
          i7++;
        }

        gameresources.setClip(0, 0, i, j);
        int j7 = GameResources.getObjectHeight(19);
        if(menuCount < 2 && timerLimit > 0)
        {
          gameresources.setDrawColor(0xffffff);
          int i8 = 15 + l5 - 7;
          int k8 = l2 + 20;
          int l8 = k8 + i4 - 1;
          gameresources.drawLine(i8 - 1, k8, i8 - 1, l8);
          gameresources.setDrawColor(0);
          gameresources.drawLine(i8, k8 + 1, i8, l8);
          // Thumb travel is the panel height less the thumb height, scaled by timer / timerLimit;
          // with 221 pixels, a 16-pixel thumb and offset 2 of 5, it sits 82 pixels down.
          gameresources.drawObject(19, i8, k8 + ((i4 - j7) * timer) / timerLimit, 17);
        }
        if(title != null)
        {
          int l6 = 15;
          int l7 = l2 + k;
          // With an icon, the arrows around it switch to their held objects (90, 91) while left or
          // right is held.
          if(iconIndex != -1)
          {
            if(showArrows)
            {
              if(!pendingRepaint)
                gameresources.drawObject(86, 15, l7, 6);
              else
                gameresources.drawObject(90, 15, l7, 6);
              l6 = 15 + (GameResources.getObjectWidth(86) + 3);
            }
            gameresources.setPalette(iconPalette);
            gameresources.drawObject(iconIndex, l6, l7 - 2, 6);
            gameresources.setPalette(-1);
            l6 += GameResources.getObjectWidth(iconIndex) + 3;
            if(showArrows)
            {
              if(!rightHeld)
                gameresources.drawObject(87, l6, l7, 6);
              else
                gameresources.drawObject(91, l6, l7, 6);
              l6 += GameResources.getObjectWidth(86) + 3;
            }
          }
          if((flags & 0x80) != 0)
          {
            if(!pendingRepaint)
              gameresources.drawObject(86, l6, l7, 6);
            else
              gameresources.drawObject(90, l6, l7, 6);
            l6 += GameResources.getObjectWidth(86) + 3;
          }
          gameresources.setCurrentFont(2);
          BattleScreen.setInverted(gameresources, false);
          gameresources.drawString(title, l6, l7, 6);
          l6 += titleWidth + 3;
          if((flags & 0x80) != 0)
          {
            if(rightHeld)
              gameresources.drawObject(91, l6, l7, 6);
            else
              gameresources.drawObject(87, l6, l7, 6);
            GameResources.getObjectWidth(86);
          }
        }
      }
    }

    /**
     * Builds the menu screens: each gets initOptions first, then its options and only then its
     * text, since setWrappedLines sizes the scroll range from the option count. Slots 3, 4, 9, 10
     * and 11 get subclass instances.
     */
    void buildAllPanels(int i)
    {
        eventAnimation = new Animation(101, 50);
        GameResources.loadSprite(50, 2);
        logoAnimation = new Animation(108, 78);
        GameResources.loadSprite(84);
        GameResources.loadSprite(83);
        GameResources.loadSprite(0);
        GameResources.loadSprite(85);
        GameResources.loadSprite(86);
        if(false)
        {
          GameState gamestate = children[0];
          gamestate.initOptions(5, 17);
          gamestate.setLabelFromKey(19, false);
          gamestate.addOption(339);
          gamestate.addOption(53);
          gamestate.addOption(5);
          gamestate.addOption(8);
          GameState gamestate10 = children[21];
          gamestate10.initOptions(2, 2087);
          gamestate10.setLabelFromKey(19, false);
          gamestate10.addOption(53);
          gamestate10.addOption(8);
          gamestate10.setPicture(316, 0);
          gamestate10.setTitleKey(340);
          gamestate10.setWrappedLines(GameResources.formatString(341, new String[] {
            GameResources.getString(342)
          }));
        } else
        {
          GameState gamestate1 = children[0];
          gamestate1.initOptions(6, 17);
          gamestate1.setLabelFromKey(19, false);
          gamestate1.addOption(62);
          gamestate1.addOption(64);
          gamestate1.addOption(63);
          gamestate1.addOption(5);
          gamestate1.addOption(6);
          gamestate1.addOption(8);
        }
        // The selected fight starts at the player's level, at most 25, when it is unset or while
        // screen 13 is current.
        if(menuCount < 0 || state == 13)
        {
          menuCount = level;
          if(menuCount > 25)
            menuCount = 25;
        }
        timerLimit = 45 + menuCount;
        updateRankSprite();
        GameState gamestate2 = children[1];
        gamestate2.initOptions(2, 47);
        gamestate2.setLabelFromKey(19, false);
        gamestate2.addOption(65);
        gamestate2.addOption(1);
        gamestate2.setTitleKey(109 + menuCount);
        gamestate2.setLinesFromKey(83 + menuCount);
        gamestate2.showArrows = true;
        GameState gamestate3 = children[2];
        gamestate3.initOptions(5, 529);
        gamestate3.setLabelFromKey(19, false);
        gamestate3.addOption(66);
        gamestate3.addOption(67);
        gamestate3.addOption(69);
        gamestate3.addOption(68);
        gamestate3.addOption(1);
        GameState gamestate4 = children[3] = new SettingsMenu();
        gamestate4.initOptions(5, 19);
        gamestate4.setLabelFromKey(19, false);
        gamestate4.addOption(70);
        gamestate4.addOption(71);
        gamestate4.addOption(72);
        gamestate4.addOption(73);
        gamestate4.addOption(80);
        GameState gamestate5 = children[12];
        gamestate5.initOptions(3, 17);
        gamestate5.setLabelFromKey(19, false);
        gamestate5.addOption(75);
        gamestate5.addOption(74);
        gamestate5.addOption(1);
        GameState gamestate6 = children[13];
        gamestate6.initOptions(2, 47);
        gamestate6.setLabelFromKey(19, false);
        gamestate6.addOption(65);
        gamestate6.addOption(1);
        gamestate6.setLinesFromKey(83);
        gamestate6.setTitleKey(109);
        GameState gamestate7 = children[20];
        gamestate7.initOptions(1, 1553);
        gamestate7.setLabelFromKey(19, false);
        gamestate7.addOption(1);
        GameState gamestate8 = children[5];
        gamestate8.initOptions(4, 17);
        gamestate8.setLabelFromKey(19, false);
        gamestate8.addOption(136);
        gamestate8.addOption(137);
        gamestate8.addOption(7);
        gamestate8.addOption(1);
        GameState gamestate9 = children[6];
        gamestate9.initOptions(1, 167);
        gamestate9.setLabelFromKey(19, false);
        gamestate9.addOption(1);
        gamestate9.setLinesFromKey(135);
        gamestate9.setTitleKey(136);
        gamestate9 = children[7];
        gamestate9.initOptions(1, 167);
        gamestate9.setLabelFromKey(19, false);
        gamestate9.addOption(1);
        gamestate9.setWrappedLines(BattleScreen.getTitleText());
        gamestate9.setTitleKey(137);
        gamestate9 = children[8];
        gamestate9.initOptions(1, 167);
        gamestate9.setLabelFromKey(19, false);
        gamestate9.addOption(1);
        gamestate9.setWrappedLines(BattleScreen.getVersionText());
        gamestate9.setTitleKey(7);
        GameState gamestate11 = children[9] = new StatsMenu();
        gamestate11.initOptions(4, 3);
        gamestate11.setLabelFromKey(19, false);
        gamestate11.addOption(140);
        gamestate11.addOption(141);
        gamestate11.addOption(142);
        gamestate11.addOption(1);
        GameState gamestate = children[10] = new HelpMenu(true);
        gamestate.initOptions(4, 7);
        gamestate.setLabelFromKey(19, false);
        gamestate.addOption(160);
        gamestate.addOption(161);
        gamestate.addOption(162);
        gamestate.addOption(1);
        gamestate.setLinesFromKey(3);
        gamestate.setTitleKey(149);
        gamestate = children[11] = new HelpMenu(false);
        gamestate.initOptions(4, 7);
        gamestate.setLabelFromKey(19, false);
        gamestate.addOption(163);
        gamestate.addOption(164);
        gamestate.addOption(165);
        gamestate.addOption(1);
        gamestate.setLinesFromKey(3);
        gamestate.setTitleKey(151);
        GameState gamestate1 = children[14];
        gamestate1.initOptions(4, 17);
        gamestate1.setLabelFromKey(19, false);
        gamestate1.addOption(12);
        gamestate1.addOption(10);
        gamestate1.addOption(77);
        gamestate1.addOption(1);
        if(false)
        {
          if(0 < gamestate1.menuCount)
            gamestate1.itemStates[0] |= 1;
          gamestate1.setMode(2);
        }
        gamestate1 = children[15];
        gamestate1.initOptions(2, 39);
        gamestate1.setLabelFromKey(19, false);
        gamestate1.addOption(16);
        gamestate1.addOption(17);
        gamestate1 = children[16];
        gamestate1.initOptions(1, 39);
        gamestate1.setLabelFromKey(19, false);
        gamestate1.addOption(18);
        gamestate1.setTitleKey(168);
        gamestate1.setPicture(73, 0);
        gamestate1.highlight = true;
        NameEntryField nameentryfield = new NameEntryField();
        children[4] = nameentryfield;
        nameentryfield.initAt(1, 0, children[3]);
        nameentryfield.setLabelFromKey(19, false);
    }

    /**
     * Prepares an opponent: idle with the default wait, the block threshold at its floor, and a
     * queue holding only action 0.
     */
    public void init(FightController fightcontroller, BattleScreen battlescreen)
    {
      player = fightcontroller;
      world = battlescreen;
      mode = 6;
      timer = defaultTimer;
      state = dashCost;
      itemStates = new int[3];
      itemCount = 0;
      itemStates[0] = 0;
      itemStates[1] = -1;
      itemStates[2] = -1;
    }

    public void shutdown()
    {
      player = null;
      world = null;
    }

    /**
     * Menu frame tick. A child whose state falls below 0 (a timed splash screen) moves the startup
     * sequence forward through advanceStartup. It always returns -1.
     */
    int tick(int i)
    {
      // timer is the input lockout set by enterState.
      if(timer > 0)
        timer -= i;
      if(pendingRepaint)
      {
        owner.requestRepaint();
        pendingRepaint = false;
      }
      children[state].tickHold(i);
      // Timed screens count their state down in tickHold.
      if(children[state].state < 0)
        advanceStartup();
      if(eventAnimation != null)
      {
        eventTimer += i;
        // The event animation returns to its idle phase after one cycle.
        if(eventTimer > eventAnimation.getCycleLength(eventPhase))
        {
          eventPhase = 0;
          eventTimer = 0;
        }
      }
      if(logoAnimation != null && logoTimer < logoAnimation.getCycleLength(0))
        logoTimer += i;
      nextRandomEventTimer -= i;
      if(nextRandomEventTimer < 0)
      {
        if(eventPhase == 0)
        {
          eventPhase = 1;
          eventTimer = 0;
        }
        // The next event comes 10 to 25 seconds later.
        nextRandomEventTimer = 10000 + GameCanvas.nextRandom(15000);
      }
      return -1;
    }

    public void loadLayout()
    {
      GameResources.loadSprite(100);
      GameResources.loadSprite(101);
    }

    /**
     * Key presses are ignored during the lockout. Up and down restart the logo animation and, like
     * left and right, go to the current screen.
     */
    boolean onKeyPressed(int keyCode)
    {
      if(timer <= 0) {
            // the last seven key presses are compared against the cheat sequences
            if(GameCanvas.cheatEnabled && state == 8 && keyCode >= 109 && keyCode <= 110)
            {
              // Key codes 109 and 110 become history values 0 and 1.
              byte cheat = (byte)(keyCode - 109);
              for(int i = 0; i < 6; i++)
                inputHistory[i] = inputHistory[i + 1];

              inputHistory[6] = cheat;
              int cheatIdx;
              for(cheatIdx = 0; cheatIdx < 2; cheatIdx++)
              {
                boolean matched = true;
                for(int seqIdx = 0; seqIdx < 7; seqIdx++)
                  if(inputHistory[seqIdx] != cheatSequences[cheatIdx][seqIdx])
                    matched = false;

                if(matched)
                  break;
              }

              // Only a match with the first sequence has an effect.
              if(cheatIdx < 2)
                switch(cheatIdx)
                {
                case 0:
                  GameCanvas.cheatMode = true;
                  break;
   
                }
            }
        switch(keyCode)
        {
        case -2: 
        case -1: 
        case 98:
        case 116:
          logoTimer = 0;
          return children[state].onMenuPressed(keyCode);

        case -3: 
        case -4: 
        case 102:
        case 104:
          return children[state].onMenuPressed(keyCode);
        }
      }

      return false;
    }

    /**
     * Key releases carry the menu logic. Select keys (-5, -7, 103) act on the highlighted option
     * of the current screen, left and right page through fights and info pages, up and down go to
     * the screen, key 0 acts as Back and key 109 is a gold shortcut in cheat mode.
     */
    boolean onKeyReleased(int keyCode)
    {
      if(timer <= 0)
      {
        int selected = children[state].mode;
        int next = 0;
        switch(keyCode)
        {
        case -5:
        case -7:
        case 103:
          switch(state)
          {
          // Main menu: options 0 to 4 push screens 1, 12, 2, 14 and 5, and option 5 asks to
          // confirm exit.
          case 0:
            if(true)
            {
              switch(selected)
              {
              case 0:
                next = 1;
                break;
              case 1:
                next = 12;
                break;
              case 2:
                next = 2;
                break;
              case 3:
                next = 14;
                break;
              case 4:
                next = 5;
                break;
              case 5:
                showItemDialog(0);
                return true;
              }
            } else
            {
              switch(selected)
              {
              case 0:
                startFight(false);
                break;
              case 1:
                next = 21;
                break;
              case 3:
                next = 14;
                break;
              case 4:
                showItemDialog(0);
                return true;
              }
            }
            openState(next, true);
            return true;

          case 1:
            switch(selected)
            {
            case 0:
              startFight(false);
              return true;
            case 1:
              popState();
              return true;
            }
            break;

          case 2:
            switch(selected)
            {
            case 0:
              openState(3, true);
              return true;
            case 1:
              openState(9, true);
              return true;
            case 2:
              openState(10, true);
              return true;
            case 3:
              openState(11, true);
              return true;
            case 4:
              popState();
              return true;
            }
            break;

          case 3:
            switch(selected)
            {
            case 0:
              ((SettingsMenu)children[3]).showPanel(false);
              openState(4, true);
              return true;
            case 4:
              saveProfile();
              popState();
              return true;
            }
            break;

          case 4:
            {
              NameEntryField field = (NameEntryField)children[4];
              if(field.onMenuReleased(keyCode))
              {
                playerName = field.getText();
                ((SettingsMenu)children[3]).showPanel(true);
                popState();
                return true;
              }
              break;
            }

          case 5:
            switch(selected)
            {
            case 0:
              openState(6, true);
              return true;
            case 1:
              openState(7, true);
              return true;
            case 2:
              openState(8, true);
              return true;
            case 3:
              popState();
              return true;
            }
            break;

          case 6:
          case 7:
          case 8:
            if(selected == 0)
            {
              popState();
              return true;
            }
            break;

          case 9:
            switch(selected)
            {
            case 0:
            case 1:
            case 2:
              // Base levels stop at 8: a stat at level 7 or lower can still be bought when the
              // gold covers its price.
              if(baseLevels[selected] <= 7)
              {
                if(getCostForLevel(selected) <= gold)
                {
                  showItemDialog(selected);
                  return true;
                }
                // Not enough gold: message 167 on screen 16.
                children[16].setWrappedLines(GameResources.getString(167));
                children[16].setTitleKey(168);
                openState(16, true);
                return true;
              }
              children[16].setWrappedLines(GameResources.getString(174));
              children[16].setTitleKey(168);
              openState(16, true);
              return true;
            case 3:
              saveProfile();
              updateRankSprite();
              popState();
              return true;
            }
            break;

          case 10:
            switch(selected)
            {
            case 0:
            case 1:
            case 2:
              if(levelA[selected] <= 3)
              {
                if(levelACost(selected) > gold)
                {
                  children[16].setWrappedLines(GameResources.getString(167));
                  children[16].setTitleKey(168);
                  openState(16, true);
                  return true;
                }
                showItemDialog(selected);
                return true;
              }
              children[16].setWrappedLines(GameResources.getString(173));
              children[16].setTitleKey(168);
              openState(16, true);
              return true;
            case 3:
              saveProfile();
              updateRankSprite();
              popState();
              return true;
            }
            break;

          case 11:
            switch(selected)
            {
            case 0:
            case 1:
            case 2:
              if(levelB[selected] <= 3)
              {
                if(levelBCost(selected) > gold)
                {
                  children[16].setWrappedLines(GameResources.getString(167));
                  children[16].setTitleKey(168);
                  openState(16, true);
                  return true;
                }
                showItemDialog(selected);
                break;
              }
              children[16].setWrappedLines(GameResources.getString(173));
              children[16].setTitleKey(168);
              openState(16, true);
              return true;
            case 3:
              saveProfile();
              updateRankSprite();
              popState();
              return true;
            }
            break;

          case 12:
            switch(selected)
            {
            case 0:
              openState(13, true);
              return true;
            case 1:
              openState(20, true);
              return true;
            case 2:
              popState();
              return true;
            }
            break;

          case 13:
            switch(selected)
            {
            case 0:
              startFight(true);
              return true;
            case 1:
              popState();
              return true;
            }
            break;

          case 14:
            switch(selected)
            {
            case 0:
              musicEnabled = !musicEnabled;
              children[state].setOptionLabel(selected, musicEnabled ? 12 : 13);
              GameResources.setMusicMuted(!musicEnabled);
              GameCanvas.resumeSound();
              return true;
            case 1:
              effectsEnabled = !effectsEnabled;
              children[state].setOptionLabel(selected, effectsEnabled ? 10 : 11);
              GameResources.setEffectsMuted(!effectsEnabled);
              return true;
            case 2:
              showItemDialog(0);
              return true;
            case 3:
              saveSettings();
              popState();
              return true;
            }
            break;

          case 15:
            switch(selected)
            {
            case 0:
              // popState runs first, so the screen that asked is back before the purchase or reset
              // below is applied.
              popState();
              // mode and itemCount still hold what showItemDialog stored
              switch(mode)
              {
              case 0:
              case 21:
                GameCanvas.releaseAll();
                return true;
              case 9:
                {
                  int x = itemCount;
                  int cost = getCostForLevel(x);
                  // Price and level cap are checked again before any gold is taken.
                  if(cost <= gold && baseLevels[x] <= 7)
                  {
                    gold -= cost;
                    baseLevels[x]++;
                  }
                  ((StatsMenu)children[9]).refreshStats();
                  return true;
                }
              case 10:
                {
                  int x = itemCount;
                  int cost = levelACost(x);
                  if(cost <= gold && levelA[x] <= 3)
                  {
                    gold -= cost;
                    levelA[x]++;
                  }
                  // The message depends on whether the new level is 3; the other case also swaps
                  // in picture 314, which leaveState later restores.
                  if(levelA[itemCount] != 3)
                  {
                    children[16].setWrappedLines(GameResources.getString(157));
                    children[16].setTitleKey(154);
                    children[16].setPicture(314, 0);
                  } else
                  {
                    children[16].setWrappedLines(GameResources.getString(156));
                    children[16].setTitleKey(154);
                  }
                  openState(16, true);
                  return true;
                }
              case 11:
                {
                  int x = itemCount;
                  int cost = levelBCost(x);
                  if(cost <= gold && levelB[x] <= 3)
                  {
                    gold -= cost;
                    levelB[x]++;
                  }
                  if(levelB[itemCount] != 3)
                  {
                    children[16].setWrappedLines(GameResources.getString(159));
                    children[16].setTitleKey(154);
                    children[16].setPicture(315, 0);
                  } else
                  {
                    children[16].setWrappedLines(GameResources.getString(158));
                    children[16].setTitleKey(154);
                  }
                  openState(16, true);
                  return true;
                }
              // A profile reset also moves the fight selection back to the new level 0.
              case 14:
                resetProfile();
                updateRankSprite();
                saveProfile();
                menuCount = level;
                timerLimit = 45 + menuCount;
                return true;
              default:
                return true;
              }
            case 1:
              popState();
              return true;
            }
            break;

          case 16:
            popState();
            return true;

          // Sound question during startup: option 0 turns both kinds of sound on, option 1 turns
          // them off, and either way the startup moves on.
          case 17:
            switch(selected)
            {
            case 0:
              if(true)
              {
                effectsEnabled = true;
                musicEnabled = true;
                // The value passed is the inverse of the setting, matching the other setMuted
                // calls.
                GameResources.setEffectsMuted(!effectsEnabled);
                GameResources.setMusicMuted(!musicEnabled);
              } else
              {
                effectsEnabled = false;
                musicEnabled = false;
                GameResources.setEffectsMuted(!effectsEnabled);
                GameResources.setMusicMuted(!musicEnabled);
              }
              break;
            case 1:
              soundOff();
              break;
            }
            advanceStartup();
            return true;

          case 20:
            popState();
            return false;

          case 21:
            switch(selected)
            {
            case 0:
              if(!GameCanvas.tryUnlock())
              {
                children[16].setWrappedLines(GameResources.getString(359));
                children[16].setTitleKey(168);
                openState(16, true);
                return true;
              }
              break;
            case 1:
              showItemDialog(0);
              return true;
            }
            break;

          case 22:
            switch(selected)
            {
            case 0:
              openState(17, false);
              return false;
            case 1:
              GameCanvas.releaseAll();
              return false;
            default:
              return false;
            }

          // Language choice: switch the locale, then rebuild screens 17 and 22, whose text was
          // built in the old language. An exception is printed, and the startup still moves on.
          case 23:
            try
            {
              GameResources.resetStringCaches();
              GameResources.setLocale(languageCodes[selected]);
              GameCanvas.titleText = GameResources.getString(20);
              children[17].releaseItems();
              children[22].releaseItems();
              GameState sound = children[17];
              sound.initOptions(2, 263);
              sound.setLabelFromKey(19, false);
              sound.addOption(16);
              sound.addOption(17);
              if(true)
              {
                sound.setTitleKey(58);
                sound.setLinesFromKey(59);
              } else
              {
                sound.setTitleKey(58);
                sound.setLinesFromKey(60);
              }
              GameState resume = children[22];
              resume.initOptions(2, 263);
              resume.setLabelFromKey(19, false);
              resume.addOption(16);
              resume.addOption(17);
              resume.setTitleKey(168);
              resume.setLinesFromKey(61);
              lastLanguageIndex = selected;
            } catch(Exception e1)
            {
              e1.printStackTrace();
            }
            advanceStartup();
            return true;

          default:
            return false;
          }
          return true;

        case -4:
        case 104:
          switch(state)
          {
          // Next fight, wrapping to 0 past the player's level or past 25; in cheat mode only 25
          // limits it. At level 3 the index runs 0, 1, 2, 3, 0.
          case 1:
            menuCount++;
            if(!GameCanvas.cheatMode)
            {
              if(menuCount > level || menuCount > 25)
                menuCount = 0;
            } else
            if(menuCount > 25)
              menuCount = 0;
            timerLimit = 45 + menuCount;
            refreshPanel();
            children[state].setTitleKey(109 + menuCount);
            children[state].setLinesFromKey(83 + menuCount);
            children[state].onMenuReleased(keyCode);
            return false;
          case 3:
          case 4:
            children[state].onMenuReleased(keyCode);
            return false;
          // Info pages 6, 7 and 8 cycle, and the info menu's highlight follows the page.
          case 6:
          case 7:
          case 8:
            {
              children[state].onMenuReleased(keyCode);
              int page = state + 1;
              if(page > 8)
                page = 6;
              openState(page, false);
              children[5].setMode(page - 6);
              return false;
            }
          }
          break;

        case -3:
        case 102:
          switch(state)
          {
          // Previous fight, wrapping below 0 to the player's level (at most 25), or to 25 in cheat
          // mode.
          case 1:
            menuCount--;
            if(menuCount < 0)
            {
              if(!GameCanvas.cheatMode)
              {
                menuCount = level;
                if(menuCount > 25)
                  menuCount = 25;
              } else
              {
                menuCount = 25;
              }
            }
            timerLimit = 45 + menuCount;
            refreshPanel();
            children[state].setTitleKey(109 + menuCount);
            children[state].setLinesFromKey(83 + menuCount);
            children[state].onMenuReleased(keyCode);
            return false;
          case 3:
          case 4:
            children[state].onMenuReleased(keyCode);
            return false;
          case 6:
          case 7:
          case 8:
            {
              children[state].onMenuReleased(keyCode);
              int page = state - 1;
              if(page < 6)
                page = 8;
              openState(page, false);
              children[5].setMode(page - 6);
              return false;
            }
          }
          break;

        case -2:
        case -1:
        case 98:
        case 116:
          return children[state].onMenuReleased(keyCode);

        // Key 0 backs out; upgrade and name screens save or restore first, and the exit and
        // startup screens have their own handling.
        case 0:
          switch(state)
          {
          case 0:
            showItemDialog(0);
            return true;
          case 3:
          case 9:
          case 10:
          case 11:
            saveProfile();
            updateRankSprite();
            popState();
            return false;
          case 4:
            ((SettingsMenu)children[3]).showPanel(true);
            popState();
            return false;
          case 14:
            saveSettings();
            popState();
            return false;
          case 15:
            popState();
            return false;
          case 17:
            soundOff();
            return false;
          case 18:
          case 19:
            break;
          case 22:
            GameCanvas.releaseAll();
            return false;
          default:
            popState();
            break;
          }
          break;

        // Cheat shortcut on screen 2 that adds 100 gold.
        case 109:
          if(state == 2 && GameCanvas.cheatMode)
          {
            gold += 100;
            return false;
          }
          break;
        }
      }
      return false;
    }

    /**
     * Moves the dialog scroll offset in menuCount by one per call, between 0 and mode.
     */
    void update(int i)
    {
      if(scrollUp)
      {
        menuCount--;
        if(menuCount < 0)
          menuCount = 0;
      } else
      if(scrollDown && mode > 0)
      {
        menuCount++;
        if(menuCount > mode)
          menuCount = mode;
      }
    }

    /**
     * Moves the text scroll offset by one line per tick while up or down is held, within 0 to
     * timerLimit, and counts state down by the elapsed time on solid and movie screens.
     */
    void tickHold(int i)
    {
      if(!scrollUp)
      {
        if(scrollDown && timerLimit > 0)
        {
          timer++;
          if(timer > timerLimit)
            timer = timerLimit;
        }
      } else
      {
        timer--;
        if(timer < 0)
          timer = 0;
      }
      if((flags & 0x40) != 0 || (flags & 0x1000) != 0)
        state -= i;
    }

    /**
     * Builds the startup screens and opens the first: 22 when GameCanvas.loaded is set, otherwise
     * the language list 23.
     */
    public void buildMenus()
    {
      int i = 0;
      GameState gamestate = children[23];
      gamestate.initOptions(3, 263);
      gamestate.setLabelFromKey(19, false);
      for(; i < languageNames.length; i++)
        gamestate.addOptionText(languageNames[i]);

      GameState gamestate1 = children[17];
      gamestate1.initOptions(2, 263);
      gamestate1.setLabelFromKey(19, false);
      gamestate1.addOption(16);
      gamestate1.addOption(17);
      if(true)
      {
        gamestate1.setTitleKey(58);
        gamestate1.setLinesFromKey(59);
      } else
      {
        gamestate1.setTitleKey(58);
        gamestate1.setLinesFromKey(60);
      }
      GameState gamestate2 = children[18];
      // Movie screen: flag 0x1000, fill color 0 in selectedIndex, itemCount 21 matching the player
      // created below, and state starting 10 ms short of the cycle so the countdown ends the
      // screen after one pass.
      gamestate2.initOptions(2, 4096);
      Animation movie = new Animation(185, 317);
      gamestate2.selectedIndex = 0;
      gamestate2.itemCount = 21;
      gamestate2.sprite = movie;
      gamestate2.state = gamestate2.sprite.getCycleLength(0) - 10;
      GameResources.createPlayer(21);
      GameResources.loadSprite(317);
      gamestate2.setLabelFromKey(19, false);
      GameState gamestate3 = children[19];
      gamestate3.initOptions(2, 64);
      gamestate3.setLabelFromKey(19, false);
      gamestate3.setPicture(83, 0);
      GameState gamestate4 = children[22];
      gamestate4.initOptions(2, 263);
      gamestate4.setLabelFromKey(19, false);
      gamestate4.addOption(16);
      gamestate4.addOption(17);
      gamestate4.setTitleKey(168);
      gamestate4.setLinesFromKey(61);
      if(GameCanvas.loaded)
      {
        switchState(22);
        return;
      } else
      {
        switchState(23);
        return;
      }
    }

    /**
     * Opens confirm screen 15 for item i of the current screen. The current screen id goes into
     * mode and i into itemCount, where the confirm handler reads them; purchases start with the
     * first option highlighted, while exit and reset start with the second.
     */
    void showItemDialog(int i)
    {
      mode = state;
      itemCount = i;
      GameState gamestate = children[15];
      switch(mode)
      {
      case 0: 
      case 21: 
        gamestate.setTitleKey(8);
        gamestate.setLinesFromKey(9);
        break;

      case 9: 
        // The price and the stat name fill string 170.
        String s = GameResources.formatString(170, new String[] {
            (new Integer(getCostForLevel(i))).toString(), GameResources.getString(140 + i)
        });
        gamestate.setTitleKey(140 + i);
        gamestate.setWrappedLines(s);
        break;

      case 10: 
        s = GameResources.formatString(171, new String[] {
            (new Integer(levelACost(i))).toString(), GameResources.getString(levelADescriptionKey(i))
        });
        gamestate.setTitleKey(160 + i);
        gamestate.setWrappedLines(s);
        break;

      case 11: 
        s = GameResources.formatString(171, new String[] {
            (new Integer(levelBCost(i))).toString(), GameResources.getString(levelBDescriptionKey(i))
        });
        gamestate.setTitleKey(163 + i);
        gamestate.setWrappedLines(s);
        break;

      case 14: 
        gamestate.setTitleKey(77);
        gamestate.setLinesFromKey(169);
        break;
      }
      openState(15, true);
      switch(mode)
      {
      default:
        gamestate.setMode(1);
        break;

      case 9: 
      case 10: 
      case 11: 
        gamestate.setMode(0);
        break;
      }
    }

    /**
     * Starts a fight for index timerLimit - 45; index 3 loads tuning record 48 and opponent 112.
     * flag is stored in BattleScreen.careerFight.
     */
    void startFight(boolean flag)
    {
      BattleScreen.careerFight = flag;
      loadTuning(timerLimit);
      opponentId = 109 + (timerLimit - 45);
      opponentName = GameResources.getString(opponentId);
      GameCanvas.switchScreen(1);
    }
}
