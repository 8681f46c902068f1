/*
 * Draws the localized text for its name on the left and ten bars of growing height in the right
 * half; level counts the filled bars. LEFT and RIGHT step the level within 0 to 10, and any
 * pointer event, drags included, sets it from x. Each change sends event type 1 carrying the level
 * as an Integer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Level from 0 to 10 beside the text of its name's key: LEFT and RIGHT change it.
 */
public class LevelBar extends Element
{
	public int level;

	public LevelBar(String name, Listener listener)
	{
		super(listener);
		this.name = name;
		focusable = true;
		padX = 2;
		padY = 2;
	}

	/**
	 * Height is one text line plus padding, with no children laid out.
	 */
	public final void layout()
	{
		contentHeight = Util.lineHeight() + (padY << 1);
		height = contentHeight;
		innerHeight = Util.lineHeight();
	}

	public final void paint(Graphics g)
	{
		if (focused)
		{
			g.setColor(0xC8D8F0);
			g.fillRect(x, y, innerWidth + (padX << 1), height);
		}
		Util.textColour = 0x282828;
		Util.draw(g, Util.text(name), x + padX, y + padY, false, false);
		int w = innerWidth / 20;
		for (int k = 0; k < 10; k++)
		{
			g.setColor(k < level ? 0x2A4E90 : 0xCCCCCC);
			// Bar k is 3 + k pixels tall and bottom-aligned. Each bar is a twentieth of innerWidth
			// wide, so the ten fill the right half.
			g.fillRect(x + padX + (innerWidth >> 1) + k * w, y + padY + innerHeight - 3 - k, w - 1, 3 + k);
		}
	}

	public final boolean keyPressed(int key, int action)
	{
		if (action == Canvas.LEFT && level > 0) level--;
		else if (action == Canvas.RIGHT && level < 10) level++;
		else return true;
		send(new Event(this, 1, new Integer(level)));
		return false;
	}

	public final void pointer(int x, int y, int kind)
	{
		// Example: innerWidth 100 and x - padX 75 give (75 - 50) * 20 / 100 + 1 = 6. Far left
		// gives 0 after clamping.
		level = Math.max(0, Math.min(10, (x - padX - (innerWidth >> 1)) * 20 / innerWidth + 1));
		send(new Event(this, 1, new Integer(level)));
	}
}
