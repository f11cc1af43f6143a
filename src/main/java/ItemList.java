import java.util.Vector;

public final class ItemList implements FocusListener {
	private Vector items;
	public FocusListener listener;

	private int focusIndex;

	public ItemList(GameView parent){
		// This sets focusIndex to -1, so the first item added takes focus.
		clearItems();
		items = new Vector();
	}

	public final int addItem(Item newItem){
		int index = items.size();
		items.addElement(newItem);
		newItem.setListener(this);

		// First item is active
		if (focusIndex < 0){
			focusIndex = index;

			// The first item is activated only if it is visible.
			if (((Item)items.elementAt(focusIndex)).isVisible()){
				((Item)items.elementAt(focusIndex)).setActive(true);
			}
		}

		return index;
	}

	public final Item getItem(int index){
		return (Item)items.elementAt(index);
	}

	public final boolean isActive(){
		return true;
	}

	/**
	 * An empty list counts as done. The loop has no early exit because update steps each
	 * item's tween, so every item must advance on every call.
	 */
	public final boolean updateAll(){
		if (items == null || items.size() <= 0){
			return true;
		}
		else {
			boolean done = true;
			for (int i = items.size() - 1; i >= 0; --i){
				if (!((Item)items.elementAt(i)).update()){
					done = false;
				}
			}
			return done;
		}
	}

	public final void onItemEvent(Item sender, byte type){
		switch (type){
			default:
				if (listener != null){
					listener.onItemEvent(sender, type);
				}
				break;
			// Event 0 is consumed here and never forwarded.
			case 0:
				break;
		}
	}

	public final void paintItems(){
		for (int i = 0; i < items.size(); ++i){
			getItem(i).draw();
		}
	}

	public final void clearItems(){
		items = null;
		focusIndex = -1;
		items = new Vector();
	}
}
