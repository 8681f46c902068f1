import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that repaints on its own thread about every 200 ms. paint() runs the splash
 * steps one per frame, then hands drawing and input over to P.
 */
public class I_2 extends FullCanvas implements Runnable
{
	/*============================================================================*/
	
	public static I_2 I;
	private Display display;
	private Thread thread;
	public static int currentThread;
	public static boolean Z = false;
	public static boolean C = false;
	public static int B = -1, D = -1;
	public static int F;
	private long phaseStart;
	
	private final int modeSplash = 0, modeGame = 1;
	private int state;
	private int step;
	
	private P game;
	public String J; // build info string
	
	/*============================================================================*/
	
	public I_2(Display display)
	{
		this.display = display;
		I = this;
		
		// Stays empty when /build.num is missing. Any read error other than EOF gives "n/a".
		String b = "";
		InputStream is = null;
		try
		{
			is = AppMIDlet.I.getClass().getResourceAsStream("/build.num");
			if (is != null)
			{
				DataInputStream dis = new DataInputStream(is);
				byte c = dis.readByte();
				// Reads only up to the first CR or LF. Each byte becomes one char, so only
				// single-byte text survives intact. Hitting EOF before a line end keeps the bytes
				// read so far.
				while ((c != 0x0A) && (c != 0x0D))
				{
					b += (char)c;
					c = dis.readByte();
				}
			}
		}
		catch (EOFException e)
		{
		}
		catch (Exception e)
		{
			b = "n/a";
		}
		finally
		{
			try { if (is != null) is.close(); } catch (Exception e) { }
		}
		J = "version " + AppMIDlet.I.getAppProperty("MIDlet-Version") + " build " + b;
		
		// start thread
		thread = new Thread(this);
		thread.start();
	}
	
	protected final void pointerPressed(int x, int y)
	{
		// Input is dropped until the splash has finished and the game exists. 1, 2 and 3 mark
		// press, drag and release.
		if (state != modeGame || game == null) return;
		game.pointer(x, y, 1);
	}
	
	protected final void pointerDragged(int x, int y)
	{
		if (state != modeGame || game == null) return;
		game.pointer(x, y, 2);
	}
	
	protected final void pointerReleased(int x, int y)
	{
		if (state != modeGame || game == null) return;
		game.pointer(x, y, 3);
	}
	
	protected final void keyPressed(int a)
	{
		// C also ends the run loop, so keys are ignored once shutdown starts.
		if (state != modeGame || game == null || C) return;
		// Integer.MAX_VALUE means "no game action". It is passed on for non-negative key codes and
		// when getGameAction throws.
		int b = Integer.MAX_VALUE;
		if (a < 0)
		{
			try
			{
				b = getGameAction(a); // may throw exceptions on some devices
			}
			catch (Exception e) { }
		}
		game.keyPressed(a, b);
	}
	
	protected final void keyReleased(int a)
	{
		if (state != modeGame || game == null || C) return;
		int b = Integer.MAX_VALUE;
		if (a < 0)
		{
			try
			{
				b = getGameAction(a); // may throw exceptions on some devices
			}
			catch (Exception e) { }
		}
		game.keyReleased(a, b);
	}
	
	public final void hideNotify()
	{
		// This class sets Z but never clears it.
		Z = true;
	}
	
	public final void run()
	{
		long t = System.currentTimeMillis();
		long u = t;
		
		Thread th = Thread.currentThread();
		while (!C)
		{
			try
			{
				repaint();
				
				long ti = System.currentTimeMillis();
				// F is milliseconds since the loop began, truncated to int. It wraps after about
				// 24.8 days.
				F = (int)(ti - t); // time elapsed since the thread started
				
				// sleep for the remainder of the frame
				long wt = u + 200L - ti; // time left until the next frame
				if (wt > 0)
				{
					// wait() needs this object's monitor.
					synchronized (this)
					{
						wait(wt);
						// Advancing by exactly 200 keeps the schedule from drifting by however
						// long wait() overran.
						u += 200L;
					}
				}
				else
				{
					Thread.yield();
					u = ti + 200L;
				}
			}
			catch (Exception e)
			{
				// A failing frame is only logged and the loop continues.
				System.out.println("paint exception: " + e.getMessage());
			}
		}
		AppMIDlet.I.I(); // tell midlet to stop
	}
	
	public final void paint(Graphics g)
	{
		// Each paint call runs one step, then step++. Steps 0–4 therefore fall on successive
		// frames. Any later step waits until 3000 ms after the splash was drawn, then switches to
		// game mode.
		if (state == modeSplash)
		{
			switch (step)
			{
				default:
				{
					if ((F - phaseStart) < 3000) break;
					// currentThread is incremented after every game frame, so the first frame
					// leaves it at 0.
					currentThread = -1;
					state = modeGame;
				}
				break;
				
				case 0:
				case 1:
				{
					B = getWidth();
					D = getHeight();
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, B, D);
				}
				break;
				
				case 2:
				{
					try
					{
						// load images
						Image imgLogo = Image.createImage("/splash_top.png");
						Image imgMover = Image.createImage("/splash_bottom.png");
						
						// draw label
						String[] text = X.wrap("\n`c0`Web and mobile messaging for everyone everywhere.", B);
						int th = imgLogo.getHeight() + 10 + imgMover.getHeight() + (text.length * X.lineHeight());
						// Centres the block vertically. The offset goes negative when the block is
						// taller than the screen.
						int i = (D - th) >> 1;
						
						g.drawImage(imgLogo, (B - imgLogo.getWidth()) >> 1, i, Graphics.TOP | Graphics.LEFT);
						i += imgLogo.getHeight() + 8;
						g.drawImage(imgMover, (B - imgMover.getWidth()) >> 1, i, Graphics.TOP | Graphics.LEFT);
						i += imgMover.getHeight();
						for (int ii = 0; ii < text.length; ii++)
						{
							i += X.draw(g, text[ii], B >> 1, i, true, false);
						}
					}
					catch (Exception e) { }
					
					// Set even when the images fail, so the 3-second hold always applies.
					phaseStart = F;
				}
				break;
				
				case 3:
				{
					// load resource bundle
					X.loadStrings();
				}
				break;
				
				case 4:
				{
					// start game
					game = new P();
				}
				break;
			}
			step++;
		}
		else
		{
			// draw game
			game.paint(g);
			currentThread++;
		}
	}

	/*============================================================================*/
}
