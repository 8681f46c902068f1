import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the messaging gateway: a socket (mode 2) or HTTP polls (mode 1). Its own
 * thread opens the transport and sends the queued command lines; a LineReader reads what comes
 * back, and the Controller takes the lines on the paint thread through nextLine().
 */
public class GatewayConnection implements Runnable
{
	/** statuses: key on the wire, shown text, icon markup */
	public static String[][] statuses =
	{
		{"online", "Online", "`istatus_online`"},
		{"away", "Away", "`istatus_away`"},
		{"busy", "Busy", "`istatus_busy`"},
		{"brb", "Be right back", "`istatus_brb`"},
		{"phone", "On the phone", "`istatus_phone`"},
		{"lunch", "Out to lunch", "`istatus_lunch`"},
		{"invisible", "Appear offline", "`istatus_invisible`"},
		{"offline", "Offline", "`istatus_offline`"}
	};
	
	public ConnectionListener owner;
	public Vector received = new Vector();
	public boolean closed;
	
	private int mode;
	private Vector out = new Vector(); // command lines not sent yet
	private Vector notices = new Vector(); // "#" tables for the paint thread
	private String session;
	private volatile LineReader reader; // the socket's reader
	private volatile boolean failed; // the socket could not be opened, or an HTTP poll failed
	
	public GatewayConnection(int mode, ConnectionListener owner)
	{
		this.mode = mode;
		this.owner = owner;
		new Thread(this).start();
	}
	
	public static int statusIndex(String shown)
	{
		for (int i = 0; i < statuses.length; i++)
		{
			if (statuses[i][1].equals(shown)) return i;
		}
		return 0;
	}
	
	/**
	 * Decodes "%XX" and "%uXXXX"; a '%' not followed by hex digits stays as it is.
	 */
	public static String decode(String s)
	{
		if (s == null || s.indexOf('%') < 0) return s;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '%')
			{
				int start = i + 1, len = 2;
				if (s.startsWith("u", start))
				{
					start++;
					len = 4;
				}
				try
				{
					c = (char)Integer.parseInt(s.substring(start, start + len), 16);
					i = start + len - 1;
				}
				catch (Exception e) { }
			}
			sb.append(c);
		}
		return sb.toString();
	}
	
	private static String escape(String s)
	{
		if (s == null) return "";
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c < 0x20 || c > 0x7E || "%;=,".indexOf(c) >= 0)
			{
				String h = Integer.toHexString(c).toUpperCase();
				sb.append(c < 0x100 ? "%" : "%u");
				if (h.length() % 2 == 1) sb.append('0');
				sb.append(h);
			}
			else sb.append(c);
		}
		return sb.toString();
	}
	
	/**
	 * A "#" line from the LineReader: the session id is kept at once, notices wait for the paint
	 * thread.
	 */
	public void properties(Hashtable h)
	{
		if (h.get("session") != null) session = decode((String)h.get("session"));
		else notices.addElement(h);
	}
	
	public String nextLine()
	{
		while (!closed && !notices.isEmpty())
		{
			Hashtable h = (Hashtable)notices.elementAt(0);
			notices.removeElementAt(0);
			if (h.get("notice") != null) owner.notice(decode((String)h.get("notice")), "true".equals(h.get("signout")));
			else if (h.get("progress") != null) owner.progress(decode((String)h.get("network")), decode((String)h.get("progress")));
		}
		// the owner may have closed the connection meanwhile
		if (closed) return null;
		if (failed)
		{
			closed = true;
			if (mode == 2) owner.fallBackToHttp();
			else owner.connectionLost();
			return null;
		}
		if (reader != null && reader.finished)
		{
			close(true);
			owner.connectionLost();
			return null;
		}
		if (received.isEmpty()) return null;
		String line = (String)received.elementAt(0);
		received.removeElementAt(0);
		owner.incoming();
		return line;
	}
	
	/**
	 * Parses "type;origin;network;k=v;..." and hands it to the owner.
	 */
	public void parse(String line)
	{
		int type;
		String origin, network;
		Hashtable params = new Hashtable();
		try
		{
			Vector fields = new Vector();
			int start = 0, end;
			while ((end = line.indexOf(';', start)) >= 0)
			{
				fields.addElement(line.substring(start, end));
				start = end + 1;
			}
			if (start < line.length()) fields.addElement(line.substring(start));
			type = Integer.parseInt((String)fields.elementAt(0));
			origin = decode((String)fields.elementAt(1));
			network = decode((String)fields.elementAt(2));
			for (int i = 3; i < fields.size(); i++)
			{
				String s = (String)fields.elementAt(i);
				int e = s.indexOf('=');
				if (e < 1) throw new Exception();
				params.put(s.substring(0, e), decode(s.substring(e + 1)));
			}
		}
		catch (Exception e)
		{
			owner.log("Bad line: " + line);
			return;
		}
		owner.event(type, origin, network, params);
	}
	
	/** keep-alive */
	public void ping()
	{
		send(new String[] {"ping"});
	}
	
	/**
	 * Closes: the queued commands are sent first, or dropped; then the thread closes the transport.
	 */
	public synchronized void close(boolean drop)
	{
		closed = true;
		if (drop) out.removeAllElements();
		notify();
	}
	
	public void signIn(String user, String password, String network, int status)
	{
		send(new String[] {"login", user, password, network, statuses[status][0]});
	}
	
	public void signOut(Network network)
	{
		send(new String[] {"logout", network.name});
	}
	
	public void sendMessage(Room room, String text)
	{
		send(new String[] {"msg", room.network.name, room.recipient, room.id, text});
	}
	
	public void setPersonalMessage(Network network, String text)
	{
		send(new String[] {"psm", network.name, text});
	}
	
	public void setNickname(Network network, String text)
	{
		send(new String[] {"nick", network.name, text});
	}
	
	public void setStatus(String text, int status)
	{
		send(new String[] {"status", statuses[status][0], text});
	}
	
	public void addBuddy(Network network, String id, String group)
	{
		send(new String[] {"add", network.name, id, group});
	}
	
	public void nudge(Room room)
	{
		send(new String[] {"nudge", room.network.name, room.recipient, room.id});
	}
	
	public void closeChat(Room room)
	{
		send(new String[] {"close", room.network.name, room.recipient, room.id});
	}
	
	public void block(Contact buddy)
	{
		send(new String[] {"block", buddy.network.name, buddy.id, "" + buddy.blocked});
	}
	
	public void deleteBuddy(Contact buddy)
	{
		send(new String[] {"del", buddy.network.name, buddy.id});
	}
	
	public void answerAddRequest(Network network, String id, boolean accept)
	{
		send(new String[] {"answer", network.name, id, "" + accept});
	}
	
	public void acceptInvitation(Network network, String room)
	{
		send(new String[] {"accept", network.name, room});
	}
	
	public void declineInvitation(Network network, String room)
	{
		send(new String[] {"decline", network.name, room});
	}
	
	public void invite(Network network, String room, String ids, String text)
	{
		send(new String[] {"invite", network.name, room, ids, text});
	}
	
	private void send(String[] f)
	{
		StringBuffer sb = new StringBuffer(f[0]);
		for (int i = 1; i < f.length; i++) sb.append(';').append(escape(f[i]));
		synchronized (this)
		{
			out.addElement(sb.toString());
			notify();
		}
		owner.outgoing();
	}
	
	/**
	 * Waits for commands (the HTTP poll at most a second) and takes them all as one text; null
	 * once closed with nothing left.
	 */
	private synchronized String take()
	{
		try
		{
			if (out.isEmpty() && !closed) wait(mode == 2 ? 0 : 1000);
		}
		catch (InterruptedException e) { }
		if (out.isEmpty() && closed) return null;
		StringBuffer sb = new StringBuffer();
		while (!out.isEmpty())
		{
			sb.append(out.elementAt(0)).append('\n');
			out.removeElementAt(0);
		}
		return sb.toString();
	}
	
	public void run()
	{
		if (mode == 2)
		{
			StreamConnection sc;
			OutputStream os;
			try
			{
				sc = (StreamConnection)Connector.open(AppMIDlet.instance.getAppProperty("Gateway-Socket"));
				os = sc.openOutputStream();
				reader = new LineReader(sc.openInputStream(), this);
			}
			catch (Exception e)
			{
				owner.log("No socket: " + e);
				failed = true;
				return;
			}
			try
			{
				for (String s = take(); s != null; s = take())
				{
					os.write(s.getBytes());
					os.flush();
				}
			}
			catch (Exception e) { }
			try
			{
				os.close();
				sc.close();
			}
			catch (Exception e) { }
			reader.close();
			return;
		}
		// HTTP: a failed poll ends the connection; the owner hears of it through nextLine()
		for (String s = take(); s != null; )
		{
			HttpConnection hc = null;
			try
			{
				hc = (HttpConnection)Connector.open(AppMIDlet.instance.getAppProperty("Gateway-HTTP") + (session == null ? "" : "?s=" + session));
				hc.setRequestMethod(HttpConnection.POST);
				OutputStream os = hc.openOutputStream();
				os.write(s.getBytes());
				os.close();
				new LineReader(hc.openInputStream(), this).join();
				s = take();
			}
			catch (Exception e)
			{
				owner.log("Poll failed: " + e);
				failed = true;
				s = null;
			}
			try { hc.close(); }
			catch (Exception e) { }
		}
	}
}
