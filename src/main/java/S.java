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
		a.A = new AI(a.I, a.I, a, this);
		a.A.kind = 2;
		a.A.networkColour = a.B;
		a.A.parent = null;
		addElement(a.A, root, true);
	}
	
	public final void Z(T group) {
		group.F.removeAllElements();
		// also remove from tree
		if (group.A.children != null) {
			group.A.children.removeAllElements();
			group.A.setText((String)null);
		}
		I();
	}
	
	public final void I(M a, int c) {
		a.B.I(a);
		a.F = new AI(a.Z, a.Z, a, this);
		a.F.indent = indent;
		a.F.kind = c;
		a.F.networkColour = a.B.B;
		addElement(a.F, a.B.A, true);
		// hide them all!
		a.F.visible = false;
		a.Z();
	}
	
	/**
	 * Offline contacts go into "__Offline", created on demand. In mode 1, online contacts go into
	 * "__Online" and their own section is hidden. Other modes hide "__Online". b=false moves the
	 * existing node instead of creating one.
	 */
	public final void I(J g, boolean b) {
		g.F_2.I(g);
		String i = g.Z;
		if (g.D.B == 1802420 && sortOrder == 1) i = g.I;
		M s = g.F_2;
		boolean online = g.I() != 7;
		if (!online) {
			s = g.D.I("__Offline");
			if (s == null) {
				s = new M(g.D, "__Offline", "Offline");
				s.D = false;
				I(s, 2);
				s.F.visible = true;
			}
		}
		
		M ss = g.D.I("__Online");
		if (mode == 1)
		{
			if (ss == null)
			{
				ss = new M(g.D, "__Online", "Online");
				ss.D = false;
				I(ss, 0);
			}
			ss.F.visible = true;
			g.F_2.F.visible = false;
			if (online) s = ss;
		}
		else
		{
			if (ss != null)
			{
				ss.F.visible = false;
			}
			g.F_2.F.visible = true;
		}
		
		if (b) // create node for the contact
		{
			g.J = new AI(i, i, g, this);
			addElement(g.J, s.F, true);
			g.J.networkColour = g.D.B;
			g.J.indent = indent << 1;
			g.C();
			s.Z();
			if (g.F_2 != s) g.F_2.Z();
			// paint() rebuilds only once the clock reaches lastChange. With +0 there is no delay.
			lastChange = System.currentTimeMillis() + 0;
		}
		else // reuse the existing node, named as the setting says now
		{
			g.J.sortKey = i.toUpperCase();
			addElement(g.J, s.F, false);
			g.J.setText(i);
		}
	}
	
	public final void addElement(AI child, AI parent, boolean c)
	{
		parent.addChild(child, c); // attach child node to its parent
		I();
	}
	
	public final void I(J g) {
		g.F_2.Z(g); // remove contact from section
		g.F_2.Z(); // update section
		g.J.parent.removeChild(g.J); // remove node from its parent
		((M)g.J.parent.item).Z(); // update the parent section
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
				group.A.folded = true;
				group.A.setText((String)null); // update group
				for (Enumeration ess = group.F.elements(); ess.hasMoreElements();) {
					M section = (M)ess.nextElement();
					section.F.folded = true;
					section.F.setText((String)null); // update section header
					sections.addElement(section); // to update after contacts added
					// Contacts are copied out first, because reinserting them changes the section
					// lists being enumerated.
					for (Enumeration ec = section.C.elements(); ec.hasMoreElements();) contacts.addElement(ec.nextElement());
					section.F.clearChildren(); // clear AI contact children
				}
			}
			for (Enumeration eee = sections.elements(); eee.hasMoreElements();) ((M)eee.nextElement()).I();
			for (Enumeration ee = contacts.elements(); ee.hasMoreElements();) I((J)ee.nextElement(), false); // reinsert existing nodes
			for (Enumeration eee = groups.elements(); eee.hasMoreElements();) for (Enumeration ess = ((T)eee.nextElement()).F.elements(); ess.hasMoreElements();) ((M)ess.nextElement()).Z(); // update all sections
			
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
