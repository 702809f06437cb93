/*
 * Configurable full-screen splash canvas: a white background, one anchored image and any number of
 * anchored text lines in a single font. It is shown for a set delay, then the display switches to
 * the screen passed to the constructor. Callers configure it with setImagePosition, addText,
 * setFont and setDelay, then call start(). A worker thread running run() requests a repaint, waits
 * and hands over; stop() clears the thread field, which ends the loop.
 */
import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashScreen extends FullCanvas implements Runnable
{
	private Display display = null;
	private Displayable nextDisplayable = null;
	
	private Image image = null;
	private int x, y;
	private int anchor;
	
	/**
	 * Parallel lists: element i of texts, xs, ys and anchors together describe one line, so
	 * addText must append to all four.
	 */
	private Vector texts = new Vector();
	private Vector xs = new Vector();
	private Vector ys = new Vector();
	private Vector anchors = new Vector();

		/**
		 * The default pause is 2000 ms; setDelay changes it and should be called before start().
		 */
		private int delayMs = 2000;
		private Font font;
				
		private volatile Thread thread = null;

		public SplashScreen(Displayable nextDisplayable, Display display)
		{
		  super();
			
			this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		
			this.display = display;
			this.nextDisplayable = nextDisplayable;
		}
		
		public void setFont(Font font)
		{
			this.font = font;
		}
				
		public void paint(Graphics g)
		{
			g.setColor(0xffffff);
			
			g.fillRect(0, 0, getWidth(), getHeight());
			
			g.setColor ( 0x000000 );			
			
			g.drawImage(image, x, y, anchor);
			
			g.setFont(font);
			
			int i;			
			for (i = 0; i < texts.size(); i++)
			{
				g.drawString((String) texts.elementAt(i), ((Integer) xs.elementAt(i)).intValue(), ((Integer) ys.elementAt(i)).intValue(), ((Integer) anchors.elementAt(i)).intValue());				
			}
		}
		
		public void start()
		{
			thread = new Thread(this);
	
			thread.start();
		}
		
		
		public void stop()
		{
			thread = null;
		}
		
		public void setDelay(int ms)
		{
			delayMs = ms;
		}
		
		public void setImagePosition(int x, int y, Image image, int anchor)
		{
			this.x = x;
			this.y = y;
			this.image = image;
			this.anchor = anchor; 
		}
		
		public void addText(int x, int y, String text, int anchor)
		{
			xs.addElement(new Integer(x));
			ys.addElement(new Integer(y));
			texts.addElement(text);			
			anchors.addElement(new Integer(anchor));
		}
		
		public void run()
		{
			try
			{				
				Thread currentThread = Thread.currentThread();
				 				
				// Calling stop() inside the body makes this loop run once. If painting took less
				// than delayMs, the thread then waits the full delayMs before showing
				// nextDisplayable. An interrupt exits without switching screens.
				while (currentThread == thread)
				{
					long start = System.currentTimeMillis();
					
					repaint();
					serviceRepaints();
					
					if (System.currentTimeMillis() - start < delayMs)
					{
						synchronized(this)
						{
							wait(delayMs);
						}
					}
					
					stop();
					
					display.setCurrent(nextDisplayable);
				}
			}
			catch (InterruptedException ie)
			{
			}
		}
}
