import javax.microedition.lcdui.Graphics;

/**
 * Text element: markup X_2 followed by the text W, wrapped to the width unless c is set.
 */
public class N extends A
{
	public String W;
	public String X_2 = "";
	public int i = 0x282828;
	public int j;
	public boolean c;
	public int d;
	private int align;
	protected String[] lines = new String[0];

	public N(String name, String text, H ec)
	{
		super(ec);
		M = name;
		W = text;
		A = 2;
		E = 1;
	}

	public void I(String text)
	{
		W = text;
		C();
	}

	public final void Z()
	{
		C();
	}

	public final void J(int alignment)
	{
		align = alignment;
	}

	public void F()
	{
		lines = c ? new String[] { X_2 + W } : X.I(X_2 + W, G - d);
		H = lines.length * X.C();
		U = H + (E << 1);
		S = U;
	}

	public void I(Graphics g)
	{
		if (P)
		{
			g.setColor(0xC8D8F0);
			g.fillRect(D, F_2, G + (A << 1), S);
		}
		text(g);
	}

	protected final void text(Graphics g)
	{
		X.I_3 = i;
		for (int k = 0; k < lines.length; k++)
		{
			int x = align == 1 ? D + A + (G >> 1) : D + A + d;
			X.I(g, lines[k], x, F_2 + E + k * X.C(), align == 1, false);
		}
	}

	public boolean I(int key, int action)
	{
		if (action != 8) return true;
		Z(new G(this, 1, W));
		return false;
	}

	/**
	 * A press on a focusable element acts as FIRE.
	 */
	public void I(int x, int y, int kind)
	{
		if (kind == 1 && Q) I(0, 8);
	}
}
