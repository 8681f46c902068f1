/**
 * UI event: source element (null from the text box), type, data and an extra object.
 */
public class G
{
	public A I;
	public int Z;
	public Object C;
	public Object B;

	public G(A source, int type, Object data)
	{
		this(source, type, data, null);
	}

	public G(A source, int type, Object data, Object extra)
	{
		I = source;
		Z = type;
		C = data;
		B = extra;
	}
}
