import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text field: B shows the value. FIRE edits it in the phone's own text box.
 */
public class K extends A implements CommandListener
{
	public N B;
	private String text = "";
	private String title;
	private boolean password;
	private TextBox box;

	public K(String name, String title, H ec, boolean password)
	{
		super(ec);
		M = name;
		Q = true;
		A = 2;
		E = 2;
		this.title = title;
		this.password = password;
		B = new N("", "", null);
		B.c = true;
		I(B);
	}

	public final String I()
	{
		return text;
	}

	public final void Z(String value)
	{
		text = value;
		String shown = value;
		if (password)
		{
			shown = "";
			for (int k = 0; k < value.length(); k++) shown += "*";
		}
		B.I(shown);
	}

	public void I(Graphics g)
	{
		g.setColor(P ? 0xC8D8F0 : 0xFFFFFF);
		g.fillRect(D + 1, F_2 + 1, G + (A << 1) - 2, S - 2);
		g.setColor(0x808080);
		g.drawRect(D + 1, F_2 + 1, G + (A << 1) - 3, S - 3);
		super.I(g);
	}

	public boolean I(int key, int action)
	{
		if (action != 8) return true;
		box = new TextBox(title, text, 256, password ? TextField.PASSWORD : TextField.ANY);
		box.addCommand(new Command(X.I("ok"), Command.OK, 1));
		box.addCommand(new Command(X.I("cancel"), Command.CANCEL, 2));
		box.setCommandListener(this);
		Display.getDisplay(AppMIDlet.I).setCurrent(box);
		return false;
	}

	public final void commandAction(Command command, Displayable d)
	{
		Display.getDisplay(AppMIDlet.I).setCurrent(I_2.I);
		if (command.getCommandType() == Command.OK)
		{
			Z(box.getString());
			Z(new G(this, 1, text));
		}
	}

	public void I(int x, int y, int kind)
	{
		if (kind == 1) Z(new G(this, 2, text));
	}
}
