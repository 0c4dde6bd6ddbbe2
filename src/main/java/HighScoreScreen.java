/*
 * Keeps a five-row high score table for each level, saved in the "HoF" record through GameState,
 * and shows it in Dialog panels opened on the ScriptScene. start loads the table, or writes an
 * empty one, and addScore inserts a qualifying result and requests the table view. Other methods
 * request a view by setting state, and update turns that request into a refresh that builds the
 * dialog and soft keys. Key and command handlers set selectPressed or copy nextState into state
 * for the next update. Leaving the screen queues pendingAction, which applyPending hands to the
 * ScriptScene.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class HighScoreScreen implements GameScreen {
	/**
	 * View requested for the next update; 0 means nothing is pending, and update sets it back to 0
	 * after refresh has used it. -1 and -2 open no panel but queue a pendingAction.
	 */
	private int state;
	/**
	 * State whose view is on screen now; key, command and selection handling branch on it rather
	 * than on state, which is already 0 by then.
	 */
	private int prevState;
	/**
	 * State that a BACK or CANCEL command requests; from the table view it is 5 when there are
	 * several levels, otherwise -2.
	 */
	private int nextState;
	/**
	 * Row names per level; six rows are kept although only five are saved and shown, and the sixth
	 * receives the entry that insertScore pushes out.
	 */
	private String[][] names;
	/**
	 * Indexed [level][row][column]; column 0 alone decides ranking, and the other columns are only
	 * stored and displayed.
	 */
	private int[][][] scores;
	private boolean selectPressed;
	private GameMIDlet midlet;
	private ScriptScene scriptScene;
	private int returnScene;
	/**
	 * Nonzero value waiting to be passed to ScriptScene.loadTarget by applyPending.
	 */
	private int pendingAction;
	private static MainCanvas canvas;
	private static int[][] levelTable;
	private String playerName;
	private int[] newScore;
	private int currentLevel;
	/**
	 * Place of the last added score: starts at 6 (not on the table), and insertScore lowers it
	 * once for each row the new score passes.
	 */
	private int rank;
	private Command[] commands;
	private static Command okCommand;
	private static Command backCommand;
	/**
	 * Set by addScore and cleared at the end of buildScoreText, so the rank message appears only
	 * on the first table built after a score is added.
	 */
	private static boolean firstView;

	public HighScoreScreen() {
		this.names = null;
		this.scores = null;
		// Scene id that applyPending passes to setTarget.
		this.returnScene = 5;
		this.pendingAction = 0;
	}

	public final void start(GameMIDlet midlet, ScriptScene scriptScene, MainCanvas canvas) {
		HighScoreScreen.canvas = canvas;
		this.midlet = midlet;
		this.scriptScene = scriptScene;
		Display.getDisplay(midlet);
		levelTable = this.midlet.getLevelTable();
		this.names = new String[levelTable.length][6];

		int columnCount;
		// Each level gets one score column for every entry that levelTable[0] has after its name
		// id, with at least one; {nameId} gives 1 column, {nameId, a, b} gives 2.
		if (((columnCount = levelTable[0].length - 1)) == 0) {
			columnCount = 1;
		}

		this.newScore = new int[columnCount];
		this.scores = new int[levelTable.length][6][columnCount];

		DataInputStream stream;
		try {
			// Only checks that the record exists; the stream is closed and loadScores opens the
			// record again.
			if ((stream = GameState.openInput("HoF")) != null) {
				stream.close();
				GameState.closeStore();
				this.loadScores();
			} else {
				GameState.closeStore();
				// A missing record is replaced with blank names and zero scores, and saved, so
				// later loads find the expected layout.
				this.playerName = " ";

				int column = 0;

				for (int level = 0; level < this.scores.length; level++) {
					for (int entry = 0; entry < this.scores[level].length; entry++) {
						this.names[level][entry] = " ";

						for (column = 0; column < this.scores[level][entry].length; ++column) {
							this.scores[level][entry][column] = 0;
						}
					}
				}

				this.saveScores();
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Writes the player name, then for each level the five shown rows, each as its name followed
	 * by every column value. loadScores reads exactly this order, so the two must change together.
	 * The sixth row is never written, and errors are ignored.
	 */
	private void saveScores() {
		try {
			DataOutputStream stream;
			(stream = GameState.openOutput("HoF")).writeUTF(this.playerName);

			for (int level = 0; level < levelTable.length; level++) {
				for (int entry = 0; entry < 5; entry++) {
					stream.writeUTF(this.names[level][entry]);

					for (int column = 0; column < this.scores[level][entry].length; ++column) {
						stream.writeInt(this.scores[level][entry][column]);
					}
				}
			}

			stream.close();
			GameState.closeStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Copies score into newScore, so score may be no longer than the column count. A result that
	 * strictly beats row 5 in column 0 is inserted under a blank name; a tie or a lower score
	 * leaves the table unchanged. Either way the table view is requested, and the returned rank is
	 * 1 to 5, or 6 when the score did not qualify.
	 */
	public final int addScore(int level, int[] score, String name) {
		firstView = true;
		this.rank = 6;

		for (int index = 0; index < score.length; ++index) {
			this.newScore[index] = score[index];
		}

		this.currentLevel = level;

		if (this.newScore[0] > this.scores[level][4][0]) {
			this.insertScore(this.newScore, " ");
			this.state = 4;
		} else {
			this.state = 4;
		}

		return this.rank;
	}

	/**
	 * Builds the dialog for the requested state after clearing the previous soft keys: a level
	 * menu (5), the score table (2 or 4) or a name entry panel (6). Afterwards it records which
	 * state BACK leads to and, for the exit states -1 and -2, which pendingAction to queue.
	 */
	private void refresh() {
		int index;
		if (this.commands != null) {
			for (index = 0; index < this.commands.length; ++index) {
				canvas.clearSoftKey(this.commands[index]);
			}

			this.commands = null;
		}

		int count;
		if (this.state == 5) {
			// With only one level the menu is skipped: level 0 is chosen, and the method calls
			// itself again as state 2.
			if (levelTable.length != 1) {
				count = levelTable.length;
				Dialog.createMenu(count, null, ResourceLoader.getText(140), 0, 0, 0,
						-1, -1, null);

				for (index = 0; index < count; ++index) {
					Dialog.setItem(index, null,
							ResourceLoader.getText(levelTable[index][0]), 0);
				}

				this.nextState = -2;
				HighScoreScreen.okCommand = new Command(ResourceLoader.getText(4),
						Command.OK, 1);
				HighScoreScreen.backCommand = new Command(
						ResourceLoader.getText(6), Command.BACK, 1);
				this.commands = (new Command[] { HighScoreScreen.okCommand,
						HighScoreScreen.backCommand });
				this.scriptScene.open(0, count, this.commands);
			} else {
				this.currentLevel = 0;
				this.state = 2;
				this.refresh();
			}
		} else if (this.state != 6) {
			if (this.state == 2) {
				this.nextState = -2;
				Dialog.createPanel(null, ResourceLoader.getText(
						levelTable[this.currentLevel][0]), 0, 0, 0, -1, -1, "");
				Dialog.setText(this.buildScoreText());
				HighScoreScreen.backCommand = new Command(
						ResourceLoader.getText(6), Command.BACK, 1);
				this.commands = (new Command[] { HighScoreScreen.backCommand });
				this.scriptScene.open(1, 1, this.commands);
			} else if (this.state == 4) {
				this.nextState = -2;
				Dialog.createPanel(null, ResourceLoader.getText(
						levelTable[this.currentLevel][0]), 0, 0, 0, -1, -1, "");
				Dialog.setText(this.buildScoreText());
				// The only soft key is labelled with text 6 and has type BACK, so pressing it
				// follows nextState (-2) rather than the OK path.
				HighScoreScreen.okCommand = new Command(
						ResourceLoader.getText(6), Command.BACK, 1);
				this.commands = (new Command[] { HighScoreScreen.okCommand });
				this.scriptScene.open(1, 1, this.commands);
			}
		} else {
			Dialog.createPanel(null, ResourceLoader.getText(142), 0, 0, 0, -1, -1, null);
			// Input field 0 is filled in advance with the last stored player name.
			GameState.setInputText(0, this.playerName);
			HighScoreScreen.okCommand = new Command(ResourceLoader.getText(5),
					Command.OK, 1);
			this.commands = (new Command[] { HighScoreScreen.okCommand });
			this.scriptScene.open(3, 0, this.commands);
		}

		// Replaces the -2 set above: from a level's table, BACK returns to the level menu unless
		// there is only one level.
		if (this.state == 2) {
			if (levelTable.length != 1) {
				this.nextState = 5;
			} else {
				this.nextState = -2;
			}
		}

		if (this.state == -2) {
			this.pendingAction = 2;
		}

		if (this.state == -1) {
			this.pendingAction = 1;
		}

		// Recorded so that the handlers act on the view now on screen, because update clears state
		// right after this call.
		this.prevState = this.state;
	}

	/**
	 * Applies a selection made in the current view. In the level menu the chosen index becomes the
	 * level and its table is requested. In name entry the typed name is stored, newScore is
	 * inserted under it, and the table is requested.
	 */
	private void handleStateChange() {
		int selected = GameState.selectedIndex;

		switch (this.prevState) {
			case 5: {
				this.currentLevel = selected;
				this.state = 2;
				break;
			}
			case 6: {
				this.state = 4;
				this.playerName = GameState.getInputText(0);
				this.insertScore(this.newScore, this.playerName);
			}
		}
	}

	/**
	 * Reads the layout that saveScores writes into the arrays sized in start, so start must size
	 * them first. Errors are ignored, which leaves any unread rows as they were.
	 */
	private void loadScores() {
		try {
			DataInputStream stream = GameState.openInput("HoF");
			this.playerName = stream.readUTF();

			for (int level = 0; level < levelTable.length; level++) {
				for (int entry = 0; entry < 5; entry++) {
					this.names[level][entry] = stream.readUTF();

					for (int column = 0; column < this.scores[level][entry].length; ++column) {
						this.scores[level][entry][column] = stream.readInt();
					}
				}
			}

			stream.close();
			GameState.closeStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Builds the table text, putting the two-character sequence backslash-n between lines. The
	 * first call after addScore begins with a rank message: text 135 with the rank, or text 136
	 * with 5 when the score did not place. When setting 4 is 1, each row lists its values from the
	 * last column to the first and ends with ".N"; otherwise it starts with "N." and lists the
	 * columns in order. With setting 4 at 0 and two columns, row 3 reads "3.  a  b".
	 */
	private String buildScoreText() {
		StringBuffer text = new StringBuffer();

		if (this.rank <= 5 && HighScoreScreen.firstView) {
			text.append(new StringBuffer().append(ResourceLoader.getFormattedText(
					135, new String[] { new StringBuffer().append("").append(
							this.rank).toString() })).append("\\n")
					.toString());
		} else if (HighScoreScreen.firstView) {
			text
					.append(new StringBuffer().append(ResourceLoader
							.getFormattedText(136,
									new String[] { "5" })).append("\\n")
							.toString());
		}

		int entry;
		// A header of column labels appears only when the level has more than one column; the
		// labels come from the levelTable entries after the first.
		if (levelTable[this.currentLevel].length > 2) {
			text.append("  ");

			for (entry = 1; entry < levelTable[this.currentLevel].length; ++entry) {
				text
						.append(new StringBuffer().append(
								ResourceLoader
										.getText(levelTable[this.currentLevel][entry]))
								.append("  ").toString());
			}

			text.append("\\n");
		}

		for (entry = 0; entry < 5; ++entry) {
			if (GameState.getSetting(4) == 1) {
				for (int column = this.scores[this.currentLevel][entry].length - 1; column >= 0; --column) {
					text.append(new StringBuffer().append(this.midlet.formatValue(
							this.currentLevel, column,
							this.scores[this.currentLevel][entry][column]))
							.append("  ").toString());
				}
			}

			if (GameState.getSetting(4) == 1) {
				text.append(new StringBuffer().append(".").append(entry + 1)
						.toString());
			} else {
				text.append(new StringBuffer().append(entry + 1).append(".")
						.toString());
			}

			if (GameState.getSetting(4) == 0) {
				for (int column = 0; column < this.scores[this.currentLevel][entry].length; ++column) {
					text.append(new StringBuffer().append("  ").append(
							this.midlet.formatValue(this.currentLevel, column,
									this.scores[this.currentLevel][entry][column]))
							.toString());
				}
			}

			if (entry < 4) {
				text.append("\\n");
			}
		}

		HighScoreScreen.firstView = false;
		return text.toString();
	}

	/**
	 * Walks the rows from 5 up to 1. Each row whose column-0 value the new score strictly beats
	 * moves down one place, by reference, and lowers rank. The entry goes just below the first row
	 * it does not beat, or at the top. With [100,80,60,40,20] and 50, the rows 20 and 40 move
	 * down, 60 is not beaten, 50 lands in row 4 and rank becomes 4, while 20 ends in the unsaved
	 * sixth row. A tie ranks below the existing entry, and the table is saved afterwards.
	 */
	private void insertScore(int[] score, String name) {
		// A copy is stored so that later changes to the caller's array, such as newScore, do not
		// alter the table.
		int[] entryCopy = new int[score.length];

		for (int index = 0; index < score.length; ++index) {
			entryCopy[index] = score[index];
		}

		int inserted = 0;

		for (int position = 4; position >= 0; position--) {
			if (score[0] > this.scores[this.currentLevel][position][0] && inserted == 0) {
				this.scores[this.currentLevel][position + 1] = this.scores[this.currentLevel][position];
				this.names[this.currentLevel][position + 1] = this.names[this.currentLevel][position];
				--this.rank;

				if (position == 0) {
					this.scores[this.currentLevel][position] = entryCopy;
					this.names[this.currentLevel][position] = name;
					inserted = 1;
				}
			}

			if (score[0] <= this.scores[this.currentLevel][position][0] && inserted == 0) {
				this.scores[this.currentLevel][position + 1] = entryCopy;
				this.names[this.currentLevel][position + 1] = name;
				inserted = 1;
			}
		}

		this.saveScores();
	}

	/**
	 * Hands a queued exit to the ScriptScene with returnScene as target, then clears it so it runs
	 * only once.
	 */
	public final void applyPending() {
		if (this.pendingAction != 0) {
			this.scriptScene.setTarget(2, this.returnScene);
			this.scriptScene.loadTarget(this.pendingAction);
			this.pendingAction = 0;
		}
	}

	/**
	 * Setting 13 acts as a one-time request to open the level menu without the rank message; it is
	 * reset once used.
	 */
	public final void onIdle() {
		if (GameState.getSetting(13) == 1) {
			HighScoreScreen.firstView = false;
			this.state = 5;
			GameState.setSetting(13, 0);
		}
	}

	/**
	 * A pending state becomes a dialog before input is handled, so a state set by
	 * handleStateChange is shown on the next call. While a selection is pending, the scene is not
	 * updated in that call.
	 */
	public final void update(int elapsed, int time) {
		if (this.state != 0) {
			this.refresh();
			this.state = 0;
		}

		if (this.selectPressed) {
			this.handleStateChange();
			this.selectPressed = false;
		} else {
			this.scriptScene.update(elapsed, time);
		}
	}

	public final void render(Graphics graphics, boolean repaintAll) {
		Dialog.paint(graphics);
	}

	/**
	 * Outside name entry, the select keys only confirm the level menu and are dropped in other
	 * views. Every other key, and every key during name entry, goes to the ScriptScene.
	 */
	public final void handleKey(int keyCode, int gameAction) {
		if ((keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) && this.prevState != 6) {
			if (this.prevState == 5) {
				this.selectPressed = true;
				return;
			}
		} else {
			this.scriptScene.handleKey(keyCode, gameAction);
		}
	}

	public final void onPointerEvent(int x, int y) {
	}

	/**
	 * During name entry, BACK and CANCEL go to the scene; otherwise they request nextState. OK
	 * marks a selection for the next update.
	 */
	public final void onCommand(Command command) {
		switch (command.getCommandType()) {
			case Command.BACK:
			case Command.CANCEL: {
				if (this.prevState == 6) {
					this.scriptScene.onCommand(command);
					break;
				}

				this.state = this.nextState;
				break;
			}
			case Command.OK: {
				this.selectPressed = true;
			}
		}
	}
}
