public final class OptionPicker extends TextItem
{
	private byte state;
	
	private String prefix;
	private String[] options;
	private int selectedIndex;
	
	private int timerA;
	private int timerB;
	private int timerC;
	
	private boolean wrapAround;
	
	public OptionPicker(GameView view, int[] optionKeys, int elemWidth, byte singleLineHeight, byte spaceAfterLine, boolean justifiable)
	{
		super(view);
		reset();
		
		state = 0;
		options = null;
		if (optionKeys != null)
		{
			options = new String[optionKeys.length];
			for (int i = 0; i < options.length; i++)
			{
				options[i] = screen.app.strings.getString(optionKeys[i]);
			}
		}
		width = elemWidth;
		activeFont = (byte) -2;
		inactiveFont = (byte) -1;
		wrapAround = true;
		refreshText();
	}
	
	public final void setPrefix(String optionPrefix, byte activeFont, byte inactiveFont)
	{
		prefix = optionPrefix;
		// The font arguments are ignored; the fixed -2 and -1 are always applied.
		this.activeFont = -2;
		this.inactiveFont = -1;
		
		refreshText();
	}
	
	public final void setActive(boolean active)
	{
		super.setActive(active);
		refreshText();
	}
	
	public final void setSelectedIndex(int index)
	{
		// The index is stored unchecked, and refreshText uses it directly to pick from options.
		selectedIndex = index;
		refreshText();
	}
	
	public final void setMargins(int left, int top, int right, int bottom)
	{
		super.setMargins(left, top, right, bottom);
		refreshText();
	}
	
	public final int getSelectedIndex()
	{
		return selectedIndex;
	}
	
	public final void refreshText()
	{
		StringBuffer strBuff = new StringBuffer();
		if (prefix != null)
		{
			strBuff.append(prefix);
		}
		// The option text is appended only when lines is non-null; reset clears lines, so until it
		// is set the label holds only the prefix.
		if (lines != null)
		{
			strBuff.append(options[selectedIndex]);
		}
		setText(strBuff.toString(), activeFont, inactiveFont);
	}
	
	public final boolean update()
	{
		boolean selected = super.update();
		
		if (active && selected)
		{
			if (screen.consumeKey('\b', false)) // previous option
			{
				selectedIndex--;
				// Example with three options: stepping back from 0 gives 2 when wrapping,
				// otherwise it stays at 0.
				if (selectedIndex < 0)
				{
					if (wrapAround)
					{
						selectedIndex = options.length - 1;
					}
					else
					{
						selectedIndex = 0;
					}
				}
				
				refreshText();
				
				if (listener != null)
				{
					listener.onItemEvent(this, (byte) 1);
				}
			}
			else if (screen.consumeKey(' ', false) || screen.consumeKey('\u0010', false)) // forward option
			{
				selectedIndex++;
				if (selectedIndex >= options.length)
				{
					if (wrapAround)
					{
						selectedIndex = 0;
					}
					else
					{
						selectedIndex = options.length - 1;
					}
				}
				
				refreshText();
				
				if (listener != null)
				{
					listener.onItemEvent(this, (byte) 1);
				}
			}
		}
		return selected;
	}
	
	public final void reset()
	{
		super.reset();
		lines = null;
		selectedIndex = 0;
		timerA = 0;
		timerB = 0;
		timerC = 0;
		ignoreLeftSoft = true;
	}
}
