/**
 * UI event: source element (null from the text box), type, data and an extra object.
 */
public class Event
{
	public Element source;
	public int type;
	public Object data;
	public Object extra;

	public Event(Element source, int type, Object data)
	{
		this(source, type, data, null);
	}

	public Event(Element source, int type, Object data, Object extra)
	{
		this.source = source;
		this.type = type;
		this.data = data;
		this.extra = extra;
	}
}
