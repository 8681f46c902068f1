/*
 * Drives the whole program through Phone's helpers: key and tap send input, type fills the text
 * box and presses a command, and screen, focus, dialog, softKeys, element and get read state back,
 * partly by reflection on private fields. Before each test the saved settings are deleted and the
 * MIDlet restarted, so every test begins as a first run on the network selection screen. The three
 * rules tests bypass the UI and check the XML classes, wrapping and markup, and tree row ordering
 * directly.
 */
import static org.junit.Assert.*;

import java.io.StringReader;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What works without a connection, run through the Controller of the running MIDlet. No gateway
 * listens on the configured port. The quit test ends the MIDlet, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppTest extends Phone
{
	/**
	 * Negative key codes sent through key() for the arrows, fire and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	/**
	 * Runs once: the string is the descriptor text the MIDlet reads its gateway addresses from.
	 */
	@BeforeClass
	public static void up() throws Exception
	{
		start("Gateway-Socket: socket://localhost:1\nGateway-HTTP: http://localhost:1/gw\n");
	}

	@Before
	public void fresh()
	{
		// No stored settings may leak between tests; a missing store throws, which is ignored.
		try { RecordStore.deleteRecordStore("settings"); } catch (Exception e) { }
		// Restarting after the delete makes the program start without saved settings.
		restart();
	}

	@Test
	public void startShowsTheSplashThenTheNetworkSelection()
	{
		// The splash phase must have lasted at least 3000 ms by the canvas clock before screen 0
		// shows.
		assertTrue(MainCanvas.time - (Long)get(MainCanvas.instance, "phaseStart") >= 3000);
		assertEquals(0, screen());
		assertEquals("Select networks", get(controller(), "title"));
		assertArrayEquals(new String[] { "Options", "Select", "Quit" }, softKeys());
	}

	@Test
	public void keysAndTapsMoveTheFocusAndWorkTheSoftKeys()
	{
		assertEquals("MSN", focus());
		key(UP);
		assertEquals("status", focus()); // wraps; the socket box is hidden
		key(DOWN, DOWN);
		assertEquals("Yahoo", focus());
		// Options opens a dialog that dialog() reports as the empty string, with Select and Cancel
		// as its soft keys.
		key(LEFT_SOFT);
		assertEquals("", dialog());
		assertArrayEquals(new String[] { "Select", null, "Cancel" }, softKeys());
		key(RIGHT_SOFT);
		assertNull(dialog());
		// Taps in the bottom corners act as the left and right soft keys.
		tap(5, MainCanvas.height - 3);
		assertEquals("", dialog());
		tap(MainCanvas.width - 5, MainCanvas.height - 3);
		assertNull(dialog());
		Element aol = element(0, "AOL");
		// Screen position is the container's y plus the element's own y; +3 lands inside the row.
		tap(10, aol.container.y + aol.y + 3);
		assertTrue(((CheckBox)aol).checked);
		assertEquals(3, screen()); // AOL has no account yet
	}

	@Test
	public void accountDetailsAreCheckedBeforeTheyCount() throws Exception
	{
		// FIRE on MSN tries to tick it, and with no details yet opens the account screen with the
		// domain prefilled.
		key(FIRE);
		assertEquals(1, screen());
		assertEquals("@hotmail.com", ((EditField)element(1, "username")).getValue());
		key(RIGHT_SOFT);
		assertEquals(0, screen()); // cancelled: still without details, so unticked
		assertFalse(((CheckBox)element(0, "MSN")).checked);

		key(LEFT_SOFT, LEFT_SOFT); // Options, Edit account
		assertEquals(1, screen());
		key(FIRE);
		// type enters the text into the text box, then presses the named command.
		type("bob", "OK");
		key(DOWN, FIRE);
		type("secret", "OK");
		// The password shows masked, one '*' per character.
		assertEquals("******", ((EditField)element(1, "password")).display.text);
		key(LEFT_SOFT);
		assertEquals("details", dialog()); // no '@' in an MSN name
		key(LEFT_SOFT);
		assertEquals(0, screen());

		key(FIRE, UP, FIRE); // the account screen keeps its focus
		type("bob@example.com", "OK");
		key(DOWN, FIRE);
		// An empty password is rejected like a bad name.
		type("", "OK");
		key(LEFT_SOFT);
		assertEquals("details", dialog());
		// Closes the dialog and edits the password field, which still has focus.
		key(RIGHT_SOFT, FIRE);
		type("secret", "OK");
		key(LEFT_SOFT);
		assertEquals(0, screen());
		assertEquals("Quit", softKeys()[2]); // nothing ticked
		key(FIRE); // complete details: ticked without the account screen
		assertEquals(0, screen());
		assertEquals("Sign in", softKeys()[2]);
	}

	@Test
	public void theStatusIsChosenOnTheSelectionScreen()
	{
		// UP wraps to the status field, and each FIRE moves it to the next choice: Away, then
		// Busy.
		key(UP, FIRE);
		assertEquals("Away", ((ChoiceField)element(0, "status")).display.text);
		key(FIRE);
		assertEquals("Busy", ((ChoiceField)element(0, "status")).display.text);
	}

	@Test
	public void aboutShowsTheVersionAndBuild()
	{
		// Options, then the second entry, opens About on screen 8.
		key(LEFT_SOFT, DOWN, LEFT_SOFT);
		assertEquals(8, screen());
		assertTrue(((TextElement)element(8, "text")).text.indexOf("version 1.0.0 build 1") >= 0);
		key(RIGHT_SOFT);
		assertEquals(0, screen());
	}

	@Test
	public void firstSignInShowsTheTermsAndSettingsSurviveARestart() throws Exception
	{
		// Down to AOL, tick it, which opens its account screen, then edit the username.
		key(DOWN, DOWN, FIRE, FIRE);
		type("ann", "OK");
		key(DOWN, FIRE);
		type("pw", "OK");
		key(LEFT_SOFT, DOWN, FIRE);
		assertEquals("Away", ((ChoiceField)element(0, "status")).display.text);
		key(RIGHT_SOFT);
		// The first sign-in shows the terms on screen 14; declining returns to selection.
		assertEquals(14, screen());
		key(RIGHT_SOFT);
		assertEquals(0, screen());
		key(RIGHT_SOFT, LEFT_SOFT); // sign in, accept the terms
		assertEquals(4, screen());
		assertEquals("AOL", focus());
		// The AOL row shows in the contact list once connecting has begun.
		waitFor(() -> ((Element)get(controller(), "contactList")).items.size() > 0);
		key(RIGHT_SOFT); // cancel connecting
		// After cancelling, the right soft key offers Settings again.
		waitFor(() -> "Settings".equals(softKeys()[2]));
		// Settings is screen 7, and four UPs wrap focus round to the sound level.
		key(RIGHT_SOFT, UP, UP, UP, UP);
		assertEquals(7, screen());
		assertEquals("sound", focus());
		key(RIGHT, RIGHT, RIGHT_SOFT); // level 8, close

		// Restarting without deleting settings checks that the account, tick, status and sound
		// level were saved and read back; AOL is index 2 of the accounts.
		restart();
		assertEquals("ann", ((String[][])get(controller(), "accounts"))[2][0]);
		assertTrue(((CheckBox)element(0, "AOL")).checked);
		assertEquals("Away", ((ChoiceField)element(0, "status")).display.text);
		assertEquals(8, ((LevelBar)element(7, "sound")).level);
		key(RIGHT_SOFT);
		assertEquals(4, screen()); // terms already shown
	}

	@Test
	public void zQuitAsksThenSavesAndEnds()
	{
		// Options, third entry: Quit asks with the "exit" dialog, and the right soft key declines
		// it.
		key(LEFT_SOFT, DOWN, DOWN, LEFT_SOFT);
		assertEquals("exit", dialog());
		key(RIGHT_SOFT);
		assertNull(dialog());
		// Asked again and confirmed; a positive exitTime marks the exit as started, and the canvas
		// thread must then stop.
		key(LEFT_SOFT, DOWN, DOWN, LEFT_SOFT, LEFT_SOFT);
		assertTrue((Integer)get(controller(), "exitTime") > 0);
		waitFor(() -> MainCanvas.exiting);
		waitFor(() -> !((Thread)get(MainCanvas.instance, "thread")).isAlive());
	}

	@Test
	public void rulesXmlRoundTrip() throws Exception
	{
		// The attribute holds all five XML special characters and the text holds an '&', so
		// escaping on output and unescaping on parse are both checked.
		I.XmlElement root = new I.XmlElement("settings", null, null);
		I.XmlElement child = new I.XmlElement("password_MSN", null, root);
		child.setAttribute("value", "a<b>&\"c'");
		new I.XmlElement("o", "x & y", root);
		I.XmlElement back = I.XmlParser.parse(new StringReader("<?xml version=\"1.0\"?>" + root));
		assertEquals("a<b>&\"c'", back.child("password_MSN").getAttribute("value"));
		assertEquals("x & y", back.child("o").text);
		assertNull(back.child("missing"));
	}

	@Test
	public void rulesWrapAndMarkup()
	{
		// A red colour code, then words too long for 60 pixels, then a hard break before "nine".
		String[] lines = Util.wrap("`cff0000`one two three four five six seven eight\nnine", 60);
		assertTrue(lines.length > 3);
		// The text after the colour prefix's closing backtick must be exactly "nine", the segment
		// after the '\n'.
		assertEquals("nine", lines[lines.length - 1].substring(lines[lines.length - 1].indexOf('`', 1) + 1));
		for (int k = 0; k < lines.length - 1; k++)
		{
			assertTrue(lines[k].startsWith("`cff0000`")); // the colour goes on over breaks
			// A line may be wider only when it holds a single run too wide to fit, ending in its
			// one space.
			assertTrue(Util.width(lines[k]) <= 60 || lines[k].indexOf(' ') == lines[k].length() - 1);
		}
		// Split as colour 0, text "a ", an image strip whose run prints back as its markup, then
		// "b".
		Object[] runs = new Markup("`c0`a `itree_folded.4/2`b").runs(false);
		assertEquals(Integer.valueOf(0), runs[0]);
		assertEquals("a ", runs[1]);
		assertEquals("`itree_folded.4/2`", runs[2].toString());
		// The colour run adds no width, so the total is the text widths plus the image's width.
		assertEquals(Util.width("a b") + ((ImageStrip)runs[2]).width(), Util.width("`c0`a `itree_folded.4/2`b"));
	}

	@Test
	public void rulesTreeChildOrder()
	{
		// The expected "xabCZ" puts kind 0 first, then the kind 1 rows a, b, C alphabetically
		// regardless of case, then kind 2.
		TreeRow parent = new TreeRow("p", "p", null, null);
		String[] keys = { "b", "Z", "a", "C", "x" };
		int[] kinds = { 1, 2, 1, 1, 0 };
		for (int k = 0; k < keys.length; k++)
		{
			TreeRow row = new TreeRow(keys[k], keys[k], null, null);
			row.kind = kinds[k];
			parent.addChild(row, false);
		}
		String order = "";
		for (int k = 0; k < parent.children.size(); k++) order += ((TreeRow)parent.children.elementAt(k)).name;
		assertEquals("xabCZ", order);
	}
}
