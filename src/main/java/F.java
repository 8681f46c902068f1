import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

/**
 * The connection to the messaging gateway: a socket (mode 2) or HTTP polls (mode 1). Its own
 * thread opens the transport and sends the queued command lines; O reads what comes back, and
 * P takes the lines on the paint thread through Z().
 */
public class F implements Runnable
{
	/** statuses: key on the wire, shown text, icon markup */
	public static String[][] B =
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
	
	public B Z;
	public Vector I = new Vector();
	public boolean C;
	
	private int mode;
	private Vector out = new Vector(); // command lines not sent yet
	private Vector notices = new Vector(); // "#" tables for the paint thread
	private String session;
	private volatile O reader; // the socket's reader
	private volatile boolean failed; // the socket could not be opened, or an HTTP poll failed
	
	public F(int mode, B owner)
	{
		this.mode = mode;
		Z = owner;
		new Thread(this).start();
	}
	
	public static int I(String shown)
	{
		for (int i = 0; i < B.length; i++)
		{
			if (B[i][1].equals(shown)) return i;
		}
		return 0;
	}
	
	/**
	 * Decodes "%XX" and "%uXXXX"; a '%' not followed by hex digits stays as it is.
	 */
	public static String C(String s)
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
	 * A "#" line from O: the session id is kept at once, notices wait for the paint thread.
	 */
	public void I(Hashtable h)
	{
		if (h.get("session") != null) session = C((String)h.get("session"));
		else notices.addElement(h);
	}
	
	public String Z()
	{
		while (!C && !notices.isEmpty())
		{
			Hashtable h = (Hashtable)notices.elementAt(0);
			notices.removeElementAt(0);
			if (h.get("notice") != null) Z.I(C((String)h.get("notice")), "true".equals(h.get("signout")));
			else if (h.get("progress") != null) Z.I(C((String)h.get("network")), C((String)h.get("progress")));
		}
		// the owner may have closed F meanwhile
		if (C) return null;
		if (failed)
		{
			C = true;
			if (mode == 2) Z.D();
			else Z.I();
			return null;
		}
		if (reader != null && reader.I)
		{
			I(true);
			Z.I();
			return null;
		}
		if (I.isEmpty()) return null;
		String line = (String)I.elementAt(0);
		I.removeElementAt(0);
		Z.Z();
		return line;
	}
	
	/**
	 * Parses "type;origin;network;k=v;..." and hands it to the owner.
	 */
	public void Z(String line)
	{
		int type;
		String origin, network;
		Hashtable params = new Hashtable();
		try
		{
			Vector f = new Vector();
			int a = 0, b;
			while ((b = line.indexOf(';', a)) >= 0)
			{
				f.addElement(line.substring(a, b));
				a = b + 1;
			}
			if (a < line.length()) f.addElement(line.substring(a));
			type = Integer.parseInt((String)f.elementAt(0));
			origin = C((String)f.elementAt(1));
			network = C((String)f.elementAt(2));
			for (int i = 3; i < f.size(); i++)
			{
				String s = (String)f.elementAt(i);
				int e = s.indexOf('=');
				if (e < 1) throw new Exception();
				params.put(s.substring(0, e), C(s.substring(e + 1)));
			}
		}
		catch (Exception e)
		{
			Z.Z("Bad line: " + line);
			return;
		}
		Z.I(type, origin, network, params);
	}
	
	/** keep-alive */
	public void I()
	{
		send(new String[] {"ping"});
	}
	
	/**
	 * Closes: the queued commands are sent first, or dropped; then the thread closes the transport.
	 */
	public synchronized void I(boolean drop)
	{
		C = true;
		if (drop) out.removeAllElements();
		notify();
	}
	
	public void I(String user, String password, String network, int status)
	{
		send(new String[] {"login", user, password, network, B[status][0]});
	}
	
	public void I(T network)
	{
		send(new String[] {"logout", network.I});
	}
	
	public void I(Y room, String text)
	{
		send(new String[] {"msg", room.D.I, room.Z, room.I, text});
	}
	
	public void Z(T network, String text)
	{
		send(new String[] {"psm", network.I, text});
	}
	
	public void I(T network, String text)
	{
		send(new String[] {"nick", network.I, text});
	}
	
	public void I(String text, int status)
	{
		send(new String[] {"status", B[status][0], text});
	}
	
	public void I(T network, String id, String group)
	{
		send(new String[] {"add", network.I, id, group});
	}
	
	public void I(Y room)
	{
		send(new String[] {"nudge", room.D.I, room.Z, room.I});
	}
	
	public void Z(Y room)
	{
		send(new String[] {"close", room.D.I, room.Z, room.I});
	}
	
	public void Z(J buddy)
	{
		send(new String[] {"block", buddy.D.I, buddy.I, "" + buddy.C});
	}
	
	public void I(J buddy)
	{
		send(new String[] {"del", buddy.D.I, buddy.I});
	}
	
	public void I(T network, String id, boolean accept)
	{
		send(new String[] {"answer", network.I, id, "" + accept});
	}
	
	public void C(T network, String room)
	{
		send(new String[] {"accept", network.I, room});
	}
	
	public void B(T network, String room)
	{
		send(new String[] {"decline", network.I, room});
	}
	
	public void I(T network, String room, String ids, String text)
	{
		send(new String[] {"invite", network.I, room, ids, text});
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
		Z.B();
	}
	
	/**
	 * Waits for commands (the HTTP poll at most a second) and takes them all as one text; null
	 * once closed with nothing left.
	 */
	private synchronized String take()
	{
		try
		{
			if (out.isEmpty() && !C) wait(mode == 2 ? 0 : 1000);
		}
		catch (InterruptedException e) { }
		if (out.isEmpty() && C) return null;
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
				sc = (StreamConnection)Connector.open(AppMIDlet.I.getAppProperty("Gateway-Socket"));
				os = sc.openOutputStream();
				reader = new O(sc.openInputStream(), this);
			}
			catch (Exception e)
			{
				Z.Z("No socket: " + e);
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
			reader.addElement();
			return;
		}
		// HTTP: a failed poll ends the connection; the owner hears of it through Z()
		for (String s = take(); s != null; )
		{
			HttpConnection hc = null;
			try
			{
				hc = (HttpConnection)Connector.open(AppMIDlet.I.getAppProperty("Gateway-HTTP") + (session == null ? "" : "?s=" + session));
				hc.setRequestMethod(HttpConnection.POST);
				OutputStream os = hc.openOutputStream();
				os.write(s.getBytes());
				os.close();
				new O(hc.openInputStream(), this).join();
				s = take();
			}
			catch (Exception e)
			{
				Z.Z("Poll failed: " + e);
				failed = true;
				s = null;
			}
			try { hc.close(); }
			catch (Exception e) { }
		}
	}
}
