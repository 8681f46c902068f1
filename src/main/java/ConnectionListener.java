import java.util.Hashtable;

/**
 * Callbacks from the GatewayConnection to its owner.
 */
public interface ConnectionListener
{
	/** log line */
	public void log(String message);
	/** notice; signOut signs every network out first */
	public void notice(String message, boolean signOut);
	/** sign-in progress of a network */
	public void progress(String network, String text);
	/** local sign-out of a network */
	public void signOut(String network);
	/** connection lost */
	public void connectionLost();
	/** the socket could not be opened: fall back to HTTP */
	public void fallBackToHttp();
	/** incoming traffic */
	public void incoming();
	/** outgoing traffic */
	public void outgoing();
	/** one event from the gateway */
	public void event(int type, String origin, String network, Hashtable params);
}
