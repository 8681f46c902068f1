import javax.microedition.lcdui.Graphics;

/**
 * Check box with a label; FIRE toggles it.
 */
public class C extends N
{
	public boolean I;
	public Object B;

	public C(String name, String text, H ec)
	{
		super(name, text, ec);
		Q = true;
		d = X.C();
	}

	public final void I(boolean ticked)
	{
		I = ticked;
	}

	public final void I(Graphics g)
	{
		super.I(g);
		int s = X.C() - 4;
		g.setColor(0x2A4E90);
		g.drawRect(D + A, F_2 + E + 2, s - 1, s - 1);
		if (I) g.fillRect(D + A + 2, F_2 + E + 4, s - 4, s - 4);
	}

	public final boolean I(int key, int action)
	{
		if (action != 8) return true;
		I = !I;
		Z(new G(this, 1, B));
		return false;
	}
}
