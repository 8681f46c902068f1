import javax.microedition.lcdui.Graphics;

/**
 * Dialog: a text and the type of its answers (0 OK, 1 yes/no, 2 OK/cancel), with data for the one
 * who answers it.
 */
public class Q extends A
{
	public int I;
	public Object C;

	public Q(String name, String text, int type, H ec, Object data)
	{
		super(ec);
		M = name;
		A = 4;
		E = 4;
		I = type;
		C = data;
		I(new N("", text, null));
	}

	public final void I(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(D, F_2, G + (A << 1), S);
		g.setColor(0x2A4E90);
		g.drawRect(D, F_2, G + (A << 1) - 1, S - 1);
		super.I(g);
	}
}
