import java.util.Vector;

/**
 * A chat: one-to-one (I null) or a room; its tab shows the lines or the participants view.
 */
public class Y
{
	public JI B;
	public T D;
	public String I;
	public String Z;
	public Vector C = new Vector();
	public Vector J;
	public Vector S = new Vector();
	public boolean F;

	public Y(String recipient, T network, String title)
	{
		Z = recipient;
		D = network;
		B = new JI(title, "`istatus_normal`", "`istatus_normal`", null);
		B.room = this;
		J = B.items;
		II view = new II("", "", null);
		view.container = B;
		S.addElement(view);
	}

	public final void I(String user, String room)
	{
		if (room != null) I = room;
		if (!C.contains(user)) C.addElement(user);
	}

	public final void Z(String user, String room)
	{
		C.removeElement(user);
	}
}
