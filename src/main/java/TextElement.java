/*
 * Shows prefix plus text. Layout wraps it to innerWidth minus indent, or keeps it as one line, and
 * derives the heights from the line count. Paint adds a focus highlight, then paintText draws the
 * lines in colour. FIRE sends an Event of kind 1 carrying the text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Text element: the markup prefix followed by the text, wrapped to the width unless singleLine is
 * set.
 */
public class TextElement extends Element
{
	public String text;
	public String prefix = "";
	public int colour = 0x282828;
	public int networkColour;
	public boolean singleLine;
	public int indent;
	private int align;
	protected String[] lines = new String[0];

	public TextElement(String name, String text, Listener listener)
	{
		super(listener);
		this.name = name;
		this.text = text;
		padX = 2;
		padY = 1;
	}

	public void setText(String text)
	{
		this.text = text;
		changed();
	}

	public final void refresh()
	{
		changed();
	}

	public final void setAlign(int alignment)
	{
		align = alignment;
	}

	public void layout()
	{
		// A single line is not wrapped, so it can be wider than innerWidth.
		lines = singleLine ? new String[] { prefix + text } : Util.wrap(prefix + text, innerWidth - indent);
		innerHeight = lines.length * Util.lineHeight();
		contentHeight = innerHeight + (padY << 1);
		height = contentHeight;
	}

	public void paint(Graphics g)
	{
		if (focused)
		{
			g.setColor(0xC8D8F0);
			g.fillRect(x, y, innerWidth + (padX << 1), height);
		}
		paintText(g);
	}

	protected final void paintText(Graphics g)
	{
		Util.textColour = colour;
		for (int k = 0; k < lines.length; k++)
		{
			// Alignment 1 anchors each line at the centre of the inner width and ignores indent.
			// Any other value starts the line at the indent.
			int x = align == 1 ? this.x + padX + (innerWidth >> 1) : this.x + padX + indent;
			Util.draw(g, lines[k], x, y + padY + k * Util.lineHeight(), align == 1, false);
		}
	}

	public boolean keyPressed(int key, int action)
	{
		// Only FIRE is handled and returns false.
		if (action != Canvas.FIRE) return true;
		send(new Event(this, 1, text));
		return false;
	}

	/**
	 * A press on a focusable element acts as FIRE.
	 */
	public void pointer(int x, int y, int kind)
	{
		// The coordinates are ignored; any press on the element counts.
		if (kind == 1 && focusable) keyPressed(0, Canvas.FIRE);
	}
}
