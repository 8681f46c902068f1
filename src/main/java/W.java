import javax.microedition.lcdui.Graphics;

/**
 * Menu list: UP and DOWN move the mark, FIRE hands the marked entry's event to the listener.
 */
public class W extends A
{
	public int I;
	private G[] events;

	public W(String name, String[] texts, G[] events, H ec)
	{
		super(ec);
		M = name;
		A = 2;
		E = 2;
		this.events = events;
		for (int k = 0; k < texts.length; k++) I(texts[k]);
	}

	public final void I(String text)
	{
		I(new N("", text, null));
	}

	public final void I(Graphics g)
	{
		box(g);
		if (I < L.size())
		{
			A entry = (A)L.elementAt(I);
			g.setColor(0xC8D8F0);
			g.fillRect(D + entry.D, F_2 + entry.F_2, entry.G + (entry.A << 1), entry.S);
		}
		super.I(g);
	}

	public final boolean I(int key, int action)
	{
		int n = L.size();
		if (action == 1) I = (I + n - 1) % n;
		else if (action == 6) I = (I + 1) % n;
		else if (action == 8) Z(events[I]);
		else return true;
		return false;
	}

	public final void I(int x, int y, int kind)
	{
		for (int k = 0; k < L.size(); k++)
		{
			A entry = (A)L.elementAt(k);
			if (kind == 1 && y >= entry.F_2 && y < entry.F_2 + entry.S)
			{
				I = k;
				Z(events[k]);
			}
		}
	}
}
