/**
 * UI event: source element (null from the text box), type, data and an extra object.
 */
public class G
{
	public A source;
	public int type;
	public Object data;
	public Object extra;

	public G(A source, int type, Object data)
	{
		this(source, type, data, null);
	}

	public G(A source, int type, Object data, Object extra)
	{
		this.source = source;
		this.type = type;
		this.data = data;
		this.extra = extra;
	}
}
