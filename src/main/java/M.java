import java.util.Vector;

/**
 * A contact group of one network.
 */
public class M
{
	public T B;
	public String I;
	public String Z;
	/** false for the built-in "__Offline" and "__Online" sections */
	public boolean D = true;
	public AI F;
	public Vector C = new Vector();

	public M(T network, String id, String name)
	{
		B = network;
		I = id;
		Z = name;
	}

	public final void I(J buddy)
	{
		if (!C.contains(buddy)) C.addElement(buddy);
	}

	public final void Z(J buddy)
	{
		C.removeElement(buddy);
	}

	public final void I()
	{
		C.removeAllElements();
	}

	/**
	 * The row shows the name and the number of contacts listed under it.
	 */
	public final void Z()
	{
		if (F == null) return;
		F.setText(Z + " (" + (F.children == null ? 0 : F.children.size()) + ")");
	}
}
