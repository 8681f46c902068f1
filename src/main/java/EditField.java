/*
 * Shows a text value on one line in a child TextElement and edits it in a full-screen TextBox.
 * FIRE opens the box with the current text and OK and Cancel commands. commandAction returns to
 * the main canvas; on OK only, it stores the box's string and sends event type 1 with it. A
 * pointer press sends event type 2 and does not open the editor. With password set, the display
 * shows one '*' per character, while getValue returns the real text.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Text field: display shows the value. FIRE edits it in the phone's own text box.
 */
public class EditField extends Element implements CommandListener
{
	public TextElement display;
	/**
	 * Starts empty, so getValue returns "" until setValue runs or OK is chosen.
	 */
	private String text = "";
	private String title;
	private boolean password;
	/**
	 * Kept from keyPressed so that commandAction can read the edited string on OK.
	 */
	private TextBox box;

	public EditField(String name, String title, Listener listener, boolean password)
	{
		super(listener);
		this.name = name;
		focusable = true;
		padX = 2;
		padY = 2;
		this.title = title;
		this.password = password;
		display = new TextElement("", "", null);
		display.singleLine = true;
		add(display);
	}

	public final String getValue()
	{
		return text;
	}

	public final void setValue(String value)
	{
		text = value;
		String shown = value;
		if (password)
		{
			shown = "";
			// Example: "abc" with password set is shown as "***".
			for (int k = 0; k < value.length(); k++) shown += "*";
		}
		display.setText(shown);
	}

	public void paint(Graphics g)
	{
		g.setColor(focused ? 0xC8D8F0 : 0xFFFFFF);
		// The fill and frame sit one pixel inside the element; innerWidth plus both paddings is
		// the full width.
		g.fillRect(x + 1, y + 1, innerWidth + (padX << 1) - 2, height - 2);
		g.setColor(0x808080);
		g.drawRect(x + 1, y + 1, innerWidth + (padX << 1) - 3, height - 3);
		super.paint(g);
	}

	public boolean keyPressed(int key, int action)
	{
		// Returning true hands any other key back to the caller as unused.
		if (action != Canvas.FIRE) return true;
		box = new TextBox(title, text, 256, password ? TextField.PASSWORD : TextField.ANY);
		box.addCommand(new Command(Util.text("ok"), Command.OK, 1));
		box.addCommand(new Command(Util.text("cancel"), Command.CANCEL, 2));
		box.setCommandListener(this);
		Display.getDisplay(AppMIDlet.instance).setCurrent(box);
		return false;
	}

	public final void commandAction(Command command, Displayable d)
	{
		// The canvas comes back on Cancel as well, leaving the value unchanged.
		Display.getDisplay(AppMIDlet.instance).setCurrent(MainCanvas.instance);
		if (command.getCommandType() == Command.OK)
		{
			setValue(box.getString());
			send(new Event(this, 1, text));
		}
	}

	public void pointer(int x, int y, int kind)
	{
		if (kind == 1) send(new Event(this, 2, text));
	}
}
