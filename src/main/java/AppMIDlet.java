import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: shows the canvas, which runs the rest.
 */
public class AppMIDlet extends MIDlet
{
	public static AppMIDlet instance;

	protected final void startApp()
	{
		if (instance != null) return;
		instance = this;
		Display.getDisplay(this).setCurrent(new MainCanvas(Display.getDisplay(this)));
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp(boolean unconditional)
	{
	}

	public final void exit()
	{
		notifyDestroyed();
	}
}
