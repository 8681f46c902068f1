import java.util.Hashtable;

/**
 * Callbacks from the gateway connection F to its owner.
 */
public interface B
{
	/** log line */
	public void Z(String message);
	/** notice; signOut signs every network out first */
	public void I(String message, boolean signOut);
	/** sign-in progress of a network */
	public void I(String network, String text);
	/** local sign-out of a network */
	public void I(String network);
	/** connection lost */
	public void I();
	/** the socket could not be opened: fall back to HTTP */
	public void D();
	/** incoming traffic */
	public void Z();
	/** outgoing traffic */
	public void B();
	/** one event from the gateway */
	public void I(int type, String origin, String network, Hashtable params);
}
