/**
 * A chat line: a pointer press selects it.
 */
public class Z extends N
{
	public Z(String name, String text, H listener)
	{
		super(name, text, listener);
		focusable = true;
	}

	public final void pointer(int x, int y, int kind)
	{
		if (kind == 1) send(new G(this, 11, text));
	}
}
