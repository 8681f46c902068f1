import java.util.Vector;

/**
 * Splits markup into runs: text (String), colour (Integer) and images (ImageStrip). "`cRRGGBB`"
 * sets the colour, "`iNAME`" draws /NAME.png, "`iNAME.N/K`" frame K of an N-frame strip.
 */
public class Markup
{
	private String text;

	public Markup(String text)
	{
		this.text = text;
	}

	/**
	 * With words set, each word is a run of its own, with the spaces after it.
	 */
	public final Object[] runs(boolean words)
	{
		Vector runs = new Vector();
		int n = text.length();
		int i = 0;
		while (i < n)
		{
			int j;
			if (text.charAt(i) == '`')
			{
				j = text.indexOf('`', i + 1);
				if (j < 0) j = n;
				String code = text.substring(Math.min(i + 2, j), j);
				char kind = i + 1 < j ? text.charAt(i + 1) : ' ';
				if (kind == 'c')
				{
					runs.addElement(new Integer(Integer.parseInt(code, 16)));
				}
				else if (kind == 'i')
				{
					int dot = code.lastIndexOf('.');
					int slash = code.indexOf('/', dot + 1);
					ImageStrip image;
					if (dot > 0 && slash > dot)
					{
						image = new ImageStrip(code.substring(0, dot), Integer.parseInt(code.substring(dot + 1, slash)));
						image.frame = Integer.parseInt(code.substring(slash + 1));
					}
					else
					{
						image = new ImageStrip(code, 1);
						image.frame = 0;
					}
					runs.addElement(image);
				}
				j++;
			}
			else
			{
				j = i;
				while (j < n && text.charAt(j) != '`' && !(words && j > i && text.charAt(j - 1) == ' ' && text.charAt(j) != ' ')) j++;
				runs.addElement(text.substring(i, j));
			}
			i = j;
		}
		Object[] out = new Object[runs.size()];
		runs.copyInto(out);
		return out;
	}
}
