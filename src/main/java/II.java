import javax.microedition.lcdui.Graphics;

/**
 * Long text: no taller than its container, UP and DOWN scroll it a line at a time.
 */
public class II extends N
{
	private int top;

	public II(String name, String text, H ec)
	{
		super(name, text, ec);
		Q = true;
	}

	public final void I(String text)
	{
		top = 0;
		super.I(text);
	}

	public final void F()
	{
		super.F();
		if (K != null && K.H > 0 && S > K.H)
		{
			S = K.H;
			H = S - (E << 1);
		}
	}

	public final void I(Graphics g)
	{
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(D, F_2, G + (A << 1), S);
		g.translate(0, -top * X.C());
		text(g);
		g.translate(0, top * X.C());
		g.setClip(cx, cy, cw, ch);
	}

	public final boolean I(int key, int action)
	{
		int shown = H / X.C();
		if (action == 1 && top > 0) top--;
		else if (action == 6 && top + shown < lines.length) top++;
		else return true;
		return false;
	}
}
