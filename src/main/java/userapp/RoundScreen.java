/*
 * Runs a timing exchange in which the player presses the confirm key once per round and a count of
 * rounds and successes decides the outcome. Step 0 is an approach lasting roundLength ms; crossing
 * its halfway point closes the previous round and opens the next, after which step 1 lasts
 * roundLimit ms before a new random approach. A press in step 0 sets lockedB before halfway or
 * lockedA after, a press in step 1 sets lockedC, and one lock per round blocks further presses.
 * Step 4, entered through waitForDialog, freezes the exchange until the owner's dialog closes.
 */
package userapp;

import javax.microedition.lcdui.Graphics;

import vallevel.GameResources;

class RoundScreen extends Scene
{
    private FightController leftBox;
    private FightController rightBox;
    private int step;
    private int progress;
    /**
     * Both start values are replaced in init by computeLimit and computeLength.
     */
    private int roundLimit = 400;
    private int roundLength = 450;
    private boolean lockedB;
    private boolean lockedA;
    private int roundIndex;
    private int streak;
    private int hintY = 120;
    private boolean halfMode;
    private boolean lockedC;
    private int hintSprite = -1;

    public void update( int time )
    {
        if( step != 4 )
        {
            if( step == 0 )
            {
                if( progress <= roundLength )
                {
                    int comp = roundLength;
                    // Fires only on the update that crosses half of roundLength.
                    if( progress < comp / 2 && progress + time >= comp / 2 )
                    {
                        // A round counts toward streak unless its press came during step 1; a
                        // round with no press still counts.
                        if(( lockedC ) && !lockedA && !lockedB )
                        {}
                        else
                            streak++;
                        lockedC = false;
                        lockedB = false;
                        lockedA = false;
                        roundIndex++;
                        computeLimit();
                    }
                }
                else
                {
                    step = 1;
                    progress = 0;
                    leftBox.startState( 21 );
                    rightBox.startState( 22 );
                }
            }
            else if( step == 1 )
            {
                if( progress > roundLimit )
                {
                    step = 0;
                    progress = 0;
                    leftBox.startState( 9 );
                    rightBox.startState( 10 );
                    computeLength();
                }
            }

            // hintY rises by 2 per update from the 70 a press sets, so the hint sprite drifts
            // upward.
            progress += time;
            hintY -= 2;
            
            // roundIndex minus streak is the number of missed rounds, checked first, so two misses
            // give result 0 even when other tests also pass. From reset both start at -1, the
            // first halfway crossing makes them 0 and 0, and two step-1 presses then give 2 and 0.
            if( roundIndex - streak >= 2 )
                owner.onClinchResult( 0 );
            else if( roundIndex > 3 )
                owner.onClinchResult( 1 );
            else if( streak >= 2 )
            {
                owner.onClinchResult( 1 );
                owner.queueTrainingTip();
            }
        }
        else
        {
            // Leaves step 4 for a fresh approach once the owner reports no dialog shown, holding
            // both controllers' elapsed time at 0 while frozen.
            if( !owner.dialogShown )
            {
                step = 0;
                progress = 0;
            }
            leftBox.setElapsed( 0 );
            rightBox.setElapsed( 0 );
        }
    }

    private void computeLength()
    {
        // Picks the approach length as randMin plus nextRandom over the span between randMin and
        // randMax.
        roundLength = GameCanvas.nextRandom( GameState.randMax - GameState.randMin ) + GameState.randMin;
    }

    public void init( FightController left, FightController right, boolean half )
    {
        this.leftBox = left;
        this.rightBox = right;
        this.halfMode = half;
        computeLimit();
        computeLength();
    }

    public void reset()
    {
        progress = 0;
        // Both start at -1 so the first halfway crossing lifts them to 0 before any press is
        // accepted.
        roundIndex = -1;
        streak = -1;
        step = 0;
        hintSprite = -1;
        lockedB = false;
        lockedA = false;
        lockedC = false;
    }

    public void paint( GameResources g )
    {
        if( hintSprite >= 0 )
        {
            g.drawObject( hintSprite, GameCanvas.screenWidth() / 2, hintY, Graphics.TOP | Graphics.HCENTER );
        }
    }

    public void onKeyPressed( int key )
    {
        if( step == 4 )
            return;
        // Presses are ignored until the first round opens.
        if( roundIndex < 0 )
            return;

        switch( key )
        {
        default:
            break;
        case -5:
        case 103:
            // Any lock already set means this round's press has been taken.
            if( lockedC || lockedB || lockedA )
                break;
            hintY = 70;
            if( step == 0 )
            {
                if( progress > roundLength / 2 )
                {
                    lockedA = true;
                    // Language index 1 uses hint sprites 17, 14 and 11, index 2 uses 18, 15 and
                    // 12, and any other uses 16, 13 and 10, matching the sets init loads and
                    // release purges.
                    if( GameState.lastLanguageIndex != 1 )
                    {
                        if( GameState.lastLanguageIndex == 2 )
                        {
                            hintSprite = 18;
                        }
                        else
                        {
                            hintSprite = 16;
                        }
                    }
                    else
                    {
                        hintSprite = 17;
                    }
                }
                else
                {
                    lockedB = true;
                    if( GameState.lastLanguageIndex != 1 )
                    {
                        if( GameState.lastLanguageIndex == 2 )
                        {
                            hintSprite = 15;
                        }
                        else
                        {
                            hintSprite = 13;
                        }
                    }
                    else
                    {
                        hintSprite = 14;
                    }
                }
            }
            else
            {
                lockedC = true;
                if( GameState.lastLanguageIndex != 1 )
                {
                    if( GameState.lastLanguageIndex == 2 )
                    {
                        hintSprite = 12;
                    }
                    else
                    {
                        hintSprite = 10;
                    }
                }
                else
                {
                    hintSprite = 11;
                }
            }
            break;
        }
    }

    public void onKeyReleased( int key )
    {
    }

    public boolean isBusy()
    {
        return false;
    }

    private void computeLimit()
    {
        // Step 1 length shrinks with the right controller's stamina and guard, each weighted and
        // divided by 4096, and by 50 ms per missed round; halfMode halves the result.
        roundLimit = GameState.baseTime - GameState.weightA * rightBox.stamina / 4096 - GameState.weightB * rightBox.guard / 4096 - ( ( roundIndex - streak ) * 50 );
        if( halfMode )
            roundLimit /= 2;
    }

    public void release()
    {
        super.release();
        leftBox = null;
        rightBox = null;
        if( GameState.lastLanguageIndex != 1 )
        {
            if( GameState.lastLanguageIndex == 2 )
            {
                GameResources.purgeCache( 18 );
                GameResources.purgeCache( 15 );
                GameResources.purgeCache( 12 );
            }
            else
            {
                GameResources.purgeCache( 16 );
                GameResources.purgeCache( 13 );
                GameResources.purgeCache( 10 );
            }
        }
        else
        {
            GameResources.purgeCache( 17 );
            GameResources.purgeCache( 14 );
            GameResources.purgeCache( 11 );
        }
    }

    public void waitForDialog()
    {
        step = 4;
    }

    public void init( BattleScreen b )
    {
        super.init( b );
        if( GameState.lastLanguageIndex != 1 )
        {
            if( GameState.lastLanguageIndex == 2 )
            {
                GameResources.loadSprite( 18 );
                GameResources.loadSprite( 15 );
                GameResources.loadSprite( 12 );
            }
            else
            {
                GameResources.loadSprite( 16 );
                GameResources.loadSprite( 13 );
                GameResources.loadSprite( 10 );
            }
        }
        else
        {
            GameResources.loadSprite( 17 );
            GameResources.loadSprite( 14 );
            GameResources.loadSprite( 11 );
        }
    }
}
