import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ContactTree extends TabPage implements Listener {
	private int sortBy = 0, showBy = 0;
	
	private TreeRow root = new TreeRow("root", "", null, this);
	private Vector networks = new Vector();
	
	/**
	 * Section nodes are indented by this amount, contact nodes by twice this amount.
	 */
	private int indent = Util.width("`itree_folded.4/0` ") / 2;
	
	private Element selection;
	
	/*==================================================*/
	
	private boolean rebuildPending;
	private long lastChange;
	
	/*==================================================*/
	
	/**
	 * Contact Tree
	 * 
	 * Contains the visual elements representing groups, sections and contacts displayed in the list.
	 */
	public ContactTree(String title, Listener listener) {
		super(title, "`istatus_normal`", "`istatus_normal`", listener);
	}

	/*==================================================*/
	
	public final void addNetwork(Network network) {
		networks.addElement(network);
		network.row = new TreeRow(network.name, network.name, network, this);
		network.row.kind = 2;
		network.row.networkColour = network.colour;
		network.row.parent = null;
		addElement(network.row, root, true);
	}
	
	public final void clearNetwork(Network network) {
		network.groups.removeAllElements();
		// also remove from tree
		if (network.row.children != null) {
			network.row.children.removeAllElements();
			network.row.setText(null);
		}
		scheduleRebuild();
	}
	
	public final void addGroup(Group group, int kind) {
		group.network.addGroup(group);
		group.row = new TreeRow(group.name, group.name, group, this);
		group.row.indent = indent;
		group.row.kind = kind;
		group.row.networkColour = group.network.colour;
		addElement(group.row, group.network.row, true);
		// hide them all!
		group.row.visible = false;
		group.updateRow();
	}
	
	/**
	 * Offline contacts go into "__Offline", created on demand. With sortBy 1, online contacts go
	 * into "__Online" and their own section is hidden. Other sortBy values hide "__Online".
	 * create=false moves the existing node instead of creating one.
	 */
	public final void addContact(Contact contact, boolean create) {
		contact.group.add(contact);
		String name = contact.name;
		if (contact.network.colour == 1802420 && showBy == 1) name = contact.id;
		Group section = contact.group;
		boolean online = contact.getStatus() != 7;
		if (!online) {
			section = contact.network.findGroup("__Offline");
			if (section == null) {
				section = new Group(contact.network, "__Offline", "Offline");
				section.userDefined = false;
				addGroup(section, 2);
				section.row.visible = true;
			}
		}
		
		Group onlineSection = contact.network.findGroup("__Online");
		if (sortBy == 1)
		{
			if (onlineSection == null)
			{
				onlineSection = new Group(contact.network, "__Online", "Online");
				onlineSection.userDefined = false;
				addGroup(onlineSection, 0);
			}
			onlineSection.row.visible = true;
			contact.group.row.visible = false;
			if (online) section = onlineSection;
		}
		else
		{
			if (onlineSection != null)
			{
				onlineSection.row.visible = false;
			}
			contact.group.row.visible = true;
		}
		
		if (create) // create node for the contact
		{
			contact.row = new TreeRow(name, name, contact, this);
			addElement(contact.row, section.row, true);
			contact.row.networkColour = contact.network.colour;
			contact.row.indent = indent << 1;
			contact.updateRow();
			section.updateRow();
			if (contact.group != section) contact.group.updateRow();
			// paint() rebuilds only once the clock reaches lastChange.
			lastChange = System.currentTimeMillis();
		}
		else // reuse the existing node, named as the setting says now
		{
			contact.row.sortKey = name.toUpperCase();
			addElement(contact.row, section.row, false);
			contact.row.setText(name);
		}
	}
	
	public final void addElement(TreeRow child, TreeRow parent, boolean showOnLabel)
	{
		parent.addChild(child, showOnLabel); // attach child node to its parent
		scheduleRebuild();
	}
	
	public final void removeContact(Contact contact) {
		contact.group.remove(contact); // remove contact from section
		contact.group.updateRow(); // update section
		contact.row.parent.removeChild(contact.row); // remove node from its parent
		((Group)contact.row.parent.item).updateRow(); // update the parent section
		scheduleRebuild();
		lastChange = System.currentTimeMillis();
	}
	
	/**
	 * A negative argument leaves that setting unchanged. Nothing is regrouped unless a value
	 * changed.
	 */
	public final void arrange(int sortBy, int showBy) {
		boolean changed = false;
		if (sortBy >= 0) {
			changed |= sortBy != this.sortBy;
			this.sortBy = sortBy;
		}
		if (showBy >= 0) {
			changed |= showBy != this.showBy;
			this.showBy = showBy;
		}
		if (changed) {
			Vector contacts = new Vector();
			Vector sections = new Vector();
			for (Enumeration ee = networks.elements(); ee.hasMoreElements();) {
				Network network = (Network)ee.nextElement();
				network.row.folded = true;
				network.row.setText(null); // update the network's row
				for (Enumeration ess = network.groups.elements(); ess.hasMoreElements();) {
					Group section = (Group)ess.nextElement();
					section.row.folded = true;
					section.row.setText(null); // update section header
					sections.addElement(section); // to update after contacts added
					// Contacts are copied out first, because reinserting them changes the section
					// lists being enumerated.
					for (Enumeration ec = section.contacts.elements(); ec.hasMoreElements();) contacts.addElement(ec.nextElement());
					section.row.clearChildren(); // clear the section's contact rows
				}
			}
			for (Enumeration eee = sections.elements(); eee.hasMoreElements();) ((Group)eee.nextElement()).clear();
			for (Enumeration ee = contacts.elements(); ee.hasMoreElements();) addContact((Contact)ee.nextElement(), false); // reinsert existing nodes
			for (Enumeration eee = networks.elements(); eee.hasMoreElements();) for (Enumeration ess = ((Network)eee.nextElement()).groups.elements(); ess.hasMoreElements();) ((Group)ess.nextElement()).updateRow(); // update all sections
			
			lastChange = System.currentTimeMillis();
		}
	}

	/*==================================================*/
	
	public final void scheduleRebuild()
	{
		// Only flags the tree. The actual rebuild happens in paint(Graphics).
		rebuildPending = true;
	}
	
	public final void handle(Event event)
	{
		if (event.type == 2) // selection change
		{
			// A selection change goes up as event 3. The selection is kept so it can be scrolled
			// to after the next rebuild.
			listener.handle(new Event(this, 3, event.data));
			scheduleRebuild();
			
			Element row = (Element)event.data;
			selection = row;
		}
		else if (event.type == 1) // action selected
		{
			listener.handle(new Event(this, 2, event.source)); // pass up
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
			TreeRow node = (TreeRow)ee.nextElement();
			add(node); // update the node
			if (!node.folded && (node.children != null)) // if expanded and has children...
			{
				updateNodes(node.children); // ...update the node's children
			}
			// if root loop, insert an empty spacer line
			if (v == root.children)
			{
				add(new Spacer("", null));
			}
		}
	}
	
	public final void paint(Graphics g)
	{
		// rebuild if necessary
		if (rebuildPending && (System.currentTimeMillis() >= lastChange))
		{
			// The flag is cleared before rebuilding, so a change made during the rebuild schedules
			// another one.
			rebuildPending = false;
			long start = System.currentTimeMillis();
			removeAll();
			updateNodes(root.children);
			if (container != null)
			{
				container.layout();
			}
			int time = (int)(System.currentTimeMillis() - start);
			// Rebuild time in milliseconds goes up as event 1.
			listener.handle(new Event(this, 1, new Integer(time))); // report rebuild time to parent
			
			if (selection != null)
			{
				selection.changed(); // move to selection now that tree has its new size
				selection = null;
			}
		}
		super.paint(g);
	}
}
