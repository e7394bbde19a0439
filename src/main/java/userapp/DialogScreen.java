/*
 * Plays a short dialog of up to four text entries starting at textId through the left controller,
 * switching the right controller between states 0 and 45, then hands control back with
 * owner.onConfirm. The dialog opens from update once any delay has run out, or from reset when no
 * delay is pending; the confirm key steps it forward.
 */
package userapp;

import vallevel.GameResources;

class DialogScreen extends Scene
{
    private FightController leftBox;
    private FightController rightBox;
    private int charIndex;
    private int textId;
    private int delay;
    private boolean typing;

    /**
     * Counts the delay down by elapsed time, then opens the text once; typing stops update from
     * opening it again.
     */
    public void update( int time )
    {
        if( delay > 0)
            delay -= time;
        else if( !typing )
            showText();
    }

    /**
     * Each call moves to the next entry; an entry that is null or at most one character long is
     * skipped by recursing into the following one. Entries 0 and 2 show as captions with right
     * state 45, entries 1 and 3 as messages with right state 0, and entry 4 ends the dialog; later
     * calls change nothing.
     */
    private void advanceText()
    {
        charIndex++;

        
        rightBox.startState( 0 );
        switch( charIndex )
        {
        default:
            break;
        case 1:
            String s = GameResources.getString( textId + 1 );
            if( s != null && s.length() > 1 )
            {
                leftBox.showMessage( s );
                leftBox.setDuration( 0 );
            }
            else
                advanceText();
            break;

        case 2:
            String s2 = GameResources.getString( textId + 2 );
            if( s2 != null && s2.length() > 1 )
            {
                leftBox.showCaption( s2 );
                leftBox.setDuration( 0 );
                rightBox.startState( 45 );
            }
            else
                advanceText();
            break;

        case 3:
            String s3 = GameResources.getString( textId + 3 );
            if( s3 != null && s3.length() > 1 )
            {
                leftBox.showMessage( s3 );
                leftBox.setDuration( 0 );
            }
            else
                advanceText();
            break;

        case 4:

            leftBox.resetText();
            owner.onConfirm();
            break;
        }
    }
    
    /**
     * Plays effect 17 and shows entry textId as a caption, or moves straight on when that entry is
     * empty.
     */
    public void showText()
    {
        GameResources.playEffect( 17, false );
        typing = true;
        String s = GameResources.getString( textId );
        if( s != null && s.length() > 1 )
        {
            leftBox.showCaption( s );
            leftBox.setDuration( 0 );
            rightBox.startState( 45 );
        }
        else
            advanceText();
    }
    
    public void init( BattleScreen par, FightController left, FightController right, int id, boolean delayed )
    {
        super.init( par );
        leftBox = left;
        rightBox = right;
        charIndex = 0;
        textId = id;
        // A delayed dialog waits 2000 ms before showing text; otherwise delay keeps its previous
        // value.
        if( delayed )
            delay = 2000;
        typing = false;
    }
    
    public void paint( GameResources g )
    {}  // NOP

    public void onKeyPressed( int key )
    {}  // NOP
    
    public void onKeyReleased( int key )
    {
        switch( key )
        {
        case -5:
        case 103:
            advanceText();
            break;
            
        default:
            break;
        }
    }
    
    public void release()
    {
        owner = null;
    }

    public boolean isBusy()
    {
        return false;
    }

    /**
     * Opens the text at once unless a delay from init is still running.
     */
    public void reset()
    {
        if( delay <= 0)
            showText();
    }
}
