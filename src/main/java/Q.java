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
		box(g);
		super.I(g);
	}
}
