/*
 * Measures, draws and wraps one-line text made of runs: strings, Integer colours and ImageStrip
 * images, as Markup splits them. Also serves looked-up texts, cached PNG images and a one-record
 * store per name. Drawing and measuring share the static font. Each draw starts in textColour and
 * colour runs change it for the runs after them. text() returns the key itself until loadStrings
 * has filled the table.
 */
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Text drawing and measuring with markup, the strings bundle, images and the record store.
 */
public class Util
{
	/** colour text starts in */
	public static int textColour = 0x282828;
	/**
	 * Every width is measured with this plain font, including the centring offset when draw is
	 * asked for bold.
	 */
	private static Font font = Font.getDefaultFont();
	/**
	 * Keyed by the name exactly as passed, so "logo" and "/logo" are cached as separate entries.
	 */
	private static Hashtable images = new Hashtable();
	/**
	 * Filled only by loadStrings; keys are stored untrimmed and values trimmed.
	 */
	private static Hashtable strings = new Hashtable();

	public static int lineHeight()
	{
		// The 2 extra pixels pair with the y + 1 used when drawing, leaving one pixel above and
		// below the text.
		return font.getHeight() + 2;
	}

	public static int width(String markup)
	{
		return width(new Markup(markup).runs(false));
	}

	public static int width(Object[] runs)
	{
		int w = 0;
		for (int i = 0; i < runs.length; i++)
		{
			// Colour runs, and any run that is neither text nor an ImageStrip, add no width.
			if (runs[i] instanceof String) w += font.stringWidth((String)runs[i]);
			else if (runs[i] instanceof ImageStrip) w += ((ImageStrip)runs[i]).width();
		}
		return w;
	}

	/**
	 * Draws runs on one line from x, or centred on x; bold draws the text bold.
	 */
	public static void draw(Graphics g, Object[] runs, int x, int y, boolean centre, boolean bold)
	{
		Font f = bold ? Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize()) : font;
		g.setFont(f);
		g.setColor(textColour);
		// Shifts the start left by half the total width; runs 80 pixels wide centred on 100 start
		// at 60.
		if (centre) x -= width(runs) >> 1;
		for (int i = 0; i < runs.length; i++)
		{
			Object run = runs[i];
			if (run instanceof String)
			{
				// The one-pixel drop matches the padding added in lineHeight.
				g.drawString((String)run, x, y + 1, Graphics.TOP | Graphics.LEFT);
				// Advances by the font actually drawn with, so bold text moves further than
				// width() measured.
				x += f.stringWidth((String)run);
			}
			else if (run instanceof Integer)
			{
				// The colour holds for every later run in this call only; the next call starts
				// again from textColour.
				g.setColor(((Integer)run).intValue());
			}
			else
			{
				// Any run that is not text or a colour is taken to be an image; another type would
				// throw ClassCastException.
				ImageStrip image = (ImageStrip)run;
				// Centres the image vertically in the line: with a line height of 16 and an image
				// 10 high, it is drawn 3 pixels down.
				image.draw(g, x, y + ((lineHeight() - image.height()) >> 1), Graphics.TOP | Graphics.LEFT);
				x += image.width();
			}
		}
	}

	public static int draw(Graphics g, String markup, int x, int y, boolean centre, boolean bold)
	{
		draw(g, new Markup(markup).runs(false), x, y, centre, bold);
		// Returns the height so callers can step y down one line per call.
		return lineHeight();
	}

	/**
	 * Breaks markup into lines no wider than width, at '\n' and between words. A line after a
	 * break starts in the colour the previous one ended in.
	 */
	public static String[] wrap(String markup, int width)
	{
		Vector lines = new Vector();
		// Holds the last colour code seen as markup text; every new line is prefixed with it so
		// the colour carries over breaks.
		String colour = "";
		int start = 0;
		while (true)
		{
			// Each '\n' ends a segment, and each segment is parsed and filled on its own, so a
			// hard break always starts a line.
			int end = markup.indexOf('\n', start);
			// Runs are placed whole, so lines break only between runs.
			Object[] runs = new Markup(markup.substring(start, end < 0 ? markup.length() : end)).runs(true);
			StringBuffer line = new StringBuffer(colour);
			int w = 0;
			for (int i = 0; i < runs.length; i++)
			{
				Object run = runs[i];
				int rw = width(new Object[] { run });
				// The w > 0 test places a run wider than the limit alone on an empty line instead
				// of breaking forever. With width 60, w 40 and a 30-wide run, the line is closed
				// first.
				if (w > 0 && w + rw > width)
				{
					lines.addElement(line.toString());
					line = new StringBuffer(colour);
					w = 0;
				}
				// Colours go back into markup as "`c" plus hex, so 0xff0000 becomes "`cff0000`".
				String text = run instanceof Integer ? "`c" + Integer.toHexString(((Integer)run).intValue()) + "`" : run.toString();
				if (run instanceof Integer) colour = text;
				line.append(text);
				w += rw;
			}
			// Every segment adds at least one line, so "a\n" gives two lines, the second holding
			// only the colour prefix.
			lines.addElement(line.toString());
			if (end < 0) break;
			start = end + 1;
		}
		String[] out = new String[lines.size()];
		lines.copyInto(out);
		return out;
	}

	public static String text(String key)
	{
		String text = (String)strings.get(key);
		// A missing key returns the key itself, which keeps text readable when the bundle failed
		// to load.
		return text == null ? key : text;
	}

	/**
	 * Loads the strings bundle: "key=text" lines in UTF-8.
	 */
	public static void loadStrings()
	{
		try
		{
			// A missing resource makes the reader throw, which lands in the catch below.
			Reader in = new InputStreamReader(Util.class.getResourceAsStream("/strings.txt"), "UTF-8");
			StringBuffer all = new StringBuffer();
			int c;
			while ((c = in.read()) != -1) all.append((char)c);
			in.close();
			String text = all.toString();
			int start = 0;
			while (start < text.length())
			{
				int end = text.indexOf('\n', start);
				if (end < 0) end = text.length();
				// The '=' is searched from the line start, so one found past this line's end means
				// the line has none and is skipped.
				int eq = text.indexOf('=', start);
				// eq > start skips lines with an empty key. Trimming the value drops a trailing
				// '\r' from CRLF files. A repeated key keeps its last value.
				if (eq > start && eq < end) strings.put(text.substring(start, eq), text.substring(eq + 1, end).trim());
				start = end + 1;
			}
		}
		catch (Exception e)
		{
			System.out.println("Unable to read the strings.");
		}
	}

	/**
	 * "/NAME.png", cached; null when it cannot be loaded.
	 */
	public static Image image(String name)
	{
		Image image = (Image)images.get(name);
		// Failed loads are not cached, so a missing image is tried again on every call.
		if (image == null)
		{
			try
			{
				// The leading slash is added only when absent: "logo" loads "/logo.png".
				image = Image.createImage((name.startsWith("/") ? "" : "/") + name + ".png");
				images.put(name, image);
			}
			catch (Exception e)
			{
			}
		}
		return image;
	}

	public static void clearImages()
	{
		images.clear();
	}

	public static void save(String record, byte[] data)
	{
		try
		{
			RecordStore rs = RecordStore.openRecordStore(record, true);
			// Each store keeps one record: the first save adds it, and later saves overwrite
			// record 1.
			if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
			else rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		}
		catch (Exception e)
		{
			// A failed save is only printed; the caller cannot tell it failed.
			System.out.println("Unable to save " + record + ".");
		}
	}

	public static byte[] load(String record) throws Exception
	{
		// false means a missing store throws to the caller instead of being created.
		RecordStore rs = RecordStore.openRecordStore(record, false);
		try
		{
			return rs.getRecord(1);
		}
		finally
		{
			// Closes the store even when reading the record throws.
			rs.closeRecordStore();
		}
	}
}
