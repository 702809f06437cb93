import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts Rapids in this JVM the way MicroEmulator starts it: a 128x128 screen, the application
 * properties from Rapids.jad and a record store kept in memory.
 */
final class Emulator
{
    static Rapids start()
    {
        Headless.main(new String[] {"--resizableDevice", "128", "128", "--propertiesjad", "Rapids.jad",
                "--appclassloader", "system", "--rms", "memory", "Rapids"});
        return (Rapids) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet again in the same emulator, as the phone does the next time. */
    static Rapids startAgain()
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return (Rapids) MIDletBridge.getCurrentMIDlet();
    }

    /** Waits up to ms for the display to show a screen of the given type, and returns what it shows. */
    static Displayable await(Rapids rapids, Class type, long ms) throws InterruptedException
    {
        long end = System.currentTimeMillis() + ms;
        while (!type.isInstance(rapids.display.getCurrent()) && System.currentTimeMillis() < end)
            Thread.sleep(10);
        return rapids.display.getCurrent();
    }
}
