/*
 * Starts a Gateway on a free port, points the program at it and signs ben and cat in through their
 * own GatewayConnections. It then drives the UI to enter ann's accounts on all three networks and
 * sign in. Tests place focus directly with focusOn, work menus with keys, and confirm what ben or
 * cat received with hear. hear pumps their connection until the Rec log holds the exact
 * "type|origin|network|{sorted properties}" line. ben's and cat's connections, their logs and the
 * Network objects are static, so each test depends on what the earlier ones left.
 */
import static org.junit.Assert.*;

import gateway.Gateway;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Adding, deleting and blocking buddies, profiles, nudges, emoticons, quick texts, personal
 * messages and conferences, through the Controller with the gateway stand-in. ann is the program;
 * ben and cat are clients of their own. In name order, each test goes on from the one before.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest extends Phone
{
	/**
	 * Negative codes for the arrows, fire and the soft keys; characters such as '1' are sent as
	 * their own codes.
	 */
	static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * Logs of every event ben's and cat's connections receive.
	 */
	static GatewayConnectionTest.Rec heard = new GatewayConnectionTest.Rec(), catHeard = new GatewayConnectionTest.Rec();
	static GatewayConnection ben, cat;
	/**
	 * Used only to name the network in ben's and cat's calls; the program's own networks are read
	 * through network(k).
	 */
	static Network msn = new Network("MSN", 0, "msn"), yahoo = new Network("Yahoo", 0, "yahoo"), aol = new Network("AOL", 0, "aol");

	@BeforeClass
	public static void up() throws Exception
	{
		// Port 0 lets the gateway pick a free port, which is then read back.
		int port = new Gateway(0).getPort();
		start("Gateway-Socket: socket://localhost:" + port + "\nGateway-HTTP: http://localhost:" + port + "/gw\n");
		// Mode 2 is the socket connection and 1 HTTP polling, as GatewayConnectionTest's relay and
		// polling tests use them.
		ben = new GatewayConnection(2, heard);
		cat = new GatewayConnection(2, catHeard);
		// The last argument is the starting status; 0 shows as online.
		ben.signIn("ben@x.com", "pw", "MSN", 0);
		ben.signIn("ben", "pw", "Yahoo", 0);
		ben.signIn("ben", "pw", "AOL", 0);
		cat.signIn("cat", "pw", "Yahoo", 0);
		String[] users = { "ann@x.com", "ann", "ann" };
		for (int k = 0; k < 3; k++)
		{
			// The first pass ticks MSN, which opens its account screen; later passes move down to
			// the next network and tick it.
			key(k == 0 ? FIRE : DOWN, k == 0 ? FIRE : FIRE, FIRE);
			if (k == 0) key(-1, -1); // back to MSN's username after the first FIRE ticked and opened it
			// MSN's name needs an '@', the others do not.
			type(users[k], "OK");
			key(DOWN, FIRE);
			type("pw", "OK");
			key(LEFT_SOFT);
		}
		// Sign in, then accept the terms shown on the first sign-in.
		key(RIGHT_SOFT, LEFT_SOFT);
		// State 2 is treated as signed in; MSN and AOL must both reach it before any test runs.
		waitFor(() -> network(2) != null && network(2).state == 2 && network(0).state == 2);
	}

	static Network network(int k)
	{
		// Index 0 is MSN, 1 Yahoo and 2 AOL, in the order of the selection screen.
		return ((Network[])get(controller(), "networks"))[k];
	}

	static void hear(GatewayConnection f, GatewayConnectionTest.Rec r, String line)
	{
		// Wraps the interrupt so callers and lambdas need no throws clause.
		try { GatewayConnectionTest.await(f, r, line); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	/** The texts of the left soft key's menu. */
	static String menu()
	{
		String s = "";
		// Joins the data of each entry in the left soft key's menu, with '|' after every one,
		// including the last.
		for (Event g : ((Event[][])get(controller(), "softKeyMenus"))[0]) s += g.data + "|";
		return s;
	}

	static String lines(TabPage page)
	{
		String s = "";
		// The program's thread can add lines while this reads, so the loop holds the list's lock.
		synchronized (page.items)
		{
			for (Object line : page.items) s += ((TextElement)line).text + "|";
		}
		return s;
	}

	static void focusOn(Element a)
	{
		run(() -> controller().setFocus(a));
	}

	@Test
	public void aAddRequestsAnsweredNoThenYes() throws Exception
	{
		// Focus on the AOL row, then ask to sign it out.
		focusOn(network(2).row);
		key(LEFT_SOFT, DOWN, LEFT_SOFT); // Sign out AOL asked; the request comes on top of it
		ben.addBuddy(yahoo, "ann", "");
		// The add request's dialog replaces the sign-out question and takes focus.
		waitFor(() -> "new".equals(dialog()));
		assertEquals("new", focus());
		key(RIGHT_SOFT); // no, to the request
		// Gives the refusal time to be handled before checking that no contact was added.
		Thread.sleep(500);
		assertNull(network(1).findContact("ben"));
		// The sign-out question comes back once the request is answered; declining it keeps AOL
		// signed in.
		assertEquals("signout", dialog());
		key(RIGHT_SOFT);
		assertEquals(2, network(2).state);
		ben.addBuddy(yahoo, "ann", "");
		ben.addBuddy(msn, "ann@x.com", "");
		ben.addBuddy(aol, "ann", "");
		cat.addBuddy(yahoo, "ann", "");
		// Four requests arrive, one dialog at a time, and each is accepted.
		for (int k = 0; k < 4; k++)
		{
			waitFor(() -> "new".equals(dialog()));
			key(LEFT_SOFT);
		}
		waitFor(() -> network(1).findContact("cat") != null && network(0).findContact("ben@x.com") != null && network(2).findContact("ben") != null);
		// ben's Yahoo side hears ann added to the Buddies group.
		hear(ben, heard, "2|ben|Yahoo|{action=add, blocked=false, group=Buddies, screen=ann, status=online, user=ann}");
	}

	@Test
	public void bAddBuddyChecksTheIdAndOffersGroups() throws Exception
	{
		focusOn(network(0).row);
		key(LEFT_SOFT, LEFT_SOFT); // Options > Add buddy on MSN
		assertEquals(9, screen());
		assertNull(softKeys()[0]); // no Add while the id is empty
		// No group choice is offered on MSN.
		assertFalse(element(9, "buddygroup").visible);
		key(FIRE);
		type("dan", "OK");
		assertEquals("Add", softKeys()[0]);
		// "dan" lacks the '@' an MSN id needs.
		key(LEFT_SOFT);
		assertEquals("invalidbuddy", dialog());
		// Close the dialog, then cancel back to the contact list.
		key(LEFT_SOFT, RIGHT_SOFT);
		assertEquals(4, screen());

		focusOn(network(1).row);
		key(LEFT_SOFT, LEFT_SOFT); // on Yahoo: its group is offered
		assertTrue(element(9, "buddygroup").visible);
		// Yahoo offers its groups, starting with Buddies from the accepted request.
		assertEquals("Buddies", ((ChoiceField)element(9, "buddygroup")).display.text);
		key(FIRE);
		type("dan", "OK");
		key(LEFT_SOFT);
		// Rejected by the gateway, so the error arrives as a dialog.
		waitFor(() -> "error".equals(dialog())); // the gateway knows no dan
		key(LEFT_SOFT);
	}

	@Test
	public void cMenusFollowNetworkAndState() throws Exception
	{
		focusOn(network(1).findContact("ben").row);
		// Start conference shows for Yahoo and AOL contacts, and Block for MSN and AOL; a network
		// row has neither.
		assertEquals("View profile|Start conference|Add buddy|Delete|Settings|Quit|", menu());
		focusOn(network(0).findContact("ben@x.com").row);
		assertEquals("View profile|Add buddy|Block|Delete|Settings|Quit|", menu());
		focusOn(network(2).findContact("ben").row);
		assertEquals("View profile|Start conference|Add buddy|Block|Delete|Settings|Quit|", menu());
		focusOn(network(2).row);
		assertEquals("Add buddy|Sign out AOL|Settings|Quit|", menu());
	}

	@Test
	public void cShowByIdNamesMsnRowsByTheirIds() throws Exception
	{
		Contact b = network(0).findContact("ben@x.com");
		// The nickname shows as the row text while rows are shown by name.
		ben.setNickname(msn, "Benny");
		waitFor(() -> "Benny".equals(b.row.text));
		focusOn(b.row);
		key(RIGHT_SOFT, DOWN, FIRE, RIGHT_SOFT); // Settings: show by id
		assertEquals("ben@x.com", b.row.text);
		key(RIGHT_SOFT);
		focusOn(element(7, "showby"));
		key(FIRE, UP); // by name again
		Thread.sleep(500); // painted: Settings open at the top again
		key(RIGHT_SOFT);
		assertEquals("Benny", b.row.text);
	}

	@Test
	public void dBlockProfileAndDelete() throws Exception
	{
		// The test before this one has already restored show-by-name.
		Contact b = network(0).findContact("ben@x.com");
		focusOn(b.row);
		// Blocking greys the row and adds the delete image to its prefix, and Unblock takes
		// Block's place in the menu.
		key(LEFT_SOFT, DOWN, DOWN, LEFT_SOFT); // Block
		assertTrue(b.blocked);
		assertEquals(0x808080, b.row.colour);
		assertTrue(b.row.prefix.indexOf("`idelete`") >= 0);
		assertTrue(menu().indexOf("Unblock") >= 0);
		// ben sees ann as offline once blocked.
		hear(ben, heard, "2|ben@x.com|MSN|{action=update, screen=ann@x.com, status=offline, user=ann@x.com}");
		key(LEFT_SOFT, DOWN, DOWN, LEFT_SOFT); // Unblock
		assertFalse(b.blocked);

		// View profile opens screen 11, whose text holds the id on its own line and the status.
		key(LEFT_SOFT, LEFT_SOFT); // View profile
		assertEquals(11, screen());
		String text = ((TextElement)element(11, "scroll")).text;
		assertTrue(text.indexOf("ben@x.com\n") > 0 && text.indexOf("Online") > 0);
		key(RIGHT_SOFT);
		assertEquals(4, screen());

		// Delete asks first; on Yes the contact goes locally and ben hears the deletion.
		key(LEFT_SOFT, DOWN, DOWN, DOWN, LEFT_SOFT); // Delete
		assertEquals("delete", dialog());
		key(LEFT_SOFT);
		assertNull(network(0).findContact("ben@x.com"));
		hear(ben, heard, "2|ben@x.com|MSN|{action=del, user=ann@x.com}");
	}

	@Test
	public void eNudgesEmoticonsAndQuickTexts() throws Exception
	{
		focusOn(network(1).findContact("ben").row);
		// FIRE on a contact opens the text box for a chat with it.
		key(FIRE);
		// Types "a", then opens the emoticon chooser on screen 6.
		type("a", "Emoticons");
		assertEquals(6, screen());
		key(RIGHT, FIRE); // the Yahoo set's second, ":("
		// null leaves the text as it is.
		type(null, "Quick text");
		assertEquals(10, screen());
		key(LEFT_SOFT); // "Hi!"
		type(null, "Send");
		// The sent message joins the typed text, the emoticon and the quick text in that order.
		hear(ben, heard, "3|ben|Yahoo|{from=ann, msg=a:(Hi!}");

		key(LEFT_SOFT, DOWN, LEFT_SOFT); // Options > Send nudge
		Tabs tabs = (Tabs)get(controller(), "tabs");
		// The sender's own tab records the nudge as its last line.
		waitFor(() -> "You sent a nudge.".equals(((TextElement)tabs.current.items.lastElement()).text));
		// Type 12 is the nudge.
		hear(ben, heard, "12|ben|Yahoo|{from=ann}");
		ben.nudge(new Room("ann", yahoo, "ann"));
		waitFor(() -> "ben sent a nudge.".equals(((TextElement)tabs.current.items.lastElement()).text));

		key(LEFT_SOFT, DOWN, DOWN, LEFT_SOFT, FIRE); // Options > Emoticons: sent at once
		hear(ben, heard, "3|ben|Yahoo|{from=ann, msg=:)}");
		// Quick text, like emoticons, sends straight away from the menu.
		key(LEFT_SOFT, DOWN, DOWN, DOWN, LEFT_SOFT, FIRE); // Options > Quick text
		hear(ben, heard, "3|ben|Yahoo|{from=ann, msg=Hi!}");
	}

	@Test
	public void eSameIdOnAnotherNetworkGetsAChatOfItsOwn() throws Exception
	{
		key('1'); // the Yahoo chat with ben stays open
		focusOn(network(2).findContact("ben").row);
		// AOL's ben, though his id matches the Yahoo ben's, opens a text box bound to AOL.
		key(FIRE); // AOL's ben: the text box for a new AOL chat
		type(null, "Cancel");
		assertSame(network(2), ((ChatTextBox)get(controller(), "textBox")).network);
	}

	@Test
	public void fPersonalMessagesShowAsTitles() throws Exception
	{
		// A contact's personal message becomes the title when its row or its chat tab has focus.
		ben.setPersonalMessage(yahoo, "at work");
		waitFor(() -> "at work".equals(network(1).findContact("ben").personalMessage));
		key('1');
		focusOn(network(1).findContact("ben").row);
		assertEquals("at work", get(controller(), "title"));
		key(RIGHT); // the chat tab with ben
		assertEquals("at work", get(controller(), "title"));

		key('1');
		focusOn(network(1).findContact("ben").row);
		// Settings, fifth field: the nickname, then the personal message below it; closing
		// Settings sends both.
		key(RIGHT_SOFT, DOWN, DOWN, DOWN, DOWN, FIRE);
		type("Annie", "OK");
		key(DOWN, FIRE);
		type("busy day", "OK");
		key(RIGHT_SOFT);
		waitFor(() -> "busy day".equals(get(controller(), "personalMessage")));
		focusOn(network(0).row);
		// On a network row the title is the nickname and personal message joined by " - ".
		assertEquals("Annie - busy day", get(controller(), "title"));
	}

	@Test
	public void gConferenceWithInvitesJoinsAndParticipants() throws Exception
	{
		focusOn(network(1).findContact("ben").row);
		// Options, Start conference opens screen 12 listing the Yahoo contacts.
		key(LEFT_SOFT, DOWN, LEFT_SOFT); // Start conference
		assertEquals(12, screen());
		Element list = ((Screen[])get(controller(), "screens"))[12].root;
		assertEquals(2, list.items.size()); // ben (chosen) and cat
		for (Object box : list.items)
		{
			// Only the contact the conference was started from is ticked; focus goes to the other
			// box so FIRE ticks it.
			assertEquals(((CheckBox)box).data == network(1).findContact("ben"), ((CheckBox)box).checked);
			if (!((CheckBox)box).checked) focusOn((Element)box);
		}
		key(FIRE, LEFT_SOFT); // cat too, Invite
		Tabs tabs = (Tabs)get(controller(), "tabs");
		String id = ((Contact)((CheckBox)list.items.firstElement()).data).id + "-1"; // the first invited and a count
		assertEquals(id, ((Room)tabs.current.room).recipient);
		// Each invited client receives a type 17 invitation carrying the room id.
		hear(ben, heard, "17|ben|Yahoo|{msg=Join my conference, room=" + id + ", user=ann}");
		hear(cat, catHeard, "17|cat|Yahoo|{msg=Join my conference, room=" + id + ", user=ann}");
		ben.acceptInvitation(yahoo, id);
		cat.acceptInvitation(yahoo, id);
		waitFor(() -> lines(tabs.current).indexOf("ben joined the room.|") > 0 && lines(tabs.current).indexOf("cat joined the room.|") > 0);

		assertTrue(menu().indexOf("View participants") > 0);
		// View participants swaps the page's items for the room's participant view.
		key(LEFT_SOFT, DOWN, DOWN, DOWN, DOWN, LEFT_SOFT);
		assertSame(((Room)tabs.current.room).participantsView, tabs.current.items);
		String view = lines(tabs.current);
		// Each participant's name stands on a line of its own in the view text.
		assertTrue(view.indexOf("\nben\n") > 0 && view.indexOf("\ncat\n") > 0);
		Thread.sleep(500); // painted
		// Closing the view brings the room's lines back, with focus on one of them.
		key(RIGHT_SOFT);
		assertSame(((Room)tabs.current.room).lines, tabs.current.items);
		assertTrue(tabs.current.items.contains(controller().focus)); // focus back on a line

		// A Room built only to address the conference by its id.
		Room room = new Room("ann", yahoo, "");
		room.id = id;
		cat.closeChat(room);
		waitFor(() -> lines(tabs.current).endsWith("cat left the room.|"));
		for (int k = 0; k < 31; k++) ben.sendMessage(room, "line " + k);
		waitFor(() -> "line 30".equals(((TextElement)((Room)tabs.current.room).lines.lastElement()).text));
		assertEquals(30, ((Room)tabs.current.room).lines.size()); // the oldest go
	}

	@Test
	public void hLateLinesOfASignedOutOrCancelledNetworkAreDropped() throws Exception
	{
		// Lines the connection has read but the program has not yet handled.
		GatewayConnection connection = (GatewayConnection)get(controller(), "connection");
		Tabs tabs = (Tabs)get(controller(), "tabs");
		int pages = tabs.pages.size();
		key('1');
		focusOn(network(2).row);
		key(LEFT_SOFT, DOWN, LEFT_SOFT); // Sign out AOL
		assertEquals("signout", dialog());
		run(() -> { // Yes, with a line from ben not yet read
			ben.sendMessage(new Room("ann", aol, "ann"), "late");
			// Waits until ben's line is queued but unread, then confirms the sign-out at once.
			waitFor(() -> connection.received.toString().indexOf("late") > 0);
			MainCanvas.instance.keyPressed(LEFT_SOFT);
		});
		// Once the queue is drained no chat tab has opened for the late line.
		waitFor(() -> connection.received.isEmpty());
		assertEquals(pages, tabs.pages.size());

		focusOn(network(2).row);
		run(() -> { // Connect, then Cancel before the answer is read
			MainCanvas.instance.keyPressed(FIRE);
			// The queued text "0;ann;AOL" is the gateway's sign-in answer, still unhandled when
			// Cancel is pressed.
			waitFor(() -> connection.received.toString().indexOf("0;ann;AOL") >= 0);
			MainCanvas.instance.keyPressed(RIGHT_SOFT);
		});
		waitFor(() -> connection.received.isEmpty());
		// Cancelling leaves AOL in state 3, the same as after a sign-out.
		assertEquals(3, network(2).state);
	}
}
