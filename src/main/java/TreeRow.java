/*
 * A focusable single-line tree row that keeps its children ordered by kind and an upper-cased sort
 * key. Its shown text is the stored label plus a prefix chosen by fold state and networkColour.
 * addChild inserts a child and links its parent. setText rebuilds the text whenever the fold state
 * or children change. keyPressed toggles, folds or unfolds rows and reports this through send.
 * paint adds an optional icon at the right edge.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TreeRow extends TextElement
{
   // init
   public String sortKey;

   // draw
   public int kind;
   public ImageStrip icon;

   // tree
   public TreeRow parent;
   public Vector children;
   private String label;
   public Object item;
   public boolean folded = true;

   public int index = -1;

   public TreeRow(String name, String label, Object item, Listener listener)
   {
      super(name, label, listener);

      focusable = true;
      this.item = item;
      singleLine = true;
      this.label = label;
      // Upper-casing makes sibling order ignore letter case, while label keeps the text as given.
      this.sortKey = name.toUpperCase();

      kind = 1;
   }
   
   public final void setIcon(ImageStrip icon)
   {
      this.icon = icon;
   }

   public final void removeChild(TreeRow row)
   {
      // children must already exist, as addChild or clearChildren creates it.
      children.removeElement(row);
      if (children.size() == 0) folded = true;
      setText(label);
   }

   public final void clearChildren()
   {
      children = new Vector();
      folded = true;
      setText(label);
   }
  
   public final void addChild(TreeRow row, boolean showOnLabel)
   {
      int position = 0;
      if (children == null)
      {
         children = new Vector();
      }
      
      // kind 0 goes first, kind 2 goes last, anything else is sorted by key
      if (row.kind == 0) position = 0;
      else if (row.kind == 2) position = children.size();
      else
      {
         // Example: children of kinds 0, 1 "B", 1 "D", 2 and a new kind 1 row keyed "C". The loop
         // passes the kind 0 row and "B", stops at "D", and count becomes 2, so the row goes
         // before "D".
         int count = 0;
         for (Enumeration ae = children.elements(); 
              ae.hasMoreElements(); 
              count++)
         {
            TreeRow child = (TreeRow)ae.nextElement();
            // skip leading kind 0 entries, stop before a kind 2 entry or a larger key
            if (child.kind != 0 &&
                (
                 child.kind == 2 || 
                 child.sortKey.compareTo(row.sortKey) > 0
                ))
               break;
         }

         position = count;
      }
      
      if (position >= children.size()) children.addElement(row);
      else children.insertElementAt(row, position);

      if (showOnLabel)
         setText(label);

      // LEFT follows this link upward to fold the nearest open ancestor.
      row.parent = this;

   }

   public final void setText(String pfx)
   {
      // A null prefix keeps the current label; the prefix given is stored as the new label for
      // later refreshes.
      if (pfx == null)
         pfx = label;
      // Stays 0 unless networkColour matches one of the three values below.
      int variation = 0;
      if (networkColour == 1802420) 
         variation = 1;
      else if (networkColour == 6855271) 
         variation = 2;
      else if (networkColour == 13369395)
         variation = 3;

      if (children != null && children.size() != 0)
      {
         if (folded) super.setText("`itree_folded.4/" + variation + "` " + pfx);
         else super.setText("`itree_unfolded.4/" + variation + "` " + pfx);
      }
      // no kids=no fold button
      else if (item instanceof Network || item instanceof Group)
      {
         super.setText("`itree_nochildren.4/" + variation + "` " + pfx);
      }
      else {
         super.setText(pfx);
      }
      
      label = pfx;
      changed();
   }

   final public boolean keyPressed(int key, int action)
   {
      // Returns false once the key has been acted on, true otherwise. Event 2 carries a row whose
      // fold state changed, event 1 a leaf's item.
      if (action == Canvas.FIRE)
      {
         if (children != null && children.size() > 0)
         {
            folded = !folded;
            setText(label);
            send(new Event(this, 2, this));
         }
         else
            send(new Event(this, 1, item));
         return false;
      }
      else if (action == Canvas.LEFT)
      {
         // Starts at this row, so LEFT on a leaf or a folded row folds the first open ancestor
         // that has children.
         TreeRow row = this;
         for (; row != null; row = row.parent)
            if (row.children != null && row.children.size() > 0 &&
                !row.folded)
            {
               row.folded = true;
               row.setText(row.label);
               row.send(new Event(this, 2, row));
               return false;
            }

         return true;
      }
      else if (action == Canvas.RIGHT)
      {
         // The body returns on its first pass, so only this row unfolds, and only when it has
         // children and is folded.
         for (TreeRow row = this; children != null && children.size() > 0 && row.folded; row = row.parent)
         {
            row.folded = false;
            row.setText(row.label);
            send(
              new Event(this, 2, row));
            return false;
         }
      }

      return true;
   }

   final public void paint(Graphics g)
   {
      super.paint(g);
      if (icon != null)
      {
         // Right-aligned in the inner area and centred vertically: innerHeight 20 and icon height
         // 12 give y + padY + 4.
         icon.draw(g, x + padX + innerWidth - icon.width(),
                           y + padY + (innerHeight - icon.height() >> 1),
                           g.LEFT | g.TOP);
      }
   }

}
