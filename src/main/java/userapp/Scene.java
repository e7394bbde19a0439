package userapp;

import vallevel.GameResources;

/**
 * A sub-screen of the fight. BattleScreen keeps them in screens[] and passes updates, painting and
 * keys to the current one.
 */
abstract class Scene
{
    /**
     * Set by init and cleared by release. A released scene has no owner to report to.
     */
    BattleScreen owner;

    public void init( BattleScreen host )
    {
        owner = host;
    }

    public void release()
    {
        owner = null;
    }

    public abstract void update( int time );

    public abstract void paint( GameResources g );

    /**
     * Painted before the stage foreground and the HUD; paint comes after both.
     */
    public void paintOverlay( GameResources g ) {}

    /**
     * Restarts the scene; changeState calls it when the scene becomes current.
     */
    public void reset() {}

    // A key release in the fight arrives here.
    public abstract void onKeyReleased( int key );

    // A key press in the fight arrives here.
    public abstract void onKeyPressed( int key );

    /**
     * The opponent's AI runs only while the current scene returns true.
     */
    public boolean isBusy()
    {
        // The AI runs by default; a scene that overrides this to return false holds it.
        return true;
    }
}
