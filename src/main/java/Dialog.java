import javax.microedition.lcdui.Graphics;

/**
 * Dialog: a text and the type of its answers (0 OK, 1 yes/no, 2 OK/cancel), with data for the one
 * who answers it.
 */
public class Dialog extends Element
{
	public int type;
	public Object data;

	public Dialog(String name, String text, int type, Listener listener, Object data)
	{
		super(listener);
		this.name = name;
		padX = 4;
		padY = 4;
		this.type = type;
		this.data = data;
		add(new TextElement("", text, null));
	}

	public final void paint(Graphics g)
	{
		box(g);
		super.paint(g);
	}
}
