import java.util.Vector;

/**
 * One messaging network of the signed-in user: its state, groups and contact list row.
 */
public class T
{
	public String name;
	public int colour;
	/** 1 connecting, 2 signed in, 3 signed out */
	public int state = 3;
	public String statusMessage = "";
	public String user = "";
	public boolean accepting;
	public AI row;
	public Vector groups = new Vector();

	public T(String name, int colour, String id)
	{
		this.name = name;
		this.colour = colour;
	}

	/**
	 * The row shows the animated connecting strip while the state is 1.
	 */
	public final void setState(int state)
	{
		this.state = state;
		if (row != null)
		{
			row.setIcon(state == 1 ? new E("connecting", 3) : null);
			row.setText((String)null);
		}
	}

	public final M findGroup(String id)
	{
		for (int i = 0; i < groups.size(); i++)
		{
			M group = (M)groups.elementAt(i);
			if (group.id.equals(id)) return group;
		}
		return null;
	}

	public final void addGroup(M group)
	{
		groups.addElement(group);
	}

	public final J findContact(String user)
	{
		for (int i = 0; i < groups.size(); i++)
		{
			Vector members = ((M)groups.elementAt(i)).contacts;
			for (int j = 0; j < members.size(); j++)
			{
				J buddy = (J)members.elementAt(j);
				if (buddy.id.equals(user)) return buddy;
			}
		}
		return null;
	}
}
