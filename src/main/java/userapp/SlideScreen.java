/*
 * Lets the player pick a dash target with a marker that sweeps in front of player 1. After 800 ms
 * of state 0 the sweep range is fixed between one and three units of 4096 ahead of the player and
 * state 2 starts; pressing the confirm key moves to state 3 and hands the marker position to
 * owner.applyDash. Both timing checks read slideTimer, which reset and each state change set back
 * to 0.
 */
package userapp;

import javax.microedition.lcdui.Graphics;

import vallevel.GameResources;

class SlideScreen extends Scene
{
    private int slideState;
    private int slideTimer;

    private int slidePos;
    private int slideDir = 1;
    private int slideMin;
    private int slideMax;
    
    public void update(int time)
    {
        slideTimer += time;
        
        switch(slideState)
        {
        case 0:
            if(slideTimer >= 800)
            {
                slideState = 2;
                slideTimer = 0;
                int margin = owner.getPlayer1().worldX;
                int dir = owner.getPlayer1().getDirection();
                // With worldX 10000 and direction 1 the ends are 14096 and 22288; with direction
                // -1 they are 5904 and -2288, so min and max sort them before the sweep.
                int dist1 = margin + ( dir * 1 ) * 4096;
                int dist2 = margin + ( dir * 3 ) * 4096;
                slideMax = BattleScreen.max(dist1, dist2);
                slideMin = BattleScreen.min(dist1, dist2);
                slidePos = dist1;
                slideDir = 1;
            }
            else if(slideTimer >= 600)
            {
                // Effect 15 plays on each update from 600 ms until the sweep begins.
                GameResources.playEffect( 15, false);
            }
            break;
            
        case 2:
            // Moves a fixed 600 per update whatever the elapsed time, turning back once past an
            // end, so the marker may overshoot by up to one step.
            slidePos += slideDir * 600;
            if(slidePos < slideMin)
                slideDir = 1;
            if(slidePos > slideMax)
                slideDir = -1;
            break;
            
        case 3:
        {
            if(slideTimer >= 1000)
                owner.changeState( 0 );
            break;
        }
        
        default: break;
        }
    }
    
    public void paint(GameResources g)
    {
        switch(slideState)
        {
        case 2:
            g.drawObject(33, owner.worldToScreen(slidePos), 164, Graphics.HCENTER | Graphics.VCENTER);
            break;
        case 3:
            break;
        }
    }
    
    public void release()
    {
        owner = null;
        GameResources.purgeCache( 33 );
    }
    
    public void onKeyReleased(int key)
    {
        switch(key)
        {
        case -2:
        case 98:
            owner.onCancel();
            break;

            
        default:
            // Releasing a direction key within the first 100 ms of state 0 cancels; keys -2 and 98
            // cancel in any state.
            if(slideState == 0 && slideTimer < 100)
                switch(key)
                {
                case -4:
                case -3:
                case 102:
                case 104:
                    owner.onCancel();
                break;
                }
            return;
        }
    }
    
    public void onKeyPressed(int key)
    {
        switch(slideState)
        {
        case 2:
            switch(key)
            {
            case -5:
            case 103:
                // Pressing the confirm key fixes the dash target at the current marker position;
                // the scene returns to state 0 after 1000 ms.
                slideState = 3;
                slideTimer = 0;
                owner.applyDash(0, slidePos);
                GameResources.playEffect(16, false);
                break;
            }
            return;
        }
    }

    public void reset()
    {
        slideState = 0;
        slideTimer = 0;
    }
    
}
