/*
 * Keeps its pages in the item Vector and lays each one out under a tab bar one line tall plus 4
 * pixels. Paint draws the bar from each tab's Markup runs and then the current page, translated to
 * this element's position. LEFT and RIGHT, or a press on a tab, go through show. Show makes the
 * page current, lays out and sends an Event of kind 1 carrying the page.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Tabs: a bar of the pages' icons and titles over the current page. LEFT and RIGHT switch.
 */
public class Tabs extends Element
{
	public TabPage current;
	public Vector pages;
	private int bar;

	public Tabs(Listener listener)
	{
		super(listener);
		// Same Vector as items, so the inherited element code sees the pages.
		pages = items;
	}

	public final void clear()
	{
		pages.removeAllElements();
		// With current null, the next add makes its page current.
		current = null;
	}

	/**
	 * Adds a page after the given one, or at the end.
	 */
	public final void add(TabPage page, TabPage after)
	{
		// If after is not among the pages, indexOf gives -1 and the page goes to the front.
		pages.insertElementAt(page, after == null ? pages.size() : pages.indexOf(after) + 1);
		page.container = this;
		if (current == null) current = page;
	}

	public final void show(TabPage page)
	{
		current = page;
		// Layout runs before the event is sent.
		layout();
		send(new Event(this, 1, page));
	}

	public final void remove(TabPage page)
	{
		int k = pages.indexOf(page);
		pages.removeElement(page);
		// Shows the page before the removed one: removing index 2 shows index 1, while removing
		// index 0 shows the new index 0. Removing a page that is not current keeps current.
		if (page == current && pages.size() > 0) show((TabPage)pages.elementAt(Math.max(0, k - 1)));
	}

	public final Element get(String name)
	{
		return find(name);
	}

	public final void layout()
	{
		bar = Util.lineHeight() + 4;
		for (int k = 0; k < pages.size(); k++)
		{
			TabPage page = (TabPage)pages.elementAt(k);
			page.setX(padX);
			page.setY(padY + bar);
			page.setWidth(innerWidth);
			// The page gets the height left under the bar.
			page.setHeight(innerHeight - bar);
			page.layout();
		}
	}

	/**
	 * Tab texts, the current one on white; the bar shifts left so the current tab shows.
	 */
	public final void paint(Graphics g)
	{
		g.setColor(0xDDE4F0);
		g.fillRect(x, y, innerWidth + (padX << 1), bar);
		Object[][] runs = new Object[pages.size()][];
		// The local x hides the field. In the first pass, tabs 50, 60 and 70 wide with a 6-pixel
		// gap, the third current and innerWidth 150, give x 198 and shift 48.
		int x = 0, shift = 0;
		for (int k = 0; k < runs.length; k++)
		{
			runs[k] = new Markup(tab(k)).runs(false);
			x += Util.width(runs[k]) + 6;
			if (pages.elementAt(k) == current) shift = Math.max(0, x - innerWidth);
		}
		x = this.x + padX + 2 - shift;
		for (int k = 0; k < runs.length; k++)
		{
			int w = Util.width(runs[k]);
			if (pages.elementAt(k) == current)
			{
				g.setColor(0xFFFFFF);
				// The white box reaches 2 pixels past the text on each side.
				g.fillRect(x - 2, y + 1, w + 4, bar - 1);
			}
			Util.textColour = 0x282828;
			Util.draw(g, runs[k], x, y + 2, false, false);
			x += w + 6;
		}
		// The bar is still drawn when there are no pages.
		if (current == null) return;
		// Page positions are relative to this element, so the page paints at padX and padY + bar
		// inside it.
		g.translate(this.x, y);
		current.paint(g);
		g.translate(-this.x, -y);
	}

	private String tab(int k)
	{
		TabPage page = (TabPage)pages.elementAt(k);
		// Icon markup, a star when unread, then the title.
		return (page == current ? page.selectedIcon : page.icon) + (page.unread ? "`istar`" : "") + page.name;
	}

	public final boolean keyPressed(int key, int action)
	{
		// Wraps around: LEFT on the first page shows the last.
		int k = pages.indexOf(current), n = pages.size();
		if (action == Canvas.LEFT) show((TabPage)pages.elementAt((k + n - 1) % n));
		else if (action == Canvas.RIGHT) show((TabPage)pages.elementAt((k + 1) % n));
		else return true;
		return false;
	}

	public final void pointer(int x, int y, int kind)
	{
		// Presses below the bar go to the current page in that page's coordinates.
		if (y >= padY + bar)
		{
			if (current != null) current.pointer(x - current.x, y - current.y, kind);
			return;
		}
		int left = padX + 2;
		for (int k = 0; k < pages.size() && kind == 1; k++)
		{
			// left becomes tab k's right edge. Widths and the 6-pixel gap add up from padX + 2,
			// and the first tab whose edge passes x is shown.
			left += Util.width(tab(k)) + 6;
			if (x < left)
			{
				show((TabPage)pages.elementAt(k));
				return;
			}
		}
	}
}
