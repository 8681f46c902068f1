/**
 * Empty spacer line.
 */
public class ZI extends N
{
	public ZI(String name, H listener)
	{
		super(name, "", listener);
	}
}
