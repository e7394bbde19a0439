package userapp;

import javax.microedition.lcdui.Graphics;

import vallevel.GameResources;

class BalanceMeter extends Scene
{
    private FightController leftBox;
    private FightController rightBox;
    private int state;
    private int timer;
    private int pos;
    private int dir = 1;
    private int zone;
    private int result;

    /**
     * The target zone is zone meter units either side of the middle; it grows with player 1's
     * stamina over player 2's, from 0 to 256 of the 1000 each side, and is 128 when they are even.
     */
    public void setTracks( FightController left, FightController right )
    {
        leftBox = left;
        rightBox = right;
        // Worked example: stamina 4096 against 1000 gives (4096 + 3096) / 32 = 224 units each side
        // of the middle.
        zone = ( 4096 + left.stamina - right.stamina ) / 32;
    }

    public void update( int time )
    {
        timer += time;

        switch( state )
        {
        case 0:
            // The marker sweeps between -1000 and 1000 at 3 units per ms; no press within 3000 ms
            // fails the pin.
            pos += dir * time * 3;
            // pos can pass 1000 by up to one step before it turns back, which is 150 units in a 50
            // ms frame.
            if( pos > 1000 )
                dir = -1;
            if( pos < -1000 )
                dir = 1;
            if( timer >= 3000 )
            {
                state = 1;
                // timer restarts here so that the 500 ms blink of state 1 is counted from the
                // moment the marker stops.
                timer = 0;
                result = 1;
            }
            break;

        case 1:
            // The marker blinks where it stopped for 500 ms before the result is reported.
            if( timer >= 500 )
                owner.onPinChoice( result );
            break;
        }
    }

    public void paint( GameResources g )
    {
        // The meter is centred over the fighters; 1000 meter units are 40 pixels.
        int x = owner.worldToScreen( ( leftBox.worldX + rightBox.worldX ) / 2 );
        g.setDrawColor( 0 );
        g.fillRect( x - 42, 66, 84, 8 );
        g.setDrawColor( 65280 );
        // Worked example: an even zone of 128 is drawn 5 pixels either side of the middle (128 *
        // 40 / 1000), 10 pixels wide.
        g.fillRect( x - zone * 40 / 1000, 68, zone * 80 / 1000, 4 );
        // After the stop, the marker is shown for 100 ms and hidden for 100 ms, in turn.
        if( state == 0 || timer / 100 % 2 == 0 )
            g.drawObject( 33, x + pos * 40 / 1000, 70, Graphics.HCENTER | Graphics.VCENTER );
    }

    public void release()
    {
        super.release();
        leftBox = null;
        rightBox = null;
        GameResources.purgeCache( 33 );
    }

    public void onKeyReleased( int key ) {}

    // The fighters are held in the grab, so the AI waits.
    public boolean isBusy() { return false; }

    public void onKeyPressed( int key )
    {
        // Once the marker has stopped, further presses cannot overwrite the result.
        if( state != 0 ) return;

        switch( key )
        {
        case -5:
        case 103:
            // Pressing fire stops the marker; inside the zone the pin holds (0), outside it fails (1).
            state = 1;
            timer = 0;
            // A marker exactly on the zone's edge still counts as inside.
            result = ( BattleScreen.abs( pos ) <= zone ? 0 : 1 );
            GameResources.playEffect( 16, false );
            break;
        }
    }

    public void reset()
    {
        state = 0;
        timer = 0;
        // Each run starts at the left end, moving right.
        pos = -1000;
        dir = 1;
    }
}
