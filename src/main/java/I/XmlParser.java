/*
 * Reads the whole Reader into one string, then scans it from one '<' to the next. A stack of open
 * elements gives each new element its parent. A closing tag pops without checking its name, and a
 * tag ending in "/" is never pushed. The first element created is returned as the root, or null if
 * there is none.
 */
package I;

import java.io.Reader;
import java.util.Stack;

/**
 * Reads XML into elements: tags, attributes in double or single quotes, text and the five
 * entities. Declarations and comments are skipped.
 */
public class XmlParser
{
	public static XmlElement parse(Reader in) throws java.io.IOException
	{
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != -1) sb.append((char)c);
		String s = sb.toString();
		Stack open = new Stack();
		XmlElement root = null;
		int i = 0;
		while (true)
		{
			int lt = s.indexOf('<', i);
			if (lt < 0) break;
			String text = s.substring(i, lt).trim();
			// Trimmed text goes to the innermost open element, and a later run replaces an earlier
			// one. Example: "<a>x<b/>y</a>" leaves a.text as "y".
			if (text.length() > 0 && !open.empty()) ((XmlElement)open.peek()).text = unescape(text);
			int gt = s.indexOf('>', lt);
			char kind = s.charAt(lt + 1);
			i = gt + 1;
			// Tags starting with '?' or '!' are skipped up to their first '>'.
			if (kind == '?' || kind == '!') continue;
			if (kind == '/')
			{
				open.pop();
				continue;
			}
			String tag = s.substring(lt + 1, gt);
			boolean empty = tag.endsWith("/");
			if (empty) tag = tag.substring(0, tag.length() - 1);
			int p = 0;
			while (p < tag.length() && tag.charAt(p) > ' ') p++;
			XmlElement element = new XmlElement(tag.substring(0, p), null, open.empty() ? null : (XmlElement)open.peek());
			if (root == null) root = element;
			while (true)
			{
				int eq = tag.indexOf('=', p);
				if (eq < 0) break;
				// The quote character must follow '=' directly, and the value runs to the next
				// copy of it. Example: a='1' gives a→1.
				char quote = tag.charAt(eq + 1);
				int end = tag.indexOf(quote, eq + 2);
				// The name is the text from the previous value's end up to '=', trimmed.
				element.setAttribute(tag.substring(p, eq).trim(), unescape(tag.substring(eq + 2, end)));
				p = end + 1;
			}
			if (!empty) open.push(element);
		}
		return root;
	}

	private static String unescape(String s)
	{
		StringBuffer sb = new StringBuffer();
		for (int k = 0; k < s.length(); k++)
		{
			char c = s.charAt(k);
			int semi = s.indexOf(';', k);
			if (c == '&' && semi > k)
			{
				String name = s.substring(k + 1, semi);
				// "&lt;" gives '<', while any name not listed, "amp" included, gives '&'. The
				// whole "&...;" is consumed.
				c = name.equals("lt") ? '<' : name.equals("gt") ? '>' : name.equals("quot") ? '"' : name.equals("apos") ? '\'' : '&';
				k = semi;
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
