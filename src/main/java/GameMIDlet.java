/*
 * Runs the game's frame loop over a table of screens picked by GameState's mode: the constructor
 * builds the canvas, save manager, sound player and high-score screen and loads resources, and
 * startApp, once only, adds the script scene, puts the screens at index 0 script scene, 1 this
 * game, 2 high scores, and starts the loop thread. Each frame either advances the subclass's intro
 * or drives the current screen, then repaints synchronously; keys and soft-key commands go to that
 * same screen. Mode 4 ends the loop, saves and destroys.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

// The engine the game extends: makes the shared parts, runs the loop and hands keys and commands to the current screen
public abstract class GameMIDlet extends MIDlet implements Runnable {
	public static int screenWidth;
	public static int screenHeight;
	private static GameMIDlet instance;
	public MainCanvas canvas;
	public SaveManager saveManager;
	public SoundPlayer soundPlayer;
	public ScriptScene scriptScene;
	public HighScoreScreen highScores;
	public boolean softKeysVisible = true;
	private GameScreen[] screens;
	private Thread thread;
	private boolean intro = true;

	protected GameMIDlet() {
		// The instance is set first so getInstance works for code run later in the constructor.
		instance = this;
		this.canvas = new MainCanvas();
		this.canvas.game = this;
		screenWidth = this.canvas.getWidth();
		screenHeight = this.canvas.getHeight();
		this.saveManager = new SaveManager();
		this.saveManager.load();
		this.soundPlayer = new SoundPlayer();
		this.highScores = new HighScoreScreen();
		ResourceLoader.loadResources();
	}

	public static final GameMIDlet getInstance() {
		return instance;
	}

	protected void startApp() {
		// A later startApp, as after a pause, finds the thread and builds nothing again.
		if (this.thread != null) {
			return;
		}
		this.scriptScene = new ScriptScene(this.canvas);
		this.highScores.start(this, this.scriptScene, this.canvas);
		this.screens = new GameScreen[] { this.scriptScene, (GameScreen) this, this.highScores };
		loadCareer();
		loadSplash();
		loadBackdrop();
		this.canvas.setActive(true);
		this.thread = new Thread(this);
		this.thread.start();
	}

	public void pauseApp() {
		onPause();
	}

	public final void resumeApp() {
		onResume();
	}

	protected void destroyApp(boolean unconditional) {
		this.saveManager.flush();
		saveCareer();
	}

	public final void run() {
		long start = System.currentTimeMillis();
		long last = start;
		int shownMode = -1;
		while (GameState.getMode() != 4) {
			long now = System.currentTimeMillis();
			try {
				if (this.intro) {
					// The assignment records whether the intro goes on; the splash is cleared
					// once, on the frame the intro ends.
					if (!(this.intro = tickIntro((int) (now - last), (int) (now - start)))) {
						clearSplash();
					}
				} else {
					int mode = GameState.getMode();
					GameScreen screen = this.screens[mode];
					// shownMode starts at -1, so the first screen also gets onIdle.
					if (mode != shownMode) {
						shownMode = mode;
						screen.onIdle();
					}
					screen.update((int) (now - last), (int) (now - start));
					screen.applyPending();
				}
				this.canvas.repaint();
				this.canvas.serviceRepaints();
			} catch (Exception e) {
				e.printStackTrace();
			}
			last = now;
			try {
				// Aims at 40 ms per frame and sleeps at least 5 ms: a 30 ms frame sleeps 10, a 50
				// ms frame sleeps 5.
				Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}
		destroyApp(true);
		notifyDestroyed();
	}

	private GameScreen current() {
		return this.intro ? (GameScreen) this : this.screens[GameState.getMode()];
	}

	public final void render(Graphics graphics) {
		if (this.intro) {
			renderIntro(graphics);
		} else {
			this.screens[GameState.getMode()].render(graphics, true);
		}
	}

	public final void onSoftKey(Command command) {
		current().onCommand(command);
	}

	public final void handleKey(int keyCode) {
		current().handleKey(keyCode, this.canvas.getGameAction(keyCode));
	}

	// A held key steps the menus again; in the game a press is one action
	public final void repeatKey(int keyCode) {
		if (GameState.getMode() != 1) {
			handleKey(keyCode);
		}
	}

	public final void releaseKey(int keyCode) {
		// Releases reach the subclass only during the intro or in the game; the sound setting is
		// applied after every release.
		if (this.intro || GameState.getMode() == 1) {
			onKeyReleased(keyCode, this.canvas.getGameAction(keyCode));
		}
		applySoundSetting();
	}

	// Shows the progress of a load that runs inside an update
	public final void tickLoad() {
		this.canvas.repaint();
		this.canvas.serviceRepaints();
	}

	// Per high-score table: the title's text id, then the column heads' text ids
	public final int[][] getLevelTable() {
		// One table, with title text id 51 and no column heads.
		return new int[][] { { 51 } };
	}

	public abstract String formatValue(int level, int column, int value);

	public abstract void onKeyReleased(int keyCode, int gameAction);

	protected abstract void loadCareer();

	protected abstract void saveCareer();

	protected abstract void loadSplash();

	protected abstract void clearSplash();

	protected abstract boolean tickIntro(int elapsed, int time);

	protected abstract void renderIntro(Graphics g);

	protected abstract void onPause();

	protected abstract void onResume();

	protected abstract void applySoundSetting();

	protected abstract void paintBackdrop(Graphics g);

	protected abstract void loadBackdrop();
}
