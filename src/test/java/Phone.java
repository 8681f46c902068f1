/*
 * Starts the MIDlet in the headless host on a thread of its own, then drives it from the test
 * thread. Every change to the canvas or controller goes through run(), which queues it on the
 * host's event thread, blocks until it has run and rethrows anything it threw. waitFor polls a
 * condition until a deadline. Private state is read and written by reflection through get and set.
 * start must come first: it returns only once the canvas exists and its state field reads 1.
 */
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host (one per test JVM) and works it as a user does:
 * keys and taps reach the canvas on the host's event thread, between two paints.
 */
class Phone
{
	static void start(String properties) throws Exception
	{
		// The caller's text follows the version line in the same JAD, so it should be made of
		// whole, newline-ended property lines.
		File jad = File.createTempFile("chatwell", ".jad");
		jad.deleteOnExit();
		FileWriter w = new FileWriter(jad);
		w.write("MIDlet-Version: 1.0.0\n" + properties);
		w.close();
		// The host's main runs on its own thread so that start can go on to poll.
		new Thread(() -> Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "AppMIDlet", "--propertiesjad", jad.getPath() })).start();
		waitFor(() -> MainCanvas.instance != null && (Integer)get(MainCanvas.instance, "state") == 1);
	}

	static Controller controller()
	{
		return (Controller)get(MainCanvas.instance, "controller");
	}

	/** A new controller, as at a start: the settings are read again. */
	static void restart()
	{
		run(() -> set(MainCanvas.instance, "controller", new Controller()));
	}

	static void key(int... codes)
	{
		// Each key is a separate run, so the host finishes one before the next is sent.
		for (int c : codes) run(() -> MainCanvas.instance.keyPressed(c));
	}

	static void tap(int x, int y)
	{
		// Press and release are two runs, so the host handles the press before the release reaches
		// it.
		run(() -> MainCanvas.instance.pointerPressed(x, y));
		run(() -> MainCanvas.instance.pointerReleased(x, y));
	}

	/** Types into the phone's text box that is showing (null keeps its text) and chooses its command. */
	static void type(String text, String command) throws Exception
	{
		waitFor(() -> Display.getDisplay(AppMIDlet.instance).getCurrent() instanceof TextBox);
		TextBox box = (TextBox)Display.getDisplay(AppMIDlet.instance).getCurrent();
		// getCommands and getCommandListener are not public on Displayable, hence setAccessible.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object c : (Vector)commands.invoke(box))
		{
			// Labels must match exactly; the first matching command is used.
			if (!((Command)c).getLabel().equals(command)) continue;
			CommandListener l = (CommandListener)listener.invoke(box);
			run(() -> {
				// Setting the text and firing the command happen in one run, so the listener reads
				// the new text.
				if (text != null) box.setString(text);
				l.commandAction((Command)c, box);
			});
			return;
		}
		throw new AssertionError("no command " + command);
	}

	static int screen()
	{
		return (Integer)get(controller(), "currentScreen");
	}

	/** The name of the focused element. */
	static String focus()
	{
		return controller().focus.name;
	}

	static String[] softKeys()
	{
		return (String[])get(controller(), "softKeyLabels");
	}

	/** The top dialog's name, or null. */
	static String dialog()
	{
		Vector popups = (Vector)get(controller(), "popups");
		// The first element of popups is taken as the top dialog.
		return popups.isEmpty() ? null : ((Screen)popups.firstElement()).root.name;
	}

	static Element element(int screen, String name)
	{
		return ((Screen[])get(controller(), "screens"))[screen].root.find(name);
	}

	static void run(Runnable r)
	{
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] thrown = new Throwable[1];
		Display.getDisplay(AppMIDlet.instance).callSerially(() -> {
			try { r.run(); } catch (Throwable t) { thrown[0] = t; } finally { done.countDown(); }
		});
		// Waits at most 15 s. Anything r threw is wrapped and rethrown here on the caller's
		// thread.
		try { if (!done.await(15, TimeUnit.SECONDS)) throw new AssertionError("the host did not run it"); }
		catch (InterruptedException e) { throw new RuntimeException(e); }
		if (thrown[0] != null) throw new RuntimeException(thrown[0]);
	}

	static void waitFor(BooleanSupplier condition)
	{
		// Checks every 50 ms for up to 15000 ms; an interrupt only cuts one sleep short.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(50); } catch (InterruptedException e) { }
		}
	}

	static Object get(Object o, String name)
	{
		// Any failure, such as a missing field, gives null, whereas set throws.
		try { return field(o.getClass(), name).get(o); }
		catch (Exception e) { return null; }
	}

	static void set(Object o, String name, Object value)
	{
		try { field(o.getClass(), name).set(o, value); }
		catch (Exception e) { throw new RuntimeException(e); }
	}

	private static Field field(Class c, String name) throws NoSuchFieldException
	{
		// Walks up the superclasses so that inherited private fields are found; the declaration
		// nearest the object's own class wins.
		for (; c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			}
			catch (NoSuchFieldException e) { }
		}
		throw new NoSuchFieldException(name);
	}
}
