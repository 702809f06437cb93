/*
 * Runs as the MIDlet that owns the display, main menu and game canvas. Top score and level are
 * read from the record store "Score" at construction and written back on exitSelected(). The first
 * startApp() shows a logo screen, and later ones return to the menu. Static helpers read raw
 * 16-bit pixel resources, optionally passing them through a DirectGraphics transform.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class Rapids extends MIDlet
{
    Display display;
    PlayCanvas game;
    /**
     * Offsets of a 16-step loop of radius 8; WAVE_Y[i] equals WAVE_X[i+4].
     */
    static final int[] WAVE_X = {-8, -7, -5, -3, 0, 3, 5, 7, 8, 7, 5, 3, 0, -3, -5, -7};
    static final int[] WAVE_Y = {0, 3, 5, 7, 8, 7, 5, 3, 0, -3, -5, -7, -8, -7, -5, -3};
	MainMenu menu;
    /**
     * getAppProperty returns null when the descriptor lacks the key.
     */
    public String licensee = getAppProperty("Atatio-Licencee-Name");
    public String version = getAppProperty("MIDlet-Version");
    public String appName = getAppProperty("MIDlet-Name");
    private static String TOP_SCORE_KEY = "Top Score";
    private static String TOP_SCORE_LABEL = "Top Score";
	private static String LEVEL_KEY = "Level";

	/**
	 * Persisted as a long then an int by save() and load().
	 */
	long topScore = 0;
	int topLevel = 0;


    /**
     * A failed load is only logged, leaving the top score at 0. The game is created paused, so
     * timer ticks do nothing until the player unpauses.
     */
    public Rapids() {
        try {
            load();
        } catch(Exception e) {
            System.out.println("Error loading: "+e);
        }
		display = Display.getDisplay(this);
		menu = new MainMenu(this, display);
        game = new PlayCanvas(this);
        game.setPaused(true);
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void startApp() {
		// getCurrent() is null only before anything was shown, that is, on the first start.
		if(display.getCurrent() == null)
		{
			Image splashScreen = null;
        	try {
        		splashScreen = Image.createImage("/screen.png");
			} catch(Exception e) {
        		System.out.println("Error: createImage(\"screen.png\") failed. " + e);
			}
			LogoScreen logoScreen = new LogoScreen(this, display, splashScreen);
			display.setCurrent(logoScreen);
			logoScreen.start();		
			splashScreen = null;
			System.gc();
		}
		else
		{
			showMenu();
		}
    }

	public void showMenu()
	{
		Display.getDisplay(this).setCurrent(menu);
	}


    /**
     * Places the trophy at the bottom right with a 5 px margin, with the label and score at the
     * top left, then hands current and the delay to the screen.
     */
    public void showTopScore(Displayable current, int delay)
	{
		Image trophy = null;
		try
		{
			trophy = Image.createImage("/trophy.png");
		}
		catch (Exception e)
		{
			System.out.println("Error: createImage(\"trophy.png\") failed. " + e);
		}


		SplashScreen scoreScreen = new SplashScreen( current, display);
		scoreScreen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE));
		scoreScreen.setImagePosition( scoreScreen.getWidth()-trophy.getWidth() - 5, scoreScreen.getHeight() - trophy.getHeight() - 5, trophy, Graphics.TOP | Graphics.LEFT );
		scoreScreen.addText( 2, 2, TOP_SCORE_LABEL, Graphics.TOP | Graphics.LEFT );
		scoreScreen.addText( 2, 20, topScore+"", Graphics.TOP | Graphics.LEFT );
		scoreScreen.setDelay(delay);
		scoreScreen.start();
		display.setCurrent( scoreScreen );
	}

    /**
     * Saves before quitting; exit() quits without saving.
     */
    public void exitSelected() {
        try {
            save();
        } catch(Exception e) {
            System.out.println("Error saving: "+e);
        }
        destroyApp(false);
        notifyDestroyed();
	}

    protected void pauseApp() {
        if (game != null) game.setPaused(true);
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    /**
     * Fills the whole array with big-endian unsigned 16-bit values; a short resource makes
     * readUnsignedShort throw after the stream is closed.
     */
    public static void loadRaw(short[] array, String name) throws IOException
    {
        InputStream is = name.getClass().getResourceAsStream(name);
        DataInputStream dis = new DataInputStream(is);

        try
        {
            for (int i = 0; i < array.length; i++)
            {
                array[i] = (short)dis.readUnsignedShort();
            }
        }
        finally
        {
            try { dis.close(); } catch(Exception e) {}
        }
        dis = null;
        is = null;
        System.gc();
    }

    /**
     * Draws the raw pixels onto a width x height image with manipulation t and reads them back, so
     * array holds the transformed pixels; it must hold at least width*height entries.
     */
    public static void loadRaw(short[] array, String name, int width, int height, int t) throws IOException
    {
        short[] raw = new short[array.length];
        loadRaw(raw, name);
        DirectGraphics graphics = DirectUtils.getDirectGraphics(DirectUtils.createImage(width, height, 0xffffff).getGraphics());
        graphics.setARGBColor(0xffffff);
        graphics.drawPixels(raw, true, 0, width, 0, 0, width, height, t, DirectGraphics.TYPE_USHORT_4444_ARGB);
        graphics.getPixels(array, 0, width, 0, 0, width, height, DirectGraphics.TYPE_USHORT_4444_ARGB);
        graphics = null;
        System.gc();
    }    

    public static byte[][] createCollisionMask(Image[] images)
    {
   		final int WIDTH = images[0].getWidth(), HEIGHT = images[0].getHeight();
   		// Rows are HEIGHT/8 rounded up; a HEIGHT of 20 gives 3.
   		int cellHeight = HEIGHT/8;
   		if(HEIGHT%8!=0) cellHeight++;
		// the mask rows are allocated but left zero-filled
		byte[][] result = new byte[4*4][WIDTH*cellHeight];
		
		Image temp = Image.createImage(WIDTH, HEIGHT);
		for(int t=0; t<4; t++)
		{
			// t = 0, 1, 2, 3 maps to 0, 270, 180, 90 degrees.
			int transform = t==0?0:(4-t)*90;
			for(int frame=0; frame<4; frame++)
			{
				Graphics g = temp.getGraphics();
				DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
				g.setColor(0xffffff);
				g.fillRect(0, 0, WIDTH, HEIGHT);
				directGraphics.drawImage(images[frame], 0, 0, Graphics.LEFT | Graphics.TOP, transform);
			}
		}
		return result;
    }
    

    /**
     * Writes 12 bytes (long, then int) into record 1 in the same order load() reads them. The
     * store is opened without create, so this depends on load() having created it.
     */
    public synchronized void save() throws IOException, RecordStoreException {
        RecordStore recordstore = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos  = new DataOutputStream(baos);
        try {
			dos.writeLong(topScore);
			dos.writeInt(topLevel);
			byte[] b = baos.toByteArray();
            recordstore = RecordStore.openRecordStore("Score", false);
            recordstore.setRecord(1, b, 0, b.length);
        } finally {
            try { dos.close(); } catch(Exception e) {}
            if (recordstore != null) {
                try { recordstore.closeRecordStore(); } catch(Exception e) {}
            }
        }
    }

    public synchronized void load() throws IOException, RecordStoreException {
        RecordStore recordstore = null;
        DataInputStream dis = null;
        ByteArrayInputStream bais = null;

        try {
            recordstore = RecordStore.openRecordStore("Score", true);
			// An empty store gets a zero-length record so that record id 1 exists for save();
			// getRecord returns null for such a record, which skips the read below.
			if (recordstore.getNumRecords() == 0) {
                byte[] barray = null;
                recordstore.addRecord(barray, 0, 0);
            } else {
                byte[] b = recordstore.getRecord(1);
                if(b != null) {
                    bais  = new ByteArrayInputStream(b);
					dis = new DataInputStream(bais);
					topScore = dis.readLong();
					topLevel = dis.readInt();
				}
			}
		} finally {
            if (dis != null) {
                try { dis.close(); } catch(Exception e) {}
            }
            if (recordstore != null) {
                try { recordstore.closeRecordStore(); } catch(Exception e) {}
            }
        }
    }
}
