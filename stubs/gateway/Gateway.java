// A stand-in for the messaging gateway and the MSN, Yahoo and AOL networks behind it, written for
// this project from what its client (GatewayConnection, and the Controller's handling of the
// events) sends and expects. All accounts, contact lists and rooms live in memory.
// Run: java gateway.Gateway [port]; each line typed is sent to every client as a system message,
// "!text" as a notice, "!!text" as a notice that signs the client out.
package gateway;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Gateway
{
	/** One connected program: a socket, or an HTTP session whose lines wait for its next poll. */
	static class Client
	{
		Socket socket;
		OutputStream out;
		List<String> queue; // HTTP only
		String session;
		long lastPoll;
		Map<String, Account> accounts = new LinkedHashMap<>(); // signed in, by network
	}

	static class Contact
	{
		String group = "";
		boolean blocked;
	}

	static class Account
	{
		final String net, id;
		String nick, status = "offline", psm = "";
		Map<String, Contact> contacts = new LinkedHashMap<>();
		Map<String, String> pending = new LinkedHashMap<>(); // users asking to add this one, and the group they chose
		Client client;

		Account(String net, String id)
		{
			this.net = net;
			this.id = id;
			nick = id;
		}
	}

	/** A chat room; each member (or invitee) knows it under its own id, see invite(). */
	static class Room
	{
		String net, id;
		List<String> members = new ArrayList<>();
		Map<String, String> known = new HashMap<>();
		Map<String, String> invited = new HashMap<>(); // invitee -> inviter
	}

	private final Map<String, Map<String, Account>> networks = new HashMap<>();
	private final List<Room> rooms = new ArrayList<>();
	private final List<Client> clients = new ArrayList<>();
	private final ServerSocket server;
	private int sessions;

	public static void main(String[] args) throws IOException
	{
		Gateway g = new Gateway(args.length > 0 ? Integer.parseInt(args[0]) : 7070);
		System.out.println("Gateway stand-in listening on port " + g.getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) g.console(line);
	}

	/** Listens on the loopback address; port 0 takes a free one. */
	public Gateway(int port) throws IOException
	{
		server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000); // wakes the accept loop to expire HTTP sessions
		new Thread("gateway")
		{
			public void run()
			{
				acceptLoop();
			}
		}.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public synchronized void stop()
	{
		close(server);
		for (Client c : clients) close(c.socket);
	}

	private void acceptLoop()
	{
		while (!server.isClosed())
		{
			try
			{
				final Socket s = server.accept();
				new Thread()
				{
					public void run()
					{
						serve(s);
					}
				}.start();
			}
			catch (SocketTimeoutException e)
			{
				expire();
			}
			catch (IOException e)
			{
			}
		}
	}

	private static void close(java.io.Closeable c)
	{
		try
		{
			if (c != null) c.close();
		}
		catch (IOException e)
		{
		}
	}

	/** One accepted connection: HTTP when the first line is a request line, else raw lines. */
	private void serve(Socket s)
	{
		Client c = null;
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
			String line = in.readLine();
			if (line != null && (line.startsWith("POST ") || line.startsWith("GET ")))
			{
				http(s, in, line);
				return;
			}
			c = new Client();
			c.socket = s;
			c.out = s.getOutputStream();
			synchronized (this)
			{
				clients.add(c);
			}
			for (; line != null; line = in.readLine()) command(c, line);
		}
		catch (IOException e)
		{
		}
		finally
		{
			if (c != null) gone(c);
			close(s);
		}
	}

	/** One poll: the body's commands run, the reply holds every line queued for the session. */
	private void http(Socket s, BufferedReader in, String request) throws IOException
	{
		int length = 0;
		for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine())
		{
			if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
		}
		char[] body = new char[length];
		for (int n = 0, r = 0; n < length && r >= 0; n += r) r = in.read(body, n, length - n);
		String path = request.split(" ")[1];
		String id = path.contains("?s=") ? path.substring(path.indexOf("?s=") + 3) : null;
		StringBuilder reply = new StringBuilder();
		synchronized (this)
		{
			Client c = null;
			for (Client k : clients) if (k.session != null && k.session.equals(id)) c = k;
			if (c == null)
			{
				c = new Client();
				c.queue = new ArrayList<>();
				c.session = "" + (++sessions);
				c.queue.add("#session=" + c.session + ";");
				clients.add(c);
			}
			c.lastPoll = System.currentTimeMillis();
			for (String line : new String(body).split("\n")) if (!line.isEmpty()) command(c, line);
			for (String line : c.queue) reply.append(line).append('\n');
			c.queue.clear();
		}
		byte[] b = reply.toString().getBytes("ISO-8859-1");
		OutputStream out = s.getOutputStream();
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + b.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
		out.write(b);
		out.flush();
	}

	/** HTTP sessions not polled for 30 s are gone. */
	private synchronized void expire()
	{
		for (Client c : new ArrayList<>(clients))
		{
			if (c.queue != null && System.currentTimeMillis() - c.lastPoll > 30000) gone(c);
		}
	}

	private synchronized void gone(Client c)
	{
		for (Account a : new ArrayList<>(c.accounts.values())) signOut(a);
		clients.remove(c);
	}

	public synchronized void console(String line)
	{
		for (Client c : clients)
		{
			if (line.startsWith("!"))
			{
				boolean out = line.startsWith("!!");
				send(c, "#notice=" + esc(line.substring(out ? 2 : 1)) + ";signout=" + out + ";");
			}
			else if (!c.accounts.isEmpty()) event(c.accounts.values().iterator().next(), 15, "message", line);
		}
	}

	// ---- wire helpers

	static String esc(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray())
		{
			if (c < 0x20 || c > 0x7E || "%;=,".indexOf(c) >= 0)
			{
				sb.append(c < 0x100 ? String.format("%%%02X", (int)c) : String.format("%%u%04X", (int)c));
			}
			else sb.append(c);
		}
		return sb.toString();
	}

	static String unesc(String s)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int len = s.startsWith("%u", i) ? 4 : 2, start = i + len / 2;
			if (c == '%' && start + len <= s.length())
			{
				try
				{
					c = (char)Integer.parseInt(s.substring(start, start + len), 16);
					i = start + len - 1;
				}
				catch (NumberFormatException e)
				{
				}
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private void send(Client c, String line)
	{
		if (c.queue != null)
		{
			c.queue.add(line);
			return;
		}
		try
		{
			c.out.write((line + "\n").getBytes("ISO-8859-1"));
			c.out.flush();
		}
		catch (IOException e)
		{
		}
	}

	private static String line(int type, String origin, String net, String... params)
	{
		StringBuilder sb = new StringBuilder().append(type).append(';').append(esc(origin)).append(';').append(esc(net));
		for (int i = 0; i < params.length; i += 2) sb.append(';').append(params[i]).append('=').append(esc(params[i + 1]));
		return sb.toString();
	}

	/** An event for account a, sent when it is signed in. */
	private void event(Account a, int type, String... params)
	{
		if (a != null && a.client != null) send(a.client, line(type, a.id, a.net, params));
	}

	// ---- the networks

	private Map<String, Account> accounts(String net)
	{
		Map<String, Account> m = networks.get(net);
		if (m == null) networks.put(net, m = new HashMap<>());
		return m;
	}

	/** The status b shows to viewer. */
	private static String seen(Account b, String viewer)
	{
		Contact k = b.contacts.get(viewer);
		return b.client == null || b.status.equals("invisible") || (k != null && k.blocked) ? "offline" : b.status;
	}

	private List<Account> watchers(Account u)
	{
		List<Account> list = new ArrayList<>();
		for (Account w : accounts(u.net).values()) if (w.contacts.containsKey(u.id)) list.add(w);
		return list;
	}

	private void tellWatchers(Account u)
	{
		for (Account w : watchers(u)) event(w, 2, "action", "update", "user", u.id, "screen", u.nick, "status", seen(u, w.id));
	}

	/** Tells a about b on its list. */
	private void listed(Account a, Account b)
	{
		Contact k = a.contacts.get(b.id);
		event(a, 2, "action", "add", "user", b.id, "screen", b.nick, "status", seen(b, a.id), "group", k.group, "blocked", "" + k.blocked);
	}

	/** The account, or null after telling from why it cannot be reached. */
	private Account reachable(Account from, String id)
	{
		Account t = accounts(from.net).get(id);
		if (t == null) event(from, 5, "error", "Unknown user " + id + ".", "code", "404");
		else if (t.client == null) event(from, 5, "error", id + " is not signed in.", "code", "410");
		else return t;
		return null;
	}

	/** The room a knows under name. */
	private Room room(Account a, String name)
	{
		for (Room r : rooms) if (r.net.equals(a.net) && name.equals(r.known.get(a.id))) return r;
		return null;
	}

	/** One command line from client c; lines that cannot be parsed are ignored. */
	synchronized void command(Client c, String line)
	{
		String[] f = line.split(";", -1);
		for (int i = 0; i < f.length; i++) f[i] = unesc(f[i]);
		try
		{
			switch (f[0])
			{
			case "ping": return;
			case "login": login(c, f[1], f[2], f[3], f[4]); return;
			case "status":
				for (Account a : c.accounts.values())
				{
					a.status = f[1];
					tellWatchers(a);
				}
				return;
			}
			Account a = c.accounts.get(f[1]);
			if (a == null) return;
			switch (f[0])
			{
			case "logout": signOut(a); break;
			case "msg": relay(a, 3, f[2], f[3], f[4]); break;
			case "nudge": relay(a, 12, f[2], f[3], null); break;
			case "nick":
				a.nick = f[2];
				tellWatchers(a);
				event(a, 2, "action", "update", "screen", a.nick);
				break;
			case "psm":
				a.psm = f[2];
				for (Account w : watchers(a)) event(w, 16, "user", a.id, "msg", esc(a.psm));
				event(a, 16, "user", a.id, "msg", esc(a.psm));
				break;
			case "add": add(a, f[2], f[3]); break;
			case "answer":
				String group = a.pending.remove(f[2]);
				if (group != null && f[3].equals("true")) befriend(a, accounts(a.net).get(f[2]), group);
				break;
			case "del":
				// the removal goes both ways, as the adding did
				a.contacts.remove(f[2]);
				Account t = accounts(a.net).get(f[2]);
				if (t != null && t.contacts.remove(a.id) != null) event(t, 2, "action", "del", "user", a.id);
				break;
			case "block":
				Contact k = a.contacts.get(f[2]);
				if (k != null) k.blocked = f[3].equals("true");
				tellWatchers(a);
				break;
			case "invite": invite(a, f[2], f[3], f[4]); break;
			case "accept": accept(a, f[2]); break;
			case "decline":
				Room d = room(a, f[2]);
				if (d != null && d.invited.remove(a.id) != null) d.known.remove(a.id);
				break;
			case "close":
				Room r = room(a, f[3]);
				if (r != null && r.members.contains(a.id)) leave(r, a);
				break;
			}
		}
		catch (RuntimeException e)
		{
		}
	}

	private void login(Client c, String user, String password, String net, String status)
	{
		if (password.isEmpty())
		{
			send(c, line(1, user, net, "reason", "Authentication failed."));
			return;
		}
		Account a = accounts(net).get(user);
		if (a == null) accounts(net).put(user, a = new Account(net, user));
		if (a.client != null && a.client != c)
		{
			event(a, 1, "reason", "Signed in from another location.");
			signOut(a);
		}
		Account old = c.accounts.get(net);
		if (old != null && old != a) signOut(old);
		a.client = c;
		a.status = status;
		c.accounts.put(net, a);
		send(c, "#progress=" + esc("Signing in...") + ";network=" + esc(net) + ";");
		Set<String> groups = new LinkedHashSet<>();
		for (Contact k : a.contacts.values()) if (!k.group.isEmpty()) groups.add(k.group);
		for (String g : groups) event(a, 13, "action", "add", "name", g, "id", g);
		for (String id : a.contacts.keySet()) listed(a, accounts(net).get(id));
		if (net.equals("MSN")) event(a, 2, "action", "update", "screen", a.nick);
		if (!a.psm.isEmpty()) event(a, 16, "user", a.id, "msg", esc(a.psm));
		for (String id : a.contacts.keySet())
		{
			Account b = accounts(net).get(id);
			if (!b.psm.isEmpty()) event(a, 16, "user", b.id, "msg", esc(b.psm));
		}
		for (String id : a.pending.keySet()) event(a, 2, "action", "new", "user", id, "screen", accounts(net).get(id).nick);
		event(a, 0);
		tellWatchers(a);
	}

	private void signOut(Account a)
	{
		if (a.client == null) return;
		for (Room r : new ArrayList<>(rooms)) if (r.net.equals(a.net) && r.members.contains(a.id)) leave(r, a);
		a.client.accounts.remove(a.net);
		a.client = null;
		tellWatchers(a);
	}

	/** A message (text set) or nudge, to a room a is in or else to the user to. */
	private void relay(Account a, int type, String to, String roomName, String text)
	{
		List<String> p = new ArrayList<>(Arrays.asList("from", a.id));
		if (text != null) p.addAll(Arrays.asList("msg", text));
		Room r = room(a, roomName);
		if (r != null && r.members.contains(a.id))
		{
			p.addAll(Arrays.asList("room", ""));
			for (String m : r.members)
			{
				if (m.equals(a.id)) continue;
				p.set(p.size() - 1, r.known.get(m));
				event(accounts(a.net).get(m), type, p.toArray(new String[0]));
			}
			return;
		}
		Account t = reachable(a, to);
		Contact k = t == null ? null : t.contacts.get(a.id);
		if (t != null && (k == null || !k.blocked)) event(t, type, p.toArray(new String[0]));
	}

	private void add(Account a, String id, String group)
	{
		Account t = accounts(a.net).get(id);
		if (t == null || t == a || a.contacts.containsKey(id))
		{
			event(a, 5, "error", t == null ? "Unknown user " + id + "." : t == a ? "You cannot add yourself." : id + " is already in your list.", "code", "404");
			return;
		}
		t.pending.put(a.id, group);
		event(t, 2, "action", "new", "user", a.id, "screen", a.nick);
	}

	/** An accepted add request: each goes on the other's list, b in the group it chose. */
	private void befriend(Account a, Account b, String group)
	{
		list(a, b, "");
		list(b, a, group);
	}

	/** Puts b on a's list in group g (Yahoo and AOL keep every buddy in a group), a new group told first. */
	private void list(Account a, Account b, String g)
	{
		if (g.isEmpty() && !a.net.equals("MSN")) g = "Buddies";
		boolean known = g.isEmpty();
		for (Contact k : a.contacts.values()) known |= k.group.equals(g);
		if (!known) event(a, 13, "action", "add", "name", g, "id", g);
		if (!a.contacts.containsKey(b.id))
		{
			Contact k = new Contact();
			k.group = g;
			a.contacts.put(b.id, k);
		}
		listed(a, b);
	}

	/**
	 * A room named after a user of the network (one-to-one chat turned conference) has that user as
	 * a member, who knows it under the inviter's id; everybody else knows it under its own id.
	 */
	private void invite(Account a, String name, String ids, String text)
	{
		Room r = room(a, name);
		if (r == null)
		{
			r = new Room();
			r.net = a.net;
			r.id = name;
			r.members.add(a.id);
			r.known.put(a.id, name);
			Account partner = accounts(a.net).get(name);
			if (partner != null && partner != a)
			{
				r.members.add(partner.id);
				r.known.put(partner.id, a.id);
			}
			rooms.add(r);
		}
		for (String id : ids.split(","))
		{
			Account t = reachable(a, id);
			if (t == null || r.members.contains(id)) continue;
			r.invited.put(id, a.id);
			r.known.put(id, r.id);
			event(t, 17, "user", a.id, "msg", text, "room", r.id);
		}
	}

	private void accept(Account a, String name)
	{
		Room r = room(a, name);
		if (r == null || !r.invited.containsKey(a.id)) return;
		String inviter = r.invited.remove(a.id);
		for (String m : r.members)
		{
			event(accounts(a.net).get(m), 10, "action", "joined", "user", a.id, "original", inviter, "room", r.known.get(m));
			event(a, 10, "action", "joined", "user", m, "original", inviter, "room", name);
		}
		r.members.add(a.id);
	}

	private void leave(Room r, Account a)
	{
		r.members.remove(a.id);
		r.known.remove(a.id);
		for (String m : r.members) event(accounts(r.net).get(m), 10, "action", "left", "user", a.id, "room", r.known.get(m));
		if (r.members.isEmpty()) rooms.remove(r);
	}
}
