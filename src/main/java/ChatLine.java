/**
 * A chat line: a pointer press selects it.
 */
public class ChatLine extends TextElement
{
	public ChatLine(String name, String text, Listener listener)
	{
		super(name, text, listener);
		focusable = true;
	}

	public final void pointer(int x, int y, int kind)
	{
		if (kind == 1) send(new Event(this, 11, text));
	}
}
