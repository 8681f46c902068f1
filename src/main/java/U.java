import javax.microedition.lcdui.Graphics;

/**
 * Vertical list of the height it is given, scrolled so that the focused child shows. R is the
 * scroll position, T the one it moves to.
 */
public class U extends A
{
	public int R, T;

	public U(H ec)
	{
		super(ec);
	}

	public void F()
	{
		int s = S, h = H;
		super.F();
		S = s;
		H = h;
	}

	public void I(Graphics g)
	{
		for (int i = 0; i < L.size(); i++)
		{
			A child = (A)L.elementAt(i);
			if (!child.P || !child.O) continue;
			if (child.F_2 - E < T) T = child.F_2 - E;
			else if (child.F_2 + child.S + E > T + S) T = Math.min(child.F_2 - E, child.F_2 + child.S + E - S);
		}
		T = Math.max(0, Math.min(T, U - S));
		R = T - (T - R) / 4;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(D, F_2, G + (A << 1), S);
		g.setColor(0xFFFFFF);
		g.fillRect(D, F_2, G + (A << 1), S);
		g.translate(0, -R);
		super.I(g);
		g.translate(0, R);
		g.setClip(cx, cy, cw, ch);
	}

	public void I(int x, int y, int kind)
	{
		super.I(x, y + R, kind);
	}
}
