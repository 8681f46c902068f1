/*
 * Builds one TextElement entry per text, with events matched to entries by index. Paint puts a
 * highlight under the selected entry before its children are drawn. UP and DOWN wrap the selection
 * around the list. FIRE, or a press over an entry, sends that entry's event.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Menu list: UP and DOWN move the mark, FIRE hands the marked entry's event to the listener.
 */
public class Menu extends Element
{
	public int selected;
	private Event[] events;

	public Menu(String name, String[] texts, Event[] events, Listener listener)
	{
		super(listener);
		this.name = name;
		padX = 2;
		padY = 2;
		this.events = events;
		// The entry added k-th pairs with events[k], so events must be at least as long as texts.
		for (int k = 0; k < texts.length; k++) add(texts[k]);
	}

	public final void add(String text)
	{
		add(new TextElement("", text, null));
	}

	public final void paint(Graphics g)
	{
		box(g);
		// With no entries, or selected past the end, no highlight is drawn.
		if (selected < items.size())
		{
			Element entry = (Element)items.elementAt(selected);
			g.setColor(0xC8D8F0);
			g.fillRect(x + entry.x, y + entry.y, entry.innerWidth + (entry.padX << 1), entry.height);
		}
		super.paint(g);
	}

	public final boolean keyPressed(int key, int action)
	{
		int n = items.size();
		// Adding n - 1 before the modulo keeps the index non-negative: from 0 with 4 entries, UP
		// gives 3. Only these three actions return false.
		if (action == Canvas.UP) selected = (selected + n - 1) % n;
		else if (action == Canvas.DOWN) selected = (selected + 1) % n;
		else if (action == Canvas.FIRE) send(events[selected]);
		else return true;
		return false;
	}

	public final void pointer(int x, int y, int kind)
	{
		for (int k = 0; k < items.size(); k++)
		{
			Element entry = (Element)items.elementAt(k);
			// Only y is tested against each entry's rows; x is ignored.
			if (kind == 1 && y >= entry.y && y < entry.y + entry.height)
			{
				selected = k;
				send(events[k]);
			}
		}
	}
}
