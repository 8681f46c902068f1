import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen element and container. Children stack top to bottom inside the insets; positions are
 * relative to the container's top-left.
 */
public class A
{
	public boolean Q;
	public boolean O = true;
	public boolean P;
	public A K;
	public String M = "";
	public int D, F_2, G, H, A, E, S, U;
	public Vector L = new Vector();
	public H V;

	public A(H listener)
	{
		V = listener;
	}

	public void I(int width)
	{
		G = width - (A << 1);
		F();
	}

	public void D(int height)
	{
		S = height;
		H = height - (E << 1);
	}

	public void C(int x)
	{
		D = x;
	}

	public void B(int y)
	{
		F_2 = y;
	}

	/**
	 * Lays the shown children out one below the other and takes their height.
	 */
	public void F()
	{
		int y = E;
		for (int i = 0; i < L.size(); i++)
		{
			A child = (A)L.elementAt(i);
			if (!child.O) continue;
			child.C(A);
			child.B(y);
			child.I(G);
			y += child.S;
		}
		U = y + E;
		S = U;
		H = U - (E << 1);
	}

	/**
	 * Re-measures after a change; the container lays out again when the height changed.
	 */
	public void C()
	{
		int s = S;
		F();
		if (K != null && s != S) K.F();
	}

	public void J()
	{
		L.removeAllElements();
	}

	public void I(A child)
	{
		L.addElement(child);
		child.K = this;
	}

	public void Z(A child)
	{
		L.removeElement(child);
		F();
	}

	public A C(String name)
	{
		for (int i = 0; i < L.size(); i++)
		{
			A child = (A)L.elementAt(i);
			if (name.equals(child.M)) return child;
			child = child.C(name);
			if (child != null) return child;
		}
		return null;
	}

	public void I(Graphics g)
	{
		g.translate(D, F_2);
		for (int i = 0; i < L.size(); i++)
		{
			A child = (A)L.elementAt(i);
			if (child.O) child.I(g);
		}
		g.translate(-D, -F_2);
	}

	/**
	 * The white, framed box a popup draws under its content.
	 */
	protected final void box(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(D, F_2, G + (A << 1), S);
		g.setColor(0x2A4E90);
		g.drawRect(D, F_2, G + (A << 1) - 1, S - 1);
	}

	/**
	 * Key pressed; true when the element did not use it.
	 */
	public boolean I(int key, int action)
	{
		return true;
	}

	public void C(int key, int action)
	{
	}

	/**
	 * Pointer at x, y relative to this element (1 press, 2 drag, 3 release): handed to the shown
	 * child under it.
	 */
	public void I(int x, int y, int kind)
	{
		for (int i = 0; i < L.size(); i++)
		{
			A child = (A)L.elementAt(i);
			if (child.O && x >= child.D && y >= child.F_2 && y < child.F_2 + child.S)
			{
				child.I(x - child.D, y - child.F_2, kind);
				return;
			}
		}
	}

	public A B(A from)
	{
		return step(-1);
	}

	public A C(A from)
	{
		return step(1);
	}

	/**
	 * The element d places away in the screen's order, wrapping round. A tab page counts as the
	 * screen.
	 */
	private A step(int d)
	{
		A root = this;
		while (root.K != null && !(root.K instanceof FI)) root = root.K;
		Vector all = new Vector();
		root.collect(all);
		int i = all.indexOf(this) + d + all.size();
		return (A)all.elementAt(i % all.size());
	}

	private void collect(Vector all)
	{
		all.addElement(this);
		for (int i = 0; i < L.size(); i++) ((A)L.elementAt(i)).collect(all);
	}

	/**
	 * The first shown, focusable element in this one's order, or null.
	 */
	public final A first()
	{
		Vector all = new Vector();
		collect(all);
		for (int i = 0; i < all.size(); i++)
		{
			A a = (A)all.elementAt(i);
			if (a.Q && a.O) return a;
		}
		return null;
	}

	public void Z(G event)
	{
		if (V != null) V.I(event);
	}
}
