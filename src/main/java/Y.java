import java.util.Vector;

/**
 * A chat: one-to-one (I null) or a room; its tab shows the lines or the participants view.
 */
public class Y
{
	public JI page;
	public T network;
	public String id;
	public String recipient;
	public Vector participants = new Vector();
	public Vector lines;
	public Vector participantsView = new Vector();
	public boolean startedHere;

	public Y(String recipient, T network, String title)
	{
		this.recipient = recipient;
		this.network = network;
		page = new JI(title, "`istatus_normal`", "`istatus_normal`", null);
		page.room = this;
		lines = page.items;
		II view = new II("", "", null);
		view.container = page;
		participantsView.addElement(view);
	}

	public final void joined(String user, String room)
	{
		if (room != null) id = room;
		if (!participants.contains(user)) participants.addElement(user);
	}

	public final void left(String user, String room)
	{
		participants.removeElement(user);
	}
}
