import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A page of the tabs: c is its focused element, kept while the page is away; b the chat it shows;
 * a the contacts starred for its unread lines, d its unread mark.
 */
public class JI extends U
{
	public A focus;
	public Object room;
	public Vector starred = new Vector();
	public boolean unread;
	public String icon, selectedIcon;

	public JI(String title, String icon, String selectedIcon, H listener)
	{
		super(listener);
		name = title;
		this.icon = icon;
		this.selectedIcon = selectedIcon;
	}

	public void paint(Graphics g)
	{
		// while the participants view is shown, c stays at the chat's line for Back
		for (int i = 0; (!(room instanceof Y) || items != ((Y)room).participantsView) && i < items.size(); i++)
		{
			if (((A)items.elementAt(i)).focused) focus = (A)items.elementAt(i);
		}
		super.paint(g);
	}
}
