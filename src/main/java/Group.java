import java.util.Vector;

/**
 * A contact group of one network.
 */
public class Group
{
	public Network network;
	public String id;
	public String name;
	/** false for the built-in "__Offline" and "__Online" sections */
	public boolean userDefined = true;
	public TreeRow row;
	public Vector contacts = new Vector();

	public Group(Network network, String id, String name)
	{
		this.network = network;
		this.id = id;
		this.name = name;
	}

	public final void add(Contact buddy)
	{
		if (!contacts.contains(buddy)) contacts.addElement(buddy);
	}

	public final void remove(Contact buddy)
	{
		contacts.removeElement(buddy);
	}

	public final void clear()
	{
		contacts.removeAllElements();
	}

	/**
	 * The row shows the name and the number of contacts listed under it.
	 */
	public final void updateRow()
	{
		if (row == null) return;
		row.setText(name + " (" + (row.children == null ? 0 : row.children.size()) + ")");
	}
}
