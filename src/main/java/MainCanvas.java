import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that repaints on its own thread about every 200 ms. paint() runs the splash
 * steps one per frame, then hands drawing and input over to the Controller.
 */
public class MainCanvas extends FullCanvas implements Runnable
{
	/*============================================================================*/
	
	public static MainCanvas instance;
	private Display display;
	private Thread thread;
	public static int frameCount;
	public static boolean hidden = false;
	public static boolean exiting = false;
	public static int width = -1, height = -1;
	public static int time;
	private long phaseStart;
	
	private final int modeSplash = 0, modeRunning = 1;
	private int state;
	private int step;
	
	private Controller controller;
	public String version; // build info string
	
	/*============================================================================*/
	
	public MainCanvas(Display display)
	{
		this.display = display;
		instance = this;
		
		// Stays empty when /build.num is missing. Any read error other than EOF gives "n/a".
		String build = "";
		InputStream is = null;
		try
		{
			is = AppMIDlet.instance.getClass().getResourceAsStream("/build.num");
			if (is != null)
			{
				DataInputStream dis = new DataInputStream(is);
				byte c = dis.readByte();
				// Reads only up to the first CR or LF. Each byte becomes one char, so only
				// single-byte text survives intact. Hitting EOF before a line end keeps the bytes
				// read so far.
				while ((c != 0x0A) && (c != 0x0D))
				{
					build += (char)c;
					c = dis.readByte();
				}
			}
		}
		catch (EOFException e)
		{
		}
		catch (Exception e)
		{
			build = "n/a";
		}
		finally
		{
			try { if (is != null) is.close(); } catch (Exception e) { }
		}
		version = "version " + AppMIDlet.instance.getAppProperty("MIDlet-Version") + " build " + build;
		
		// start thread
		thread = new Thread(this);
		thread.start();
	}
	
	protected final void pointerPressed(int x, int y)
	{
		// Input is dropped until the splash has finished and the controller exists. 1, 2 and 3 mark
		// press, drag and release.
		if (state != modeRunning || controller == null) return;
		controller.pointer(x, y, 1);
	}
	
	protected final void pointerDragged(int x, int y)
	{
		if (state != modeRunning || controller == null) return;
		controller.pointer(x, y, 2);
	}
	
	protected final void pointerReleased(int x, int y)
	{
		if (state != modeRunning || controller == null) return;
		controller.pointer(x, y, 3);
	}
	
	protected final void keyPressed(int keyCode)
	{
		// exiting also ends the run loop, so keys are ignored once shutdown starts.
		if (state != modeRunning || controller == null || exiting) return;
		// Integer.MAX_VALUE means "no game action". It is passed on for non-negative key codes and
		// when getGameAction throws.
		int gameAction = Integer.MAX_VALUE;
		if (keyCode < 0)
		{
			try
			{
				gameAction = getGameAction(keyCode); // may throw exceptions on some devices
			}
			catch (Exception e) { }
		}
		controller.keyPressed(keyCode, gameAction);
	}
	
	protected final void keyReleased(int keyCode)
	{
		if (state != modeRunning || controller == null || exiting) return;
		int gameAction = Integer.MAX_VALUE;
		if (keyCode < 0)
		{
			try
			{
				gameAction = getGameAction(keyCode); // may throw exceptions on some devices
			}
			catch (Exception e) { }
		}
		controller.keyReleased(keyCode, gameAction);
	}
	
	public final void hideNotify()
	{
		// This class sets hidden but never clears it.
		hidden = true;
	}
	
	public final void run()
	{
		long start = System.currentTimeMillis();
		long frameStart = start;
		
		while (!exiting)
		{
			try
			{
				repaint();
				
				long now = System.currentTimeMillis();
				// time is milliseconds since the loop began, truncated to int. It wraps after about
				// 24.8 days.
				time = (int)(now - start); // time elapsed since the thread started
				
				// sleep for the remainder of the frame
				long remaining = frameStart + 200L - now; // time left until the next frame
				if (remaining > 0)
				{
					// wait() needs this object's monitor.
					synchronized (this)
					{
						wait(remaining);
						// Advancing by exactly 200 keeps the schedule from drifting by however
						// long wait() overran.
						frameStart += 200L;
					}
				}
				else
				{
					Thread.yield();
					frameStart = now + 200L;
				}
			}
			catch (Exception e)
			{
				// A failing frame is only logged and the loop continues.
				System.out.println("paint exception: " + e.getMessage());
			}
		}
		AppMIDlet.instance.exit(); // tell midlet to stop
	}
	
	public final void paint(Graphics g)
	{
		// Each paint call runs one step, then step++. Steps 0–4 therefore fall on successive
		// frames. Any later step waits until 3000 ms after the splash was drawn, then switches to
		// running mode.
		if (state == modeSplash)
		{
			switch (step)
			{
				default:
				{
					if ((time - phaseStart) < 3000) break;
					// frameCount is incremented after every frame the controller draws, so the first
					// frame leaves it at 0.
					frameCount = -1;
					state = modeRunning;
				}
				break;
				
				case 0:
				case 1:
				{
					width = getWidth();
					height = getHeight();
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, width, height);
				}
				break;
				
				case 2:
				{
					try
					{
						// load images
						Image imgLogo = Image.createImage("/splash_top.png");
						Image imgBottom = Image.createImage("/splash_bottom.png");
						
						// draw label
						String[] text = Util.wrap("\n`c0`Web and mobile messaging for everyone everywhere.", width);
						int blockHeight = imgLogo.getHeight() + 10 + imgBottom.getHeight() + (text.length * Util.lineHeight());
						// Centres the block vertically. The offset goes negative when the block is
						// taller than the screen.
						int y = (height - blockHeight) >> 1;
						
						g.drawImage(imgLogo, (width - imgLogo.getWidth()) >> 1, y, Graphics.TOP | Graphics.LEFT);
						y += imgLogo.getHeight() + 8;
						g.drawImage(imgBottom, (width - imgBottom.getWidth()) >> 1, y, Graphics.TOP | Graphics.LEFT);
						y += imgBottom.getHeight();
						for (int line = 0; line < text.length; line++)
						{
							y += Util.draw(g, text[line], width >> 1, y, true, false);
						}
					}
					catch (Exception e) { }
					
					// Set even when the images fail, so the 3-second hold always applies.
					phaseStart = time;
				}
				break;
				
				case 3:
				{
					// load resource bundle
					Util.loadStrings();
				}
				break;
				
				case 4:
				{
					// start the controller
					controller = new Controller();
				}
				break;
			}
			step++;
		}
		else
		{
			// the controller draws the frame
			controller.paint(g);
			frameCount++;
		}
	}

	/*============================================================================*/
}
