import java.io.InputStreamReader;

import I.B;
import I.J;

/**
 * A screen: its root element Z, title C and the element I that takes the focus when it shows. A
 * popup also keeps the focus B from before it and its soft keys D / F.
 */
public class EI
{
	public A root;
	public String title;
	public A focus;
	public A savedFocus;
	public String[] softKeyLabels = new String[3];
	public int[] softKeyActions = new int[3];

	public EI()
	{
	}

	/**
	 * Builds the screen from "/NAME.xml": each element's tag is its class, with the attributes name,
	 * text, icon, focus and password; a D's children are its options.
	 */
	public EI(String name, H listener)
	{
		try
		{
			B doc = J.parse(new InputStreamReader(getClass().getResourceAsStream("/" + name + ".xml"), "UTF-8"));
			title = doc.getAttribute("title");
			root = build((B)doc.children.elementAt(0), listener);
		}
		catch (Exception e)
		{
			System.out.println("Unable to read screen " + name + ".");
			root = new U(listener);
		}
		focus = root.first();
		for (int k = 0; root instanceof FI && k < root.items.size(); k++)
		{
			JI page = (JI)root.items.elementAt(k);
			page.focus = page.first();
		}
	}

	private A build(B node, H listener)
	{
		String tag = node.name;
		String name = value(node, "name"), text = value(node, "text");
		A a;
		if (tag.equals("FI")) a = new FI(listener);
		else if (tag.equals("JI")) a = new JI(name, value(node, "icon"), value(node, "icon"), listener);
		else if (tag.equals("N")) a = new N(name, text, listener);
		else if (tag.equals("II")) a = new II(name, text, listener);
		else if (tag.equals("C")) a = new C(name, text, listener);
		else if (tag.equals("K")) a = new K(name, text, listener, node.getAttribute("password") != null);
		else if (tag.equals("D")) a = new D(name, text, listener);
		else if (tag.equals("CI")) a = new CI(name, listener);
		else if (tag.equals("L")) a = new L(listener);
		else a = new U(listener);
		a.name = name;
		if (node.getAttribute("focus") != null) a.focusable = true;
		for (int k = 0; k < node.children.size(); k++)
		{
			B child = (B)node.children.elementAt(k);
			if (a instanceof D) ((D)a).options.add(child.text);
			else if (a instanceof FI) ((FI)a).add((JI)build(child, listener), null);
			else a.add(build(child, listener));
		}
		if (a instanceof D && node.children.size() > 0) ((D)a).select(0);
		return a;
	}

	private static String value(B node, String attribute)
	{
		String v = node.getAttribute(attribute);
		return v == null ? "" : v;
	}
}
