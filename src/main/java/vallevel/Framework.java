/*
 * Runs the MIDlet lifecycle and the game loop thread. state is 0 before the first start, 2 while
 * running, 1 while paused and 3 after shutdown; startApp moves 0 to 2 by starting the loop thread
 * and moves 1 back to 2 on resume. Each loop pass hands elapsed milliseconds to
 * engine.processFrame under the rootScreen lock, repaints, then waits on lock for the delay the
 * engine returns less the time the frame took. Pausing sets pauseTime so the loop waits until
 * startApp or shutdown notifies lock.
 */
package vallevel;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import userapp.GameCanvas;

public final class Framework extends MIDlet implements Runnable
{
    static Display display;
    static RootScreen rootScreen;
    static GameResources engine;
    /**
     * Set by startApp after a resume so that the loop yields instead of waiting.
     */
    private static volatile boolean frameReady;
    /**
     * Shifted forward by each paused span on resume, so elapsed time leaves out pauses.
     */
    private long startTime = -1;
    private long pauseTime = 0;
    private int elapsed;
    static int frameDelay = 13;
    private static final Object lock = new Object();
    private static boolean running = true;
    private static boolean exiting = false;
    private static int state;
    public static Framework instance;
    private static boolean loopStarted = false;

    public static void initPlatform() {}

    void paintEngine( GameResources g )
    {
        if( loopStarted )
            engine.paint( g );
    }

    final void pauseGame( boolean manual )
    {
        synchronized( rootScreen )
        {
            // Only a running game pauses; a nonzero pauseTime makes the loop wait until notified.
            if( 2 == state )
            {
                frameReady = false;
                GameResources.onPauseApp( manual );
                if( engine != null )
                    engine.pause();
                pauseTime = System.currentTimeMillis();
                state = 1;
            }
        }
    }

    static void shutdown()
    {
        synchronized( rootScreen )
        {
            // The state 3 check makes shutdown run once, whether reached through destroyApp or
            // exitApp.
            if( 3 != state )
            {
                exiting = true;
                running = false;
                // A paused loop waits without a deadline; wake it so that it ends.
                synchronized( lock )
                {
                    lock.notify();
                }

                engine.onShutdown();
                GameResources.releaseAll();
                state = 3;
            }
        }
    }

    static void exitApp()
    {
        shutdown();
        instance.notifyDestroyed();
    }

    int getElapsed()
    {
        elapsed = ( int ) ( System.currentTimeMillis() - startTime );
        return elapsed;
    }

    protected final void destroyApp( boolean ucd )
    {
        shutdown();
    }

    protected final void startApp()
    {
        if( 0 != state )
        {
            if( 1 == state )
            {
                state = 2;
                
                GameResources.onStartApp();

                if( engine != null )
                    engine.resume();

                // Paused at 10000 ms and resumed at 13000 ms, startTime moves 3000 later.
                startTime += ( int ) ( System.currentTimeMillis() - pauseTime );
                pauseTime = 0;
                
                frameReady = false;

                if( !frameReady && !exiting )
                {
                    frameReady = true;
                    synchronized( lock )
                    {
                        lock.notify();
                    }
                }
            }
        }
        else
        {
            state = 2;
            startTime = System.currentTimeMillis();
            display.setCurrent( rootScreen );
            new Thread( this ).start();
        }
    }

    public Framework()
    {
        instance = this;
        display = Display.getDisplay( this );
        loopStarted = false;
        rootScreen = new RootScreen();
        rootScreen.attach( this );
        state = 0;
        GameResources.initialize(this);
        engine = new GameCanvas();
    }

    protected final void pauseApp()
    {
        pauseGame( true );
    }

    public void run()
    {
        rootScreen.prepare();
        GameResources.preloadSingle();

        engine.init();
        loopStarted = true;

        try
        {
            while( true )
            {
                int delayTime;

                if( 0 == pauseTime )
                {
                    boolean targetReached = true;

                    int elapsed = getElapsed();

                    frameReady = false;
                    // Frames run under the same lock as pause and shutdown, so those never
                    // interleave with a frame.
                    synchronized( rootScreen )
                    {
                        delayTime = engine.processFrame( elapsed );
                    }
                    
                    if( !exiting )
                        rootScreen.refresh();
                    
                    // Integer.MAX_VALUE means no timed wake; any other delay is cut by the frame's
                    // own duration, so 40 ms requested after a 15 ms frame waits 25, and a 50 ms
                    // frame waits 0.
                    if( Integer.MAX_VALUE != delayTime )
                    {
                        delayTime -= getElapsed() - elapsed;
                        if( delayTime < 0 )
                            delayTime = 0;
                        targetReached = delayTime > -1;
                        frameReady = !targetReached;
                    }
                }
                else
                    delayTime = Integer.MAX_VALUE;

                if( !running )
                    break;
                
                if( !frameReady && ( delayTime > -1 ) )
                {
                    // A zero delay becomes a 1 ms wait, while Integer.MAX_VALUE becomes 0, which
                    // Object.wait treats as waiting until notified.
                    if( 0 != delayTime )
                    {
                        if( Integer.MAX_VALUE == delayTime )
                            delayTime = 0;
                    }
                    else
                        delayTime = 1;

                    synchronized( lock )
                    {
                        lock.wait( delayTime );
                    }
                }
                else
                    Thread.yield();
            }
        }
        catch( Throwable t ) { }
    }
}
