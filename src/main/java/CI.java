import javax.microedition.lcdui.Graphics;

/**
 * Level from 0 to 10 beside the text of its name's key: LEFT and RIGHT change it.
 */
public class CI extends A
{
	public int I;

	public CI(String name, H ec)
	{
		super(ec);
		M = name;
		Q = true;
		A = 2;
		E = 2;
	}

	public final void F()
	{
		U = X.C() + (E << 1);
		S = U;
		H = X.C();
	}

	public final void I(Graphics g)
	{
		if (P)
		{
			g.setColor(0xC8D8F0);
			g.fillRect(D, F_2, G + (A << 1), S);
		}
		X.I_3 = 0x282828;
		X.I(g, X.I(M), D + A, F_2 + E, false, false);
		int w = G / 20;
		for (int k = 0; k < 10; k++)
		{
			g.setColor(k < I ? 0x2A4E90 : 0xCCCCCC);
			g.fillRect(D + A + (G >> 1) + k * w, F_2 + E + H - 3 - k, w - 1, 3 + k);
		}
	}

	public final boolean I(int key, int action)
	{
		if (action == 2 && I > 0) I--;
		else if (action == 5 && I < 10) I++;
		else return true;
		Z(new G(this, 1, new Integer(I)));
		return false;
	}

	public final void I(int x, int y, int kind)
	{
		I = Math.max(0, Math.min(10, (x - A - (G >> 1)) * 20 / G + 1));
		Z(new G(this, 1, new Integer(I)));
	}
}
