import java.util.Vector;

/**
 * One messaging network of the signed-in user: its state, groups and contact list row.
 */
public class T
{
	public String I;
	public int B;
	/** 1 connecting, 2 signed in, 3 signed out */
	public int D = 3;
	public String J = "";
	public String Z = "";
	public boolean S;
	public AI A;
	public Vector F = new Vector();

	public T(String name, int colour, String id)
	{
		I = name;
		B = colour;
	}

	/**
	 * The row shows the animated connecting strip while the state is 1.
	 */
	public final void I(int state)
	{
		D = state;
		if (A != null)
		{
			A.setIcon(state == 1 ? new E("connecting", 3) : null);
			A.setText((String)null);
		}
	}

	public final M I(String id)
	{
		for (int i = 0; i < F.size(); i++)
		{
			M group = (M)F.elementAt(i);
			if (group.I.equals(id)) return group;
		}
		return null;
	}

	public final void I(M group)
	{
		F.addElement(group);
	}

	public final J Z(String user)
	{
		for (int i = 0; i < F.size(); i++)
		{
			Vector members = ((M)F.elementAt(i)).C;
			for (int j = 0; j < members.size(); j++)
			{
				J buddy = (J)members.elementAt(j);
				if (buddy.I.equals(user)) return buddy;
			}
		}
		return null;
	}
}
