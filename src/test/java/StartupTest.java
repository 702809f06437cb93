/*
 * Starts the MIDlet and checks that the logo appears within a second, that the main menu follows
 * no sooner than about three seconds after the start, and that the menu holds five entries in a
 * fixed order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartupTest
{
    @Test
    public void showsTheLogoThenTheMainMenu() throws Exception
    {
        Rapids rapids = Emulator.start();
        long started = System.currentTimeMillis();

        assertTrue(Emulator.await(rapids, LogoScreen.class, 1000) instanceof LogoScreen);
        List menu = (List) Emulator.await(rapids, MainMenu.class, 5000);
        assertTrue(System.currentTimeMillis() - started >= 2900);

        String[] items = new String[menu.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = menu.getString(i);
        assertArrayEquals(new String[] {"Start", "Top Score", "Instructions", "About", "Quit"}, items);
    }
}
