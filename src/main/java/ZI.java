/**
 * Empty spacer line.
 */
public class ZI extends N
{
	public ZI(String name, H ec)
	{
		super(name, "", ec);
	}
}
