import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Tabs: a bar of the pages' icons and titles over the current page I. LEFT and RIGHT switch.
 */
public class FI extends A
{
	public JI I;
	public Vector Z;
	private int bar;

	public FI(H ec)
	{
		super(ec);
		Z = L;
	}

	public final void I()
	{
		Z.removeAllElements();
		I = null;
	}

	/**
	 * Adds a page after the given one, or at the end.
	 */
	public final void I(JI page, JI after)
	{
		Z.insertElementAt(page, after == null ? Z.size() : Z.indexOf(after) + 1);
		page.K = this;
		if (I == null) I = page;
	}

	public final void I(JI page)
	{
		I = page;
		F();
		Z(new G(this, 1, page));
	}

	public final void Z(JI page)
	{
		int k = Z.indexOf(page);
		Z.removeElement(page);
		if (page == I && Z.size() > 0) I((JI)Z.elementAt(Math.max(0, k - 1)));
	}

	public final A I(String name)
	{
		return C(name);
	}

	public final void F()
	{
		bar = X.C() + 4;
		for (int k = 0; k < Z.size(); k++)
		{
			JI page = (JI)Z.elementAt(k);
			page.C(A);
			page.B(E + bar);
			page.I(G);
			page.D(H - bar);
			page.F();
		}
	}

	/**
	 * Tab texts, the current one on white; the bar shifts left so the current tab shows.
	 */
	public final void I(Graphics g)
	{
		g.setColor(0xDDE4F0);
		g.fillRect(D, F_2, G + (A << 1), bar);
		Object[][] runs = new Object[Z.size()][];
		int x = 0, shift = 0;
		for (int k = 0; k < runs.length; k++)
		{
			runs[k] = new DI(tab(k)).I(false);
			x += X.Z(runs[k]) + 6;
			if (Z.elementAt(k) == I) shift = Math.max(0, x - G);
		}
		x = D + A + 2 - shift;
		for (int k = 0; k < runs.length; k++)
		{
			int w = X.Z(runs[k]);
			if (Z.elementAt(k) == I)
			{
				g.setColor(0xFFFFFF);
				g.fillRect(x - 2, F_2 + 1, w + 4, bar - 1);
			}
			X.I_3 = 0x282828;
			X.I(g, runs[k], x, F_2 + 2, false, false);
			x += w + 6;
		}
		if (I == null) return;
		g.translate(D, F_2);
		I.I(g);
		g.translate(-D, -F_2);
	}

	private String tab(int k)
	{
		JI page = (JI)Z.elementAt(k);
		return (page == I ? page.selectedIcon : page.icon) + (page.d ? "`istar`" : "") + page.M;
	}

	public final boolean I(int key, int action)
	{
		int k = Z.indexOf(I), n = Z.size();
		if (action == 2) I((JI)Z.elementAt((k + n - 1) % n));
		else if (action == 5) I((JI)Z.elementAt((k + 1) % n));
		else return true;
		return false;
	}

	public final void I(int x, int y, int kind)
	{
		if (y >= E + bar)
		{
			if (I != null) I.I(x - I.D, y - I.F_2, kind);
			return;
		}
		int left = A + 2;
		for (int k = 0; k < Z.size() && kind == 1; k++)
		{
			left += X.C(tab(k)) + 6;
			if (x < left)
			{
				I((JI)Z.elementAt(k));
				return;
			}
		}
	}
}
