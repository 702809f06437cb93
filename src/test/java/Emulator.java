import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts Rapids in this JVM the way MicroEmulator starts it: a 128x128 screen, the application
 * properties from Rapids.jad and a record store kept in memory. A later start runs the MIDlet
 * again in the same emulator, as the phone does the next time, with the same record store.
 */
final class Emulator
{
    private static boolean running;

    static Rapids start()
    {
        if (running)
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        else
            Headless.main(new String[] {"--resizableDevice", "128", "128", "--propertiesjad", "Rapids.jad",
                    "--appclassloader", "system", "--rms", "memory", "Rapids"});
        running = true;
        return (Rapids) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and waits for the main menu that follows the logo. */
    static Rapids startToMenu() throws InterruptedException
    {
        Rapids rapids = start();
        await(rapids, MainMenu.class, 5000);
        return rapids;
    }

    /**
     * Waits up to ms for the display to show a screen of the given type, then for the events
     * already queued (the hidden screen's hideNotify) to run, and returns what it shows.
     */
    static Displayable await(Rapids rapids, Class type, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (!type.isInstance(rapids.display.getCurrent()) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        final CountDownLatch queued = new CountDownLatch(1);
        rapids.display.callSerially(new Runnable()
        {
            public void run()
            {
                queued.countDown();
            }
        });
        queued.await(1, TimeUnit.SECONDS);
        return rapids.display.getCurrent();
    }

    /** Selects the menu entry with that text, as the emulator does on the select key. */
    static void select(MainMenu menu, String item)
    {
        for (int i = 0; i < menu.size(); i++)
            if (menu.getString(i).equals(item))
                menu.setSelectedIndex(i, true);
        menu.commandAction(List.SELECT_COMMAND, menu);
    }
}
