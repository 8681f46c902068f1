/**
 * Choice: Z holds the options, FIRE moves to the next one.
 */
public class D extends K
{
	public W Z;
	public Object C;

	public D(String name, String title, H ec)
	{
		super(name, title, ec, false);
		Z = new W("", new String[0], null, null);
	}

	public final void Z(int index)
	{
		Z.I = index;
		Z(((N)Z.L.elementAt(index)).W);
	}

	public final void I(String text)
	{
		for (int k = 0; k < Z.L.size(); k++)
		{
			if (((N)Z.L.elementAt(k)).W.equals(text)) Z(k);
		}
	}

	public final boolean I(int key, int action)
	{
		if (action != 8 || Z.L.size() == 0) return true;
		Z((Z.I + 1) % Z.L.size());
		Z(new G(this, 1, B.W));
		return false;
	}
}
