import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A page of the tabs: focus is its focused element, kept while the page is away; room the chat it
 * shows; starred the contacts starred for its unread lines, unread its unread mark.
 */
public class TabPage extends ScrollPanel
{
	public Element focus;
	public Object room;
	public Vector starred = new Vector();
	public boolean unread;
	public String icon, selectedIcon;

	public TabPage(String title, String icon, String selectedIcon, Listener listener)
	{
		super(listener);
		name = title;
		this.icon = icon;
		this.selectedIcon = selectedIcon;
	}

	public void paint(Graphics g)
	{
		// while the participants view is shown, focus stays at the chat's line for Back
		for (int i = 0; (!(room instanceof Room) || items != ((Room)room).participantsView) && i < items.size(); i++)
		{
			if (((Element)items.elementAt(i)).focused) focus = (Element)items.elementAt(i);
		}
		super.paint(g);
	}
}
