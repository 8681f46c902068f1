import java.io.InputStreamReader;

import I.B;
import I.J;

/**
 * A screen: its root element Z, title C and the element I that takes the focus when it shows. A
 * popup also keeps the focus B from before it and its soft keys D / F.
 */
public class EI
{
	public A Z;
	public String C;
	public A I;
	public A B;
	public String[] D = new String[3];
	public int[] F = new int[3];

	public EI()
	{
	}

	/**
	 * Builds the screen from "/NAME.xml": each element's tag is its class, with the attributes name,
	 * text, icon, focus and password; a D's children are its options.
	 */
	public EI(String name, H ec)
	{
		try
		{
			B doc = J.I(new InputStreamReader(getClass().getResourceAsStream("/" + name + ".xml"), "UTF-8"));
			C = doc.C("title");
			Z = build((B)doc.children.elementAt(0), ec);
		}
		catch (Exception e)
		{
			System.out.println("Unable to read screen " + name + ".");
			Z = new U(ec);
		}
		I = Z.first();
		for (int k = 0; Z instanceof FI && k < Z.L.size(); k++)
		{
			JI page = (JI)Z.L.elementAt(k);
			page.c = page.first();
		}
	}

	private A build(B x, H ec)
	{
		String tag = x.name;
		String name = value(x, "name"), text = value(x, "text");
		A a;
		if (tag.equals("FI")) a = new FI(ec);
		else if (tag.equals("JI")) a = new JI(name, value(x, "icon"), value(x, "icon"), ec);
		else if (tag.equals("N")) a = new N(name, text, ec);
		else if (tag.equals("II")) a = new II(name, text, ec);
		else if (tag.equals("C")) a = new C(name, text, ec);
		else if (tag.equals("K")) a = new K(name, text, ec, x.C("password") != null);
		else if (tag.equals("D")) a = new D(name, text, ec);
		else if (tag.equals("CI")) a = new CI(name, ec);
		else if (tag.equals("L")) a = new L(ec);
		else a = new U(ec);
		a.M = name;
		if (x.C("focus") != null) a.Q = true;
		for (int k = 0; k < x.children.size(); k++)
		{
			B child = (B)x.children.elementAt(k);
			if (a instanceof D) ((D)a).Z.I(child.text);
			else if (a instanceof FI) ((FI)a).I((JI)build(child, ec), null);
			else a.I(build(child, ec));
		}
		if (a instanceof D && x.children.size() > 0) ((D)a).Z(0);
		return a;
	}

	private static String value(B x, String attribute)
	{
		String v = x.C(attribute);
		return v == null ? "" : v;
	}
}
