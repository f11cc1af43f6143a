/**
 * Callback through which Items report byte event codes to their owner.
 */
public interface FocusListener{
	public abstract void onItemEvent(Item sender, byte event);
	public abstract boolean isActive();
}
