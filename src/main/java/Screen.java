import java.io.InputStreamReader;

import I.XmlElement;
import I.XmlParser;

/**
 * A screen: its root element, title and the element that takes the focus when it shows. A popup
 * also keeps the focus from before it (savedFocus) and its soft keys' labels and actions.
 */
public class Screen
{
	public Element root;
	public String title;
	public Element focus;
	public Element savedFocus;
	public String[] softKeyLabels = new String[3];
	public int[] softKeyActions = new int[3];

	public Screen()
	{
	}

	/**
	 * Builds the screen from "/NAME.xml": each element's tag names its kind (see build), with the
	 * attributes name, text, icon, focus and password; a choice's (D) children are its options.
	 */
	public Screen(String name, Listener listener)
	{
		try
		{
			XmlElement doc = XmlParser.parse(new InputStreamReader(getClass().getResourceAsStream("/" + name + ".xml"), "UTF-8"));
			title = doc.getAttribute("title");
			root = build((XmlElement)doc.children.elementAt(0), listener);
		}
		catch (Exception e)
		{
			System.out.println("Unable to read screen " + name + ".");
			root = new ScrollPanel(listener);
		}
		focus = root.first();
		for (int k = 0; root instanceof Tabs && k < root.items.size(); k++)
		{
			TabPage page = (TabPage)root.items.elementAt(k);
			page.focus = page.first();
		}
	}

	private Element build(XmlElement node, Listener listener)
	{
		String tag = node.name;
		String name = value(node, "name"), text = value(node, "text");
		Element element;
		if (tag.equals("FI")) element = new Tabs(listener);
		else if (tag.equals("JI")) element = new TabPage(name, value(node, "icon"), value(node, "icon"), listener);
		else if (tag.equals("N")) element = new TextElement(name, text, listener);
		else if (tag.equals("II")) element = new ScrollText(name, text, listener);
		else if (tag.equals("C")) element = new CheckBox(name, text, listener);
		else if (tag.equals("K")) element = new EditField(name, text, listener, node.getAttribute("password") != null);
		else if (tag.equals("D")) element = new ChoiceField(name, text, listener);
		else if (tag.equals("CI")) element = new LevelBar(name, listener);
		else if (tag.equals("L")) element = new EmoticonPicker(listener);
		else element = new ScrollPanel(listener);
		element.name = name;
		if (node.getAttribute("focus") != null) element.focusable = true;
		for (int k = 0; k < node.children.size(); k++)
		{
			XmlElement child = (XmlElement)node.children.elementAt(k);
			if (element instanceof ChoiceField) ((ChoiceField)element).options.add(child.text);
			else if (element instanceof Tabs) ((Tabs)element).add((TabPage)build(child, listener), null);
			else element.add(build(child, listener));
		}
		if (element instanceof ChoiceField && node.children.size() > 0) ((ChoiceField)element).select(0);
		return element;
	}

	private static String value(XmlElement node, String attribute)
	{
		String v = node.getAttribute(attribute);
		return v == null ? "" : v;
	}
}
