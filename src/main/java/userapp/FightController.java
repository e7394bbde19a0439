/*
 * Drives one fighter's state machine together with a text overlay and an in-fight pause menu, and
 * each constructor sets an instance up for one of these roles: the two-flag one makes a fighter,
 * the no-argument one builds seven menu panels and the one-flag one starts a hidden text box. For
 * a fighter, setAnimation fills a static state-to-animation table and must run before any state
 * change. After that, update advances elapsed time, leaves timed states, moves worldX at a
 * stamina-scaled speed and regenerates stamina, while applyHit and knockDown feed damage in. Text
 * is started by showTitle, showMessage or showCaption, advanced by updateText and painted by
 * drawText, and needs initSprites first; the menu is configured by initParts, opened by openMenu
 * and navigated by handleKey, with stack and flags forming a return stack of panel indexes.
 * Several fields mean different things per role: activePart is a panel index, a state time limit
 * or a text clock, and timer and flags are reused the same way.
 */
package userapp;

import ixrovan.Animation;

import vallevel.GameResources;

final class FightController {
    // the alternative menu layout is switched off in this build
    private static final boolean DEMO_VERSION = false;

    /**
     * setState clears it for states 21 to 28, and so do initParts and the menu choices that call
     * owner.onPause; openMenu and every other setState set it again.
     */
    private boolean regenEnabled;   // stamina regenerates while set

    /**
     * Shared by all instances and filled only by the first setAnimation call; maps a state number
     * from 0 to 49 to the animation index passed to the animator, and states not listed there stay
     * 0.
     */
    private static int[] animIndex;
    /**
     * An entry of 1 makes draw use the opposite horizontal flip for that state, so the animation
     * faces the other way from direction.
     */
    private static int[] animFlags;

    /**
     * Built only by the no-argument constructor; initParts, handleKey and activatePart use indexes
     * 0 to 6.
     */
    private GameState[] parts;
    /**
     * Besides the panel index, this holds the time limit in ms that update checks for states 8, 16
     * and 33, and the text clock in ms for updateText; -1 means no text is shown.
     */
    private int activePart;         // index of GameState being run
    /**
     * Holds the text phase (0 opening, 1 text shown), the menu input delay in ms (input is taken
     * only once it is 0 or below) and the distance covered in state 3.
     */
    private int timer;

    private int state;              // actual animation state
    /**
     * setState stores animIndex[state] here, so it is the animation number passed to animator; in
     * the text role it is the display limit in ms, where 0 keeps the text up.
     */
    private int duration;           // actual animation duration
    private int elapsed;            // elapsed animation time
    /**
     * Holds the depth of the menu return stack, the dash speed for the first 600 ms of state 36,
     * and the text layout bits: 1 for the top caption box, 2 for a single title line, 4 for a
     * portrait.
     */
    private int flags;

    /**
     * Passed to g.setPalette before each fighter draw and reset to -1 afterwards.
     */
    public int palette;
    /**
     * Passed to animator.setRemap together with the fixed range 162 to 172 while the fighter is
     * drawn.
     */
    public int headOffset;
    /**
     * setFacing keeps it at +1 or -1; every movement step in update multiplies by it.
     */
    public int direction;
    private Animation animator;
    /**
     * Each row is a title id and a text id that openMenu puts into panel 4; row 0 or 1 is chosen
     * by the notice argument.
     */
    private static int[][] noticeTexts = {
        { 212, 213 },
        { 168, 359 }
    };
    private String[] textLines;
    private int comboCount;
    /**
     * Last seven cheat keys, each stored as 0 or 1, with the newest at index 6.
     */
    private byte[] keyHistory;
    /**
     * Three seven-entry sequences compared entry by entry against keyHistory.
     */
    private byte[][] cheatCodes;
    /**
     * Created by initSprites and used by updateText and drawText as the bottom text box animation.
     */
    private Animation spriteSheet;
    /**
     * Set by initParts and cleared by close; the menu code calls onPause and updateFrame on it.
     */
    private BattleScreen owner;
    /**
     * Fixed point where 4096 is full; applyHit and update keep it between 0 and 4096.
     */
    public int stamina;
    /**
     * Same 0 to 4096 fixed-point range as stamina; it decides in knockDown whether the fighter
     * goes to state 8 or 33.
     */
    public int guard;
    /**
     * Counted down by update in ms and set by recoverStamina; it can end below 0, which hasShield
     * treats the same as 0.
     */
    public int shieldTimeLeft;        // remaining shield time
    /**
     * In the fighter role it holds one damage multiplier per defense (4096 is 1.0) for
     * scaleDamage; in the menu role it is the seven-entry return stack of panel indexes, with
     * flags as its depth.
     */
    public int[] stack;
    /**
     * Recomputed on each update from stamina, so a value set elsewhere lasts only until the next
     * tick.
     */
    private int moveSpeed;
    public int targetIndex;
    /**
     * Number of recoverStamina calls still allowed.
     */
    public int reserve;
    public int repeatCount;         // counters in a row, for the reserve
    /**
     * Time in ms of the last head punch (state 6), compared in setState to count punches within
     * 1200 ms.
     */
    public long lastMoveTime;
    /**
     * True for states 0, 1, 2, 3 and 17, which setAnimation maps to idle1, walk forward, walk
     * back, charge and block_pl1.
     */
    public boolean isStanding() {
        switch (state) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 17:
            return true;
        default:
            return false;
        }
    }
    /**
     * True for states 3, 4 and 5: charge, punch and kick.
     */
    public boolean isGuarding() {
        switch (state) {
        case 3:
        case 4:
        case 5:
            return true;
        default:
            return false;
        }
    }
    /**
     * True for states 8, 20 and 33, mapped to hold2_pl2, getup and suffer.
     */
    public boolean isHurt() {
        switch (state) {
        case 8:
        case 20:
        case 33:
            return true;
        default:
            return false;
        }
    }
    /**
     * True for states 34 and 35 (corner_1 and corner_2); update moves 34 on to 35 and has no exit
     * from 35, so it lasts until some other caller changes the state.
     */
    public boolean isKnockedDown() {
        switch (state) {
        case 34:
        case 35:
            return true;
        default:
            return false;
        }
    }
    /**
     * Lists the states played by the attacking fighter, such as punch, kick and the _pl1 clinch
     * and throw moves.
     */
    public boolean isAttacking() {
        switch (state) {
        case 4:
        case 5:
        case 9:
        case 12:
        case 14:
        case 16:
        case 19:
        case 21:
        case 23:
        case 26:
            return true;
        default:
            return false;
        }
    }
    /**
     * Unlike isStanding it includes punches, kicks, idle2 and slip but leaves out charge (state
     * 3).
     */
    public boolean isCounterable() {
        switch (state) {
        case 0:
        case 1:
        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        case 17:
        case 18:
        case 49:
            return true;
        default:
            return false;
        }
    }
    /**
     * Returns true for every state not listed, including numbers setAnimation never maps.
     */
    public boolean isInSpecialMove() {
        switch (state) {
        case 0:
        case 1:
        case 2:
        case 4:
        case 5:
        case 6:
        case 7:
        case 11:
        case 17:
        case 18:
        case 19:
        case 20:
        case 49:
            return false;
        default:
            return true;
        }
    }
    /**
     * False while grabbed, getting up, suffering or in the charge_suffer and corner_3 states.
     */
    public boolean canBePunched() {
        switch (state) {
        case 8:
        case 20:
        case 32:
        case 33:
        case 36:
        case 48:
            return false;
        default:
            return true;
        }
    }
    /**
     * False only for the three corner states 34, 35 and 36.
     */
    public boolean canAct() {
        switch (state) {
        case 34:
        case 35:
        case 36:
            return false;
        default:
            return true;
        }
    }
    public boolean canBeKicked() {
        switch (state) {
        case 20:
        case 32:
        case 34:
        case 35:
        case 36:
            return false;
        default:
            return true;
        }
    }
    /**
     * Same as shieldTimeLeft > 0; a shield that ran out lower than 0 counts as none.
     */
    public boolean hasShield() {
        if (shieldTimeLeft > 0) {
            return true;
        }
        return false;
    }
    /**
     * Fixed-point position with 4096 per unit; the constructor and resetStats start it at 20480,
     * and update moves it by speed * dt / 1000 per tick.
     */
    public int worldX;
    public int recoveryFrames;      // remaining stamina recoveries
    /**
     * Head punches in a row, each within 1200 ms of the last; setState turns the third one into
     * state 32.
     */
    public int rapidCount;
    /**
     * Percent of full stamina regained every 2000 ms while regeneration is on; for example 10 with
     * dt 100 adds 10*4096/100 = 409, then 409*100/2000 = 20.
     */
    public int regenRate;

	/**
	 * Indexes 0 to 3 hold counts, 4 a time in ms and 5 a result flag; activatePart(6) reads them
	 * once and then drops the array.
	 */
	private int[] stats;
	
	/**
	 * Only the animator and the stack are dropped; the state table and text sprites stay.
	 */
	public void unload() {
        animator = null;
        stack = null;
    }
	/**
	 * Overwrites the animation number set by setState, or the text display limit in the text role.
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}
    /**
     * Kept in flags and used by update as the movement speed during the first 600 ms of state 36.
     */
    public void setDashSpeed(int speed) {
        this.flags = speed;
    }
    /**
     * Ms left before the current state's time limit runs out; after a 6000 ms knockdown, at
     * elapsed 1500 it returns 4500.
     */
    public int getTimeLeft() {
        return activePart - elapsed;
    }
    public void moveBy(int distance) {
        worldX += distance;
    }
    /**
     * mulFixed treats 4096 as 1.0, as the halving by 2048 shows; without a shield the damage is
     * scaled by the multiplier for this defense, so defenses must be a valid index into stack (0
     * to 2 for a fighter).
     */
    public
    int scaleDamage(int damage, int defenses)
    {
        // An active shield halves the damage
        if (shieldTimeLeft > 0) {
            return BattleScreen.mulFixed(damage, 2048);
        }
        return BattleScreen.mulFixed(damage, stack[defenses]);
    }
    /**
     * Both parts use one scaler taken from stamina before this hit, so it ranges from 1.0 at full
     * stamina to DMGK at empty stamina. If DMGK were 6144 and stamina 2048, it would be 4096 +
     * mulFixed(2048, 2048) = 5120, making the hit 1.25 times as strong.
     */
    public
    void applyHit(int dmgStamina, int guardDamage, int defenses)
    {
        // Fixed level-compensated multiplier grows/shrinks damage
        int scaler = 4096 + BattleScreen.mulFixed(GameState.DMGK - 4096, 4096 - stamina);

        int hitpoints;

        hitpoints = BattleScreen.mulFixed(dmgStamina, scaler);
        hitpoints = scaleDamage(hitpoints, defenses);
        stamina -= hitpoints;

        // The second part of the hit takes down the guard
        hitpoints = BattleScreen.mulFixed(guardDamage, scaler);
        hitpoints = scaleDamage(hitpoints, defenses);
        guard -= hitpoints;

        // Clamping happens after both subtractions, so a large hit on stamina does not change the
        // guard damage.
        if (stamina < 0) {
            stamina = 0;
        }
        if (guard < 0) {
            guard = 0;
        }
    }
    void clearPartInput()
    {
        if (parts[activePart] != null) {
            parts[activePart].clearInputFlags();
        }
    }
    /**
     * Does nothing when the return stack is empty (flags 0); otherwise it closes the current panel
     * and reopens the one pushed last by moveToPart.
     */
    void popState()
    {
        if (flags != 0) {
            endPartAction(activePart);
            activePart = stack[--flags];
            activatePart(activePart);
        }
    }
    /**
     * Restores the starting values of the two-flag constructor; shield time, reserve and the
     * counters keep their values.
     */
    public
    void resetStats()
    {
        stamina = 4096;
        guard = 4096;
        moveSpeed = GameState.maxWalkSpeed;
        targetIndex = -1;
        // 5 * 4096 = 20480 is the same starting worldX as in the two-flag constructor.
        worldX = 5 * 4096;
        direction = 1;
        setState(0);
    }
    /**
     * Guard at or below a third of full (guard * 3 <= 4096, so at most 1365) grabs the fighter in
     * state 8 with a time limit in activePart; otherwise state 33 keeps the 2000 ms limit that
     * setState sets.
     */
    public
    void knockDown()
    {
		if (guard * 3 <= 4096) {
	        GameResources.playEffect(2, false);
	        setState(8);
	        // With guard between 450 and 1365 the limit is 1000 ms plus a random amount bounded by
	        // 6000 * (4096 - guard) / 4096; at guard 1365 that bound is 4000, so a lower guard
	        // gives longer holds.
	        if (guard >= 450 && !DEMO_VERSION) {
	            activePart = 1000 + GameCanvas.nextRandom(
	                    6000 * (4096 - guard) / 4096);
	            return;
	        }
	        // Guard below 450 gets the fixed longest limit of 6000 ms.
	        activePart = 6000;
            return;
		}

        GameResources.playEffect(8, false);
        setState(33);
	}
    /**
     * Public entry to setState, which needs setAnimation to have filled animIndex first.
     */
    public void startState(int newState) {
        setState(newState);
    }
    /**
     * The table is built only on the first call of the process, from that call's animation, and
     * later instances reuse it. If a lookup throws, the rest of the table keeps 0, and setState(0)
     * at the end still runs.
     */
    public
    void setAnimation(Animation animation)
    {
        this.animator = animation;
        if (animIndex == null) {
            animIndex = new int[50];
            animFlags = new int[50];
            try {
                animIndex[0] =
                    this.animator.indexOfName("idle1");
                animIndex[1] =
                    this.animator.indexOfName("walk forward");
                animIndex[2] =
                    this.animator.indexOfName("walk back");
                animIndex[3] =
                    this.animator.indexOfName("charge");
                animIndex[4] =
                    this.animator.indexOfName("punch");
                animIndex[5] =
                    this.animator.indexOfName("kick");
                animIndex[6] =
                    this.animator.indexOfName("punch_head");
                animIndex[7] =
                    this.animator.indexOfName("balls kicked");
                animIndex[8] =
                    this.animator.indexOfName("hold2_pl2");
                animIndex[9] =
                    this.animator.indexOfName("clinch_pl1");
                animIndex[10] =
                    this.animator.indexOfName("clinch_pl2");
                // Entries marked 1 are the _pl2 and other partner-side animations, so draw flips
                // them against the fighter's direction.
                animFlags[10] = 1;
                animIndex[11] =
                    this.animator.indexOfName("no_clinch");
                // States 19 and 49 share slip, 20 and 47 share getup and 32 and 48 share
                // charge_suffer, but update times each one differently.
                animIndex[49] =
                    this.animator.indexOfName("slip");
                animIndex[12] =
                    this.animator.indexOfName("throw1_pl1");
                animIndex[13] =
                    this.animator.indexOfName("throw1_pl2");
                animFlags[13] = 1;
                animIndex[16] =
                    this.animator.indexOfName("hold2_pl1");
                animIndex[17] =
                    this.animator.indexOfName("block_pl1");
                animIndex[18] =
                    this.animator.indexOfName("idle2");
                animIndex[19] =
                    this.animator.indexOfName("slip");
                animIndex[20] =
                    this.animator.indexOfName("getup");
                animIndex[21] =
                    this.animator.indexOfName("clinch2_pl1");
                animIndex[22] =
                    this.animator.indexOfName("clinch2_pl2");
                animFlags[22] = 1;
                animIndex[23] =
                    this.animator.indexOfName("clinch5_pl1");
                animIndex[24] =
                    this.animator.indexOfName("clinch5_pl2");
                animFlags[24] = 1;
                animIndex[25] =
                    this.animator.indexOfName("clinch3_pl1");
                animIndex[26] =
                    this.animator.indexOfName("clinch3_pl2");
                animFlags[26] = 1;
                animIndex[27] =
                    this.animator.indexOfName("clinch4_pl1");
                animIndex[28] =
                    this.animator.indexOfName("clinch4_pl2");
                animFlags[28] = 1;
                animIndex[29] =
                    this.animator.indexOfName("throw2_pl1");
                animIndex[30] =
                    this.animator.indexOfName("throw2_pl2");
                animFlags[30] = 1;
                animIndex[31] =
                    this.animator.indexOfName("slip_pl2");
                animIndex[32] =
                    this.animator.indexOfName("charge_suffer");
                animIndex[48] =
                    this.animator.indexOfName("charge_suffer");
                animIndex[33] =
                    this.animator.indexOfName("suffer");
                animIndex[34] =
                    this.animator.indexOfName("corner_1");
                animFlags[34] = 1;
                animIndex[35] =
                    this.animator.indexOfName("corner_2");
                animIndex[36] =
                    this.animator.indexOfName("corner_3");
                animIndex[41] =
                    this.animator.indexOfName("head_pl1");
                animIndex[42] =
                    this.animator.indexOfName("head_pl2");
                animFlags[42] = 1;
                animIndex[46] =
                    this.animator.indexOfName("win");
                animIndex[47] =
                    this.animator.indexOfName("getup");
                animIndex[39] =
                    this.animator.indexOfName("throw4_pl1");
                animIndex[40] =
                    this.animator.indexOfName("throw4_pl2");
                animFlags[40] = 1;
                animIndex[45] =
                    this.animator.indexOfName("speak");
                animIndex[14] =
                    this.animator.indexOfName("shake_pl1");
                animIndex[15] =
                    this.animator.indexOfName("shake_pl2");
                animFlags[15] = 1;
                animIndex[43] =
                    this.animator.indexOfName("leg_pl1");
                animFlags[43] = 1;
                animIndex[44] =
                    this.animator.indexOfName("leg_pl2");
                animIndex[29] =
                    this.animator.indexOfName("throw2_pl1");
                animIndex[30] =
                    this.animator.indexOfName("throw2_pl2");
                animFlags[30] = 1;
                animIndex[37] =
                    this.animator.indexOfName("throw3_pl1");
                animIndex[38] =
                    this.animator.indexOfName("throw3_pl2");
                animFlags[38] = 1;
            } catch (Exception ex) {
            }
        }
        setState(0);
    }
    public
    void recoverStamina() {
        // Each call refills stamina completely, restores 409 of guard (about 10%), grants a new
        // shield and uses up one reserve. It does nothing once reserve reaches 0.
        if (reserve > 0) {
            stamina = 4096;
            guard = guard + 409;
            // For example guard 3900 + 409 = 4309 is capped back to 4096.
            if (guard > 4096) {
                guard = 4096;
            }
            shieldTimeLeft = GameState.shieldTime;
            reserve--;
            GameResources.playEffect(7, false);
        }
    }
    /**
     * update compares elapsed with this limit in states 8, 16 and 33, so elapsed restarts at 0
     * here.
     */
    public
    void setTimeLimit(int limit)
    {
        activePart = limit;
        elapsed = 0;
    }

    /**
     * _state must be between 0 and 49, since it indexes animIndex. The state, clock and default
     * 2000 ms limit are all reset here, and the switch below turns regeneration off for the clinch
     * states 21 to 28.
     */
    private
    void setState(int _state)
    {
		duration = animIndex[_state];
        // 2000 is the default time limit read by update() in state 16. knockDown and states 8
        // and 33 overwrite it after this call.
        activePart = 2000;
		state = _state;
        elapsed = 0;

        switch (state) {
        case 21:
        case 22:
        case 23:
        case 24:
        case 25:
        case 26:
        case 27:
        case 28:
            regenEnabled = false;
            break;
        default:
            regenEnabled = true;
            break;
        }

        // Trace with a head punch every 500 ms: the first sets rapidCount to 0 (or 1 if one came
        // within 1200 ms), the next raises it and the third reaches 2, resets it and re-enters
        // setState with 32. That nested call finishes first; this call then ends with state 32, so
        // comboCount resets below.
        if (state == 6) {
        	// head punches in quick succession
            if (lastMoveTime + 1200 > System.currentTimeMillis()) {
                rapidCount = rapidCount + 1;
                if (rapidCount >= 2) {
                    rapidCount = 0;
                    setState(32);
                }
            } else {
                rapidCount = 0;
            }
            lastMoveTime = System.currentTimeMillis();
        } else if (state == 3) {
        	// A new charge starts measuring its distance from 0; update adds to timer while state
        	// 3 lasts.
        	timer = 0;
        }

        // Punch states 6 and 7 raise comboCount, state 0 keeps it, so idling between punches does
        // not break a combo; any other state resets it.
        if (state != 6 && state != 7) {
            if (state != 0) {
                comboCount = 0;
            }
            return;
        }
        comboCount++;
	}
    
	public boolean isRegenEnabled() {
		return regenEnabled;
	}

	public int getTimer() {
		return timer;
	}

	public int getState() {
		return state;
	}

	public int getDirection() {
		return direction;
	}
	
    public int getElapsed() {
        return elapsed;
    }

    /**
     * Text role: activePart -1 hides the text until a show call, and 5000 ms is the display limit.
     */
    FightController(boolean first)
    {
        activePart = -1;
        duration = 5000;
    }

    /**
     * Menu role: seven panels and a return stack seven deep, so at most seven pushes can be held.
     */
    FightController()
    {
        parts = new GameState[7];
        stack = new int[7];
        keyHistory = new byte[7];
        cheatCodes = new byte[][] {
				{7, 7, 3, 2, 8, 7, 8},
				{2, 6, 2, 4, 3, 6, 8},
				{7, 7, 2, 3, 8, 6, 7},
        };

        // Every panel must exist before initParts configures them and before close clears them.
        for (int i = 0; i < 7; i++) {
            parts[i] = new GameState(false);
        }

    }

    /**
     * Fighter role. palette = -1 and the later remap calls use negative values, which suggests
     * that -1 means no palette. stack holds the per-defense multipliers of 1.0.
     */
    FightController(boolean first, boolean second)
    {
        palette = -1;
        stamina = 4096;
        guard = 4096;
        targetIndex = -1;
        worldX = 20480;
        moveSpeed = GameState.maxWalkSpeed;
        direction = 1;
        regenEnabled = true;
        // 2000 is the same default limit setState puts in activePart.
        activePart = 2000;
        stack = new int[] { 4096, 4096, 4096 };
        // Used as the starting dash speed of state 36 until setDashSpeed changes it.
        flags = 2000;
    }

    public void setElapsed(int elapsed) {
    	this.elapsed = elapsed;
    }

	public void setAppearance(int palette, int headOffset) {
        this.palette = palette;
        this.headOffset = headOffset;
	}

    /**
     * Must be called before activatePart(6), which reads the array and then drops it.
     */
    void setStats(int[] _statistics) {
        stats = _statistics;
    }

    void endPartAction(int part) {
        parts[part].deactivate();
    }

	/**
	 * Starts the opening phase (timer 0) with a 5000 ms limit for the text phase. Bit 4 draws the
	 * portrait whose animation index goes into targetIndex, and for a non-foe bit 2 shows only the
	 * first line, in font 2. flags must be set before textWidth, which narrows the text to 95 when
	 * bit 4 is on.
	 */
	public void showTitle(String msg, int face, boolean foe) {
		timer = 0;
		activePart = 0;
        duration = 5000;
        flags = 4;

        if (!foe) {
            flags = flags | 2;
        }
        targetIndex = face;

        textLines = BattleScreen.splitText(msg, textWidth(), 1);
	}
	/**
	 * Returns 95 only when the portrait bit is on and the caption bit is off, leaving room beside
	 * the portrait; every other layout gets 138.
	 */
	private int textWidth() {
        /* Logo is wider than usual text */
        if ((flags & 1) == 0 && (flags & 4) != 0) {
            return 95;
        }
        return 138;
	}

    /**
     * flags 0 draws the bottom box with no portrait and full-width text.
     */
    public void showMessage(String msg) {
        timer = 0;
        activePart = 0;
        duration = 5000;
        flags = 0;

        textLines = BattleScreen.splitText(msg, textWidth(), 1);
    }

    /**
     * timer 1 skips the opening animation, and flags 1 puts the text in the top box at (50, 55).
     */
    public void showCaption(String msg) {
        timer = 1;
        activePart = 0;
        duration = 5000;
        flags = 1;

        textLines = BattleScreen.splitText(msg, textWidth(), 1);
    }
    
    /**
     * Zero counts as facing right.
     */
    public void setFacing(int direction) {
        this.direction = direction;
        if (this.direction < 0) {
            this.direction = -1;
            return;
        }
        this.direction = 1;
    }

    /**
     * In phase 0 the clock runs until the spriteSheet cycle for animation 0 ends, then phase 1
     * starts at 0; in phase 1 the text closes once the clock passes duration. With duration 5000
     * and dt 50, that is 101 ticks into phase 1, and duration 0 keeps the text until resetText.
     */
    public void updateText(int dt) {
        if (activePart >= 0) {
            activePart += dt;
            if (timer != 0) {
                if (timer == 1 && activePart > duration && duration != 0) {
                    resetText();
                    return;
                }
            } else if (activePart >= spriteSheet.getCycleLength(timer)) {
                timer = 1;
                activePart = 0;
            }
        }
    }

    /**
     * The input delay may drop below 0, which still counts as over; the active panel then gets the
     * same dt.
     */
    void reduceTimer(int dt) {
        if (timer > 0) {
            timer -= dt;
        }
        parts[activePart].update(dt);
    }
	
    /**
     * Flip 4 mirrors the sprite for a fighter facing left, and animFlags swaps it for partner
     * animations. The remap and palette are set only around this draw and then reset, so later
     * drawing is unaffected.
     */
    public void draw(GameResources g, int x, int y) {
        int flip;
        if (direction > 0) {
            flip = 0;
        } else {
            flip = 4;
        }
        if (animFlags[state] == 1) {
            if (direction < 0) {
                flip = 0;
            } else {
                flip = 4;
            }
        }

        g.setPalette(palette);
        animator.setRemap(162, 172, headOffset);
        animator.draw(g,
            duration, elapsed, x, y, flip);
        animator.setRemap(-1, -1, 0);
        g.setPalette(-1);
    }

	/**
	 * Each tick first advances the clock and shield, then leaves any state whose time is up, then
	 * recomputes speed and moves worldX, and regenerates stamina last. A state change here resets
	 * elapsed before the movement step uses the new state.
	 */
	public void update(int dt) {
        elapsed += dt;
        if (this.shieldTimeLeft > 0) {
            this.shieldTimeLeft -= dt;
        }
        switch (state) {
        // One-shot moves return to idle 10 ms before the animation cycle ends.
        case 4:
        case 5:
        case 12:
        case 29:
        case 39:
            if (animator.getCycleLength(duration) <= elapsed + 10) {
                setState(0);
            }
            break;
        case 6:
        case 7:
            // Each punch in a combo shortens the window; if COMBO_INCR were 100, the third punch
            // in a row would end after 500 ms.
            if (elapsed > 800 - comboCount * GameState.COMBO_INCR) {
                setState(0);
            }
            break;
        case 8:
        case 33:
            // activePart holds the knockdown time limit set by knockDown.
            if (elapsed > activePart) {
                setState(20);
            }
            break;
        case 11:
            if (elapsed > 500) {
                setState(0);
            }
            break;
        // The partner's side of a throw ends in knockDown, which picks state 8 or 33 from guard.
        case 13:
        case 30:
        case 38:
        case 40:
            if (animator.getCycleLength(duration) <= elapsed + 10) {
                knockDown();
            }
            break;
        case 14:
            // The shake animation plays four full cycles before idle.
            if (animator.getCycleLength(duration) * 4 <= elapsed) {
                setState(0);
            }
            break;
        case 15:
        case 42:
        case 44:
            if (animator.getCycleLength(duration) * 4 <= elapsed) {
                knockDown();
            }
            break;
        // activePart is the limit set by setState or setTimeLimit, 2000 ms unless changed.
        case 16:
            if (elapsed > activePart) {
                setState(0);
            }
            break;
        case 17:
            if (elapsed > 2000) {
                setState(0);
            }
            break;
        case 18:
        case 31:
            if (elapsed > 1500) {
                setState(0);
            }
            break;
        case 19:
        case 20:
        case 36:
        case 47:
        case 49:
            if (animator.getCycleLength(duration) < elapsed + 10) {
                setState(0);
            }
            break;
        case 32:
            if (animator.getCycleLength(duration) <= elapsed + 10) {
                knockDown();
            }
            break;
        case 34:
            if (animator.getCycleLength(duration) < elapsed + 10) {
                setState(35);
            }
            break;
        case 37:
            if (animator.getCycleLength(duration) <= elapsed + 10) {
                setState(47);
            }
            break;
        case 41:
        case 43:
            if (animator.getCycleLength(duration) * 4 <= elapsed) {
                setState(47);
            }
            break;
        case 48:
            if (animator.getCycleLength(duration) <= elapsed + 10) {
                knockDown();
                // This runs after knockDown, so it overrides any knockdown time with 1000 ms
                // and restarts elapsed, including for state 33.
                setTimeLimit(1000);
            }
            break;
        default:
            break;
        }

        // Speed falls linearly with stamina, from maxWalkSpeed at 4096 to minWalkSpeed at 0; at
        // stamina 2048 it is halfway.
        int fullSpeed = GameState.maxWalkSpeed;
        int tiredSpeed = GameState.minWalkSpeed;
        moveSpeed = tiredSpeed + (fullSpeed - tiredSpeed) * stamina / 4096;

        switch (state) {
        case 1:
            // Integer division comes before the direction factor, so a very small dt or speed can
            // give a step of 0.
            worldX += moveSpeed * dt / 1000 * direction;
            break;
        case 2:
            worldX -= moveSpeed * dt / 1000 * direction;
            break;
        case 3:
            // The charge moves forward at three times walking speed, and timer sums the absolute
            // distance so callers can read how far the charge went.
            int backDist = moveSpeed * 3 * dt / 1000 * direction;
            worldX = backDist + worldX;
            timer += BattleScreen.abs(backDist);
            break;
        case 4:
        case 19:
            // Adding a further half dt makes these animations play at 1.5 times speed.
            elapsed += dt / 2;
            break;
        case 32:
        case 48:
            // Being hit during a charge pushes the fighter back at half walking speed.
            worldX -= moveSpeed * dt / 2000 * direction;
            break;
        case 36:
            // After 600 ms the speed switches from the dash speed in flags to maxWalkSpeed.
            if (elapsed >= 600) {
                worldX += GameState.maxWalkSpeed * dt / 1000 * direction;
                break;
            }
            worldX += flags * dt / 1000 * direction;
            break;
        case 47:
            worldX -= GameState.maxWalkSpeed * dt / 1000 * direction;
            break;
        default:
            break;
        }

        // Off during clinches and during menus that called owner.onPause; the result is capped at
        // full stamina.
        if (regenEnabled) {
            stamina +=
                regenRate * 4096 / 100 * dt / 2000;
            if (stamina > 4096) {
                stamina = 4096;
            }
        }
	}

	/**
	 * With a notice and hints switched off, the menu does not open at all. Opening clears the
	 * return stack (flags 0), switches regeneration back on and starts panel part at its first
	 * item.
	 */
	public void openMenu(int part, int notice) {
        if (notice != -1) {
            if (!GameState.hintsEnabled) {
                return;
            }
            // notice selects a row of noticeTexts, so it must be 0 or 1. A value of -1 leaves part
            // 4's title and text unchanged.
            parts[4].setTitle(noticeTexts[notice][0]);
            parts[4].setTextId(noticeTexts[notice][1]);
        }
        regenEnabled = true;
        endPartAction(activePart);
        flags = 0;
        activePart = part;
        parts[part].setSelectedIndex(0);
        activatePart(activePart);
	}

	/**
	 * With push set, the current panel goes onto the return stack so popState can come back to it;
	 * without push, popState returns to the panel below it.
	 */
	void moveToPart(int part, boolean push) {
        endPartAction(activePart);
        if (push) {
            stack[flags++] = activePart;
        }
        activePart = part;
        parts[part].setSelectedIndex(0);
        activatePart(activePart);
	}

	/**
	 * Keys count only once the input delay is over. On panel 0 with cheats enabled, key codes 109
	 * and 110 go into keyHistory as 0 and 1, and the loop stops at the first code that matches all
	 * seven entries, so i < 3 means a match.
	 */
	boolean handleKeyCombo(int keyCode) {
        if (timer <= 0) {
            if (GameCanvas.cheatEnabled
                && activePart == 0
                && keyCode >= 109
                && keyCode <= 110)
            {
                byte detectedKey;
                int i, j;
                detectedKey = (byte)(keyCode - 109);
                // do shift
                for (i = 0; i < 6; i++) {
                    keyHistory[i] = keyHistory[i + 1];
                }
                keyHistory[6] = detectedKey;
                // combo check
                for (i = 0; i < 3; i++) {
                    boolean flag = true;
                    for (j = 0; j < 7; j++) {
                        if (keyHistory[j] != cheatCodes[i][j]) {
                            flag = false;
                        }
                    }
                    if (flag)
                        break;
                }
                if (i < 3) {
                    // no action is bound to a matched code
                }
            }

            // These four key codes are passed to the active panel and its answer is returned; any
            // other code gives false.
            switch (keyCode) {
            case -2:
            case -1:
            case 98:
            case 116:
                return parts[activePart].handleKeyCombo(keyCode);
            default:
                break;
            }
        }

        return false;
	}

	/**
	 * Keys count only once the input delay is over: codes -5 and 103 choose the selected item of
	 * the active panel, -2, -1, 98 and 116 go to the panel itself, and 0 acts as back. Item
	 * numbers follow the order of the addItem calls in initParts.
	 */
	boolean handleKey(int keyCode) {
        if (timer <= 0) {
            int item = parts[activePart].getSelectedIndex();

            switch (keyCode) {
            case -5:
            case 103:
                switch (activePart) {
                case 0:
    	            if (DEMO_VERSION) {
    	                switch (item) {
    	                case 0:
    	                    if (GameCanvas.checkDemoLink()) {
    	                        owner.updateFrame(2);
    	                        return true;
    	                    }
    	                    parts[4].setTitle(168);
    	                    parts[4].setTextId(359);
    	                    moveToPart(4, false);
    	                    return true;
    	                case 1:
                            regenEnabled = false;
                            owner.onPause();
    	                    break;
    	                case 2:
    	                    moveToPart(1, true);
    	                    return true;
                        case 3:
                            moveToPart(2, true);
                            return true;
                        case 4:
                            moveToPart(3, true);
                            return true;
                        default:
                            break;
    	                }
    	                break;
    	            }
	                // Main panel: item 0 switches regeneration off and calls owner.onPause, while
	                // items 1 to 3 open panels 1 to 3 and push panel 0 for the way back.
	                switch (item) {
	                case 0:
	                    regenEnabled = false;
	                    owner.onPause();
	                    return true;
	                case 1:
	                    moveToPart(1, true);
	                    return true;
                    case 2:
                        moveToPart(2, true);
                        return true;
                    case 3:
                        moveToPart(3, true);
                        return true;
                    default:
                        break;
	                }
                	break;
                case 1:
                    switch (item) {
                    case 0:
                        // Each toggle flips the setting, relabels the item with the same text ids
                        // activatePart uses and applies the mute at once.
                        GameState.musicEnabled =
                            !GameState.musicEnabled;
                        parts[activePart].setOptionText(
                            item, (!GameState.musicEnabled ? 13 : 12));
                        GameResources.setMusicMuted(
                            !GameState.musicEnabled);
                        return true;
                    case 1:
                        GameState.effectsEnabled =
                            !GameState.effectsEnabled;
                        parts[activePart].setOptionText(
                            item, (!GameState.effectsEnabled ? 11 : 10));
                        GameResources.setEffectsMuted(
                            !GameState.effectsEnabled);
                        return true;
                    case 2:
                        // Leaving the options panel saves the settings before going back.
                        GameState.saveSettings();
                        popState();
                        return true;
                    default:
                        break;
                    }
                    break;
                case 2:
                    popState();
                    return true;
                case 3:
                    switch (item) {
                    case 0:
        	            if (DEMO_VERSION) {
                            regenEnabled = false;
                            owner.updateFrame(2);
                            return true;
        	            }
                        regenEnabled = false;
                        // Panel 3 item 0 sets the quit flag and calls owner.updateFrame(2);
                        // activatePart preselects item 1, which goes back.
                        GameCanvas.quitRequested = true;
                        owner.updateFrame(2);
                        return true;
                    case 1:
                        popState();
                        return true;
                    default:
                        break;
                    }
                    break;
    	        case 4:
                    // After a training tip the player chooses whether tips go on.
                    moveToPart(5, false);
                    return true;
                case 5:
                    switch (item) {
                    case 0:
                        GameState.hintsEnabled = true;
                        break;
                    case 1:
                        GameState.hintsEnabled = false;
                        break;
                    default:
                        break;
                    }
                    regenEnabled = false;
                    owner.onPause();
                    return true;
                case 6:
                    regenEnabled = false;
                    owner.updateFrame(2);
                    owner.onPause();
                    return true;
                default:
                    return false;
    	        }
                // Reached when panel 0, 1 or 3 had no case for the selected item; the key still
                // counts as handled.
                return true;
            case -2:
            case -1:
            case 98:
            case 116:
                return parts[activePart].handleKey(keyCode);
            // Key 0 returns false for every panel but 6, even after panels 0 and 5 call
            // owner.onPause or panel 1 saves and goes back.
            case 0:
    	        switch (activePart) {
    	        case 0:
    	        case 5:
                    regenEnabled = false;
                    owner.onPause();
    	            return false;
    	        case 1:
                    GameState.saveSettings();
                    popState();
                    break;
    	        case 6:
    	            regenEnabled = false;
    	            owner.updateFrame(2);
                    owner.onPause();
    	            return true;
                default:
                    popState();
                    return false;
                }
    	        break;
            default:
                break;
            }
        }
        return false;
	}

    /**
     * Text is drawn only while activePart is 0 or more. Without bit 1 the bottom box plays
     * spriteSheet animation timer at clock activePart; with bit 1 the top box is object 278 at
     * (50, 55). Each line beyond two lifts the box by one line height, so four lines at a 12-pixel
     * font lift it by 24.
     */
    public
    void drawText(GameResources canvas)
    {
        if (activePart >= 0) {
            // This local copy hides the field for the rest of the method.
            int flags = this.flags;
            int lineSpacing = GameResources.fontHeight(1);
            int txtX = 0;
            int txtY;
            if ((flags & 1) == 0) {
                spriteSheet.draw(canvas,
                    timer, activePart, 0, GameCanvas.screenHeight(), 0);
                if (timer == 1) {
                    canvas.drawObject(280, 40, GameCanvas.screenHeight() - 2 , 36);
                    if (textLines != null && textLines.length > 2) {
                        int my = GameCanvas.screenHeight() - 2 - lineSpacing * (textLines.length - 2) - GameResources.getObjectHeight(280);
                        // More than four lines need a second extra background piece, two line
                        // heights up.
                        if (textLines.length > 4) {
                            canvas.drawObject(281, 70, GameCanvas.screenHeight() - 2 - lineSpacing * 2 - GameResources.getObjectHeight(280), 20);
                        }
                        canvas.drawObject(281, 70, my, 20);
                    }
                }

                if (timer == 1
                    && textLines != null) {
                    if ((flags & 4) != 0) {
                        txtY = GameCanvas.screenHeight() - 20;
                        if (textLines != null && textLines.length > 2) {
                            txtY -= lineSpacing * (textLines.length - 2);
                        }
                        // The portrait is the animator animation numbered by targetIndex; the text
                        // starts 43 pixels to its right, at x 127.
                        animator.draw(canvas,
                            targetIndex, activePart, 84, txtY, 0);
                        txtX = 84 + 43;
                        if ((flags & 2) == 0) {
                            txtY = GameCanvas.screenHeight() - 30;
                        }
                    } else {
                        txtX = 84;
                        txtY = GameCanvas.screenHeight() - 30;
                    }

                    // Lifts the text block so that additional lines grow upward from the bottom
                    // edge. A title beside its portrait (bits 4 and 2) was lifted with it above.
                    if (textLines.length > 2 && (flags & 6) != 6) {
                        txtY -= lineSpacing * (textLines.length -2);
                    }
                } else {
                    txtY = GameCanvas.screenHeight();
                }
            } else {
                canvas.drawObject(278, 50, 55, 20);
                txtX = 50 + 10;
                txtY = 55 + 10;
                if (textLines != null && textLines.length > 2) {
                    canvas.drawObject(281, 50, 55 - lineSpacing * (textLines.length - 2), 20);
                    txtY = 55 + 10 - lineSpacing * (textLines.length - 2);
                }
            }

            // Text shows only in phase 1. With bit 2 only the first line is drawn, in font 2;
            // otherwise every line is drawn in font 1, one line height apart.
            if (timer == 1 && textLines != null) {
                if ((flags & 2) == 0) {
                    int lines =
                        textLines.length;
                    canvas.setCurrentFont(1);
                    canvas.setDrawColor(0xffffff);
                    for (int i = 0; i < lines; i++) {
                        canvas.drawString(textLines[i],
                            txtX, txtY, 20);
                        txtY += lineSpacing;
                    }
                } else {
                    canvas.setCurrentFont(2);
                    canvas.drawString(textLines[0],
                        txtX, txtY, 6);
                }
            }
        }
    }

    void drawPart(GameResources canvas) {
        GameState part = parts[activePart];
        // The panel takes input only once the delay in timer has run out.
        part.setInputEnabled((timer <= 0));
        parts[activePart].draw(canvas);
	}

    /**
     * The text box sprite is always created, the portrait and fighter animator only on request,
     * and objects 278, 280 and 281 are the box pieces drawText uses.
     */
    public void initSprites(boolean enableAnim) {
        spriteSheet = new Animation(146, 272);
        if (enableAnim) {
            animator = new Animation(153, 282);
        }
        GameResources.loadSprite(278);
        GameResources.loadSprite(280);
        GameResources.loadSprite(281);
    }

    /**
     * The animator is kept; drawText must not run again until initSprites creates spriteSheet
     * anew.
     */
    public void releaseSprites() {
        spriteSheet = null;
        GameResources.purgeCache(272);
        GameResources.purgeCache(283);
        GameResources.purgeCache(284);
        GameResources.purgeCache(285);
        GameResources.purgeCache(278);
        GameResources.purgeCache(280);
        GameResources.purgeCache(281);

        textLines = null;
    }
    
    /**
     * activePart -1 stops both updateText and drawText.
     */
    public void resetText() {
        activePart = -1;
        textLines = null;
    }

    /**
     * Every panel ignores input for 100 ms after it opens, and panels 4 and 6 for 1000 ms;
     * owner.onPause runs each time.
     */
    void activatePart(int newPart) {
		activePart = newPart;
        
		GameState part = parts[newPart];
		part.activate();
		owner.onPause();
		
		timer = 100;
        switch (newPart) {
        case 1:
            // The labels show the current settings, with the same text ids the handleKey toggles
            // use.
            if (GameState.musicEnabled) {
                part.setOptionText(
                    0, 12);
            } else {
                part.setOptionText(
                    0, 13);
            }

            if (GameState.effectsEnabled) {
                part.setOptionText(
                    1, 10);
                break;
            }
            part.setOptionText(
                1, 11);
            return;
        case 3:
            part.setSelectedIndex(1);
            return;
        case 4:
            timer = 1000;
            return;
        // Builds the result text from stats. The time line formats ms as m:ss, so 75300 gives 75 s
        // and "1:15", with seconds under 10 padded, so 5 becomes "05".
        case 6:
            String s = "";
            if (stats[4] > 0) {
                int time_s = stats[4] / 1000;
                String m = new Integer(
                    time_s / 60).toString();
                int sec_s = time_s % 60;
                String sec;
                if (sec_s < 10) {
                    sec = "0" + sec_s;
                } else {
                    sec = new Integer(sec_s).toString();
                }
                s = "" + GameResources.getString(204)
                    + m + ":" + sec + "\n";
            }
            // A result flag of 1 adds a total of the four counts (only when stats[0] is positive)
            // and one line per positive count.
            if (stats[5] == 1) {
                part.setTitle(202);
                if (stats[0] > 0) {
                    String total = s + GameResources.getString(205)
                        + (stats[0] + stats[1] + stats[2] + stats[3]) + "\n";
                    s = total + GameResources.getString(210)
                        + stats[0] + "\n";
                }
                if (stats[1] > 0) {
                    s = s + GameResources.getString(206)
                        + stats[1] + "\n";
                }
                if (stats[2] > 0) {
                    s = s + GameResources.getString(207)
                        + stats[2] + "\n";
                }
                if (stats[3] > 0) {
                    s = s + GameResources.getString(208)
                        + stats[3] + "\n";
                }
            } else {
                part.setTitle(203);
                // With a time of 0, this text replaces everything built above.
                if (stats[4] == 0) {
                    s = GameResources.getString(209);
                }
            }

            part.setWrappedText(s);

            // stats is used once, so setStats must run again before panel 6 opens next.
            stats = null;
            timer = 1000;
            return;
        default:
            break;
        }

    }

    /**
     * Needs the seven panels of the no-argument constructor.
     */
    void close() {
        owner = null;

        for (int i = 0; i < 7; i++) {
            parts[i].clearOptions();
        }
        owner = null;
    }

	/**
	 * Fills each panel's items, label and title with text ids; panel 4 gets its title and text
	 * from openMenu and panel 6 its text from activatePart. The item order here fixes the item
	 * numbers handleKey switches on.
	 */
	void initParts(BattleScreen owner) {
        GameState part = parts[0];
        if (DEMO_VERSION) {
            part.setItemCount(5);
            part.addItem(53);
            part.addItem(195);
            part.addItem(5);
            part.addItem(7);
            part.addItem(8);
        } else {
            part.setItemCount(4);
        	part.addItem(195);
            part.addItem(5);
            part.addItem(6);
            part.addItem(196);
        }
        part.setPartLabelFromKey(19, false);
        part.setTitle(200);
        if (DEMO_VERSION) {
            part.setItemEnabled(2, false);
        }

        part = parts[1];
        part.setItemCount(3);
        part.setPartLabelFromKey(19, false);
        part.addItem(12);
        part.addItem(10);
        part.addItem(1);
        part.setTitle(5);

        part = parts[2];
        part.setItemCount(1);
        part.setPartLabelFromKey(19, false);
        part.addItem(1);
        if (!DEMO_VERSION) {
            part.setTitle(6);
            part.setWrappedText(
                BattleScreen.getTitleText());
        } else {
            part.setTitle(7);
            part.setWrappedText(
                BattleScreen.getVersionText());
        }

        part = parts[4];
        part.setItemCount(1);
        part.setPartLabelFromKey(19, false);
        part.addItem(18);

        part = parts[6];
        part.setItemCount(1);
        part.setPartLabelFromKey(19, false);
        part.addItem(18);

        part = parts[5];
        part.setItemCount(2);
        part.setPartLabelFromKey(19, false);
        part.addItem(16);
        part.addItem(17);
        part.setWrappedText(
            GameResources.getString(220));
        part.setTitle(219);

        part = parts[3];
        part.setItemCount(2);
        part.setPartLabelFromKey(19, false);
        part.addItem(16);
        part.addItem(17);
        if (DEMO_VERSION) {
            part.setTextId(9);
            part.setTitle(8);
        } else {
            part.setTextId(201);
            part.setTitle(196);
        }
		
        // Regeneration stays off until a menu choice such as openMenu turns it on again.
        regenEnabled = false;
        this.owner = owner;
	}
}
