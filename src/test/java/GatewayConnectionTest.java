/*
 * Checks GatewayConnection in four steps. It decodes escaped text, parses event lines into
 * listener calls, hands '#' control lines from LineReader straight to the listener while queuing
 * the rest, and relays between two clients over sockets and over HTTP polling. No Controller runs
 * here, so await pumps nextLine and parse itself. Rec turns each callback into one comparable
 * string. The gateway starts once for the class and stops after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import gateway.Gateway;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * GatewayConnection against the gateway stand-in on a free port. MIDlet.getAppProperty asks
 * MicroEmulator's MIDletBridge, so the tests hand the bridge an emulator that answers the two
 * gateway properties.
 */
public class GatewayConnectionTest
{
	/**
	 * Shared by every test; stopped in stop().
	 */
	static Gateway gateway;

	/** Records every callback as one line. */
	static class Rec implements ConnectionListener
	{
		/**
		 * LineReader runs as a thread of its own (it is joined below), so the log is a Vector.
		 */
		List<String> log = new Vector<String>();
		public void log(String m) { log.add("log|" + m); }
		public void notice(String m, boolean out) { log.add("notice|" + m + "|" + out); }
		public void progress(String net, String text) { log.add("progress|" + net + "|" + text); }
		public void signOut(String net) { log.add("signout|" + net); }
		public void connectionLost() { log.add("lost"); }
		public void fallBackToHttp() { log.add("fallback"); }
		public void incoming() { log.add("in"); }
		/**
		 * Sends are not logged, so the logs depend only on what arrives.
		 */
		public void outgoing() { }
		public void event(int type, String origin, String net, Hashtable p)
		{
			// TreeMap sorts the keys so properties print in a fixed order, such as {from=alice,
			// msg=hi}.
			log.add(type + "|" + origin + "|" + net + "|" + new TreeMap<Object, Object>(p));
		}
	}

	@BeforeClass
	public static void start() throws Exception
	{
		gateway = new Gateway(0);
		final String host = "localhost:" + gateway.getPort();
		// Every call on the emulator returns an address: the socket URL for "Gateway-Socket" and
		// the HTTP URL for anything else.
		MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(GatewayConnectionTest.class.getClassLoader(),
				new Class<?>[] {MicroEmulator.class},
				(proxy, m, a) -> a[0].equals("Gateway-Socket") ? "socket://" + host : "http://" + host + "/gw"));
		AppMIDlet.instance = new AppMIDlet();
	}

	@AfterClass
	public static void stop()
	{
		gateway.stop();
	}

	/** Pumps f as the Controller's paint loop does until r has recorded want. */
	static void await(GatewayConnection f, Rec r, String want) throws InterruptedException
	{
		// At most 500 rounds with 20 ms sleeps when nothing is queued, so an idle wait gives up
		// after about 10 seconds.
		for (int i = 0; i < 500 && !r.log.contains(want); i++)
		{
			String line = f.nextLine();
			if (line != null) f.parse(line);
			else Thread.sleep(20);
		}
		assertTrue(want + " not in " + r.log, r.log.contains(want));
	}

	@Test
	public void decodes()
	{
		// %XX gives one character: %3B ';', %25 '%', %0D%0A CR LF, %E9 'é'. %uXXXX gives a UTF-16
		// unit, %u20AC being '€'.
		assertEquals("a;b=c,d%\r\n\u00e9\u20ac", GatewayConnection.decode("a%3Bb%3Dc%2Cd%25%0D%0A%E9%u20AC"));
		// A lone '%' and an invalid escape such as %zz are kept as they are.
		assertEquals("100% %zz", GatewayConnection.decode("100% %zz"));
	}

	@Test
	public void parsesEvents()
	{
		Rec r = new Rec();
		GatewayConnection f = new GatewayConnection(1, r);
		// Closed first: parse needs no live connection.
		f.close(true);
		// Fields are split at ';': type, origin (decoded, so %40 gives '@'), network, then
		// key=value pairs, where an empty value is allowed.
		f.parse("3;bob%40x;MSN;from=alice;msg=hi%3B there%3D;room=");
		f.parse("0;bob;Yahoo");
		// A non-numeric type, or a field without '=', is logged as a bad line instead of raising
		// an event.
		f.parse("x;bob;MSN");
		f.parse("3;bob;MSN;novalue");
		assertEquals("[3|bob@x|MSN|{from=alice, msg=hi; there=, room=}, 0|bob|Yahoo|{}, log|Bad line: x;bob;MSN, "
				+ "log|Bad line: 3;bob;MSN;novalue]", r.log.toString());
	}

	@Test
	public void notices() throws Exception
	{
		Rec r = new Rec();
		GatewayConnection f = new GatewayConnection(2, r);
		// '#' lines become notice and progress calls as they are read; the plain line is queued
		// for nextLine and reported through incoming().
		String lines = "#notice=Hi%3B you;signout=true;\n#progress=Signing in...;network=MSN;\n15;bob;MSN;message=x\n";
		new LineReader(new ByteArrayInputStream(lines.getBytes()), f).join();
		assertEquals("15;bob;MSN;message=x", f.nextLine());
		assertEquals("[log|Line reader stopped., notice|Hi; you|true, progress|MSN|Signing in..., in]", r.log.toString());
		assertNull(f.nextLine());
		f.close(true);
	}

	@Test
	public void relaysOverSockets() throws Exception
	{
		Rec ra = new Rec(), rb = new Rec();
		GatewayConnection fa = new GatewayConnection(2, ra), fb = new GatewayConnection(2, rb);
		// The last argument is the starting status: bob signs in with 1, which alice later sees as
		// away.
		fa.signIn("alice", "pw", "MSN", 0);
		fb.signIn("bob", "pw", "MSN", 1);
		await(fa, ra, "0|alice|MSN|{}");
		await(fb, rb, "0|bob|MSN|{}");
		Network msn = new Network("MSN", 0, "msn");
		fa.addBuddy(msn, "bob", "");
		await(fb, rb, "2|bob|MSN|{action=new, screen=alice, user=alice}");
		fb.answerAddRequest(msn, "alice", true);
		await(fa, ra, "2|alice|MSN|{action=add, blocked=false, group=, screen=bob, status=away, user=bob}");
		await(fb, rb, "2|bob|MSN|{action=add, blocked=false, group=, screen=alice, status=online, user=alice}");
		// ';', '%', a newline and '€' must survive encoding and decoding unchanged.
		fa.sendMessage(new Room("bob", msn, "Bob"), "hi; 100%\n\u20ac");
		await(fb, rb, "3|bob|MSN|{from=alice, msg=hi; 100%\n\u20ac}");
		fa.sendMessage(new Room("carol", msn, "Carol"), "x");
		// An unknown recipient comes back to the sender as a type 5 error with code 404.
		await(fa, ra, "5|alice|MSN|{code=404, error=Unknown user carol.}");
		fa.close(false);
		// close(false) signs alice out, and bob sees her go offline.
		await(fb, rb, "2|bob|MSN|{action=update, screen=alice, status=offline, user=alice}");
		fb.close(false);
	}

	@Test
	public void pollsOverHttp() throws Exception
	{
		Rec r = new Rec();
		GatewayConnection f = new GatewayConnection(1, r);
		f.signIn("dave", "", "Yahoo", 0);
		// An empty password fails with type 1 and a reason; the same connection can then sign in
		// again.
		await(f, r, "1|dave|Yahoo|{reason=Authentication failed.}");
		f.signIn("dave", "pw", "Yahoo", 2);
		await(f, r, "0|dave|Yahoo|{}");
		assertTrue(r.log.contains("progress|Yahoo|Signing in..."));
		// only a poll in the same session still knows dave is signed in
		f.setNickname(new Network("Yahoo", 0, "yahoo"), "Dave D");
		await(f, r, "2|dave|Yahoo|{action=update, screen=Dave D}");
		f.close(false);
	}
}
