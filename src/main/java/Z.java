/**
 * A chat line: a pointer press selects it.
 */
public class Z extends N
{
	public Z(String name, String text, H ec)
	{
		super(name, text, ec);
		Q = true;
	}

	public final void I(int x, int y, int kind)
	{
		if (kind == 1) Z(new G(this, 11, W));
	}
}
