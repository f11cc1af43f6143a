/**
 * The game's controller and the screen that GameView shows once loading is done: the main
 * menu, the game types, options and help, the rounds on one BoardScreen and the saved options
 * and high scores.
 */
public final class SolitaireGame implements Lifecycle, FocusListener, Updatable{
	// Block ids are entry << 16 | file: strings in file 8, levels in file 9, the Table box in file 10
	private static final int STRINGS = 8;
	private static final int LEVELS = 9;
	private static final int TABLE_BOX = 10;
	private static final String STORE = "solitaire";

	// Level entries of the game types Tutorial, Classic and Timed
	private static final int[][] TYPE_LEVELS = {{0, 1}, {2, 3}, {4, 5}};
	private static final int TUTORIAL = 0;
	private static final int TIMED = 2;

	// Table types and their menu backdrops, in the order of the Table box states
	private static final int[] TABLE_TYPES = {3, 5, 7, 48};
	private static final int[] BACKDROPS = {0, 1, 2, 41};

	// Screens
	private static final byte MENU = 0;
	private static final byte PLAY = 1;
	private static final byte OPTIONS = 2;
	private static final byte HELP = 3;
	private static final byte GAME = 4;

	private Solitaire app;
	private GameView canvas;
	private BoardScreen board;
	private ItemList items;
	private Item[] choices;
	private Item chosen;
	private OptionPicker soundPicker;
	private MenuBox tableBox;
	private byte screen;

	// Options
	private boolean sound;
	private int table;

	// Round
	private int gameType;
	private int level;

	// High score lists of the game types that keep one (null for the tutorial)
	private String[][] names;
	private int[][] scores;

	public SolitaireGame(Solitaire app){
		this.app = app;
		canvas = app.getCanvas();

		// The strings come first: labels, items and the board read them.
		StringTable strings = new StringTable(canvas, STRINGS, 0);
		strings.load(STRINGS, new int[] {-1});
		app.setStrings(strings);
		canvas.setFontId(-1);

		board = new BoardScreen(app, new GameConfig(canvas));
		board.setListener(this);

		load();
		canvas.setScreen(this, true);
		showScreen(MENU);
	}

	/**
	 * Options and high scores share one record; an empty store gives the defaults.
	 */
	private void load(){
		names = new String[TYPE_LEVELS.length][];
		scores = new int[TYPE_LEVELS.length][];
		SaveStore store = new SaveStore();
		boolean saved = store.load(STORE);
		sound = saved ? store.readBoolean() : true;
		table = saved ? store.readInt() : 0;
		for (int type = TUTORIAL + 1; type < names.length; ++type){
			names[type] = new String[5];
			scores[type] = new int[5];
			for (int i = 0; i < 5; ++i){
				names[type][i] = saved ? store.readString() : "AAA";
				// Times count as better when lower, so an empty list holds 59:59.
				scores[type][i] = saved ? store.readInt() : (type == TIMED ? 3599000 : 0);
			}
		}
	}

	private void save(){
		SaveStore store = new SaveStore();
		store.reset();
		store.writeBoolean(sound);
		store.writeInt(table);
		for (int type = TUTORIAL + 1; type < names.length; ++type){
			for (int i = 0; i < 5; ++i){
				store.writeString(names[type][i]);
				store.writeInt(scores[type][i]);
			}
		}
		store.save(STORE);
	}

	private void showScreen(byte next){
		// Key mode 1, and a key still held from the last screen does not act on this one.
		canvas.setMode((byte) 1, 3);
		screen = next;
		items = new ItemList(canvas);
		items.listener = this;
		chosen = null;
		canvas.showSoftLabel(4096, 65536);
		canvas.showSoftLabel(8192, 65537);
		switch (screen){
			case MENU:
				ImageItem title = new ImageItem(canvas, 36, 0);
				title.createSprite(canvas.canvasWidth >> 1, 8);
				title.setAnchor((byte) 4, (byte) 8);
				title.setVisible(true);
				items.addItem(title);
				addChoices(new int[] {0, 1, 2, 3});
				canvas.hideSoftLabel(8192);
				break;
			case PLAY:
				addChoices(new int[] {4, 5, 6});
				break;
			case OPTIONS:
				soundPicker = new OptionPicker(canvas, new int[] {8, 9}, canvas.canvasWidth, (byte) 0, (byte) 0, false);
				soundPicker.setPrefix(app.strings.getString(7), (byte) -2, (byte) -1);
				soundPicker.setSelectedIndex(sound ? 0 : 1);
				tableBox = new MenuBox(canvas, TABLE_BOX, canvas.canvasWidth, true);
				tableBox.setSelected(table);
				choices = new Item[] {soundPicker, tableBox};
				addPanel();
				break;
			case HELP:
				ScrollPane text = new ScrollPane(canvas, canvas.canvasWidth - 10, canvas.contentBottom - 10, (byte) 4, (byte) 8);
				text.initScrollBar(0, 0);
				text.createSprite(5, 5);
				text.addText(15, (byte) -2, (byte) -2);
				for (int id = 16; id <= 21; ++id){
					text.initChild(text.addText(id, (byte) -1, (byte) -1), 0, 0, 0, 0);
				}
				items.addItem(text);
				canvas.hideSoftLabel(4096);
				break;
		}
	}

	private void addChoices(int[] stringIds){
		choices = new Item[stringIds.length];
		for (int i = 0; i < choices.length; ++i){
			choices[i] = new TextItem(canvas, canvas.canvasWidth, stringIds[i], (byte) -2, (byte) -1);
		}
		addPanel();
	}

	/**
	 * The choices are listed below the title, centred; the list is added once it holds them, so
	 * that it takes the focus.
	 */
	private void addPanel(){
		ListPanel panel = new ListPanel(canvas, 0, 56, canvas.canvasWidth, canvas.contentBottom - 56, false, (byte) 0, (byte) 0);
		for (int i = 0; i < choices.length; ++i){
			panel.addItem(choices[i]);
		}
		panel.layoutItems(true);
		items.addItem(panel);
	}

	private void startRound(int type){
		gameType = type;
		level = 0;
		canvas.setMode((byte) 1, 3);
		canvas.hideSoftLabel(4096);
		canvas.hideSoftLabel(8192);
		board.setSound(sound);
		board.setTable(levelBlock(), TABLE_TYPES[table], true);
		if (names[type] != null){
			board.setScores(names[type], scores[type]);
		}
		screen = GAME;
	}

	private int levelBlock(){
		return (TYPE_LEVELS[gameType][level] << 16) | LEVELS;
	}

	public final void onUpdate(){
		app.drawBackdrop();
		if (screen == GAME){
			board.update(true, true);
			if (screen == GAME){
				board.paint(true, true);
			}
			else {
				// The round is over and the board has let go of its soft keys.
				showScreen(MENU);
			}
			return;
		}

		items.updateAll();
		if (chosen != null){
			int choice = 0;
			while (choices[choice] != chosen){
				++choice;
			}
			chosen = null;
			switch (screen){
				case MENU:
					if (choice == 3){
						app.shutdown();
						return;
					}
					showScreen((byte) (PLAY + choice));
					break;
				case PLAY:
					startRound(choice);
					return;
				case OPTIONS:
					sound = soundPicker.getSelectedIndex() == 0;
					if (table != tableBox.selected){
						table = tableBox.selected;
						app.setBackdropPalette(BACKDROPS[table]);
					}
					save();
					break;
			}
		}
		else if (screen != MENU && canvas.consumeKey('\u2000', false)){
			showScreen(MENU);
		}
		items.paintItems();
	}

	/**
	 * Event 1 is a pick, or a changed option; other events only report focus.
	 */
	public final void onItemEvent(Item sender, byte event){
		if (event == 1){
			for (int i = 0; i < choices.length; ++i){
				if (choices[i] == sender){
					chosen = sender;
				}
			}
		}
	}

	public final boolean isActive(){
		return true;
	}

	public final boolean isDone(){
		return level + 1 < TYPE_LEVELS[gameType].length;
	}

	public final void reset(){
		++level;
		board.loadTable(levelBlock(), true, true);
	}

	/**
	 * The round is over: keep its high score list, then go back to the menu.
	 */
	public final void update(){
		if (names[gameType] != null){
			names[gameType] = board.names;
			scores[gameType] = board.scores;
			save();
		}
		screen = MENU;
	}

	public final void onShow(){
	}

	public final void onHide(){
		if (screen == GAME && board.isPlayable()){
			board.pause();
		}
	}

	public final void onRelease(){
		board.releaseBoard(true);
		items = null;
	}
}
