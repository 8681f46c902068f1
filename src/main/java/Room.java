/*
 * The page's item Vector also serves as lines, so chat lines live in the page. participantsView
 * holds one ScrollText bound to that page. Participants are tracked by user with no duplicates.
 */
import java.util.Vector;

/**
 * A chat: one-to-one (id null) or a room; its tab shows the lines or the participants view.
 */
public class Room
{
	public TabPage page;
	public Network network;
	public String id;
	public String recipient;
	public Vector participants = new Vector();
	public Vector lines;
	public Vector participantsView = new Vector();
	public boolean startedHere;

	public Room(String recipient, Network network, String title)
	{
		this.recipient = recipient;
		this.network = network;
		page = new TabPage(title, "`istatus_normal`", "`istatus_normal`", null);
		page.room = this;
		// Same Vector object as page.items, not a copy.
		lines = page.items;
		ScrollText view = new ScrollText("", "", null);
		// Lets ScrollText.layout cap its height at the page's inner height.
		view.container = page;
		participantsView.addElement(view);
	}

	public final void joined(String user, String room)
	{
		// A null room keeps the current id.
		if (room != null) id = room;
		if (!participants.contains(user)) participants.addElement(user);
	}

	public final void left(String user, String room)
	{
		participants.removeElement(user);
	}
}
