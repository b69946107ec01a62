/*
 * Runs the front-end screens from shared static fields: init builds the screen for
 * GameCanvas.currentState (an OptionWheel from rows, or a ListMenu in list), update reads keys and
 * moves between states with GameCanvas.setState, and paint draws from the same fields, so a
 * state's init must run before its update or paint. Name entry leaves the canvas: askName shows an
 * lcdui TextBox, and commandAction puts the canvas back and, for the ranking screen, sends the
 * score. Rankings are fetched on a thread by submit, and update opens the tables once
 * ScoreSubmitter reports a connection.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The front end: every state below 30. 1 start, 2 main menu, 3 new game, 4 shop, 5 records, 6
 * ranking, 7 options, 8 help and 9 the results of a run. Also keeps the settings and names that
 * are not progress.
 */
public final class HighScores implements CommandListener
{
	/**
	 * Index of the language, passed to RecordStorage.loadStrings and shown as the first option
	 * row's selection.
	 */
	static byte language;
	static boolean hintsOn = true;
	/**
	 * Counts as blank when every character is a space or 0; commandAction pads it with spaces to
	 * 8.
	 */
	static char[] playerName = { ' ', ' ', ' ', ' ', ' ', ' ', ' ', ' ' };
	/**
	 * The names of the record tables, always 8 characters.
	 */
	static String[][] names = new String[3][5];
	/**
	 * Shown with rankScores by openTables on the ranking screen once connectionStatus is 1.
	 */
	static String[][] rankNames = new String[3][5];
	static String[][] rankTags = new String[3][5];
	static int[][] rankScores = new int[3][5];
	static byte[][] rankLevels = new byte[3][5];

	/**
	 * Shop prices in coins, by item: lives, shield, dash, drone, rocket. Each is different, so the
	 * chosen price names the item.
	 */
	private static final int[] prices = { 300, 100, 150, 200, 250 };

	/**
	 * Seven rows of one menu string each; only the first six have a state in mainStates, so cursor
	 * 6 sets exitRequested instead.
	 */
	private static final byte[][] mainRows = { { 1 }, { 2 }, { 3 }, { 4 }, { 5 }, { 6 }, { 9 } };
	/**
	 * Cursor 0 to 5 maps to states 3 to 8; for example cursor 2 opens the records.
	 */
	private static final int[] mainStates = { 3, 4, 5, 6, 7, 8 };
	private static int mainCursor;
	/**
	 * The menu string indices of each row of the current wheel; update decodes the world from
	 * these indices rather than from the selection number.
	 */
	private static byte[][] rows;
	static ListMenu list;
	/**
	 * One entry per item of one row with two cells, count and price; showOwned rewrites cell 0 of
	 * these same arrays that were handed to the list.
	 */
	private static String[][][] shopCells;
	static int helpPage;
	/**
	 * Index into helpStrings where each page begins; only the first helpPages entries are set.
	 */
	private static int[] helpStarts;
	static int helpPages;
	/**
	 * The state that asked for the player's name: 6 sends a score with it, 9 writes it into the
	 * record tables.
	 */
	private static int nameFor;
	/**
	 * Keeps the results screen from asking again after the box closes, even if the name is still
	 * blank.
	 */
	private static boolean nameAsked;
	static TextBox nameBox;
	static final HighScores listener = new HighScores();

	/**
	 * The record names start as dashes so placeName always has a string to shift down.
	 */
	static
	{
		for (int table = 0; table < 3; table++)
		{
			for (int entry = 0; entry < 5; entry++)
			{
				names[table][entry] = "--------";
			}
		}
	}

	static void init()
	{
		switch (GameCanvas.currentState)
		{
		// Loads the five saved parts and the strings, resets Assets before its images load, then
		// goes straight to the main menu.
		case 1:
			for (int part = 0; part < 5; part++)
			{
				RecordStorage.loadData(part);
			}

			loadLanguage();
			// With music off at start the volume is forced to 0, so the options wheel shows the
			// off row.
			if (!MusicPlayer.enabled)
			{
				MusicPlayer.volume = 0;
			}

			GameCanvas.pulseVibration();
			Assets.reset();
			loadImages();
			GameCanvas.setState(2);
			return;
		case 2:
			loadImages();
			// Starting at mainCursor brings the cursor back to the last choice on returning to the
			// menu.
			OptionWheel.init(GameCanvas.menuStrings, mainRows, (byte)0, (short)64, (short)88, mainCursor, mainRows.length, 0, 0, 0, 0, 0, 0);
			OptionWheel.wrap = false;
			return;
		case 3:
			openNewGame();
			return;
		case 4:
			loadImages();
			list = new ListMenu(4, 20, 120, 124, 0);
			shopCells = new String[prices.length][][];
			for (int item = 0; item < prices.length; item++)
			{
				// The price with the "{" marker, the same marker paint appends to the coin bank.
				shopCells[item] = new String[][] { { "", new StringBuffer().append(prices[item]).append("{").toString() } };
				list.addItem(GameCanvas.menuStrings[55 + item], shopCells[item], item);
			}

			showOwned();
			return;
		case 5:
			openRecords();
			return;
		case 6:
			list = null;
			// With list null, paint shows the waiting text until update sees the connection.
			ScoreSubmitter.connectionStatus = 0;
			submit(false);
			return;
		case 7:
			openOptions();
			return;
		case 8:
			openHelp();
			return;
		case 9:
			loadImages();
			// Cleared on each entry, so each results screen may ask for a name once.
			nameAsked = false;
			return;
		default:
			return;
		}
	}

	static void update()
	{
		// Read once before the switch, so every state shares the same back test.
		boolean back = GameCanvas.pollKey((byte)6, true) || GameCanvas.wasSoftKeyTapped(1);
		switch (GameCanvas.currentState)
		{
		case 2:
			OptionWheel.updateState();
			if (OptionWheel.done)
			{
				mainCursor = OptionWheel.cursor;
				if (mainCursor < mainStates.length)
				{
					GameCanvas.setState(mainStates[mainCursor]);
				}
				else
				{
					GameCanvas.exitRequested = true;
				}
			}
			return;
		case 3:
			OptionWheel.updateState();
			if (back)
			{
				GameCanvas.setState(2);
			}
			else if (OptionWheel.done)
			{
				// Cleared so confirming a row other than START does not leave the wheel done.
				OptionWheel.done = false;
				// START is the last row.
				if (OptionWheel.cursor == rows.length - 1)
				{
					Profile.character = OptionWheel.selections[0];
					// String 25 gives world 0, 26 world 1, anything else world 2.
					Profile.startWorld = rows[1][OptionWheel.selections[1]] == 25 ? 0 : rows[1][OptionWheel.selections[1]] == 26 ? 1 : 2;
					// The stage choice is kept only for world 0; other worlds start at stage 0.
					Profile.startStage = Profile.startWorld == 0 ? OptionWheel.selections[2] : 0;
					GameCanvas.setState(30);
				}
			}
			return;
		case 4:
			list.update();
			if (back)
			{
				GameCanvas.setState(2);
			}
			else if (list.confirmed)
			{
				list.confirmed = false;
				int price = list.getSelectedValue();
				for (int item = 0; item < prices.length; item++)
				{
					// Spends only when the bank covers the price, saving part 2 and refreshing the
					// counts after each purchase.
					if (prices[item] == price && Profile.coinBank >= price)
					{
						Profile.coinBank -= price;
						Profile.itemCounts[item]++;
						RecordStorage.saveData(2);
						showOwned();
					}
				}
			}
			return;
		case 5:
			list.update();
			// The records list has nothing to confirm, so a confirm is dropped.
			list.confirmed = false;
			if (back)
			{
				GameCanvas.setState(2);
			}
			return;
		case 6:
			// Runs once per reply: after openTables the list is no longer null.
			if (list == null && ScoreSubmitter.connectionStatus == 1)
			{
				openTables(rankNames, rankScores);
			}

			// the list takes the confirm keys and the left soft key itself
			boolean send;
			if (list != null)
			{
				list.update();
				send = list.confirmed;
				list.confirmed = false;
			}
			else
			{
				// Without a list, fire or the left soft key sends.
				send = GameCanvas.pollKey((byte)5, true) || GameCanvas.wasSoftKeyTapped(0);
			}

			if (back)
			{
				GameCanvas.setState(2);
			}
			else if (ScoreSubmitter.connectionStatus != 0 && send)
			{
				// A blank name opens the name box; commandAction then sends.
				if (isNameBlank())
				{
					askName(6);
				}
				else
				{
					// Dropping the list shows the status text until the new reply arrives.
					list = null;
					submit(true);
				}
			}
			return;
		case 7:
			OptionWheel.updateState();
			if (OptionWheel.changed)
			{
				changeOption();
			}

			if (back || OptionWheel.done)
			{
				// Parts 0 and 1 are saved whether the player backs out or confirms BACK.
				RecordStorage.saveData(0);
				RecordStorage.saveData(1);
				GameCanvas.setState(2);
			}
			return;
		case 8:
			if (back)
			{
				GameCanvas.setState(2);
			}
			else if ((GameCanvas.pollKey((byte)1, true) || GameCanvas.pollKey((byte)18, true) || GameCanvas.pollKey((byte)4, true) || GameCanvas.wasSoftKeyTapped(0)) && helpPage < helpPages - 1)
			{
				helpPage++;
			}
			else if ((GameCanvas.pollKey((byte)0, true) || GameCanvas.pollKey((byte)12, true)) && helpPage > 0)
			{
				helpPage--;
			}
			return;
		case 9:
			// Messages show one at a time; each key press removes the oldest, and the rest wait.
			if (!Profile.messages.isEmpty())
			{
				if (GameCanvas.pollKey((byte)5, true) || GameCanvas.pollKey((byte)4, true) || GameCanvas.pollKey((byte)15, true) || GameCanvas.wasSoftKeyTapped(0))
				{
					Profile.messages.removeElementAt(0);
				}
				return;
			}

			boolean anyRecord = Profile.newRecord[0] || Profile.newRecord[1] || Profile.newRecord[2];
			// Asks only when some table has a new record, the name is blank and it has not been
			// asked this visit.
			if (anyRecord && isNameBlank() && !nameAsked)
			{
				askName(9);
				return;
			}

			// Each flagged table gets the name at its new rank, and the flag is cleared so it is
			// placed once.
			for (int table = 0; table < 3; table++)
			{
				if (Profile.newRecord[table])
				{
					Profile.newRecord[table] = false;
					placeName(table, Profile.recordRank[table]);
				}
			}

			RecordStorage.saveData(3);
			GameCanvas.setState(2);
			return;
		default:
			return;
		}
	}

	/**
	 * Fills the background, draws the current state, then draws and advances the particles on
	 * every paint.
	 */
	static void paint(DrawUtil g)
	{
		g.setAlpha(255);
		g.setColor(0x203860);
		DrawUtil.setClip(0, 0, 128, 160);
		DrawUtil.fillRect(0, 0, 128, 160);
		String[] menu = GameCanvas.menuStrings;
		switch (GameCanvas.currentState)
		{
		case 2:
		case 3:
		case 7:
			OptionWheel.paint(g);
			// The main menu has no right soft key; the other wheels show 18.
			GameCanvas.drawSoftKeys(29, -1, GameCanvas.currentState == 2 ? -1 : 18);
			break;
		case 4:
			list.paint(g, 0);
			TextRenderer.drawText(g, 0, new StringBuffer().append(menu[67]).append(' ').append(Profile.coinBank).append("{").toString(), 64, 10, 0, 3, -1);
			GameCanvas.drawSoftKeys(29, -1, 18);
			break;
		case 5:
			list.paint(g, 0);
			TextRenderer.drawText(g, 1, menu[3], 64, 10, -1, 3, -1);
			GameCanvas.drawSoftKeys(-1, -1, 18);
			break;
		case 6:
			TextRenderer.drawText(g, 1, menu[4], 64, 10, -1, 3, -1);
			if (list != null)
			{
				list.paint(g, 0);
			}
			else
			{
				// String 33 while no reply has come, 34 after.
				TextRenderer.drawText(g, 0, menu[ScoreSubmitter.connectionStatus == 0 ? 33 : 34], 64, 80, 0, 3, -1);
			}
			// The left soft key appears only once there is a reply to send against.
			GameCanvas.drawSoftKeys(ScoreSubmitter.connectionStatus == 0 ? -1 : 30, -1, 18);
			break;
		case 8:
			TextRenderer.drawText(g, 1, menu[6], 64, 10, -1, 3, -1);
			// A page ends where the next begins, the last at the end of helpStrings; with
			// helpStarts 0 and 5 of 12 strings, page 1 shows strings 5 to 11.
			int end = helpPage + 1 < helpPages ? helpStarts[helpPage + 1] : GameCanvas.helpStrings.length;
			String[] lines = new String[end - helpStarts[helpPage]];
			System.arraycopy(GameCanvas.helpStrings, helpStarts[helpPage], lines, 0, lines.length);
			TextRenderer.drawLines(g, 0, lines, 64, 24, 112, 0, Profile.lineSpacing, 1, 0, -1, true);
			TextRenderer.drawText(g, 0, new StringBuffer().append(helpPage + 1).append("/").append(helpPages).toString(), 64, 146, 0, 3, -1);
			GameCanvas.drawSoftKeys(-1, -1, 18);
			break;
		case 9:
			TextRenderer.drawText(g, 1, menu[69], 64, 20, -1, 3, -1);
			if (!Profile.messages.isEmpty())
			{
				TextRenderer.drawLines(g, 0, new String[] { (String)Profile.messages.elementAt(0) }, 64, 80, 112, 0, Profile.lineSpacing, 3, 2, -1, true);
			}
			GameCanvas.drawSoftKeys(29, -1, -1);
			break;
		default:
			break;
		}

		Assets.drawParticles(g, true);
	}

	/**
	 * Loads the three string pages of the current language.
	 */
	private static void loadLanguage()
	{
		RecordStorage.loadStrings(language, 0, GameCanvas.menuStrings, null);
		RecordStorage.loadStrings(language, 1, GameCanvas.helpStrings, null);
		RecordStorage.loadStrings(language, 2, GameCanvas.labelStrings, null);
	}

	/**
	 * Brings back the front end's images when a run has unloaded them.
	 */
	private static void loadImages()
	{
		// Image 15 is the check: if it is gone, everything is unloaded and only 15 is loaded, with
		// the bar.
		if (Assets.images[15] == null)
		{
			Assets.unloadImages();
			Assets.loadImage(15);
			Assets.finishLoading(true);
		}
	}

	/**
	 * Character, world, start stage and START. A world is offered once it is won: world 1 by the
	 * boss achievement, world 2 by the secret.
	 */
	private static void openNewGame()
	{
		// The length counts the same two flags tested below, so the array is filled exactly.
		byte[] worlds = new byte[1 + (Profile.achievements[12] != 0 ? 1 : 0) + (Profile.secretUnlocked ? 1 : 0)];
		int count = 0;
		worlds[count++] = 25;
		if (Profile.achievements[12] != 0)
		{
			worlds[count++] = 26;
		}

		if (Profile.secretUnlocked)
		{
			worlds[count++] = 28;
		}

		// One row per unlocked stage, capped at stageCount - 1; unlockedStage 2 gives strings 42,
		// 43 and 44.
		byte[] stages = new byte[Math.min(Profile.unlockedStage, Game.stageCount - 1) + 1];
		for (int stage = 0; stage < stages.length; stage++)
		{
			stages[stage] = (byte)(42 + stage);
		}

		// Character, world, stage and START; the cursor starts on START.
		rows = new byte[][] { { 22, 23, 24 }, worlds, stages, { 17 } };
		OptionWheel.init(GameCanvas.menuStrings, rows, (byte)32, (short)64, (short)88, rows.length - 1, rows.length, 0, 0, 0, 0, 0, 0);
		OptionWheel.wrap = true;
		OptionWheel.setSelection(0, Profile.character);
	}

	private static void showOwned()
	{
		for (int item = 0; item < prices.length; item++)
		{
			// Writes string 60 and the owned count, e.g. a count of 3 after it.
			shopCells[item][0][0] = new StringBuffer().append(GameCanvas.menuStrings[60]).append(' ').append(Profile.itemCounts[item]).toString();
		}
	}

	/**
	 * The three record tables, then the achievements three to an item.
	 */
	private static void openRecords()
	{
		String[] menu = GameCanvas.menuStrings;
		openTables(names, Profile.highScores);
		// Indices 0 to 8 take coin, combo and kill goals by index / 3; 9 to 11 the distances
		// converted with their unit; 12 and 13 show "-"; 14 and 15 show 50.
		int[][] goals = { Profile.coinGoals, Profile.comboGoals, Profile.killGoals, Profile.distanceGoals };
		// first runs 0, 3, 6, 9, 12, 15, so six items, the last holding one cell.
		for (int first = 0; first < 16; first += 3)
		{
			String[][] cells = new String[Math.min(3, 16 - first)][];
			for (int cell = 0; cell < cells.length; cell++)
			{
				int index = first + cell;
				String goal = "-";
				if (index < 9)
				{
					goal = String.valueOf(goals[index / 3][index % 3]);
				}
				else if (index < 12)
				{
					goal = new StringBuffer().append(JumpBoy.convertFromMeters(goals[3][index - 9])).append(' ').append(JumpBoy.ms_zMeasureUnits).toString();
				}
				else if (index >= 14)
				{
					goal = "50";
				}

				cells[cell] = new String[] { GameCanvas.labelStrings[index], Profile.achievements[index] != 0 ? menu[64] : goal };
			}
			// Only the first item carries the heading, string 16.
			list.addItem(first == 0 ? GameCanvas.labelStrings[16] : null, cells, -1);
		}
	}

	/**
	 * Sends, or only reads, the rankings on a thread of its own; the screen shows them once the
	 * status says a connection was made.
	 */
	private static void submit(final boolean send)
	{
		// Reset before the thread starts so update cannot act on an older status.
		ScoreSubmitter.connectionStatus = 0;
		new Thread()
		{
			public void run()
			{
				// Sends the name and the best entry of each table.
				ScoreSubmitter.submitScore(send, new String(playerName), String.valueOf(Profile.highScores[0][0]), String.valueOf(Profile.highScores[1][0]), String.valueOf(Profile.highScores[2][0]));
			}
		}.start();
	}

	/**
	 * A list of three tables of five, with their names and scores: distance, coins, combo.
	 */
	private static void openTables(String[][] tableNames, int[][] scores)
	{
		String[] menu = GameCanvas.menuStrings;
		// Distance, coins and combo units in table order.
		String[] units = { JumpBoy.ms_zMeasureUnits, "{", menu[27] };
		list = new ListMenu(4, 20, 120, 124, 1);
		for (int table = 0; table < 3; table++)
		{
			String[][] cells = new String[5][];
			for (int entry = 0; entry < 5; entry++)
			{
				// Missing names show as dashes.
				String name = tableNames[table][entry] == null ? "--------" : tableNames[table][entry];
				cells[entry] = new String[] { new StringBuffer().append(entry + 1).append(". ").append(name).toString(), new StringBuffer().append(scores[table][entry]).append(' ').append(units[table]).toString() };
			}
			// Headings are menu strings 51 to 53.
			list.addItem(menu[51 + table], cells, -1);
		}
	}

	/**
	 * Language, music, vibration where the phone has it, and BACK. The language names follow the
	 * menu strings in the label table.
	 */
	private static void openOptions()
	{
		String[] menu = GameCanvas.menuStrings;
		// Menu strings first, then the language names, so language i is label menu.length + i.
		String[] labels = new String[menu.length + GameCanvas.languageNames.length];
		System.arraycopy(menu, 0, labels, 0, menu.length);
		System.arraycopy(GameCanvas.languageNames, 0, labels, menu.length, GameCanvas.languageNames.length);
		byte first = (byte)menu.length;
		if (GameCanvas.vibrating)
		{
			// The vibration row exists only where the phone vibrates, so row 2 is either vibration
			// or BACK.
			rows = new byte[][] { { first, (byte)(first + 1), (byte)(first + 2) }, { 11, 12, 13, 14 }, { 15, 16 }, { 18 } };
		}
		else
		{
			rows = new byte[][] { { first, (byte)(first + 1), (byte)(first + 2) }, { 11, 12, 13, 14 }, { 18 } };
		}

		// The cursor is kept only when state 7 restarts itself, as after a language change.
		int cursor = OptionWheel.selections != null && GameCanvas.previousState == 7 ? OptionWheel.cursor : 0;
		OptionWheel.init(labels, rows, (byte)5, (short)64, (short)88, cursor, rows.length, 0, 0, 0, 0, 0, 0);
		OptionWheel.wrap = true;
		OptionWheel.setSelection(0, language);
		// Volume 0 to 3 selects rows 11 to 14; music off shows 0.
		OptionWheel.setSelection(1, MusicPlayer.enabled ? MusicPlayer.volume : 0);
		if (GameCanvas.vibrating)
		{
			// Selection 0 is on, 1 off.
			OptionWheel.setSelection(2, GameCanvas.vibrationEnabled ? 0 : 1);
		}
	}

	private static void changeOption()
	{
		int selection = OptionWheel.selections[OptionWheel.cursor];
		if (OptionWheel.cursor == 0)
		{
			language = (byte)selection;
			loadLanguage();
			// the state starts again so every label is read in the new language
			GameCanvas.setState(7);
		}
		else if (OptionWheel.cursor == 1)
		{
			MusicPlayer.enabled = selection != 0;
			// Selection 0 turns the music off with volume 0.
			MusicPlayer.volume = selection;
		}
		else if (GameCanvas.vibrating && OptionWheel.cursor == 2)
		{
			GameCanvas.vibrationEnabled = selection == 0;
			if (GameCanvas.vibrationEnabled)
			{
				// A short buzz confirms vibration is on.
				GameCanvas.vibrate(150);
			}
		}
	}

	/**
	 * Splits the help strings into pages of at most 12 lines, a string never split over two.
	 */
	private static void openHelp()
	{
		String[] help = GameCanvas.helpStrings;
		helpStarts = new int[help.length];
		helpPages = 0;
		// Starting at 12 makes the first string always open page 0.
		int lines = 12;
		for (int i = 0; i < help.length; i++)
		{
			int count = TextRenderer.wrapLines(new String[] { help[i] }, 112, 0, 0);
			// With strings wrapping to 5, 4 and 6 lines, page 0 starts at 0 and holds 9 lines; the
			// third would make 15, so page 1 starts at 2.
			if (lines + count > 12)
			{
				helpStarts[helpPages++] = i;
				lines = 0;
			}
			lines += count;
		}
		helpPage = 0;
	}

	private static boolean isNameBlank()
	{
		for (int i = 0; i < playerName.length; i++)
		{
			if (playerName[i] != ' ' && playerName[i] != 0)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Shows the lcdui name box; the game loop pauses while it is up.
	 */
	private static void askName(int state)
	{
		nameFor = state;
		nameAsked = true;
		// The box takes at most 8 characters.
		nameBox = new TextBox(GameCanvas.menuStrings[36], null, 8, TextField.ANY);
		nameBox.addCommand(new Command(GameCanvas.menuStrings[29], Command.OK, 1));
		nameBox.setCommandListener(listener);
		JumpBoy.ms_vDisplay.setCurrent(nameBox);
	}

	/**
	 * The name box's OK: keeps the name, padded to 8 characters, and goes back to the game.
	 */
	public void commandAction(Command command, Displayable displayable)
	{
		// Upper-cased, then cut or space-padded to 8.
		String name = nameBox.getString().toUpperCase();
		for (int i = 0; i < playerName.length; i++)
		{
			playerName[i] = i < name.length() ? name.charAt(i) : ' ';
		}

		JumpBoy.ms_vDisplay.setCurrent(GameCanvas.instance);
		// For the results screen nothing more is done here; its update continues with nameAsked
		// set. The name is saved before sending.
		if (nameFor == 6 && !isNameBlank())
		{
			RecordStorage.saveData(3);
			list = null;
			submit(true);
		}
	}

	/**
	 * Writes the player's name at the rank of a new record and moves the names below it down one
	 * place, as saveResults moved the scores.
	 */
	private static void placeName(int table, int rank)
	{
		// Rank 1 moves entries 3 to 4, 2 to 3 and 1 to 2, dropping the old entry 4, then writes
		// the name at 1.
		for (int entry = 4; entry > rank; entry--)
		{
			names[table][entry] = names[table][entry - 1];
		}

		names[table][rank] = new String(playerName);
	}
}
