package userapp;

import vallevel.GameResources;

class ControlScreen extends Scene
{
   
    
    private int sinceRightWalk;
    private int sinceLeftWalk;
    
    public void update(int time)
    {
        // Both timers grow every frame and reset only when a press starts a walk; a quick second
        // press does not reset them.
        sinceRightWalk += time;
        sinceLeftWalk += time;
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
            owner.playerPunch();
            break;
            
        case -4:
        case 104:
            owner.stopRight();
            break;

        case -3:
        case 102:
            owner.stopLeft();
            break;
            
        case -2:
        case 98:
            owner.playerSlip();
            break;
            
        case -1:
        case 116:
            owner.playerKick();
            break;
        }
    }
    
    public void onKeyPressed(int key)
    {
        switch(key)
        {
        case -4:
        case 104:
            // A press 350 ms or more after the last walk began walks; a sooner one is a double tap.
            if(sinceRightWalk >= 350)
            {
                owner.walkRight();
                sinceRightWalk = 0;
            }
            else
                owner.doubleTapRight();
            break;
            
        case -3:
        case 102:
            if(sinceLeftWalk < 350)
            {
                owner.doubleTapLeft();
            }
            else
            {
                owner.walkLeft();
                sinceLeftWalk = 0;
            }
            break;
        }
    }

}
