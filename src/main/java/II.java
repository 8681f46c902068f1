import javax.microedition.lcdui.Graphics;

/**
 * Long text: no taller than its container, UP and DOWN scroll it a line at a time.
 */
public class II extends N
{
	private int top;

	public II(String name, String text, H listener)
	{
		super(name, text, listener);
		focusable = true;
	}

	public final void setText(String text)
	{
		top = 0;
		super.setText(text);
	}

	public final void layout()
	{
		super.layout();
		if (container != null && container.innerHeight > 0 && height > container.innerHeight)
		{
			height = container.innerHeight;
			innerHeight = height - (padY << 1);
		}
	}

	public final void paint(Graphics g)
	{
		int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
		g.clipRect(x, y, innerWidth + (padX << 1), height);
		g.translate(0, -top * X.lineHeight());
		paintText(g);
		g.translate(0, top * X.lineHeight());
		g.setClip(cx, cy, cw, ch);
	}

	public final boolean keyPressed(int key, int action)
	{
		int shown = innerHeight / X.lineHeight();
		if (action == 1 && top > 0) top--;
		else if (action == 6 && top + shown < lines.length) top++;
		else return true;
		return false;
	}
}
