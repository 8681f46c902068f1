import javax.microedition.lcdui.Graphics;

/**
 * Vertical list of the height it is given, scrolled so that the focused child shows. scroll is
 * the scroll position, scrollTarget the one it moves to.
 */
public class ScrollPanel extends Element
{
	public int scroll, scrollTarget;

	public ScrollPanel(Listener listener)
	{
		super(listener);
	}

	public void layout()
	{
		int s = height, h = innerHeight;
		super.layout();
		height = s;
		innerHeight = h;
	}

	public void paint(Graphics g)
	{
		for (int i = 0; i < items.size(); i++)
		{
			Element child = (Element)items.elementAt(i);
			if (!child.focused || !child.visible) continue;
			if (child.y - padY < scrollTarget) scrollTarget = child.y - padY;
			else if (child.y + child.height + padY > scrollTarget + height) scrollTarget = Math.min(child.y - padY, child.y + child.height + padY - height);
		}
		scrollTarget = Math.max(0, Math.min(scrollTarget, contentHeight - height));
		scroll = scrollTarget - (scrollTarget - scroll) / 4;
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, innerWidth + (padX << 1), height);
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, innerWidth + (padX << 1), height);
		g.translate(0, -scroll);
		super.paint(g);
		g.translate(0, scroll);
		g.setClip(cx, cy, cw, ch);
	}

	public void pointer(int x, int y, int kind)
	{
		super.pointer(x, y + scroll, kind);
	}
}
