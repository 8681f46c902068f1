import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class S extends JI implements H {
	private int mode = 0, sortOrder = 0;
	
	private AI root = new AI("root", "", null, this);
	private Vector groups = new Vector();
	
	/**
	 * Section nodes are indented by this amount, contact nodes by twice this amount.
	 */
	private int indent = X.width("`itree_folded.4/0` ") / 2;
	
	private A selection;
	
	/*==================================================*/
	
	private boolean rebuildPending;
	private long lastChange;
	
	/*==================================================*/
	
	/**
	 * Contact Tree
	 * 
	 * Contains the visual elements representing groups, sections and contacts displayed in the list.
	 */
	public S(String title, H parent) {
		super(title, "`istatus_normal`", "`istatus_normal`", parent);
	}

	/*==================================================*/
	
	public final void I(T a) {
		groups.addElement(a);
		a.row = new AI(a.name, a.name, a, this);
		a.row.kind = 2;
		a.row.networkColour = a.colour;
		a.row.parent = null;
		addElement(a.row, root, true);
	}
	
	public final void Z(T group) {
		group.groups.removeAllElements();
		// also remove from tree
		if (group.row.children != null) {
			group.row.children.removeAllElements();
			group.row.setText((String)null);
		}
		I();
	}
	
	public final void I(M a, int c) {
		a.network.addGroup(a);
		a.row = new AI(a.name, a.name, a, this);
		a.row.indent = indent;
		a.row.kind = c;
		a.row.networkColour = a.network.colour;
		addElement(a.row, a.network.row, true);
		// hide them all!
		a.row.visible = false;
		a.updateRow();
	}
	
	/**
	 * Offline contacts go into "__Offline", created on demand. In mode 1, online contacts go into
	 * "__Online" and their own section is hidden. Other modes hide "__Online". b=false moves the
	 * existing node instead of creating one.
	 */
	public final void I(J g, boolean b) {
		g.group.add(g);
		String i = g.name;
		if (g.network.colour == 1802420 && sortOrder == 1) i = g.id;
		M s = g.group;
		boolean online = g.getStatus() != 7;
		if (!online) {
			s = g.network.findGroup("__Offline");
			if (s == null) {
				s = new M(g.network, "__Offline", "Offline");
				s.userDefined = false;
				I(s, 2);
				s.row.visible = true;
			}
		}
		
		M ss = g.network.findGroup("__Online");
		if (mode == 1)
		{
			if (ss == null)
			{
				ss = new M(g.network, "__Online", "Online");
				ss.userDefined = false;
				I(ss, 0);
			}
			ss.row.visible = true;
			g.group.row.visible = false;
			if (online) s = ss;
		}
		else
		{
			if (ss != null)
			{
				ss.row.visible = false;
			}
			g.group.row.visible = true;
		}
		
		if (b) // create node for the contact
		{
			g.row = new AI(i, i, g, this);
			addElement(g.row, s.row, true);
			g.row.networkColour = g.network.colour;
			g.row.indent = indent << 1;
			g.updateRow();
			s.updateRow();
			if (g.group != s) g.group.updateRow();
			// paint() rebuilds only once the clock reaches lastChange. With +0 there is no delay.
			lastChange = System.currentTimeMillis() + 0;
		}
		else // reuse the existing node, named as the setting says now
		{
			g.row.sortKey = i.toUpperCase();
			addElement(g.row, s.row, false);
			g.row.setText(i);
		}
	}
	
	public final void addElement(AI child, AI parent, boolean c)
	{
		parent.addChild(child, c); // attach child node to its parent
		I();
	}
	
	public final void I(J g) {
		g.group.remove(g); // remove contact from section
		g.group.updateRow(); // update section
		g.row.parent.removeChild(g.row); // remove node from its parent
		((M)g.row.parent.item).updateRow(); // update the parent section
		I();
		lastChange = System.currentTimeMillis() + 0;
	}
	
	/**
	 * A negative argument leaves that setting unchanged. Nothing is regrouped unless a value
	 * changed.
	 */
	public final void Z(int a, int b) {
		boolean m = false;
		if (a >= 0) {
			m |= a != mode;
			mode = a;
		}
		if (b >= 0) {
			m |= b != sortOrder;
			sortOrder = b;
		}
		if (m) {
			Vector contacts = new Vector();
			Vector sections = new Vector();
			for (Enumeration ee = groups.elements(); ee.hasMoreElements();) {
				T group = (T)ee.nextElement();
				group.row.folded = true;
				group.row.setText((String)null); // update group
				for (Enumeration ess = group.groups.elements(); ess.hasMoreElements();) {
					M section = (M)ess.nextElement();
					section.row.folded = true;
					section.row.setText((String)null); // update section header
					sections.addElement(section); // to update after contacts added
					// Contacts are copied out first, because reinserting them changes the section
					// lists being enumerated.
					for (Enumeration ec = section.contacts.elements(); ec.hasMoreElements();) contacts.addElement(ec.nextElement());
					section.row.clearChildren(); // clear AI contact children
				}
			}
			for (Enumeration eee = sections.elements(); eee.hasMoreElements();) ((M)eee.nextElement()).clear();
			for (Enumeration ee = contacts.elements(); ee.hasMoreElements();) I((J)ee.nextElement(), false); // reinsert existing nodes
			for (Enumeration eee = groups.elements(); eee.hasMoreElements();) for (Enumeration ess = ((T)eee.nextElement()).groups.elements(); ess.hasMoreElements();) ((M)ess.nextElement()).updateRow(); // update all sections
			
			lastChange = System.currentTimeMillis() + 0;
		}
	}

	/*==================================================*/
	
	public final void I()
	{
		// Only flags the tree. The actual rebuild happens in I(Graphics).
		rebuildPending = true;
	}
	
	public final void handle(G g)
	{
		if (g.type == 2) // selection change
		{
			// A selection change goes up as event 3. The selection is kept so it can be scrolled
			// to after the next rebuild.
			listener.handle(new G(this, 3, g.data));
			I();
			
			A p = (A)g.data;
			selection = p;
		}
		else if (g.type == 1) // action selected
		{
			listener.handle(new G(this, 2, g.source)); // pass up
		}
	}
	
	/**
	 * Walks the tree in display order, descending only into expanded nodes. Each top-level subtree
	 * is followed by an empty spacer line.
	 */
	private void updateNodes(Vector v)
	{
		for (Enumeration ee = v.elements(); ee.hasMoreElements();)
		{
			AI node = (AI)ee.nextElement();
			add(node); // update the node
			if (!node.folded && (node.children != null)) // if expanded and has children...
			{
				updateNodes(node.children); // ...update the node's children
			}
			// if root loop, insert an empty spacer line
			if (v == root.children)
			{
				add(new ZI("", null));
			}
		}
	}
	
	public final void paint(Graphics a)
	{
		// rebuild if necessary
		if (rebuildPending && (System.currentTimeMillis() >= lastChange))
		{
			// The flag is cleared before rebuilding, so a change made during the rebuild schedules
			// another one.
			rebuildPending = false;
			long st = System.currentTimeMillis();
			removeAll();
			updateNodes(root.children);
			if (container != null)
			{
				container.layout();
			}
			int rt = (int)(System.currentTimeMillis() - st);
			// Rebuild time in milliseconds goes up as event 1.
			listener.handle(new G(this, 1, new Integer(rt))); // report rebuild time to parent
			
			if (selection != null)
			{
				selection.changed(); // move to selection now that tree has its new size
				selection = null;
			}
		}
		super.paint(a);
	}
}
