/**
 * Empty spacer line.
 */
public class Spacer extends TextElement
{
	public Spacer(String name, Listener listener)
	{
		super(name, "", listener);
	}
}
