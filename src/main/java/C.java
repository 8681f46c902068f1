import javax.microedition.lcdui.Graphics;

/**
 * Check box with a label; FIRE toggles it.
 */
public class C extends N
{
	public boolean checked;
	public Object data;

	public C(String name, String text, H listener)
	{
		super(name, text, listener);
		focusable = true;
		indent = X.lineHeight();
	}

	public final void setChecked(boolean ticked)
	{
		checked = ticked;
	}

	public final void paint(Graphics g)
	{
		super.paint(g);
		int s = X.lineHeight() - 4;
		g.setColor(0x2A4E90);
		g.drawRect(x + padX, y + padY + 2, s - 1, s - 1);
		if (checked) g.fillRect(x + padX + 2, y + padY + 4, s - 4, s - 4);
	}

	public final boolean keyPressed(int key, int action)
	{
		if (action != 8) return true;
		checked = !checked;
		send(new G(this, 1, data));
		return false;
	}
}
