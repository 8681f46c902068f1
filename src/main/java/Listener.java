/**
 * Receives UI events.
 */
public interface Listener
{
	public void handle(Event event);
}
