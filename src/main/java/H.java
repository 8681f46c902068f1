/**
 * Receives UI events.
 */
public interface H
{
	public void handle(G event);
}
