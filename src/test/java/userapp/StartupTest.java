package userapp;

import static org.junit.Assert.*;

import org.junit.Test;

import vallevel.GameResources;

public class StartupTest extends GameHarness
{
    @Test
    public void theGameStartsOnTheLanguageScreenAndTakesAKey()
    {
        assertEquals(23, screen());
        assertEquals(320, GameResources.screenWidth());
        assertEquals(240, GameResources.screenHeight());

        // The loop runs: the menus' event clock moves between two looks.
        int before = GameState.nextRandomEventTimer;
        sleep(300);
        // The timer counts down, so a lower value 300 ms later shows that frames ran.
        assertTrue(GameState.nextRandomEventTimer < before);

        // Every frame paints: the language screen's frame is drawn, not a blank screen.
        int[] pixels = shot();
        assertEquals(320 * 240, pixels.length);
        // Index 160 * 320 + 160 is row 160, column 160, compared with the corner at index 0.
        assertNotEquals(pixels[0], pixels[160 * 320 + 160]);

        // A press and release of down moves the selection to the second language.
        tap(DOWN);
        tap(FIRE);
        // The second language's code is es.
        assertEquals("es", GameResources.currentLocaleName());
        assertEquals(17, screen());
    }
}
