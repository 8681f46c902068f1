/*
 * Shows one option text of a Menu in an edit field; FIRE steps cyclically through the options and
 * sends event 1 with the new text.
 */
import javax.microedition.lcdui.Canvas;

/**
 * Choice: options holds the options, FIRE moves to the next one.
 */
public class ChoiceField extends EditField
{
	public Menu options;
	public Object data;

	public ChoiceField(String name, String title, Listener listener)
	{
		super(name, title, listener, false);
		options = new Menu("", new String[0], null, null);
	}

	public final void select(int index)
	{
		options.selected = index;
		setValue(((TextElement)options.items.elementAt(index)).text);
	}

	public final void select(String text)
	{
		// Without a break the last matching text wins; no match changes nothing.
		for (int k = 0; k < options.items.size(); k++)
		{
			if (((TextElement)options.items.elementAt(k)).text.equals(text)) select(k);
		}
	}

	public final boolean keyPressed(int key, int action)
	{
		if (action != Canvas.FIRE || options.items.size() == 0) return true;
		// With three options, index 2 wraps to 0.
		select((options.selected + 1) % options.items.size());
		send(new Event(this, 1, display.text));
		return false;
	}
}
