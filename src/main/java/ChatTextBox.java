import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/**
 * The phone's own text box for writing a chat line: to the contact, or to the room roomId, on the
 * network. Its commands return to the canvas and report send (2), emoticons (3), quick text (4)
 * or cancel (5).
 */
public class ChatTextBox extends TextBox implements CommandListener
{
	public Contact contact;
	public String roomId;
	public Network network;
	private Listener listener;
	private MainCanvas canvas;
	private Command[] commands = new Command[4];

	public ChatTextBox(Listener listener, MainCanvas canvas)
	{
		super(Util.text("chat"), "", 500, TextField.ANY);
		this.listener = listener;
		this.canvas = canvas;
		String[] keys = { "send", "insertemoticon", "insertquicktext", "cancel" };
		int[] types = { Command.OK, Command.SCREEN, Command.SCREEN, Command.CANCEL };
		for (int k = 0; k < 4; k++)
		{
			commands[k] = new Command(Util.text(keys[k]), types[k], k + 1);
			addCommand(commands[k]);
		}
		setCommandListener(this);
	}

	/**
	 * Shows the room's newest line above the text.
	 */
	public final void showLine(String line)
	{
		setTicker(line.length() == 0 ? null : new Ticker(line));
	}

	public final void insertAtCaret(String text)
	{
		insert(text, getCaretPosition());
	}

	public final void commandAction(Command command, Displayable d)
	{
		Display.getDisplay(AppMIDlet.instance).setCurrent(canvas);
		for (int k = 0; k < 4; k++)
		{
			if (command == commands[k]) listener.handle(new Event(null, k + 2, getString()));
		}
	}
}
