import static org.junit.Assert.*;

import gateway.Gateway;

import org.junit.Test;

/**
 * The socket address points at a closed port: the program falls back to HTTP and works the same.
 */
public class HttpTest extends Phone
{
	@Test
	public void signInAndChatOverHttp() throws Exception
	{
		Gateway gateway = new Gateway(0);
		start("Gateway-Socket: socket://localhost:1\nGateway-HTTP: http://localhost:" + gateway.getPort() + "/gw\n");
		GatewayConnection ben = NetworkTest.ben = new GatewayConnection(1, NetworkTest.heard);
		ben.signIn("ben", "pw", "Yahoo", 0);
		NetworkTest.hear("0|ben|Yahoo|{}");
		NetworkTest.signIn(1, "hal");
		waitFor(() -> NetworkTest.network(1).state == 2);
		assertEquals(1, get(get(controller(), "connection"), "mode"));
		ben.sendMessage(new Room("hal", NetworkTest.yahoo, "hal"), "over http");
		waitFor(() -> ((Tabs)get(controller(), "tabs")).pages.size() == 2);
		key(-4, -5); // to the new chat tab; fire on its line writes
		type("yes", "Send");
		NetworkTest.hear("3|ben|Yahoo|{from=hal, msg=yes}");
		gateway.stop(); // noticed as on a socket
		waitFor(() -> "connectionlost".equals(dialog()));
		assertEquals(3, NetworkTest.network(1).state);
	}
}
