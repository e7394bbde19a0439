package userapp;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

/**
 * Menu helpers for the tests that play the root menus with device keys.
 */
public abstract class MenuHarness extends GameHarness
{
    /**
     * Root menu screen i (GameState keeps its screens private).
     */
    static GameState child(int i)
    {
        // The index is the screen number that screen() returns, so child(screen()) is the menu on
        // show.
        return ((GameState[]) field(game.root, "children"))[i];
    }

    /**
     * Moves the current menu's cursor down to an option and selects it, as a player does.
     */
    static void choose(int option)
    {
        // Stops after 10 steps, so a cursor that never reaches the option fails the assert below
        // instead of looping forever.
        for(int i = 0; i < 10 && child(screen()).mode != option; i++)
            tap(DOWN);
        assertEquals(option, child(screen()).mode);
        tap(FIRE);
    }

    /**
     * The text a screen shows, its wrapped lines joined by spaces.
     */
    static String text(int screen)
    {
        String[] lines = child(screen).lines;
        return lines == null ? null : String.join(" ", lines);
    }

    static void waitFor(BooleanSupplier condition)
    {
        assertTrue(until(20000, condition));
    }

    /**
     * Leaves a running fight through its pause menu (right soft key, Quit, Yes) and waits for the
     * menus.
     */
    static void quitFight()
    {
        // Three downs reach Quit in the pause menu. UP moves the question from its default No to
        // Yes.
        waitFor(() -> fight() != null);
        settle();
        tap(SOFT_RIGHT);
        tap(DOWN);
        tap(DOWN);
        tap(DOWN);
        tap(FIRE);
        tap(UP);
        tap(FIRE);
        waitFor(() -> fight() == null);
        settle();
    }
}
