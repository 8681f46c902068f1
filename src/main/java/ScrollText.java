/*
 * Shows text scrolled by whole lines: top indexes the first line drawn. Paint shifts the text up
 * by top lines inside a clip of the element's box. Layout caps the height at the container's inner
 * height.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Long text: no taller than its container, UP and DOWN scroll it a line at a time.
 */
public class ScrollText extends TextElement
{
	private int top;

	public ScrollText(String name, String text, Listener listener)
	{
		super(name, text, listener);
		focusable = true;
	}

	public final void setText(String text)
	{
		// New text starts at its first line.
		top = 0;
		super.setText(text);
	}

	public final void layout()
	{
		super.layout();
		// With padY 1, text 200 tall in a container 120 tall gets height 120 and innerHeight 118.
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
		// With top 3 and a line height of 14, the text moves up 42 pixels.
		g.translate(0, -top * Util.lineHeight());
		paintText(g);
		g.translate(0, top * Util.lineHeight());
		g.setClip(cx, cy, cw, ch);
	}

	public final boolean keyPressed(int key, int action)
	{
		// DOWN stops once the last line shows: 10 lines with 4 shown stop top at 6.
		int shown = innerHeight / Util.lineHeight();
		if (action == Canvas.UP && top > 0) top--;
		else if (action == Canvas.DOWN && top + shown < lines.length) top++;
		else return true;
		return false;
	}
}
