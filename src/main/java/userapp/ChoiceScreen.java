/*
 * Shows a two-line prompt over object 34 that slides up when the scene starts, waits for one of
 * two keys, then blinks the chosen icon while sliding back and reports the choice to the owner.
 * The phase field moves from 0 (waiting) to 1 (confirming) on the first accepted key, and timer
 * restarts at each phase.
 */
package userapp;

import javax.microedition.lcdui.Graphics;

import vallevel.GameResources;

class ChoiceScreen extends Scene
{
    private int left;
    private int top;

    private int timer;
    private int selector;
    private int[] icons;
    private int phase;
    private int[] options;
    
    public void update( int time )
    {
        timer += time;
        
        switch( phase )
        {
        case 0:

            // Over the first 500 ms top moves from 140 to 120; at timer 250 it is 140 - 10 = 130.
            top = 140 + -20 * Math.min( timer, 500 ) / 500;

            break;

        case 1:

            top = 120 - -20 * Math.min( timer, 500 ) / 500;
            // The chosen icon toggles every 100 ms between hidden (-1) and object 9.
            icons[ selector ] = ( timer / 100 % 2 == 0 ? -1 : 9 );
            if( timer > 500 )
            {
                // Selector 0 maps to options[0] and any other selector to options[1].
                owner.selectOption( selector == 0 ? options[ 0 ] : options[ 1 ] );
            }

            break;
        }
    }

    public void init( BattleScreen host, int[] opt )
    {
        super.init( host );
        
        options = opt;
        icons = new int[4];
        icons[0] = -1;
        icons[1] = -1;
        icons[2] = -1;
        icons[3] = -1;
        GameResources.loadSprite(34);
        GameResources.loadSprite(9);
    }

    public void reset()
    {
        phase = 0;
        timer = 0;
        top = 140;
        icons[0] = -1;
        icons[1] = -1;
        icons[2] = -1;
        icons[3] = -1;
    }

    public void release()
    {
        icons = null;
        options = null;
        GameResources.purgeCache( 34 );
        GameResources.purgeCache( 9 );
    }

    public void paintOverlay( GameResources g )
    {
        g.drawObject( 34, left, top, Graphics.VCENTER | Graphics.HCENTER );
        int height = GameResources.getObjectHeight(34) / 2;
        // Object 34 is drawn centred at top, so y1 and y2 are its upper and lower edges; string 21
        // sits above and string 22 below.
        int y1 = top - height;
        int y2 = top + height;
        if ( icons[2] >= 0)
        {
            g.drawObjectTransformed( icons[2], left, top, Graphics.TOP | Graphics.HCENTER, 3 );
        }
        if ( icons[0] >= 0)
        {
            g.drawObject( icons[0], left, top, Graphics.BOTTOM | Graphics.HCENTER );
        }
        g.drawString( GameResources.getString(21), left, y1, Graphics.BOTTOM | Graphics.HCENTER );
        g.drawString( GameResources.getString(22), left, y2, Graphics.TOP | Graphics.HCENTER );
    }

    public void paint( GameResources g ) {}

    public void onKeyReleased( int key )
    {
        // Only phase 0 takes keys, so a second key press cannot change the choice.
        if( phase != 0 ) return;
            
        switch( key )
        {
        // These keys select slot 2, which paintOverlay draws below the box, and the next pair
        // selects slot 0, drawn above it.
        case -2:
        case 98:
            selector = 2;
            phase++;
            timer = 0;
            break;

        case -1:
        case 116:
            selector = 0;
            phase++;
            timer = 0;
            break;
        }
    }

    public void onKeyPressed( int key ) {}
    public boolean isBusy() { return false; }
    public void show( int y, int x )
    {
        int center = ( GameCanvas.screenWidth() / 2 );
        left = x;
    }
}
