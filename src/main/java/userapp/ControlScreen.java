package userapp;

import vallevel.GameResources;

class ControlScreen extends Scene
{
   
    
    private int holdA;
    private int holdB;
    
    public void update(int time)
    {
        // Both hold timers grow every frame and reset only when a long hold is reported; a short
        // release does not reset them.
        holdA += time;
        holdB += time;
    }
    
    public void paint(GameResources g)
    {
        
    }
    
    public void release()
    {
        owner = null;
    }
    
    public void onKeyReleased(int key)
    {
        switch(key)
        {
        case -5:
        case 103:
            owner.onMidKickPressed();
            break;
            
        case -4:
        case 104:
            owner.releaseVertical();
            break;

        case -3:
        case 102:
            owner.releaseHorizontal();
            break;
            
        case -2:
        case 98:
            owner.onLowKickPressed();
            break;
            
        case -1:
        case 116:
            owner.onHighKickPressed();
            break;
        }
    }
    
    public void onKeyPressed(int key)
    {
        switch(key)
        {
        case -4:
        case 104:
            // Holding for 350 ms or more reports a held move; shorter counts as a roll.
            if(holdA >= 350)
            {
                owner.onForwardHeld();
                holdA = 0;
            }
            else
                owner.onRollBack();
            break;
            
        case -3:
        case 102:
            if(holdB < 350)
            {
                owner.onRollForward();
            }
            else
            {
                owner.onBackHeld();
                holdB = 0;
            }
            break;
        }
    }

}
