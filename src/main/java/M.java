import java.util.Vector;

/**
 * A contact group of one network.
 */
public class M
{
	public T network;
	public String id;
	public String name;
	/** false for the built-in "__Offline" and "__Online" sections */
	public boolean userDefined = true;
	public AI row;
	public Vector contacts = new Vector();

	public M(T network, String id, String name)
	{
		this.network = network;
		this.id = id;
		this.name = name;
	}

	public final void add(J buddy)
	{
		if (!contacts.contains(buddy)) contacts.addElement(buddy);
	}

	public final void remove(J buddy)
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
