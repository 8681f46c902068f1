import java.util.Vector;

/**
 * One messaging network of the signed-in user: its state, groups and contact list row.
 */
public class Network
{
	public String name;
	public int colour;
	/** 1 connecting, 2 signed in, 3 signed out */
	public int state = 3;
	public String statusMessage = "";
	public String user = "";
	public boolean accepting;
	public TreeRow row;
	public Vector groups = new Vector();

	public Network(String name, int colour, String id)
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
			row.setIcon(state == 1 ? new ImageStrip("connecting", 3) : null);
			row.setText(null);
		}
	}

	public final Group findGroup(String id)
	{
		for (int i = 0; i < groups.size(); i++)
		{
			Group group = (Group)groups.elementAt(i);
			if (group.id.equals(id)) return group;
		}
		return null;
	}

	public final void addGroup(Group group)
	{
		groups.addElement(group);
	}

	public final Contact findContact(String user)
	{
		for (int i = 0; i < groups.size(); i++)
		{
			Vector members = ((Group)groups.elementAt(i)).contacts;
			for (int j = 0; j < members.size(); j++)
			{
				Contact buddy = (Contact)members.elementAt(j);
				if (buddy.id.equals(user)) return buddy;
			}
		}
		return null;
	}
}
