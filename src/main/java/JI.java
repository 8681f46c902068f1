import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A page of the tabs: c is its focused element, kept while the page is away; b the chat it shows;
 * a the contacts starred for its unread lines, d its unread mark.
 */
public class JI extends U
{
	public A c;
	public Object b;
	public Vector a = new Vector();
	public boolean d;
	public String icon, selectedIcon;

	public JI(String title, String icon, String selectedIcon, H ec)
	{
		super(ec);
		M = title;
		this.icon = icon;
		this.selectedIcon = selectedIcon;
	}

	public void I(Graphics g)
	{
		// while the participants view is shown, c stays at the chat's line for Back
		for (int i = 0; (!(b instanceof Y) || L != ((Y)b).S) && i < L.size(); i++)
		{
			if (((A)L.elementAt(i)).P) c = (A)L.elementAt(i);
		}
		super.I(g);
	}
}
