import static org.junit.Assert.*;

import gateway.Gateway;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Sign-in, the contact list, chat and sign-out through the Controller and the GatewayConnection,
 * with the gateway stand-in on a free port and a second client (ben, a connection of his own) on
 * it. The tests run in name order: each goes on from where the one before left the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest extends Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	static Gateway gateway;
	static GatewayConnectionTest.Rec heard = new GatewayConnectionTest.Rec();
	static GatewayConnection ben;
	static Network yahoo = new Network("Yahoo", 0, "yahoo");

	@BeforeClass
	public static void up() throws Exception
	{
		gateway = new Gateway(0);
		int port = gateway.getPort();
		start("Gateway-Socket: socket://localhost:" + port + "\nGateway-HTTP: http://localhost:" + port + "/gw\n");
		ben = new GatewayConnection(2, heard);
		ben.signIn("ben", "pw", "Yahoo", 0);
		hear("0|ben|Yahoo|{}");
	}

	static void hear(String line)
	{
		try { GatewayConnectionTest.await(ben, heard, line); } catch (InterruptedException e) { throw new RuntimeException(e); }
	}

	/** Ticks a network, fills its account in and signs in; the terms come first the first time. */
	static void signIn(int downs, String user) throws Exception
	{
		for (int k = 0; k < downs; k++) key(DOWN);
		key(FIRE, FIRE);
		type(user, "OK");
		key(DOWN, FIRE);
		type("pw", "OK");
		key(LEFT_SOFT, RIGHT_SOFT);
		if (screen() == 14) key(LEFT_SOFT);
	}

	static Network network(int k)
	{
		return ((Network[])get(controller(), "networks"))[k];
	}

	static Contact buddy(String id)
	{
		return network(1).findContact(id);
	}

	static ContactTree list()
	{
		return (ContactTree)get(controller(), "contactList");
	}

	@Test
	public void aSignInShowsTheListThatFollowsTheGateway() throws Exception
	{
		signIn(1, "ann");
		assertEquals(4, screen());
		waitFor(() -> network(1).state == 2);
		assertEquals("Yahoo", focus());
		ben.addBuddy(yahoo, "ann", "");
		waitFor(() -> "new".equals(dialog()));
		key(LEFT_SOFT); // yes: each on the other's list
		waitFor(() -> buddy("ben") != null);
		assertEquals("Buddies", ((Group)buddy("ben").row.parent.item).name); // a new group
		assertEquals(0, buddy("ben").getStatus());

		ben.close(false); // ben goes: offline, into "Offline"
		waitFor(() -> buddy("ben").getStatus() == 7);
		assertEquals("__Offline", ((Group)buddy("ben").row.parent.item).id);
		ben = new GatewayConnection(2, heard);
		ben.signIn("ben", "pw", "Yahoo", 1);
		waitFor(() -> buddy("ben").getStatus() == 1);
		assertEquals("Buddies", ((Group)buddy("ben").row.parent.item).name);
		ben.setNickname(yahoo, "Benny"); // renamed
		waitFor(() -> "Benny".equals(buddy("ben").name));

		TreeRow row = network(1).row; // folding: a new branch starts folded
		assertTrue(row.folded);
		key(FIRE);
		assertFalse(row.folded);
		assertEquals("Collapse", softKeys()[1]);
		key(LEFT);
		assertTrue(row.folded);
		key(RIGHT);
		assertFalse(row.folded);
		waitFor(() -> list().items.contains(buddy("ben").row.parent));
		key(DOWN, RIGHT);
		waitFor(() -> list().items.contains(buddy("ben").row));
	}

	@Test
	public void bChatGoesBothWays() throws Exception
	{
		waitFor(() -> list().items.contains(buddy("ben").row));
		run(() -> controller().setFocus(buddy("ben").row));
		key(FIRE);
		type("hi ben", "Send");
		hear("3|ben|Yahoo|{from=ann, msg=hi ben}");
		Tabs tabs = (Tabs)get(controller(), "tabs");
		TabPage chat = tabs.current;
		assertEquals(2, tabs.pages.size());
		waitFor(() -> chat.items.size() == 1);
		assertEquals("hi ben", ((TextElement)chat.items.elementAt(0)).text);
		ben.sendMessage(new Room("ann", yahoo, "ann"), "hi ann");
		waitFor(() -> chat.items.size() == 2);

		key('1'); // to the contacts: a line there marks the chat and stars ben
		assertNotSame(chat, tabs.current);
		ben.sendMessage(new Room("ann", yahoo, "ann"), "still there?");
		waitFor(() -> chat.unread);
		assertTrue(buddy("ben").unread > 0);
		key(RIGHT);
		assertSame(chat, tabs.current);
		assertFalse(chat.unread);
		assertEquals(0, buddy("ben").unread);
		key('1', RIGHT, '1'); // shown once more: the next line stars ben again
		ben.sendMessage(new Room("ann", yahoo, "ann"), "and now?");
		waitFor(() -> buddy("ben").unread > 0);
		key(RIGHT);

		key(LEFT_SOFT, LEFT_SOFT); // Options > Chat
		type("   ", "Send");
		Thread.sleep(600);
		assertEquals(4, chat.items.size()); // blank: not sent
		key(LEFT_SOFT);
		for (int k = 0; k < 5; k++) key(DOWN);
		key(LEFT_SOFT); // Close chat
		assertEquals(1, tabs.pages.size());
		hear("3|ben|Yahoo|{from=ann, msg=hi ben}");
		ben.sendMessage(new Room("ann", yahoo, "ann"), "back"); // his chat: fire on his row shows its tab
		waitFor(() -> tabs.pages.size() == 2);
		run(() -> controller().setFocus(buddy("ben").row));
		key(FIRE);
		assertSame(tabs.pages.lastElement(), tabs.current);
		gateway.console("hello"); // '1' under a dialog keeps the tab
		waitFor(() -> "system".equals(dialog()));
		key('1', LEFT_SOFT);
		assertSame(tabs.pages.lastElement(), tabs.current);
		key('1');
	}

	@Test
	public void cSettingsApplySendAndSave() throws Exception
	{
		key(RIGHT_SOFT);
		assertEquals(7, screen());
		key(FIRE, DOWN, FIRE, DOWN, FIRE); // online/offline, by id, away
		key(RIGHT_SOFT);
		assertEquals(4, screen());
		hear("2|ben|Yahoo|{action=update, screen=ann, status=away, user=ann}");
		waitFor(() -> "__Online".equals(((Group)buddy("ben").row.parent.item).id));
		String saved = new String(Util.load("settings"));
		assertTrue(saved.indexOf("<contactsort value=\"1\"/>") >= 0);
		assertTrue(saved.indexOf("<status value=\"Away\"/>") >= 0);

		key(RIGHT_SOFT, RIGHT, RIGHT, FIRE); // the Yahoo page's Change
		assertEquals(2, screen());
		key(UP, FIRE);
		type("amy", "OK");
		key(LEFT_SOFT);
		assertEquals("accountchange", dialog());
		key(LEFT_SOFT);
		waitFor(() -> network(1).state == 2 && "amy".equals(network(1).user));
		assertEquals(7, screen());
		key(RIGHT_SOFT);
	}

	@Test
	public void dDialogsComeFromTheGateway() throws Exception
	{
		gateway.console("maintenance tonight");
		waitFor(() -> "system".equals(dialog()));
		key(LEFT_SOFT);
		gateway.console("!read this");
		waitFor(() -> "updatemessage".equals(dialog()));
		key(LEFT_SOFT);
		GatewayConnection other = new GatewayConnection(2, new GatewayConnectionTest.Rec());
		other.signIn("amy", "pw", "Yahoo", 0);
		waitFor(() -> "disconnected".equals(dialog()));
		assertEquals(3, network(1).state);
		key(LEFT_SOFT);
		other.close(true);
	}

	@Test
	public void eSignOutOfOneNetworkThenConnectAgain() throws Exception
	{
		run(() -> controller().setFocus(network(1).row));
		waitFor(() -> "Settings".equals(softKeys()[2]));
		key(FIRE); // a signed-out row connects again
		waitFor(() -> network(1).state == 2);
		key(LEFT_SOFT, DOWN, LEFT_SOFT);
		assertEquals("signout", dialog());
		key(LEFT_SOFT);
		assertEquals(3, network(1).state);
		key(RIGHT_SOFT); // Settings with no connection: a new status
		run(() -> controller().setFocus(element(7, "status")));
		key(FIRE, RIGHT_SOFT);
		assertEquals(4, screen());
		assertTrue(new String(Util.load("settings")).indexOf("<status value=\"Busy\"/>") >= 0);
		run(() -> controller().setFocus(network(1).row));
	}

	@Test
	public void fConnectionLostThenQuit()
	{
		key(FIRE);
		waitFor(() -> network(1).state == 2);
		gateway.stop();
		waitFor(() -> "connectionlost".equals(dialog()));
		assertEquals(3, network(1).state);
		key(LEFT_SOFT, LEFT_SOFT, DOWN, DOWN, LEFT_SOFT, LEFT_SOFT);
		waitFor(() -> MainCanvas.exiting);
	}
}
