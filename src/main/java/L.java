import javax.microedition.lcdui.Graphics;

/**
 * Emoticon picker: a grid of the network's emoticon codes.
 */
public class L extends A
{
	private static final String[][] SETS = {
		{ ":)", ":D", ";)", ":O", ":P", "(H)", ":@", ":$", ":S", ":(", ":'(", ":|", "(A)", "(Y)", "(N)", "(L)", "(U)", "(K)", "(F)", "(*)" },
		{ ":)", ":(", ";)", ":D", ";;)", ">:D<", ":-/", ":x", ":P", ":-*", "=((", ":-O", "X(", ":>", "B-)", ">:)", ":((", ":))", ":|", "=))" },
		{ ":-)", ":-(", ";-)", ":-P", "=-O", ":-*", ">:o", "8-)", ":-$", ":-!", "O:-)", ":'(", ":-\\", ":-D", ":-[" } };
	private static final int COLUMNS = 5;
	private String[] codes = SETS[0];
	private int cell;

	public L(H ec)
	{
		super(ec);
		Q = true;
		A = 4;
		E = 4;
	}

	public final void Z(int network)
	{
		codes = SETS[network];
		cell = 0;
	}

	public final String I()
	{
		return codes[cell];
	}

	/**
	 * Keeps the height the screen gives it.
	 */
	public final void F()
	{
		U = (codes.length + COLUMNS - 1) / COLUMNS * (X.C() + 6) + (E << 1);
	}

	public final void I(Graphics g)
	{
		int w = G / COLUMNS, h = X.C() + 6;
		g.setColor(0xFFFFFF);
		g.fillRect(D, F_2, G + (A << 1), S);
		for (int k = 0; k < codes.length; k++)
		{
			int x = D + A + (k % COLUMNS) * w, y = F_2 + E + (k / COLUMNS) * h;
			g.setColor(k == cell ? 0xC8D8F0 : 0xEEEEEE);
			g.fillRect(x + 1, y + 1, w - 2, h - 2);
			X.I_3 = 0x282828;
			X.I(g, codes[k], x + (w >> 1), y + 3, true, false);
		}
	}

	public final boolean I(int key, int action)
	{
		int n = codes.length;
		if (action == 2) cell = (cell + n - 1) % n;
		else if (action == 5) cell = (cell + 1) % n;
		else if (action == 1) cell = (cell + n - COLUMNS) % n;
		else if (action == 6) cell = (cell + COLUMNS) % n;
		else if (action == 8) Z(new G(this, 1, I()));
		else return true;
		return false;
	}

	public final void I(int x, int y, int kind)
	{
		int k = (y - E) / (X.C() + 6) * COLUMNS + (x - A) * COLUMNS / G;
		if (kind != 1 || k < 0 || k >= codes.length) return;
		cell = k;
		Z(new G(this, 1, I()));
	}
}
