/*
 * Forwards each paint to the framework through one reused GameResources painter, and queues key
 * presses and releases on the shared engine instead of acting on them. The lock keeps painting and
 * queuing from overlapping each other.
 */
package vallevel;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas the MIDlet shows. Painting and key queuing lock on it, as the main loop
 * does around each frame.
 */
final class RootScreen extends Canvas
{
    private Framework framework;
    private final GameResources painter = new GameResources( false, false );

    void attach( Framework owner )
    {
        framework = owner;
    }

    void prepare()
    {
        setFullScreenMode( true );
    }

    void refresh()
    {
        repaint();
        // serviceRepaints blocks until the pending paint has run, so refresh returns only once the
        // screen is drawn.
        serviceRepaints();
    }

    int getScreenWidth()
    {
        return getWidth();
    }

    int getScreenHeight()
    {
        return getHeight();
    }

    protected void paint( Graphics g )
    {
        synchronized( this )
        {
            // The platform's Graphics is valid only during this paint call, so it is set again on
            // every paint.
            painter.setGraphics( g );
            framework.paintEngine( painter );
        }
    }

    protected void keyPressed( int keyCode )
    {
        synchronized( this )
        {
            Framework.engine.queueKeyPressed( keyCode );
        }
    }

    protected void keyReleased( int keyCode )
    {
        synchronized( this )
        {
            Framework.engine.queueKeyReleased( keyCode );
        }
    }
}
