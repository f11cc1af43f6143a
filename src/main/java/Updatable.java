/**
 * Contract for objects that are stepped, polled for completion and reset.
 */
public interface Updatable {
	public void update();
	public boolean isDone();
	public void reset();
}
