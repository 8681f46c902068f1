/*
 * Labelled check box drawn in the indent before its text; FIRE flips the tick and sends event 1
 * carrying data.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Check box with a label; FIRE toggles it.
 */
public class CheckBox extends TextElement
{
	public boolean checked;
	public Object data;

	public CheckBox(String name, String text, Listener listener)
	{
		super(name, text, listener);
		focusable = true;
		indent = Util.lineHeight();
	}

	public final void setChecked(boolean ticked)
	{
		checked = ticked;
	}

	public final void paint(Graphics g)
	{
		super.paint(g);
		// Line height 16 gives a 12-pixel square, filled 8 pixels wide when ticked.
		int s = Util.lineHeight() - 4;
		g.setColor(0x2A4E90);
		g.drawRect(x + padX, y + padY + 2, s - 1, s - 1);
		if (checked) g.fillRect(x + padX + 2, y + padY + 4, s - 4, s - 4);
	}

	public final boolean keyPressed(int key, int action)
	{
		// Returning true lets the caller move focus on other keys.
		if (action != Canvas.FIRE) return true;
		checked = !checked;
		send(new Event(this, 1, data));
		return false;
	}
}
