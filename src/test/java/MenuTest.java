/*
 * Drives the main menu through Emulator.select and checks what each entry leads to: the Top Score
 * splash, the Instructions and About forms with their Back command, the Quit path that saves
 * scores to the "Score" record store, and the expired mode's shorter list. Each test starts the
 * MIDlet through Emulator, and a later start in the same emulator reads the record store that an
 * earlier one wrote, which the quit test relies on. The helpers items, quits and open turn what
 * the menu or a form shows into plain values for the asserts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The menu's jobs, selected through MainMenu.commandAction as the emulator sends them. */
public class MenuTest
{
    private static String[] items(MainMenu menu)
    {
        // The array is sized from the menu's current entries, so it reflects whichever list
        // setExpired last built.
        String[] items = new String[menu.size()];
        for (int i = 0; i < items.length; i++)
            items[i] = menu.getString(i);
        return items;
    }

    /** Selects the entry and checks that the MIDlet saved its scores and was told to end. */
    private static void quits(Rapids rapids, String entry, long topScore, int topLevel) throws Exception
    {
        // The scores are set directly so that the saved record can be compared with known numbers.
        rapids.topScore = topScore;
        rapids.topLevel = topLevel;
        Emulator.select(rapids.menu, entry);

        assertNotSame(rapids, MIDletBridge.getCurrentMIDlet());
        // Opening with false does not create the store, so this fails if Quit wrote nothing;
        // record 1 is read as a long and then an int, so the score must be saved before the level.
        RecordStore store = RecordStore.openRecordStore("Score", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        // The record's bytes are already in the stream, so the store can be closed before they are
        // read.
        store.closeRecordStore();
        assertEquals(topScore, saved.readLong());
        assertEquals(topLevel, saved.readInt());
    }

    @Test
    public void topScoreShowsTheScoreForTwoSeconds() throws Exception
    {
        Rapids rapids = Emulator.startToMenu();
        rapids.topScore = 4321;
        Emulator.select(rapids.menu, "Top Score");
        // The time is taken right after the selection; the check at the end allows 100 ms of slack
        // under two seconds.
        long shown = System.currentTimeMillis();

        SplashScreen screen = (SplashScreen) Emulator.await(rapids, SplashScreen.class, 1000);
        // The splash screen's lines are read by reflection: the first is the title, the second the
        // score as text.
        Field texts = SplashScreen.class.getDeclaredField("texts");
        texts.setAccessible(true);
        Vector lines = (Vector) texts.get(screen);
        assertEquals("Top Score", lines.elementAt(0));
        assertEquals("4321", lines.elementAt(1));
        // The menu that comes back is the same object, not a new list.
        assertSame(rapids.menu, Emulator.await(rapids, MainMenu.class, 3000));
        assertTrue(System.currentTimeMillis() - shown >= 1900);
    }

    /** Selects a menu entry that opens a form, and returns the form's title and texts. */
    private static String[] open(Rapids rapids, String entry) throws Exception
    {
        Emulator.select(rapids.menu, entry);
        Form form = (Form) Emulator.await(rapids, Form.class, 1000);
        // Slot 0 holds the title, so the array has one slot more than the form has items; every
        // item is cast to StringItem.
        String[] shown = new String[form.size() + 1];
        shown[0] = form.getTitle();
        for (int i = 0; i < form.size(); i++)
            shown[i + 1] = ((StringItem) form.get(i)).getText();
        // The Back command goes to the menu's commandAction with the form as the source, because
        // the menu handles the form's commands.
        rapids.menu.commandAction(rapids.menu.backCommand, form);
        assertSame("Back returns to the menu", rapids.menu, Emulator.await(rapids, MainMenu.class, 1000));
        return shown;
    }

    @Test
    public void instructionsAndBack() throws Exception
    {
        String[] form = open(Emulator.startToMenu(), "Instructions");
        assertEquals("Instructions", form[0]);
        assertTrue(form[1].startsWith("As you ride down the river"));
    }

    @Test
    public void aboutShowsNameVersionAndTheNonCommercialNotice() throws Exception
    {
        String[] form = open(Emulator.startToMenu(), "About");
        assertEquals("About", form[0]);
        assertEquals("Rapids (1.0.0)\n", form[1]);
        // A result above 0 requires the notice to follow other text rather than open the item.
        assertTrue(form[2].indexOf("For non-commercial use only") > 0);
    }

    @Test
    public void quitSavesTheTopScoreForTheNextStart() throws Exception
    {
        // A first start, with no store, creates it and starts from 0.
        Emulator.start();
        // Deleting throws when no store exists yet, which is already the state the test wants, so
        // that exception is ignored.
        try
        {
            RecordStore.deleteRecordStore("Score");
        }
        catch (Exception noStoreYet)
        {
        }
        // This start finds no store, so it begins from a top score of 0 and creates the store with
        // one record.
        Rapids rapids = Emulator.startToMenu();
        assertEquals(0, rapids.topScore);
        RecordStore store = RecordStore.openRecordStore("Score", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        quits(rapids, "Quit", 2500, 4);

        // The next start in the same emulator must read back the 2500 and 4 that Quit saved.
        rapids = Emulator.startToMenu();
        assertEquals(2500, rapids.topScore);
        assertEquals(4, rapids.topLevel);
    }

    @Test
    public void expiredModeOffersOnlyExpiredAndQuit() throws Exception
    {
        Rapids rapids = Emulator.startToMenu();
        // Expired mode replaces the five entries with two.
        rapids.menu.setExpired(true);
        assertArrayEquals(new String[] {"Expired", "Quit"}, items(rapids.menu));

        // Selecting Expired leaves the menu showing and the MIDlet current, unlike Quit.
        Emulator.select(rapids.menu, "Expired");
        assertSame(rapids.menu, Emulator.await(rapids, MainMenu.class, 1000));
        assertSame(rapids, MIDletBridge.getCurrentMIDlet());

        rapids.menu.setExpired(false);
        assertArrayEquals(new String[] {"Start", "Top Score", "Instructions", "About", "Quit"}, items(rapids.menu));

        rapids.menu.setExpired(true);
        // Quit still saves the scores from the expired list.
        quits(rapids, "Quit", 900, 2);
    }
}
