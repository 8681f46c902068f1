/*
 * A grid of emoticon codes, five per row, taken from one of three fixed sets that setNetwork
 * chooses. Arrow keys move the highlighted cell and wrap around the flat list. FIRE or a pointer
 * press sends event type 1 with the chosen code. layout only sets contentHeight from the row
 * count, so height stays whatever the screen sets.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Emoticon picker: a grid of the network's emoticon codes.
 */
public class EmoticonPicker extends Element
{
	/**
	 * Indexed by the value given to setNetwork, 0 to 2.
	 */
	private static final String[][] SETS = {
		{ ":)", ":D", ";)", ":O", ":P", "(H)", ":@", ":$", ":S", ":(", ":'(", ":|", "(A)", "(Y)", "(N)", "(L)", "(U)", "(K)", "(F)", "(*)" },
		{ ":)", ":(", ";)", ":D", ";;)", ">:D<", ":-/", ":x", ":P", ":-*", "=((", ":-O", "X(", ":>", "B-)", ">:)", ":((", ":))", ":|", "=))" },
		{ ":-)", ":-(", ";-)", ":-P", "=-O", ":-*", ">:o", "8-)", ":-$", ":-!", "O:-)", ":'(", ":-\\", ":-D", ":-[" } };
	private static final int COLUMNS = 5;
	private String[] codes = SETS[0];
	private int cell;

	public EmoticonPicker(Listener listener)
	{
		super(listener);
		focusable = true;
		padX = 4;
		padY = 4;
	}

	public final void setNetwork(int network)
	{
		codes = SETS[network];
		// Reset because the old cell may lie past the end of a shorter set; the third set has 15
		// codes.
		cell = 0;
	}

	public final String chosen()
	{
		return codes[cell];
	}

	/**
	 * Keeps the height the screen gives it.
	 */
	public final void layout()
	{
		// Rows round up: 20 codes give 4 rows and 15 give 3, each lineHeight() + 6 tall, plus top
		// and bottom padding.
		contentHeight = (codes.length + COLUMNS - 1) / COLUMNS * (Util.lineHeight() + 6) + (padY << 1);
	}

	public final void paint(Graphics g)
	{
		int w = innerWidth / COLUMNS, h = Util.lineHeight() + 6;
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, innerWidth + (padX << 1), height);
		for (int k = 0; k < codes.length; k++)
		{
			int x = this.x + padX + (k % COLUMNS) * w, y = this.y + padY + (k / COLUMNS) * h;
			g.setColor(k == cell ? 0xC8D8F0 : 0xEEEEEE);
			g.fillRect(x + 1, y + 1, w - 2, h - 2);
			Util.textColour = 0x282828;
			Util.draw(g, codes[k], x + (w >> 1), y + 3, true, false);
		}
	}

	public final boolean keyPressed(int key, int action)
	{
		int n = codes.length;
		// Adding n before subtracting keeps the modulo non-negative. Example with 20 codes: UP
		// from cell 2 gives (2 + 15) % 20 = 17. With 15 codes, DOWN from 12 gives 2.
		if (action == Canvas.LEFT) cell = (cell + n - 1) % n;
		else if (action == Canvas.RIGHT) cell = (cell + 1) % n;
		else if (action == Canvas.UP) cell = (cell + n - COLUMNS) % n;
		else if (action == Canvas.DOWN) cell = (cell + COLUMNS) % n;
		else if (action == Canvas.FIRE) send(new Event(this, 1, chosen()));
		else return true;
		return false;
	}

	public final void pointer(int x, int y, int kind)
	{
		// Row times five, plus a column from x scaled by five over innerWidth. Example: innerWidth
		// 100 and x - padX 45 give column 2.
		int k = (y - padY) / (Util.lineHeight() + 6) * COLUMNS + (x - padX) * COLUMNS / innerWidth;
		// Only presses select; an index outside the set is ignored.
		if (kind != 1 || k < 0 || k >= codes.length) return;
		cell = k;
		send(new Event(this, 1, chosen()));
	}
}
