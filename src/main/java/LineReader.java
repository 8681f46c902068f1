import java.io.InputStream;
import java.util.Hashtable;

/**
 * Reads the stream byte by byte and splits it on '\n'. Lines starting with '#' become property
 * tables; other lines go to owner.received.
 */
public class LineReader extends Thread
{
	private InputStream input;
	private GatewayConnection owner;
	public volatile boolean finished;
	
	public LineReader(InputStream in, GatewayConnection owner)
	{
		// initialize
		input = in;
		this.owner = owner;
		finished = false;
		start();
	}
	
	/**
	 * Closes and drops the stream. A second call finds input null and skips the close.
	 */
	public final void close()
	{
		try { notify(); }
		catch (Exception e) { }
		if (input != null)
		{
			try { input.close(); }
			catch (Exception e) { }
		}
		input = null;
	}
	
	public final void run()
	{
		int c = 0;
		StringBuffer sb = new StringBuffer();
		try
		{
			while (c != -1)
			{
				c = input.read();
				if (c != -1)
				{
					// Empty lines are skipped, '\r' stays in the text, and a final line without
					// '\n' is discarded.
					if (c == '\n')
					{
						if (sb.length() > 0)
						{
							if (sb.charAt(0) == '#') // property set
							{
								String line = sb.toString();
								Hashtable props = new Hashtable();
								int i1 = 0, i2 = 0, i3 = 0, i4 = 0;
								int l = line.length();
								// Parses "#name=value;…". Example: "#a=1;b=2;" gives a→1 and b→2,
								// and the loop stops when i1 reaches 9.
								while (i4 < l) // until the end of the string
								{
									// get property name
									i1 = i4 + 1; // chain start after previous end
									i2 = i1;
									while (i2 < l) // find next equals:
									{
										if (line.charAt(i2) == '=') break;
										i2++;
									}
									
									// get property value
									i3 = i2 + 1;
									i4 = i3;
									while (i4 < l) // find next end:
									{
										if (line.charAt(i4) == ';') break;
										i4++;
									}
									
									// add to hashtable
									if ((i1 >= l) || (i2 >= l) || (i3 >= l) || (i4 >= l)) break;
									props.put(line.substring(i1, i2), line.substring(i3, i4));
								}
								owner.properties(props); // interpret
							}
							else
							{
								owner.received.addElement(sb.toString());
							}
							sb.delete(0, sb.length());
						}
					}
					else
					{
						sb.append((char)c);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			owner.owner.log("Line reader stopped.");
			close();
		}
		// Set only after the stream is closed. volatile makes it visible to other threads.
		finished = true;
	}
}
