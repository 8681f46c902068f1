/**
 * Receives UI events.
 */
public interface H
{
	public void I(G g);
}
