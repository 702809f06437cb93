/*
 * Full-screen canvas that draws one image centred at the top and, after a fixed pause, hands
 * control to the application's menu. start() launches a worker thread that runs run(). stop()
 * clears the thread field, which ends that thread's loop.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoScreen extends FullCanvas implements Runnable
{
	private Display display = null;
	private Rapids app = null;
	
	private Image image = null;
	
	private volatile Thread thread = null;

	public LogoScreen(Rapids app, Display display, Image image)
	{
		super();
		
		this.display = display;
		this.app = app;
		this.image = image;
	}
				
	public void paint(Graphics g)
	{				
		g.drawImage(image, getWidth()/2, 0, Graphics.HCENTER | Graphics.TOP);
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
		
	public void run()
	{
		try
		{				
			int ms = 3000;
			
			Thread currentThread = Thread.currentThread();
			 				
			// The loop continues only while the running thread is the one stored in thread.
			// Because stop() is called inside the body, it runs once: paint, wait 3000 ms if
			// painting took less than that, then call app.showMenu(). An interrupt leaves without
			// showing the menu.
			while (currentThread == thread)
			{
				long start = System.currentTimeMillis();
				
				repaint();
				serviceRepaints();
				
				if (System.currentTimeMillis() - start < ms)
				{
					synchronized(this)
					{
						wait(ms);
					}
				}
				
				stop();
				
				app.showMenu();
			}
		}
		catch (InterruptedException ie)
		{
		}
	}
}
