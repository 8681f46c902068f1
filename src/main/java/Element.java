import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen element and container. Children stack top to bottom inside the insets; positions are
 * relative to the container's top-left.
 */
public class Element
{
	public boolean focusable;
	public boolean visible = true;
	public boolean focused;
	public Element container;
	public String name = "";
	public int x, y, innerWidth, innerHeight, padX, padY, height, contentHeight;
	public Vector items = new Vector();
	public Listener listener;

	public Element(Listener listener)
	{
		this.listener = listener;
	}

	public void setWidth(int width)
	{
		innerWidth = width - (padX << 1);
		layout();
	}

	public void setHeight(int height)
	{
		this.height = height;
		innerHeight = height - (padY << 1);
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	/**
	 * Lays the shown children out one below the other and takes their height.
	 */
	public void layout()
	{
		int y = padY;
		for (int i = 0; i < items.size(); i++)
		{
			Element child = (Element)items.elementAt(i);
			if (!child.visible) continue;
			child.setX(padX);
			child.setY(y);
			child.setWidth(innerWidth);
			y += child.height;
		}
		contentHeight = y + padY;
		height = contentHeight;
		innerHeight = contentHeight - (padY << 1);
	}

	/**
	 * Re-measures after a change; the container lays out again when the height changed.
	 */
	public void changed()
	{
		int s = height;
		layout();
		if (container != null && s != height) container.layout();
	}

	public void removeAll()
	{
		items.removeAllElements();
	}

	public void add(Element child)
	{
		items.addElement(child);
		child.container = this;
	}

	public void remove(Element child)
	{
		items.removeElement(child);
		layout();
	}

	public Element find(String name)
	{
		for (int i = 0; i < items.size(); i++)
		{
			Element child = (Element)items.elementAt(i);
			if (name.equals(child.name)) return child;
			child = child.find(name);
			if (child != null) return child;
		}
		return null;
	}

	public void paint(Graphics g)
	{
		g.translate(x, y);
		for (int i = 0; i < items.size(); i++)
		{
			Element child = (Element)items.elementAt(i);
			if (child.visible) child.paint(g);
		}
		g.translate(-x, -y);
	}

	/**
	 * The white, framed box a popup draws under its content.
	 */
	protected final void box(Graphics g)
	{
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, innerWidth + (padX << 1), height);
		g.setColor(0x2A4E90);
		g.drawRect(x, y, innerWidth + (padX << 1) - 1, height - 1);
	}

	/**
	 * Key pressed; true when the element did not use it.
	 */
	public boolean keyPressed(int key, int action)
	{
		return true;
	}

	public void keyReleased(int key, int action)
	{
	}

	/**
	 * Pointer at x, y relative to this element (1 press, 2 drag, 3 release): handed to the shown
	 * child under it.
	 */
	public void pointer(int x, int y, int kind)
	{
		for (int i = 0; i < items.size(); i++)
		{
			Element child = (Element)items.elementAt(i);
			if (child.visible && x >= child.x && y >= child.y && y < child.y + child.height)
			{
				child.pointer(x - child.x, y - child.y, kind);
				return;
			}
		}
	}

	public Element previous(Element from)
	{
		return step(-1);
	}

	public Element next(Element from)
	{
		return step(1);
	}

	/**
	 * The element d places away in the screen's order, wrapping round. A tab page counts as the
	 * screen.
	 */
	private Element step(int d)
	{
		Element root = this;
		while (root.container != null && !(root.container instanceof Tabs)) root = root.container;
		Vector all = new Vector();
		root.collect(all);
		int i = all.indexOf(this) + d + all.size();
		return (Element)all.elementAt(i % all.size());
	}

	private void collect(Vector all)
	{
		all.addElement(this);
		for (int i = 0; i < items.size(); i++) ((Element)items.elementAt(i)).collect(all);
	}

	/**
	 * The first shown, focusable element in this one's order, or null.
	 */
	public final Element first()
	{
		Vector all = new Vector();
		collect(all);
		for (int i = 0; i < all.size(); i++)
		{
			Element element = (Element)all.elementAt(i);
			if (element.focusable && element.visible) return element;
		}
		return null;
	}

	public void send(Event event)
	{
		if (listener != null) listener.handle(event);
	}
}
