package userapp;

import javax.microedition.lcdui.Graphics;

import vallevel.GameResources;

class CourseSelectScreen extends Scene
{
    private int left;
    private int top;

    private int timer;
    private int phase;
    private boolean counter;
    private int move;
    private int variant;

    public void update( int time )
    {
        timer += time;

        switch( phase )
        {
        case 0:

            // Slides the panel up from 140 to 120 over the first 500 ms.
            top = 140 + -20 * Math.min( timer, 500 ) / 500;

            break;

        case 1:

            // Slides back down to 140 while the pick blinks every 100 ms, then reports it after
            // 500 ms. A repeat of the last pick is turned into a reversal by startCombo and
            // startCounter.
            top = 120 - -20 * Math.min( timer, 500 ) / 500;
            if( timer > 500 )
            {
                owner.applyBalanceHit( counter, move, variant );
                owner.changeState( 0 );
            }

            break;
        }
    }

    /**
     * A counter select (after a pin) offers the B moves, with levelB variants each; otherwise the
     * A moves and levelA.
     */
    public void init( BattleScreen host, boolean isCounter )
    {
        super.init( host );

        counter = isCounter;
        GameResources.loadSprite( 34 );
    }

    public void reset()
    {
        phase = 0;
        timer = 0;
        top = 140;
        move = 0;
        variant = 0;
    }

    public void release()
    {
        super.release();
        GameResources.purgeCache( 34 );
    }

    public void paintOverlay( GameResources g )
    {
        g.drawObject( 34, left, top, Graphics.VCENTER | Graphics.HCENTER );
        int height = GameResources.getObjectHeight( 34 ) / 2;
        if( phase == 0 || timer / 100 % 2 == 0 )
        {
            g.drawString( GameResources.getString( ( counter ? 163 : 160 ) + move ), left, top - height, Graphics.BOTTOM | Graphics.HCENTER );
            // Variants are shown counting from 1.
            g.drawString( String.valueOf( variant + 1 ), left, top + height, Graphics.TOP | Graphics.HCENTER );
        }
    }

    public void paint( GameResources g ) {}

    public void onKeyReleased( int key )
    {
        // Keys are ignored once a pick has been made.
        if( phase != 0 ) return;

        // Every entry must be at least 1, since the variant steps below divide by it.
        int count = ( counter ? GameState.levelB : GameState.levelA )[ move ];

        // Up and down step through the three moves, left and right through the move's variants.
        switch( key )
        {
        case -1:
        case 116:
            // Adding 2 modulo 3 steps back one move and wraps, so 0 goes to 2.
            move = ( move + 2 ) % 3;
            // The variant goes back to the first because the new move may have fewer variants.
            variant = 0;
            break;

        case -2:
        case 98:
            move = ( move + 1 ) % 3;
            variant = 0;
            break;

        case -3:
        case 102:
            // Adding count - 1 steps back without going negative: with 3 variants, 0 wraps to 2.
            variant = ( variant + count - 1 ) % count;
            break;

        case -4:
        case 104:
            variant = ( variant + 1 ) % count;
            break;

        case -5:
        case 103:
            // Phase 1 starts the slide down. timer restarts so that its 500 ms are counted from
            // the pick.
            phase++;
            timer = 0;
            break;
        }
    }

    public void onKeyPressed( int key ) {}
    public boolean isBusy() { return false; }
    public void setX( int x )
    {
        left = x;
    }
}
