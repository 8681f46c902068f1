/*
 * An XML tree node. The constructor appends the new element to its parent's children, so XmlParser
 * builds the tree just by passing the open element. toString writes the element back as XML.
 * Attributes come out in the Hashtable's enumeration order. Attribute values and text have &, <, >
 * and " escaped.
 */
package I;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * XML element: name, attributes, text and child elements.
 */
public class XmlElement
{
	public String name;
	public String text;
	/**
	 * One value per attribute name; setting a name again replaces the old value.
	 */
	private Hashtable attributes = new Hashtable();
	public Vector children = new Vector();

	public XmlElement(String name, String text, XmlElement parent)
	{
		this.name = name;
		this.text = text;
		if (parent != null) parent.addChild(this);
	}

	public final void setAttribute(String attribute, String value)
	{
		attributes.put(attribute, value);
	}

	public final void addChild(XmlElement child)
	{
		children.addElement(child);
	}

	/**
	 * The first child of that name, or null.
	 */
	public final XmlElement child(String name)
	{
		for (int i = 0; i < children.size(); i++)
		{
			XmlElement child = (XmlElement)children.elementAt(i);
			if (child.name.equals(name)) return child;
		}
		return null;
	}

	public final String getAttribute(String attribute)
	{
		return (String)attributes.get(attribute);
	}

	public final String toString()
	{
		StringBuffer sb = new StringBuffer("<" + name);
		for (Enumeration e = attributes.keys(); e.hasMoreElements();)
		{
			String key = (String)e.nextElement();
			sb.append(" " + key + "=\"" + escape((String)attributes.get(key)) + "\"");
		}
		// Self-closing only with null text and no children; text "" still gives an open and a
		// close tag.
		if (text == null && children.size() == 0) return sb.append("/>").toString();
		sb.append(">");
		// All of the text is written before any child.
		if (text != null) sb.append(escape(text));
		for (int i = 0; i < children.size(); i++) sb.append(children.elementAt(i).toString());
		return sb.append("</" + name + ">").toString();
	}

	private static String escape(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			// The apostrophe is left unescaped, since attribute values are always written in
			// double quotes.
			if (c == '&') sb.append("&amp;");
			else if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '"') sb.append("&quot;");
			else sb.append(c);
		}
		return sb.toString();
	}
}
