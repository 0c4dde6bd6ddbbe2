/*
 * Runs a crane-launch truck game on top of GameMIDlet. A crane fires the truck at a chosen angle,
 * the truck flies over a scrolling course, and hits on obstacles and scenery give bonuses, before
 * a result, career or attempt screen follows. update advances whichever mode requestedMode selects
 * and render draws the same mode, while handleKey and onCommand only queue presses and pending
 * actions for update, handleNavigation and applyPending to consume. During a flight each hit goes
 * into a 128-int event log and the path is sampled every 256 ms, so a replay can redraw the flight
 * along a spline and apply the same events at the same times. Career progress is kept in two
 * record stores through GameState, and every image and text comes from ResourceLoader by numeric
 * id.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Truck extends GameMIDlet implements Controller
{
	/**
	 * Which results flow is open: 2 after showResults(1), 3 after showResults(2), and 0 otherwise.
	 * onResume and handleFlowState read it to reopen or advance the matching screen.
	 */
	private int menuState = 0;
	private boolean commandsCreated = false;
	boolean introShown;
	/**
	 * Intro step for tickIntro: -1 idle, 0 waiting for a later tick, 1 paging loadingTexts, 2
	 * showing the splash. While it is not -1, handleKey only sets keyPressed.
	 */
	private int loadState = -1;
	/**
	 * Time, on tickIntro's clock, after which the current intro step moves on without a key.
	 */
	private int phaseDeadline;
	private boolean keyPressed = false;
	private int pageIndex;
	private int helpPage;
	private Image splashImage;
	private Image backdropImage;
	private int pendingAction = 0;
	private Command pauseCommand = null;
	private Image backIcon = null;
	private Command backCommand;
	private Command selectCommand;
	private Command okCommand;
	private Command optionsCommand;
	private Command soundCommand;
	private boolean gameImagesLoaded;
	private boolean sceneReady;
	/**
	 * Mode now running. update copies requestedMode into it at the start of each call and clears
	 * queued presses when they differ. handleKey and onCommand ignore input while the two differ,
	 * so a press made during a switch is never applied to the old mode.
	 */
	private int screenMode;
	private int requestedMode;
	/**
	 * Presses queued by handleKey and consumed by update. All three are cleared whenever the mode
	 * changes.
	 */
	private int selectPresses;
	private int upPresses;
	private int downPresses;
	/**
	 * True while select is held during flight. update turns it into truck state 1 while fuel
	 * remains.
	 */
	private boolean boostHeld;
	private Image cloudImage;
	private Image cloudImageAlt;
	private Image roadImage;
	private Image groundImage;
	private Image cabinImage;
	private Image wheelImage;
	private Image hookImage;
	/**
	 * World position of the screen's left and bottom edges. World y grows upward, so sprites are
	 * drawn at screenHeight - y + cameraY.
	 */
	private int cameraX;
	private int cameraY;
	/**
	 * Sky colours from the level file as {red, green, blue}. drawSky uses the first at the
	 * horizon, fades to the second 192 pixels up and to the third 384 pixels up.
	 */
	private int[] skyTopColor;
	private int[] skyMidColor;
	private int[] skyBottomColor;
	private Sprite truck;
	/**
	 * Seven flight images chosen by the slope of the velocity in drawTruck. The wheel set replaces
	 * the plain set while boosting (state 1) if it loaded.
	 */
	private Image[] truckWheelFrames = new Image[7];
	private Image[] truckFrames = new Image[7];
	private Image idleTruckImage = null;
	private Image wheelSpinImage = null;
	private Image truckSmokeImage = null;
	private Image truckCrashImage = null;
	private Image wheelHubImage = null;
	/**
	 * Milliseconds of wobble left after a stop-sign hit. steerTruck flips the turn direction every
	 * 256 ms of it.
	 */
	private int wobbleTimer;
	/**
	 * Milliseconds the knocked barrel rides with the truck. While it is positive, steerTruck sets
	 * the truck's vertical acceleration to zero.
	 */
	private int hitTimer;
	private Sprite flyingBarrel;
	/**
	 * Course obstacles built by loadLevelData and kept ordered by left edge, so two indices can
	 * mark the visible window.
	 */
	private Sprite[] obstacles = null;
	private Sprite cameraTarget;
	private Image smallBumpImage;
	private Image rampImage;
	private Image coinImage;
	private Image coinAltImage;
	private Image coinSpinImage;
	private Image stopSignImage;
	private Image spikeImage;
	private Image barrelImage;
	private Image pillarImage;
	private Image anchorImage;
	/**
	 * Visible window into obstacles. The first index is the first obstacle not yet fully left of
	 * the screen, and the second is one past the last obstacle whose left edge has entered the
	 * screen. Both only move forward within a level.
	 */
	private int firstVisibleObstacle;
	private int lastVisibleObstacle;
	private Sprite[] scenery = null;
	private Image signLeftImage;
	private Image signImage;
	private Image signRightImage;
	private Image billboardImage;
	private Image cargoStripImage;
	private Image cargoStripLitImage;
	private Image flagImage;
	private int firstVisibleScenery;
	private int lastVisibleScenery;
	/**
	 * Milliseconds left in mode 5 before finishLevel runs.
	 */
	private int slowmoTimer;
	private int shakeTimer;
	/**
	 * Ground contacts in state 4. The second contact turns the truck into state 8.
	 */
	private int crashCount;
	/**
	 * Quarter sine wave in 16.16 fixed point. Entry i is close to 65536·sin(i·100/65536), so the
	 * 1024 entries span almost a right angle. sinValueAt mirrors the table into a 4096-step
	 * circle.
	 */
	private static int sinTable[] = new int[1024];
	/**
	 * Boost time left in milliseconds, 4000 at level start. It drains only while the truck is in
	 * state 1 in mode 3.
	 */
	private int fuelLeft;
	/**
	 * Score parts. distanceScore is the truck's x in pixels, bonusScore sums hit bonuses, airScore
	 * holds the one-time award from endFlight, and totalScore is their sum, refreshed during
	 * flight.
	 */
	private int distanceScore;
	private int bonusScore;
	private int airScore;
	private int totalScore;
	/**
	 * Milliseconds since launch, counted in modes 3 and 5. Every log entry and every replay sample
	 * is stamped with it.
	 */
	private int travelled;
	/**
	 * Set by the ramp hit and the barrel hit on stage 10 (setting 14). The goal for that stage
	 * needs both.
	 */
	private boolean jumpedTwice = false;
	private boolean cleanLanding = false;
	/**
	 * Crane angle in units 64 times finer than the sine table's, swung between 1024 and 64512 in
	 * mode 1. This keeps the launch direction between roughly 1.4° and 88.6°.
	 */
	private int craneAngle;
	/**
	 * Swing speed of ±20 units per millisecond, reversed at each limit.
	 */
	private int craneSpin;
	private Image dustImage;
	private Image smokeImage;
	private Image fireImage;
	private Image fireAltImage;
	private Image smokeAltImage;
	private int dustCount;
	/**
	 * Ten smoke puffs: x in pixels, world y shifted left 10 bits, and a countdown timer. A puff
	 * whose timer is 1000 or more stays still and is not drawn, so puffs with staggered timers
	 * appear one after another.
	 */
	private int[] effectX = new int[10];
	private int[] effectY = new int[10];
	private int[] effectTimer = new int[10];
	/**
	 * Puffs still to emit and milliseconds until the next one. A puff is emitted every 100 ms.
	 */
	private int effectsLeft;
	private int effectInterval;
	/**
	 * Set by a ramp hit for 1000 ms of finishTimer. It swaps the puff images, hides the dust and
	 * triggers the 500-point bonus once.
	 */
	private boolean finishing = false;
	private int finishTimer;
	private boolean finishTriggered;
	private Image[] cargoImages = new Image[6];
	/**
	 * Resource ids for the six cargo images, in the same order as cargoImages.
	 */
	private static final int cargoImageIds[] = { -2147483643, -2147483641, -2147483640, -2147483639, -2147483642, -2147483638 };
	private static final int cargoTextIds[] = { 83, 84, 85, 86, 87, 88 };
	private String[][] cargoTexts;
	/**
	 * Wrapped description lines for each cargo. Mode 6 builds them and clearCargoText drops them.
	 */
	private String[][] cargoDetails = new String[6][];
	private String[] defaultDetails;
	/**
	 * Per cargo: unlocked shows its details on the cargo screen, and seen also lets that obstacle
	 * kind appear on the challenge course. Both are saved as 6-bit masks.
	 */
	private boolean[] cargoUnlocked = new boolean[6];
	private boolean[] cargoSeen = new boolean[6];
	private String emptyCargoText;
	/**
	 * Cargo screen position. Page 0 walks the wrapped summary pages, page 1 walks the packed cargo
	 * pages, and cargoIndex is the page within the current group.
	 */
	private int cargoPage;
	private int cargoIndex;
	private boolean canPageForward;
	private boolean canPageBack;
	/**
	 * For each packed cargo page, the index of the last cargo entry on it. The first entry on a
	 * page is one past the previous page's last entry.
	 */
	private int[] pageStart = new int[6];
	private int[] pageHeight = new int[6];
	private int pageCount;
	/**
	 * Screen height minus the 23-pixel bands at the top and bottom that hold the paging arrows.
	 */
	private final int pageAreaHeight;
	private Image arrowImage;
	/**
	 * Bonus popup in mode 4. resultState 0 shows the scene, 1 a white frame, and 2 and 3 the cargo
	 * box. render sets resultReady after drawing a frame of the current state, so update never
	 * skips a state that was not shown.
	 */
	private boolean resultReady;
	private int resultCargo;
	private int resultTimer;
	private int resultState;
	private int resultScore;
	private boolean useResultPopup = true;
	private Image[] digitImages = new Image[10];
	private Image rankImage;
	/**
	 * Cubic Hermite basis. Multiplying [s³, s², s, 1] by this matrix gives the weights for the
	 * current point, the next point, the current tangent and the next tangent.
	 */
	private static final int hermiteMatrix[][] = { { 2, -2, 1, 1 }, { -3, 3, -2, -1 }, { 0, 0, 1, 0}, {1, 0, 0, 0} };
	/**
	 * Spline scratch space. hermiteP holds the two points and two tangents, T0 to T2 hold the
	 * powers of the fraction for position, slope and curvature, and CoefA to CoefC hold those
	 * powers multiplied by the basis.
	 */
	private long[] hermiteP = new long[4];
	private long[] hermiteT0 = new long[4];
	private long[] hermiteT1 = new long[4];
	private long[] hermiteT2 = new long[4];
	private long[] hermiteCoefA = new long[4];
	private long[] hermiteCoefB = new long[4];
	private long[] hermiteCoefC = new long[4];
	/**
	 * Ring of flight samples in pixels, one per 256 ms of travelled time, indexed with & 0xFF.
	 */
	private short[] replayX = new short[256];
	private short[] replayY = new short[256];
	/**
	 * Milliseconds since the last sample, from 0 to 255.
	 */
	private int replayFrac;
	private int replayIndex;
	/**
	 * Starts at 1 and grows by one for each sample taken once replayIndex has reached 252. A
	 * replay starts at sample replayLength, which skips the samples the ring has overwritten.
	 */
	private int replayLength;
	private int launchAngle;
	/**
	 * Replay clock shown by drawHud.
	 */
	private int elapsedMillis;
	private String timerLabel;
	private Font smallFont;
	private Font bigFont;
	private String[] loadingLines;
	private String[][] loadingTexts;
	private String[][] helpLines;
	private boolean helpSecondPage = false;
	private String[][] helpSecondLines;
	private boolean menuMusic = true;
	/**
	 * Ring of 128 ints holding flight events as [time, type, data...], where eventRecordLength
	 * gives the data length and a time of 0 ends the list. While recording, eventWritePos is the
	 * write cursor; in a replay it is reused as the read cursor.
	 */
	private int[] eventLog = new int[128];
	private int eventWritePos;
	/**
	 * Start of the oldest event record kept. trimEventLog moves it forward by whole records.
	 */
	private int eventReadPos;
	private boolean replayMode;
	/**
	 * Progress bar counters. startLoading sets the total from the parts requested and advanceLoad
	 * adds one step.
	 */
	private int loadProgressNow;
	private int loadProgressMax;
	/**
	 * One entry per item of the menu just built, true where selecting the item must do nothing.
	 */
	private boolean[] menuLocked;
	/**
	 * True once this flight has met its stage goal. Without it, finishLevel caps the grade and
	 * unlocks no stage.
	 */
	private boolean goalReached;
	private boolean nextUnlocked;
	private boolean careerEndShown = false;
	private boolean perfectCareerShown = false;
	private static final int rankTextIds[] = { 92, 93, 94, 95, 96, 97 };
	private static final int cargoDescIds[] = { 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111 };
	private static final int cargoNameIds[] = { 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63 };
	/**
	 * Score target per stage 0 to 12, with entry 12 for the challenge course. finishLevel grades
	 * by totalScore*3/target.
	 */
	private static final int cargoTargets[] = { 2500, 5000, 5500, 6000, 7500, 8000, 9000, 9500, 11000, 10000, 10000, 14000, 10000 };
	/**
	 * Most points a stage can give for its score; a reached goal adds 3 more. The twelve maxima
	 * sum to 64, and adding 3 for each stage gives 100, the total checkPerfectCareer waits for.
	 */
	private static final int cargoMaxLoad[] = { 2, 5, 6, 7, 7, 7, 7, 7, 6, 5, 4, 1 };
	/**
	 * Best points per stage, saved as one byte each.
	 */
	private int[] careerScores = new int[12];
	/**
	 * Highest stage unlocked, from 0 to 12. The career menu locks stages above it, and 12 means
	 * every stage is cleared.
	 */
	private int bestCareerLevel;
	private int levelMusic = -1;
	/**
	 * Challenge attempts. attemptNumber counts finished attempts, the first four scores are kept,
	 * and the best score and its attempt feed the summary.
	 */
	private int attemptNumber;
	private int[] attemptScores = new int[4];
	private int bestScore;
	private int bestAttempt;
	private int bonusPopupValue;
	private int bonusPopupY;
	private int bonusPopupTimer;
	/**
	 * Timestamps of the last three select presses in flight, newest last. Three within one second
	 * open a message for new players.
	 */
	private long[] recentPresses = new long[3];
	private long lastWarnTime;
	private Sprite[] sparks = new Sprite[5];
	private Image[] endImages = new Image[4];
	private Image endImage;
	/**
	 * Set on the career-end or perfect-career screen after the first OK, when the picture is
	 * shown. The next OK moves on.
	 */
	private boolean pendingDialog;
	private Image careerEndImage;
	private Image perfectCareerImage;
	/**
	 * False between onPause and onResume. Music starts only while it is true.
	 */
	private boolean shown = true;
	private int menuRequest = -1;
	private boolean loadComplete;
	private boolean splashFlushed = false;
	/**
	 * Flight time not yet used by steerTruck, which runs once per 100 ms of it.
	 */
	private int stepAccumulator;
	/**
	 * Time gathered until at least 10 ms have passed, so update's logic always runs on steps of 10
	 * ms or more.
	 */
	private int frameDelta = 0;
	private boolean cargoMenuOpen = false;
	private boolean soundOn = true;
	private static boolean menuMusicRequested = false;
	private static boolean exitPending = false;
	private boolean newRecord;
	/**
	 * Glyphs for the replay clock: each digit at its own index and the colon at index 10.
	 */
	private String clockDigits = "0123456789:";
	/**
	 * State of nextRandom. The level file sets it while the course is built, and the clock sets it
	 * afterwards.
	 */
	private int randomSeed = 0;
	/**
	 * Menu selection queued by handleKey or the select command, acted on by the next update in
	 * mode 8.
	 */
	private boolean selectPending = false;
	private Command lastCommand;
	/**
	 * Recent digit keys pressed in modes 1 and 3, one per 4-bit nibble.
	 */
	private int cheatBuffer;
	private boolean cheatEnabled;
	private boolean cheatFreeFuel;
	private boolean cheatWin;

	public Truck()
	{
		// Leaves 23 pixels at the top and bottom for the cargo screen's paging arrows.
		this.pageAreaHeight = this.screenHeight - 46;
		this.truck = new Sprite(1);
		// The truck's collision box is a fixed 15×15 pixels, whatever image is drawn.
		this.truck.width = 15;
		this.truck.height = 15;
		// Fills the table by stepping a rotation through a small angle of 100/65536 radian, with
		// step tracking the cosine and sum the sine, both in 16.16. Entry 0 is 0 and entry 1 is
		// 100. After 1024 steps the angle is about 1.5625 radians, just short of a right angle.
		int sum = 0;
		int step = 65536;
		for (int i = 0; i < 1024; i += 1) {
			sinTable[i] = sum;
			step -= (sum * 100 >> 16);
			sum += (step * 100 >> 16);
		}
		this.screenMode = -1;
		this.requestedMode = -1;
		this.smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		this.bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
		GameState.setState(8, 1);
		this.timerLabel = ResourceLoader.getText(112);
		for (int i = 0; i < 5; i += 1)
			this.sparks[i] = new Sprite(31);
	}

	/**
	 * When the app returns with no mode running but mode 10 or 8 requested, rebuilds the results
	 * screen for the flow in menuState: career results, attempt results, or else the attempt
	 * summary.
	 */
	protected final void onResume() {
		Dialog.scroll(0);
		this.shown = true;
		if ((this.screenMode == -1) && ((this.requestedMode == 10) || (this.requestedMode == 8))) {
			if (this.menuState == 2) {
				showResults(1);
				return;
			}
			if (this.menuState == 3) {
				showResults(2);
				return;
			}
			showResults(3);
		}
	}

	/**
	 * Stops sound and, outside modes 7, 8 and 14, treats the pause as if the pause command had
	 * been chosen.
	 */
	protected final void onPause() {
		this.soundPlayer.stop();
		if ((this.screenMode != 8) && (this.screenMode != 7) && (this.screenMode != 14)) {
			onCommand(this.pauseCommand);
		}
		this.shown = false;
	}

	/**
	 * Clears all career progress and saves it while saving is still on. It then sets setting 9 to
	 * 1, which stops saveCareer from writing until the setting is cleared again.
	 */
	private void resetCareer() {
		for (int i = 0; i < 12; i += 1) {
			this.careerScores[i] = 0;
		}
		this.bestCareerLevel = 0;
		for (int i = 0; i < 6; i += 1) {
			this.cargoUnlocked[i] = false;
		}
		this.careerEndShown = false;
		this.perfectCareerShown = false;
		saveCareer();
		GameState.setSetting(9, 1);
	}

	/**
	 * Reads the career record: a byte of unlocked-cargo bits, twelve stage scores, the best stage
	 * and two shown-once flags. A successful read sets setting 9 to 0; any exception resets
	 * everything and sets it to 1, which turns later saves off.
	 */
	protected final void loadCareer() {
		try {
			DataInputStream stream;
			int unlockedBits = (stream = GameState.openInput("career")).read();
			for (int i = 0; i < 12; i += 1) {
				this.careerScores[i] = stream.read();
			}
			this.bestCareerLevel = stream.read();
			this.careerEndShown = (stream.read() == 1);
			this.perfectCareerShown = (stream.read() == 1);
			GameState.closeStore();
			for (int i = 0; i < 6; i += 1) {
				// Bit i of the first byte is cargo i, so a byte of 5 unlocks cargos 0 and 2.
				this.cargoUnlocked[i] = ((unlockedBits & 1 << i) > 0);
			}
			GameState.setSetting(9, 0);
		} catch (Exception e) {
			GameState.setSetting(9, 1);
			for (int i = 0; i < 12; i += 1) {
				this.careerScores[i] = 0;
			}
			this.bestCareerLevel = 0;
			for (int i = 0; i < 6; i += 1) {
				this.cargoUnlocked[i] = false;
			}
			this.careerEndShown = false;
			this.perfectCareerShown = false;
		}
		try {
			DataInputStream stream;
			// The general record holds one byte of seen-cargo bits. It is read separately, so if
			// it fails only cargoSeen is cleared.
			int seenBits = (stream = GameState.openInput("general")).read();
			GameState.closeStore();
			for (int i = 0; i < 6; i += 1) {
				this.cargoSeen[i] = ((seenBits & 1 << i) > 0);
			}
		} catch (Exception e) {
			for (int i = 0; i < 6; i += 1)
				this.cargoSeen[i] = false;
		}
	}

	/**
	 * Writes both records in the layout loadCargo reads, and only while setting 9 is 0. Any
	 * exception during the write is dropped.
	 */
	protected final void saveCareer() {
		try {
			if (GameState.getSetting(9) == 0) {
				int unlockedBits = 0;
				for (int i = 0; i < 6; i += 1)
					unlockedBits |= ((this.cargoUnlocked[i] ? 1 : 0) << i);
				DataOutputStream stream;
				(stream = GameState.openOutput("career")).write(unlockedBits);
				for (int i = 0; i < 12; i += 1)
					stream.write(this.careerScores[i]);
				stream.write(this.bestCareerLevel);
				stream.write(this.careerEndShown ? 1 : 0);
				stream.write(this.perfectCareerShown ? 1 : 0);
				GameState.closeStore();
				DataOutputStream generalStream = GameState.openOutput("general");
				int seenBits = 0;
				for (int i = 0; i < 6; i += 1)
					seenBits |= ((this.cargoSeen[i] ? 1 : 0) << i);
				generalStream.write(seenBits);
				GameState.closeStore();
			}
		} catch (Exception e) {
		}
	}

	protected final void loadSplash() {
		this.splashImage = ResourceLoader.loadImage(3);
		ResourceLoader.closeStreams();
	}

	protected final void clearSplash() {
		this.splashImage = null;
	}

	/**
	 * Advances the intro and returns false when it is over. The first call only records the time,
	 * and a call with a later time moves to the splash with a 3000 ms deadline. The splash ends
	 * after that deadline or on any key, starting the looping menu music when sound is on. With no
	 * splash image the intro ends at once.
	 */
	protected final boolean tickIntro(int elapsed, int time) {
		if (this.loadState == -1) {
			this.phaseDeadline = time;
			this.loadState = 0;
		}
		// phaseDeadline equals time on the first call, so this step waits for a later tick.
		if ((this.loadState == 0) && ((this.phaseDeadline < time) || (this.keyPressed))) {
			this.phaseDeadline = (time + 3000);
			this.pageIndex = 0;
			this.loadState = 2;
			this.keyPressed = false;
		}
		// Text pages change every 5000 ms or on a key. After the last page the splash follows and
		// sound 80 plays once.
		if ((this.loadState == 1) && ((this.phaseDeadline < time) || (this.keyPressed))) {
			this.phaseDeadline = (time + 5000);
			this.pageIndex += 1;
			if (this.pageIndex >= this.loadingTexts.length) {
				this.loadState = 2;
				if ((GameState.getSetting(3) == 0) && (this.shown)) {
					this.soundPlayer.play(80, 1);
				}
			}
			this.keyPressed = false;
		}
		if (this.loadState == 2) {
			if (this.splashImage == null) {
				this.loadState = -1;
				this.keyPressed = false;
				return false;
			}
			if ((this.phaseDeadline < time) || (this.keyPressed)) {
				if ((GameState.getSetting(3) == 0) && (this.shown)) {
					this.soundPlayer.play(80, -1);
				}
				this.loadState = -1;
				this.keyPressed = false;
				return false;
			}
		}
		return true;
	}

	/**
	 * Draws the current intro step: the title lines and current loading page in step 1, or the
	 * centred splash in step 2, with wrapped text 0 in its place when the splash is missing.
	 */
	protected final void renderIntro(Graphics g) {
		if (this.loadState == 1) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			g.setColor(7169638);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			g.setColor(16711680);
			g.setFont(this.bigFont);
			int y = 15;
			for (int i = 0; i < this.loadingLines.length; i += 1) {
				g.drawString(this.loadingLines[i], this.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += this.bigFont.getHeight();
			}
			y += 15;
			g.setColor(16777215);
			g.setFont(this.smallFont);
			for (int i = 0; i < this.loadingTexts[this.pageIndex].length; i += 1) {
				g.drawString(this.loadingTexts[this.pageIndex][i],
						this.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += this.smallFont.getHeight();
			}
			return;
		}
		if (this.loadState == 2) {
			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			g.setColor(7169638);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			if (this.splashImage != null) {
				g.drawImage(this.splashImage, this.screenWidth / 2,
						this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				return;
			}
			g.setColor(16777215);
			g.setFont(this.bigFont);
			String[] lines = Dialog.wrapText(
					ResourceLoader.getText(0), this.screenWidth, this.bigFont);
			for (int i = 0; i < lines.length; i += 1)
				g.drawString(
						lines[i],
						(this.screenWidth - this.bigFont
								.stringWidth(lines[i]))
								/ 2,
						(this.screenHeight - this.bigFont.getHeight()
								* lines.length) / 2 + i
								* this.bigFont.getHeight(), 0);
		}
	}

	/**
	 * Counts a loading step only in modes 0 and 6. Callers that load from another mode therefore
	 * switch screenMode to 0 first. loadComplete is set once the count reaches loadProgressMax.
	 */
	private void advanceLoad() {
		if ((!this.loadComplete)
				&& ((this.screenMode == 0) || (this.screenMode == 6))) {
			this.loadProgressNow += 1;
			tickLoad();
			if (this.loadProgressNow >= this.loadProgressMax)
				this.loadComplete = true;
		}
	}

	private Image loadImage(int id) {
		return ResourceLoader.loadImage(id);
	}

	/**
	 * Loads each cargo image not yet present. It counts a step only when image 0 was missing,
	 * which matches the single step startLoading reserves for part 4 when cargoImages[0] is null.
	 */
	private void loadCargoImages() {
		int loadedFirst = 0;
		for (int i = 0; i < 6; i += 1)
			if (this.cargoImages[i] == null) {
				this.cargoImages[i] = loadImage(cargoImageIds[i]);
				if (i == 0)
					loadedFirst = 1;
			}
		if (loadedFirst != 0)
			advanceLoad();
	}

	private void clearCargoText() {
		for (int i = 0; i < 6; i += 1)
			this.cargoDetails[i] = null;
		this.defaultDetails = null;
		this.emptyCargoText = null;
		this.cargoTexts = null;
	}

	private void releaseSplash() {
		if (this.splashFlushed)
			return;
		ResourceLoader.closeStreams();
		this.splashFlushed = true;
	}

	/**
	 * Sets the bar's total from the part bits. Bit 1 adds 6 steps for the game images if they are
	 * not loaded, bit 4 adds 1 if cargo image 0 is missing, and bit 2 adds 3 for the level data.
	 * startLevel's first call passes 7, which gives a total of 10.
	 */
	private void startLoading(int parts) {
		this.loadComplete = false;
		this.loadProgressMax = 0;
		if ((parts & 0x1) > 0)
			if (!this.gameImagesLoaded)
				this.loadProgressMax += 6;
		if (((parts & 0x4) > 0) && (this.cargoImages[0] == null))
			this.loadProgressMax += 1;
		if ((parts & 0x2) > 0)
			this.loadProgressMax += 3;
		this.loadProgressNow = 0;
		tickLoad();
	}

	/**
	 * Loads every image the course, truck, crane, digits and end screen need. Its six advanceLoad
	 * calls match the 6 steps that part 1 of startLoading reserves.
	 */
	private void loadGameImages() {
		loadCargoImages();
		this.smallBumpImage = loadImage(11);
		this.rampImage = loadImage(12);
		this.cloudImage = loadImage(13);
		this.cloudImageAlt = loadImage(14);
		this.roadImage = loadImage(15);
		this.groundImage = loadImage(16);
		advanceLoad();
		for (int i = 0; i < 7; i += 1)
			this.truckWheelFrames[i] = loadImage(17 + i);
		for (int i = 0; i < 7; i += 1)
			this.truckFrames[i] = loadImage(24 + i);
		this.idleTruckImage = loadImage(31);
		loadImage(32);
		this.truckCrashImage = loadImage(35);
		this.truckSmokeImage = loadImage(34);
		this.wheelSpinImage = loadImage(33);
		this.wheelHubImage = loadImage(36);
		advanceLoad();
		this.cabinImage = loadImage(37);
		this.wheelImage = loadImage(38);
		this.hookImage = loadImage(39);
		advanceLoad();
		this.coinImage = loadImage(40);
		this.coinAltImage = loadImage(41);
		this.coinSpinImage = loadImage(42);
		this.signLeftImage = loadImage(43);
		this.signImage = loadImage(44);
		this.signRightImage = loadImage(45);
		advanceLoad();
		this.billboardImage = loadImage(46);
		this.cargoStripImage = loadImage(47);
		this.cargoStripLitImage = loadImage(48);
		this.flagImage = loadImage(49);
		this.stopSignImage = loadImage(50);
		this.dustImage = loadImage(51);
		this.smokeImage = loadImage(52);
		this.fireImage = loadImage(53);
		this.fireAltImage = loadImage(78);
		this.smokeAltImage = loadImage(79);
		this.spikeImage = loadImage(54);
		advanceLoad();
		this.barrelImage = loadImage(55);
		loadImage(56);
		loadImage(57);
		this.pillarImage = loadImage(58);
		this.anchorImage = loadImage(59);
		for (int i = 0; i < 10; i += 1)
			this.digitImages[i] = loadImage(61 + i);
		this.endImages[0] = loadImage(71);
		this.endImages[1] = loadImage(72);
		this.endImages[2] = loadImage(73);
		this.endImages[3] = loadImage(74);
		advanceLoad();
		this.gameImagesLoaded = true;
		ResourceLoader.closeStreams();
	}

	/**
	 * Builds the course for level from the level resource. After one leading byte comes a table of
	 * shorts; the short in slot level gives how many bytes to skip to reach that level's data. The
	 * data holds three sky colours, a seed, a generated run of coins and bumps, listed obstacles
	 * and scenery, and one advanceLoad marks each of the three parts.
	 */
	private void loadLevelData(int level, int stage) {
		// Level 0 is the challenge course, where each obstacle kind appears only once its cargo
		// has been seen. On other levels each kind appears from a set stage on, for example
		// barrels from stage 4.
		boolean challenge = level == 0;
		boolean skipRamps = (challenge) && (!this.cargoSeen[0]);
		boolean skipCoinClusters = (challenge) && (!this.cargoSeen[1]) || (stage < 2);
		boolean skipBarrels = (challenge) && (!this.cargoSeen[2]) || (stage < 4);
		boolean skipStopSigns = (challenge) && (!this.cargoSeen[3]) || (stage < 5);
		boolean skipSpikes = (challenge) && (!this.cargoSeen[4]) || (stage < 6);
		boolean skipPillars = (challenge) && (!this.cargoSeen[5]) || (stage < 9);
		try {
			DataInputStream stream;
			(stream = ResourceLoader.openStream(-2147483558)).read();
			stream.skip(2 * level);
			stream.skip(stream.readShort());
			int colorTop = stream.readInt();
			int colorMid = stream.readInt();
			int colorBottom = stream.readInt();
			this.skyTopColor = new int[] { colorTop >> 16 & 0xFF,
					colorTop >> 8 & 0xFF, colorTop & 0xFF };
			this.skyMidColor = new int[] { colorMid >> 16 & 0xFF,
					colorMid >> 8 & 0xFF, colorMid & 0xFF };
			this.skyBottomColor = new int[] { colorBottom >> 16 & 0xFF,
					colorBottom >> 8 & 0xFF, colorBottom & 0xFF };
			// The seed from the file makes the generated run the same every time this level loads.
			this.randomSeed = (stream.readShort() & 0xFFFF);
			int obstacleCount = stream.read();
			int spacing = stream.read();
			int spawnChance = stream.read();
			int extraCount = stream.read();
			this.obstacles = new Sprite[extraCount + obstacleCount];
			int xPos = 0;
			int idx;
			// Each generated entry sits spacing pixels after the last. spawnChance percent of them
			// become coins at a height of 50 to 249, and the rest become background bumps at 150
			// to 299.
			for (idx = 0; idx < obstacleCount; idx++) {
				xPos += spacing;
				boolean big = nextRandom(100) < spawnChance;
				int velX = 0;
				boolean solid = false;
				boolean behind = false;
				int spawnY;
				int type;
				int w;
				int h;
				if (big) {
					spawnY = nextRandom(200) + 50;
					type = 3;
					w = this.coinImage.getWidth();
					h = this.coinImage.getHeight();
					velX = -512000;
					solid = true;
				} else {
					spawnY = nextRandom(150) + 150;
					type = 2;
					w = this.smallBumpImage.getWidth();
					h = this.smallBumpImage.getHeight();
					behind = true;
				}
				Sprite spr;
				(spr = new Sprite(type)).setPixelPosition(xPos + w / 2, spawnY);
				spr.width = w;
				spr.height = h;
				spr.velX = velX;
				spr.velY = 0;
				spr.active = solid;
				spr.background = behind;
				this.obstacles[idx] = spr;
			}
			advanceLoad();

			// Listed obstacles give x and y in 4-pixel units. A kind switched off for this stage
			// becomes type 0, which neither collide nor drawObstacles match, so the sprite stays
			// in the array but does nothing.
			int scanIdx = 0;
			int placed = idx;
			for (int s = 0; s < extraCount; s++) {
				int type = stream.read();
				int sx = stream.readShort() * 4;
				int sy = stream.read() * 4;
				int w = 0, h = 0, velX = 0, velY = 0;
				boolean solid = false;
				switch (type) {
				case 11:
					w = this.coinImage.getWidth() * 2;
					h = this.coinImage.getHeight() * 2;
					velX = -512000;
					solid = true;
					if (skipCoinClusters)
						type = 0;
					break;
				case 12:
					w = this.rampImage.getWidth();
					h = this.rampImage.getHeight();
					solid = true;
					if (skipRamps)
						type = 0;
					break;
				case 13:
					w = this.barrelImage.getWidth() + 50;
					h = this.barrelImage.getHeight();
					solid = true;
					if (skipBarrels)
						type = 0;
					break;
				case 14:
					w = this.pillarImage.getWidth();
					h = this.pillarImage.getHeight();
					velY = -512000;
					solid = true;
					if (skipPillars)
						type = 0;
					break;
				case 15:
					w = this.stopSignImage.getWidth();
					h = this.stopSignImage.getHeight();
					solid = true;
					if (skipStopSigns)
						type = 0;
					break;
				case 16:
					w = this.spikeImage.getWidth();
					h = this.spikeImage.getHeight();
					velY = 512000;
					solid = true;
					if (skipSpikes)
						type = 0;
					break;
				}

				Sprite spr;
				(spr = new Sprite(type)).setPixelPosition(sx + w / 2, sy);
				spr.width = w;
				spr.height = h;
				spr.velX = velX;
				spr.velY = velY;
				spr.active = solid;
				spr.timer = nextRandom(65536);
				spr.background = false;
				// keep obstacles sorted by their left edge
				while (this.obstacles[scanIdx] != null) {
					// Inserts into the array ordered by left edge. When an entry whose left edge
					// is not below the new one is found, every entry from there up to placed moves
					// one slot right, leaving a null that ends the loop. For left edges 10, 30, 50
					// and a new 20, the 30 and 50 shift up and the new sprite lands at index 1.
					// scanIdx is kept between entries, so listed obstacles must arrive in
					// ascending x.
					if (this.obstacles[scanIdx].getPixelX() - this.obstacles[scanIdx].width
							/ 2 < sx - w / 2)
						scanIdx++;
					else
						for (int m = placed; m > scanIdx; m--) {
							this.obstacles[m] = this.obstacles[(m - 1)];
							this.obstacles[(m - 1)] = null;
						}
				}
				this.obstacles[(scanIdx++)] = spr;
				placed++;
			}
			advanceLoad();

			// Each scenery entry gives a kind and an x in 4-pixel units. Every sprite sits at y 5
			// except the billboard's two extra copies.
			int sceneryCount = stream.read();
			this.scenery = new Sprite[sceneryCount];
			for (int s = 0; s < sceneryCount; s++) {
				int w = 0;
				int h = 0;
				boolean solid = false;
				boolean behind = true;

				int kind = stream.read();
				int sx = stream.readShort() * 4;
				switch (kind) {
				case 21:
					w = this.signLeftImage.getWidth();
					h = this.signLeftImage.getHeight();
					solid = true;
					break;
				case 22:
					w = this.signImage.getWidth();
					h = this.signImage.getHeight();
					solid = true;
					break;
				case 23:
					w = this.signRightImage.getWidth();
					h = this.signRightImage.getHeight();
					solid = true;
					break;
				case 24:
					w = this.cargoStripImage.getWidth() + 19 * 9;
					h = this.cargoStripImage.getHeight();
					solid = true;
					break;
				// A billboard fills three slots, two copies before the main sprite, so
				// sceneryCount must count those extra slots.
				case 25:
					w = this.billboardImage.getWidth();
					h = this.billboardImage.getHeight();
					solid = true;
					Sprite left;
					(left = new Sprite(kind)).setPixelPosition(sx - w / 2 - 5, 13);
					left.width = w;
					left.height = h;
					left.active = true;
					this.scenery[(s++)] = left;

					Sprite right;
					(right = new Sprite(kind)).setPixelPosition(sx - w / 2 - 10, 5);
					right.width = w;
					right.height = h;
					right.active = true;
					this.scenery[(s++)] = right;
					break;
				// The flag is the only scenery drawn in front of the truck.
				case 26:
					w = this.flagImage.getWidth();
					h = this.flagImage.getHeight();
					solid = true;
					behind = false;
					break;
				}
				Sprite spr;
				(spr = new Sprite(kind)).setPixelPosition(sx - w / 2, 5);
				spr.width = w;
				spr.height = h;
				spr.active = solid;
				spr.state = 0;
				spr.background = behind;
				this.scenery[s] = spr;
			}
			advanceLoad();
		} catch (IOException e) {
		}
		// These follow the try block, so they are created even when reading the level stops early.
		this.cameraTarget = new Sprite(4);
		this.cameraTarget.active = false;
		this.flyingBarrel = new Sprite(13);
		this.flyingBarrel.active = false;
		this.flyingBarrel.width = this.barrelImage.getWidth();
		this.sceneReady = true;
	}

	/**
	 * Prepares a flight: loads whatever is missing, builds the course for the stage in setting 14
	 * and resets the run. A normal start shows the stage text in mode 9 before the crane, and the
	 * challenge course shows its attempt number instead. A replay skips the text, restores the
	 * launch angle, rewinds to the oldest kept sample and event, and launches at once.
	 */
	private void startLevel(boolean replay)
	{
		this.menuState = 0;
		// screenMode is 0 only while loading, so advanceLoad counts the steps; the old mode is
		// restored afterwards.
		int mode = this.screenMode;
		this.screenMode = 0;
		if (!this.gameImagesLoaded) {
			startLoading(7);
			loadGameImages();
		} else {
			startLoading(2);
		}
		GameState.setState(8, 0);
		int level = 0;
		// Stages map to level data as follows: 0 uses level 1, 1 to 3 use level 2, 4 and 5 use
		// level 3, 6 to 8 use level 4, 9 to 11 use level 5, and 12 uses challenge level 0.
		switch (GameState.getSetting(14))
		{
		case 0:
			level = 1;
			break;
		case 1:
		case 2:
		case 3:
			level = 2;
			break;
		case 4:
		case 5:
			level = 3;
			break;
		case 6:
		case 7:
		case 8:
			level = 4;
			break;
		case 9:
		case 10:
		case 11:
			level = 5;
			break;
		case 12:
			level = 0;
		}
		loadLevelData(level, GameState.getSetting(14));
		this.screenMode = mode;
		this.replayMode = replay;
		this.truck.state = 3;
		if ((!this.replayMode) && (GameState.getSetting(14) != 12)) {
			this.requestedMode = 9;
			String text = ResourceLoader.getText(cargoNameIds[GameState.getSetting(14)]).toUpperCase() + "\\n\\n" + ResourceLoader.getText(cargoDescIds[GameState.getSetting(14)]);
			Dialog.setTextArea(15, 30, this.screenWidth - 30, this.screenHeight - 60, 255, 1, null);
			Dialog.setText(text);
		} else if (!this.replayMode) {
			this.requestedMode = 9;
			String[] args = { String.valueOf(this.attemptNumber + 1) };
			String text = ResourceLoader.getText(51).toUpperCase() + "\\n\\n" + ResourceLoader.getFormattedText(120, args);
			Dialog.setTextArea(15, 30, this.screenWidth - 30, this.screenHeight - 60, 255, 1, null);
			Dialog.setText(text);
		}
		this.selectPresses = 0;
		this.fuelLeft = 4000;
		this.firstVisibleObstacle = 0;
		this.lastVisibleObstacle = 0;
		this.firstVisibleScenery = 0;
		this.lastVisibleScenery = 0;
		this.crashCount = 0;
		// The course was built from the file seed. From here on random values come from the clock,
		// so the crane's start angle and swing direction differ each time.
		this.randomSeed = ((int)System.currentTimeMillis());
		// 1024 plus 0 to 63487 keeps the start inside the 1024 to 64512 swing range.
		this.craneAngle = (1024 + nextRandom(63488));
		this.craneSpin = (nextRandom(2) == 0 ? 20 : -20);
		this.finishing = false;
		this.wobbleTimer = 0;
		this.dustCount = 0;
		this.jumpedTwice = false;
		this.cleanLanding = false;
		for (int i = 0; i < 10; i += 1) {
			this.effectTimer[i] = 0;
		}
		this.effectsLeft = 0;
		this.effectInterval = 0;
		this.cameraX = 0;
		this.cameraY = 0;
		this.goalReached = false;
		if (!this.replayMode) {
			this.distanceScore = 0;
			int cue = -1;
			// Stages six apart share a music cue.
			switch (GameState.getSetting(14)) {
			case 0:
			case 6:
				cue = 83;
				break;
			case 1:
			case 7:
				cue = 84;
				break;
			case 2:
			case 8:
				cue = 85;
				break;
			case 3:
			case 9:
				cue = 86;
				break;
			case 4:
			case 10:
				cue = 87;
				break;
			case 5:
			case 11:
				cue = 88;
				break;
			case 12:
				cue = 89;
			}
			this.levelMusic = cue;
			if (GameState.getSetting(3) == 0) {
				this.soundPlayer.stop();
				this.soundPlayer.play(cue, -1);
			}
			this.distanceScore = 0;
			this.bonusScore = 0;
			this.airScore = 0;
			this.totalScore = 0;
			this.bonusPopupTimer = 0;
		} else {
			this.craneAngle = this.launchAngle;
			this.elapsedMillis = 0;
			// The replay starts at sample replayLength, which is stamped (replayLength − 1)·256 ms
			// after launch. With replayLength 3 it starts at sample 3 with travelled at 512.
			this.replayIndex = (this.replayLength & 0xFF);
			this.travelled = ((this.replayLength - 1) * 256);
			this.replayFrac = 0;
			// find the first logged event after the replay start
			int earliestTime = 0;
			int earliestPos = -1;
			int eventTime;
			// Walks whole records from the oldest kept one and picks the earliest whose time falls
			// after the replay start, using it as the read cursor.
			for (int pos = this.eventReadPos; (pos < this.eventReadPos + 128) && ((eventTime = this.eventLog[(pos & 0x7F)]) != 0); pos += 2 + eventRecordLength(this.eventLog[(pos + 1 & 0x7F)])) {
				if ((eventTime > this.travelled) && ((earliestPos == -1) || (eventTime < earliestTime))) {
					earliestPos = pos;
					earliestTime = eventTime;
				}
			}
			this.eventWritePos = earliestPos;
			launchTruck();
			this.levelMusic = -1;
			if (GameState.getSetting(3) == 0) {
				this.soundPlayer.stop();
			}
		}
		this.stepAccumulator = 0;
		this.selectPresses = 0;
		this.upPresses = 0;
		this.downPresses = 0;
		this.boostHeld = false;
		for (int i = 0; i < 5; i += 1) {
			this.sparks[i].active = false;
		}
		GameState.setState(9, 1);
		this.canvas.setSoftKey(this.pauseCommand, this.backIcon);
	}

	/**
	 * Turns the crane angle into a launch velocity of 2,000,000 along it and puts the truck in
	 * state 2. Outside a replay it also starts recording. Sample 0 is where the truck would have
	 * been 256 ms earlier and sample 1 is the start, so the spline has a point before the first
	 * real one.
	 */
	private void launchTruck()
	{
		this.truck.state = 2;
		if (!this.introShown) {
			this.requestedMode = 3;
		}
		// Dividing by 64 gives sine-table units. craneAngle 32768 gives 512, a launch near 45°
		// where both velocity parts come out at roughly 1,400,000.
		int angle = this.craneAngle * 4096 / 262144;
		int speed = 2000000;
		int launchX = (int)((long)cosValueAt(angle) * speed / 65536L);
		int launchY = (int)((long)sinValueAt(angle) * speed / 65536L);
		this.truck.velX = launchX;
		this.truck.velY = launchY;
		this.launchAngle = this.craneAngle;
		if (!this.replayMode) {
			this.travelled = 0;
			this.replayFrac = 0;
			this.eventWritePos = 0;
			this.eventReadPos = 0;
			this.replayIndex = 0;
			this.replayLength = 1;
			int startX = this.truck.getPixelX();
			int startY = this.truck.getPixelY();
			this.truck.velX = (-launchX);
			this.truck.velY = (-launchY);
			this.truck.update(256);
			this.replayX[this.replayIndex] = (short)this.truck.getPixelX();
			this.replayY[this.replayIndex] = (short)this.truck.getPixelY();
			this.truck.setPixelPosition(startX, startY);
			this.truck.velX = launchX;
			this.truck.velY = launchY;
			this.replayIndex += 1;
			this.replayX[this.replayIndex] = (short)startX;
			this.replayY[this.replayIndex] = (short)startY;
			this.replayIndex += 1;
			if (GameState.getSetting(3) == 0) {
				this.soundPlayer.playEffect(-1, 1);
			}
		}
		this.stepAccumulator = 0;
		this.boostHeld = false;
		this.effectsLeft = 5;
		this.effectInterval = 0;
		for (int i = 0; i < this.recentPresses.length; i += 1)
			this.recentPresses[i] = 0L;
	}

	/**
	 * Switches to mode 4 for a hit bonus. Outside a replay, with the popup on, it runs the full
	 * popup from state 0. Otherwise it starts at state 1 with 300 ms already counted, which shows
	 * only a short white frame. Except on the challenge course, the cargo becomes both unlocked
	 * and seen.
	 */
	private void showBonus(int cargo, int score) {
		this.requestedMode = 4;
		if ((this.useResultPopup) && (!this.replayMode)) {
			this.resultCargo = cargo;
			this.resultState = 0;
			this.resultTimer = 0;
			this.resultReady = false;
		} else {
			this.resultState = 1;
			this.resultTimer = 300;
		}
		this.resultScore = score;
		if (GameState.getSetting(14) != 12) {
			this.cargoUnlocked[cargo] = true;
			this.cargoSeen[cargo] = true;
		}
	}

	/**
	 * Queues five puffs, one every 100 ms, along with three dust images around the truck.
	 */
	private void startSmoke() {
		this.dustCount = 3;
		this.effectsLeft = 5;
		this.effectInterval = 0;
	}

	/**
	 * Ends free flight by moving to mode 5 and setting the truck state. score goes into airScore
	 * only if nothing was granted there before. Coming from mode 3, it starts the 4500 ms
	 * countdown that ends in finishLevel. With stop the truck halts. Unless this is a replay, or a
	 * later non-stopping hit in mode 5, the full truck state is logged as event 1. Ten puffs and
	 * five sparks then burst out.
	 */
	private void endFlight(int score, int state, boolean stop) {
		if (this.screenMode == 3) {
			this.slowmoTimer = 4500;
			this.shakeTimer = 400;
		}
		this.requestedMode = 5;
		this.truck.state = state;
		if ((score > 0) && (this.airScore == 0)) {
			this.airScore += score;
			this.bonusPopupValue = score;
			// Popup height in screen pixels from the bottom, shifted 8 bits so it can rise
			// smoothly.
			this.bonusPopupY = (this.screenHeight - (this.truck.getPixelY() - this.cameraY) << 8);
			this.bonusPopupTimer = 1000;
		}
		if (stop) {
			this.truck.velX = 0;
			this.truck.velY = 0;
			this.truck.accX = 0;
			this.truck.accY = 0;
		}
		if ((!this.replayMode) && ((stop) || (this.screenMode != 5))) {
			trimEventLog();
			// Event 1 stores state, position, velocity and acceleration as seven values, so a
			// replay can set the truck exactly as it was.
			this.eventLog[(this.eventWritePos++ & 0x7F)] = this.travelled;
			this.eventLog[(this.eventWritePos++ & 0x7F)] = 1;
			this.eventLog[(this.eventWritePos++ & 0x7F)] = this.truck.state;
			this.eventLog[(this.eventWritePos++ & 0x7F)] = this.truck.x;
			this.eventLog[(this.eventWritePos++ & 0x7F)] = this.truck.y;
			this.eventLog[(this.eventWritePos++ & 0x7F)] = this.truck.velX;
			this.eventLog[(this.eventWritePos++ & 0x7F)] = this.truck.velY;
			this.eventLog[(this.eventWritePos++ & 0x7F)] = this.truck.accX;
			this.eventLog[(this.eventWritePos++ & 0x7F)] = this.truck.accY;
			this.eventLog[(this.eventWritePos & 0x7F)] = 0;
		}
		for (int i = 0; i < 10; i += 1)
			this.effectTimer[i] = 0;
		this.effectsLeft = 0;
		for (int i = 0; i < 10; i += 1) {
			this.effectX[i] = (this.truck.getPixelX() + this.truck.width + nextRandom(31) - 15);
			this.effectY[i] = (this.truck.getPixelY() - 5 + nextRandom(10) << 10);
			// Timers from 1000 to 1450 keep each puff hidden and still until its timer drops below
			// 1000, so the puffs appear one after another.
			this.effectTimer[i] = (1000 + 1000 * i / 20);
		}
		this.dustCount = 3;
		for (int i = 0; i < 5; i += 1) {
			this.sparks[i].active = true;
			this.sparks[i].timer = (nextRandom(1000) / 2);
			this.sparks[i].x = this.truck.x;
			this.sparks[i].y = this.truck.y;
			// Sparks keep the truck's horizontal speed plus or minus 3000·256, rise at 2000 to
			// 4000·256, and fall under their own gravity.
			this.sparks[i].velX = (this.truck.velX + (nextRandom(6001) - 3000 << 8));
			this.sparks[i].velY = (nextRandom(2001) + 2000 << 8);
			this.sparks[i].accY = -700;
		}
		this.boostHeld = false;
	}

	/**
	 * Advances the running mode. It first applies a pending mode change, hands mode 8 to the
	 * script scene, and otherwise waits until at least 10 ms have gathered. Queued presses are
	 * then handled, and the switch runs loading, flight physics, the bonus popup, the cargo
	 * screen, the text dialogs or the career menu build.
	 */
	public final void update(int delta, int time)
	{
		if (this.screenMode != this.requestedMode) {
			this.selectPresses = 0;
			this.upPresses = 0;
			this.downPresses = 0;
			this.screenMode = this.requestedMode;
		}
		if (this.screenMode == 8) {
			if (this.selectPending) {
				handleNavigation();
				this.selectPending = false;
			}
			this.scriptScene.update(delta, time);
			return;
		}
		this.frameDelta += delta;
		// Calls that bring the total under 10 ms do nothing; their time is kept for the next call.
		if (this.frameDelta < 10) {
			return;
		}
		int elapsed = this.frameDelta;
		this.frameDelta = 0;
		// Dialog and cargo modes read selectPresses themselves. In every other mode presses are
		// handled here, as launches or as the end of a replay.
		if ((this.screenMode != 9) && (this.screenMode != 10) && (this.screenMode != 11) && (this.screenMode != 7)) {
			while (this.selectPresses > 0) {
				this.selectPresses -= 1;
				handleSelectPress();
			}
			// In flight, releasing select leaves boost (state 1 to 2, resetting the truck's
			// timer), and holding select boosts again while fuel remains.
			if (this.screenMode == 3) {
				if ((!this.boostHeld) && (this.truck.state == 1)) {
					this.truck.state = 2;
					this.truck.timer = 0;
				}
				if ((this.boostHeld) && (this.truck.state == 2) && (this.fuelLeft > 0))
					this.truck.state = 1;
			}
		}
		switch (this.screenMode)
		{
		// Mode 0 waits for loading, loads the game images on a first run and returns. A later
		// pass, once the images are in, starts the level.
		case 0:
			if (!this.loadComplete) {
				return;
			}
			clearSoftKeys();
			if (!this.gameImagesLoaded) {
				startLoading(5);
				loadGameImages();
				return;
			}
			releaseSplash();
			startLevel(false);
			return;
		case 1:
		case 3:
		case 5:
			// steerTruck runs once per 100 ms of flight time. With 35 ms frames the accumulator
			// goes 35 to −65, then −30, then 5 to −95, so it steers on every third frame.
			this.stepAccumulator += elapsed;
			while (this.stepAccumulator >= 0) {
				steerTruck();
				this.stepAccumulator -= 100;
			}
			updatePhysics(elapsed, time);
			return;
		// Timeline of the mode 4 popup: a white frame at 300 ms, the cargo box at 500 ms with the
		// timer held while the box image loads, and back to flight at 1500 ms. Each step waits for
		// resultReady. In a replay, or with the popup off, the white frame leads straight back to
		// flight.
		case 4:
			if (this.resultState != 2)
				this.resultTimer += elapsed;
			if ((this.resultReady) && (this.resultTimer >= 1500)) {
				this.requestedMode = 3;
				return;
			}
			if ((this.resultReady) && (this.resultTimer >= 500)) {
				if (this.resultState == 2) {
					if (this.cargoImages[this.resultCargo] == null) {
						this.cargoImages[this.resultCargo] = loadImage(cargoImageIds[this.resultCargo]);
						ResourceLoader.closeStreams();
					}
					this.resultState = 3;
				}
				if (this.resultState == 1)
					this.resultState = 2;
				this.resultReady = false;
				if ((this.useResultPopup) && (!this.replayMode))
					break;
				this.requestedMode = 3;
				this.resultState = 1;
				return;
			}
			if ((this.resultReady) && (this.resultTimer >= 300)) {
				this.resultState = 1;
				this.resultReady = false;
				return;
			}
			break;
		// Builds the cargo screen. It loads the arrow and cargo images, wraps each cargo's text to
		// the width beside the icon, splits the summary text into pages and packs the cargo boxes
		// into pages.
		case 6:
		{
			startLoading(4);
			if (this.arrowImage == null) {
				this.loadProgressMax += 1;
				this.arrowImage = loadImage(0);
				advanceLoad();
			}
			loadCargoImages();
			ResourceLoader.closeStreams();
			this.requestedMode = 7;
			Dialog.createMenu(0, null, ResourceLoader.getText(77), 0, 0, 0, -1, -1, null);
			int iconWidth = this.cargoImages[0].getWidth();
			int iconHeight = this.cargoImages[0].getHeight();
			int textWidth = this.screenWidth - (28 + iconWidth + 4);
			for (int i = 0; i < 6; i += 1)
				this.cargoDetails[i] = Dialog.wrapText(ResourceLoader.getText(cargoTextIds[i]), textWidth, this.smallFont);
			this.defaultDetails = Dialog.wrapText(ResourceLoader.getText(89), textWidth, this.smallFont);
			this.emptyCargoText = ResourceLoader.getText(90);
			int areaHeight = this.screenHeight - 46;
			this.cargoTexts = Dialog.wrapPages(ResourceLoader.getFormattedText(91, new String[] { String.valueOf(totalCareerScore()), ResourceLoader.getText(rankTextIds[careerRank()]) }), areaHeight, this.screenWidth - 14, this.smallFont);
			this.cargoPage = 0;
			this.cargoIndex = 0;
			this.pageCount = 0;
			// split the cargo entries into pages that fit the screen
			int usedHeight = 0;
			int n;
			// Each box is as tall as its icon plus 7 or its text plus 10, whichever is larger,
			// with 5 pixels between boxes. When a box does not fit, the page closes and the same
			// box is tried again on a new page. With an area of 274 and boxes of 50, five fit at
			// 50, 105, 160, 215 and 270, and the sixth starts the second page, giving pageStart
			// {4, 5}.
			for (n = 0; n < 6; n += 1) {
				String[] lines = this.cargoUnlocked[n] ? this.cargoDetails[n] : this.defaultDetails;
				if ((usedHeight += Math.max(iconHeight + 7, 10 + this.smallFont.getHeight() * lines.length)) <= this.pageAreaHeight) {
					this.pageStart[this.pageCount] = n;
					this.pageHeight[this.pageCount] = usedHeight;
					usedHeight += 5;
				} else {
					this.pageCount += 1;
					n -= 1;
					usedHeight = 0;
				}
			}
			// Closes the last page on the last cargo and drops the trailing gap.
			n -= 1;
			this.pageStart[this.pageCount] = n;
			usedHeight -= 5;
			this.pageHeight[this.pageCount] = usedHeight;
			this.pageCount += 1;
			this.cargoMenuOpen = true;
			return;
		}
		case 7:
			if (this.cargoMenuOpen) {
				// The soft key depends on where the screen was opened from: back for menuRequest 1
				// and 2, OK for 3.
				if ((this.menuRequest != 1) && (this.menuRequest != 2)) {
					if (this.menuRequest == 3)
						this.canvas.setSoftKey(this.okCommand, null);
				} else {
					this.canvas.setSoftKey(this.backCommand, null);
				}
				this.cargoMenuOpen = false;
			}
			// Back is off only on the first summary page, and forward only on the last cargo page.
			// Moving between pages crosses freely between the two groups.
			this.canPageForward = true;
			this.canPageBack = true;
			if ((this.cargoPage == 0) && (this.cargoIndex == 0))
				this.canPageBack = false;
			if ((this.cargoPage == 1) && (this.cargoIndex == this.pageCount - 1))
				this.canPageForward = false;
			if (this.upPresses > 0) {
				this.upPresses -= 1;
				if (this.canPageBack) {
					this.cargoIndex -= 1;
					if (this.cargoIndex < 0) {
						this.cargoPage -= 1;
						this.cargoIndex = (this.cargoTexts.length - 1);
					}
				}
			}
			if ((this.downPresses > 0) || (this.selectPresses > 0)) {
				this.downPresses -= 1;
				this.selectPresses -= 1;
				if (this.downPresses < 0)
					this.downPresses = 0;
				if (this.selectPresses < 0)
					this.selectPresses = 0;
				if (this.canPageForward) {
					this.cargoIndex += 1;
					if ((this.cargoPage == 0) && (this.cargoIndex >= this.cargoTexts.length)) {
						this.cargoPage += 1;
						this.cargoIndex = 0;
					}
				}
			}
			return;
		case 9:
		case 10:
		case 11:
			// For one second after mode 11's message opens, all presses are dropped, so presses
			// made while boosting do not close it.
			if ((this.screenMode == 11) && (System.currentTimeMillis() < this.lastWarnTime + 1000L)) {
				this.upPresses = 0;
				this.downPresses = 0;
				this.selectPresses = 0;
				return;
			}
			if (this.upPresses > 0) {
				this.upPresses -= 1;
				Dialog.scroll(-1);
			}
			// Down and select scroll the text, or close it once the end is reached. Mode 9 then
			// goes on to the crane, mode 10 back to the menus and mode 11 back to flight.
			if (this.downPresses > 0) {
				this.downPresses -= 1;
				if (Dialog.isAtEnd()) {
					Dialog.close();
					if (this.screenMode == 9) {
						this.loadComplete = true;
						this.requestedMode = 1;
					} else if (this.screenMode == 10) {
						returnToMenu();
					} else if (this.screenMode == 11)
						this.requestedMode = 3;
				}
				else {
					Dialog.scroll(1);
				}
			}
			if (this.selectPresses > 0) {
				this.selectPresses -= 1;
				if (Dialog.isAtEnd()) {
					Dialog.close();
					for (int i = 0; i < this.recentPresses.length; i += 1)
						this.recentPresses[i] = 0L;
					if (this.screenMode == 9) {
						this.loadComplete = true;
						this.requestedMode = 1;
						return;
					}
					if (this.screenMode == 10) {
						returnToMenu();
						return;
					}
					if (this.screenMode == 11) {
						this.requestedMode = 3;
						return;
					}
					break;
				}
				Dialog.scroll(1);
			}
			break;
		case 13:
			showCareerMenu();
			return;
		}
	}

	/**
	 * Runs once per 100 ms of flight. It resets the truck's acceleration to gravity, or to none in
	 * state 8 or while a barrel rides along. While boosting or wobbling it adds a pull toward the
	 * velocity turned by about 9° per turn unit.
	 */
	private void steerTruck()
	{
		if ((this.screenMode == 3) || (this.screenMode == 5)) {
			if ((this.truck.state == 1) || (this.truck.state == 2) || (this.truck.state == 8)) {
				if (this.truck.state == 8) {
					this.truck.accY = 0;
				} else {
					this.truck.accY = -700;
				}
				if (this.hitTimer > 0) {
					this.truck.accY = 0;
				}
				this.truck.accX = 0;
			}
			if (((this.screenMode == 3) && (this.truck.state == 1)) || (this.wobbleTimer > 0)) {
				int velX = this.truck.velX;
				int velY = this.truck.velY;
				int speedX = velX >> 8;
				int speedY = velY >> 8;
				int turn = 0;
				// Boost bends the path upward only while the truck climbs less than five times its
				// forward speed and moves faster than about 3135 in the shifted units (3135² ≈
				// 9,830,400). Otherwise holding boost ends it, and a player who has cleared fewer
				// than three stages gets a message in mode 11.
				if ((this.truck.state == 1) && (velX * 5 > velY) && (speedX * speedX + speedY * speedY > 9830400)) {
					turn += 1;
				} else if (this.boostHeld) {
					this.truck.state = 2;
					this.boostHeld = false;
					if ((this.bestCareerLevel < 3) && (GameState.getSetting(14) != 12) && (!this.replayMode))
					{
						this.requestedMode = 11;
						String text = ResourceLoader.getText(124);
						Dialog.setTextArea(15, 30, this.screenWidth - 30, this.screenHeight - 60, 255, 1, null);
						Dialog.setText(text);
						this.selectPresses = 0;
						this.lastWarnTime = System.currentTimeMillis();
					}
				}
				if (this.wobbleTimer > 0) {
					// The wobble switches the turn direction every 256 ms of wobbleTimer.
					if ((this.wobbleTimer & 0x1FF) < 256) {
						turn += 1;
					} else {
						turn -= 1;
					}
				}
				int targetX;
				int targetY;
				if (turn != 0) {
					// cosine and sine of the turn angle, scaled by 10000
					long cos = 10000L;
					long sin = 0L;
					// Each entry is a rotation: ±1564 is the sine of 9°, ±3420 the sine of 20°,
					// and 5000 the sine of 30°.
					if (turn == -2) {
						cos = 9397L;
						sin = -3420L;
					}
					else if (turn == -1) {
						cos = 9877L;
						sin = -1564L;
					}
					else if (turn == 1) {
						cos = 9877L;
						sin = 1564L;
					}
					else if (turn == 2) {
						cos = 9397L;
						sin = 3420L;
					}
					else if (turn == 3) {
						cos = 8660L;
						sin = 5000L;
					}
					// Rotates the velocity by the chosen angle, so (1000, 0) with a turn of 1
					// becomes about (987, 156).
					targetX = (int)((velX * cos - velY * sin) / 10000L);
					targetY = (int)((velY * cos + velX * sin) / 10000L);
				} else {
					targetX = velX;
					targetY = velY;
				}
				// The acceleration covers a hundredth of the gap to the rotated velocity, so each
				// turn builds up over several steps.
				this.truck.accX += (targetX - velX) / 100;
				this.truck.accY += (targetY - velY) / 100;
			}
		}
	}

	/**
	 * One physics frame for modes 1, 3 and 5. It moves the truck, or in a replay places it on the
	 * spline and applies due events; in live play it also handles and logs ground contact. It then
	 * sets the camera, swings the crane or burns fuel, advances the visible windows and tests them
	 * for hits, and ticks the effects, popup, sampling and goals. An exception ends the frame
	 * early and is swallowed.
	 */
	private void updatePhysics(int elapsed, int time)
	{
		try
		{
			if ((this.replayMode) && (this.screenMode != 4)) {
				this.elapsedMillis += elapsed;
			}
			if (this.screenMode == 3) {
				this.travelled += elapsed;
			}
			// A step longer than 100 ms is cut to 100, so one slow frame moves sprites no further
			// than 100 ms would.
			if (elapsed < 100)
				this.truck.update(elapsed);
			else {
				this.truck.update(100);
			}
			if (this.replayMode)
			{
				if (this.screenMode == 3) {
					// replayFrac runs from 0 to 255 within a sample interval. At 256 the spline
					// moves on to the next pair of samples.
					this.replayFrac += elapsed;
					if (this.replayFrac >= 256) {
						this.replayFrac -= 256;
						this.replayIndex += 1;
					}
					// Hermite spline basis for position, slope and curvature
					this.hermiteT0[3] = 1L;
					this.hermiteT0[2] = (this.hermiteT0[3] * this.replayFrac);
					this.hermiteT0[1] = (this.hermiteT0[2] * this.replayFrac);
					this.hermiteT0[0] = (this.hermiteT0[1] * this.replayFrac);
					this.hermiteT1[3] = 0L;
					this.hermiteT1[2] = 1L;
					this.hermiteT1[1] = (2 * this.replayFrac);
					this.hermiteT1[0] = (3 * this.replayFrac * this.replayFrac);
					this.hermiteT2[3] = 0L;
					this.hermiteT2[2] = 0L;
					this.hermiteT2[1] = 2L;
					this.hermiteT2[0] = (6 * this.replayFrac);
					// With t = replayFrac and s = t/256, these shifts scale every position term to
					// 65536·sⁿ. t = 128 gives 8192, 16384, 32768 and 65536, which are s³, s², s
					// and 1 at s = 0.5. The slope terms come out at 256 times the derivative in s,
					// and the curvature terms are unscaled because only their sign is used.
					this.hermiteT0[0] >>= 8;
					this.hermiteT1[0] >>= 8;
					this.hermiteT2[0] >>= 8;
					this.hermiteT0[2] <<= 8;
					this.hermiteT1[2] <<= 8;
					this.hermiteT2[2] <<= 8;
					this.hermiteT0[3] <<= 16;
					this.hermiteT1[3] <<= 16;
					this.hermiteT2[3] <<= 16;
					// Coefficient k is the weight of hermiteP[k]. At s = 0.5 the position weights
					// are 0.5, 0.5, 0.125 and −0.125 in 16.16.
					for (int k = 0; k < 4; k += 1) {
						this.hermiteCoefA[k] = (this.hermiteT0[0] * hermiteMatrix[0][k] + this.hermiteT0[1] * hermiteMatrix[1][k] + this.hermiteT0[2] * hermiteMatrix[2][k] + this.hermiteT0[3] * hermiteMatrix[3][k]);
						this.hermiteCoefB[k] = (this.hermiteT1[0] * hermiteMatrix[0][k] + this.hermiteT1[1] * hermiteMatrix[1][k] + this.hermiteT1[2] * hermiteMatrix[2][k] + this.hermiteT1[3] * hermiteMatrix[3][k]);
						this.hermiteCoefC[k] = (this.hermiteT2[0] * hermiteMatrix[0][k] + this.hermiteT2[1] * hermiteMatrix[1][k] + this.hermiteT2[2] * hermiteMatrix[2][k] + this.hermiteT2[3] * hermiteMatrix[3][k]);
					}
					short curX = this.replayX[(this.replayIndex & 0xFF)];
					short curY = this.replayY[(this.replayIndex & 0xFF)];
					short nextX = this.replayX[(this.replayIndex + 1 & 0xFF)];
					short nextY = this.replayY[(this.replayIndex + 1 & 0xFF)];
					short prevX = 0;
					short prevY = 0;
					if (this.replayIndex > 0) {
						prevX = this.replayX[(this.replayIndex - 1 & 0xFF)];
						prevY = this.replayY[(this.replayIndex - 1 & 0xFF)];
					}
					short afterX = this.replayX[(this.replayIndex + 2 & 0xFF)];
					short afterY = this.replayY[(this.replayIndex + 2 & 0xFF)];
					this.hermiteP[0] = curX;
					this.hermiteP[1] = nextX;
					// Each tangent is half the difference of the neighbouring samples, so the
					// curve passes through every sample. Before sample 1, the previous point
					// counts as 0.
					this.hermiteP[2] = (nextX - prevX >> 1);
					this.hermiteP[3] = (afterX - curX >> 1);
					// Position returns from 16.16 through >> 16. The slope keeps the factor of 256
					// that the >> 8 below removes.
					int posX = (int)(this.hermiteP[0] * this.hermiteCoefA[0] + this.hermiteP[1] * this.hermiteCoefA[1] + this.hermiteP[2] * this.hermiteCoefA[2] + this.hermiteP[3] * this.hermiteCoefA[3] >> 16);
					int slopeX = (int)(this.hermiteP[0] * this.hermiteCoefB[0] + this.hermiteP[1] * this.hermiteCoefB[1] + this.hermiteP[2] * this.hermiteCoefB[2] + this.hermiteP[3] * this.hermiteCoefB[3]);
					this.hermiteP[0] = curY;
					this.hermiteP[1] = nextY;
					this.hermiteP[2] = (nextY - prevY >> 1);
					this.hermiteP[3] = (afterY - curY >> 1);
					int posY = (int)(this.hermiteP[0] * this.hermiteCoefA[0] + this.hermiteP[1] * this.hermiteCoefA[1] + this.hermiteP[2] * this.hermiteCoefA[2] + this.hermiteP[3] * this.hermiteCoefA[3] >> 16);
					int slopeY = (int)(this.hermiteP[0] * this.hermiteCoefB[0] + this.hermiteP[1] * this.hermiteCoefB[1] + this.hermiteP[2] * this.hermiteCoefB[2] + this.hermiteP[3] * this.hermiteCoefB[3]);
					int curveY = (int)(this.hermiteP[0] * this.hermiteCoefC[0] + this.hermiteP[1] * this.hermiteCoefC[1] + this.hermiteP[2] * this.hermiteCoefC[2] + this.hermiteP[3] * this.hermiteCoefC[3]);
					this.truck.setPixelPosition(posX, posY);
					this.truck.velX = (slopeX >> 8);
					this.truck.velY = (slopeY >> 8);
					// The sign of the vertical curvature picks state 2 or 1, which decides the
					// truck image drawTruck uses.
					if (curveY < 0)
						this.truck.state = 2;
					else {
						this.truck.state = 1;
					}
				}
				// At most one logged event is applied per frame, once travelled reaches its time.
				// Its data is read in the order the recorder wrote it.
				int eventTime;
				if (((eventTime = this.eventLog[(this.eventWritePos & 0x7F)]) != 0) && (this.travelled >= eventTime)) {
					this.eventWritePos += 1;
					switch (this.eventLog[(this.eventWritePos++ & 0x7F)]) {
					// Event 1 restores the full truck state from endFlight and enters mode 5 with
					// the same 4500 ms countdown.
					case 1:
					{
						int state = this.eventLog[(this.eventWritePos++ & 0x7F)];
						int x = this.eventLog[(this.eventWritePos++ & 0x7F)];
						int y = this.eventLog[(this.eventWritePos++ & 0x7F)];
						int velX = this.eventLog[(this.eventWritePos++ & 0x7F)];
						int velY = this.eventLog[(this.eventWritePos++ & 0x7F)];
						int accX = this.eventLog[(this.eventWritePos++ & 0x7F)];
						int accY = this.eventLog[(this.eventWritePos++ & 0x7F)];
						this.truck.state = state;
						this.truck.x = x;
						this.truck.y = y;
						this.truck.velX = velX;
						this.truck.velY = velY;
						this.truck.accX = accX;
						this.truck.accY = accY;
						this.requestedMode = 5;
						this.slowmoTimer = 4500;
						break;
					}
					case 2:
						this.truck.velX = 0;
						this.truck.velY = 0;
						this.truck.accX = 0;
						this.truck.accY = 0;
						break;
					case 3:
					{
						int k = this.eventLog[(this.eventWritePos++ & 0x7F)];
						Sprite spr;
						(spr = this.scenery[k]).state = this.eventLog[(this.eventWritePos++ & 0x7F)];
						spr.active = false;
						break;
					}
					// Flag hit: the truck either lands on the flag in state 7, placed just above
					// it, or, if it had already crashed into state 4, only slows to two fifths of
					// its speed.
					case 4:
					{
						int k = this.eventLog[(this.eventWritePos++ & 0x7F)];
						Sprite spr;
						(spr = this.scenery[k]).velX = this.eventLog[(this.eventWritePos++ & 0x7F)];
						spr.accX = this.eventLog[(this.eventWritePos++ & 0x7F)];
						spr.active = false;
						if (this.truck.state != 4) {
							this.truck.velX = spr.velX;
							this.truck.accX = spr.accX;
							this.truck.velY = 0;
							this.truck.accY = 0;
							this.truck.setPixelPosition(spr.getPixelX() + 3, spr.getPixelY() + spr.height - spr.height / 2 + this.truck.height + 1);
							this.truck.state = 7;
							break;
						}
						this.truck.velX = (this.truck.velX * 2 / 5);
						this.truck.velY = 0;
						this.truck.accY = 0;
						this.truck.state = 4;
						break;
					}
					case 5:
					{
						int k = this.eventLog[(this.eventWritePos++ & 0x7F)];
						Sprite spr;
						(spr = this.scenery[k]).velX = this.eventLog[(this.eventWritePos++ & 0x7F)];
						spr.velY = this.eventLog[(this.eventWritePos++ & 0x7F)];
						spr.accY = -1400;
						spr.active = false;
						this.truck.velX /= 2;
						this.truck.setPixelPosition(this.truck.getPixelX(), 10);
						this.truck.velY = 0;
						this.truck.accY = 0;
						this.truck.state = 8;
						break;
					}
					// Events 6 to 12 repeat a live obstacle hit by index with a score of 0, so
					// showBonus shows only the short white frame and no points are added.
					case 6:
					{
						int k = this.eventLog[(this.eventWritePos++ & 0x7F)];
						this.obstacles[k].active = false;
						showBonus(1, 0);
						break;
					}
					case 7:
						startSmoke();
						showBonus(0, 0);
						break;
					case 8:
					{
						int k = this.eventLog[(this.eventWritePos++ & 0x7F)];
						Sprite spr;
						(spr = this.obstacles[k]).active = false;
						spr.accY = -1400;
						this.hitTimer = 1500;
						this.flyingBarrel.active = true;
						startSmoke();
						showBonus(2, 0);
						break;
					}
					case 9:
					{
						int k = this.eventLog[(this.eventWritePos++ & 0x7F)];
						Sprite spr;
						(spr = this.obstacles[k]).active = false;
						spr.timer = 0;
						showBonus(5, 0);
						break;
					}
					case 10:
					{
						int k = this.eventLog[(this.eventWritePos++ & 0x7F)];
						this.obstacles[k].active = false;
						startSmoke();
						showBonus(3, 0);
						break;
					}
					case 11:
					{
						int k = this.eventLog[(this.eventWritePos++ & 0x7F)];
						Sprite spr;
						(spr = this.obstacles[k]).velY = 0;
						spr.accY = -1000;
						spr.active = false;
						startSmoke();
						showBonus(4, 0);
						break;
					}
					case 12:
					{
						int k = this.eventLog[(this.eventWritePos++ & 0x7F)];
						Sprite spr;
						(spr = this.obstacles[k]).active = false;
						spr.velX = (-spr.velX * 3 / 4);
						spr.accY = -800;
						break;
					}
					// Events 13 and 14 redo the live ground bounce and the final stop at height
					// 14.
					case 13:
						if (this.truck.getPixelY() <= 8) {
							this.truck.setPixelPosition(this.truck.getPixelX(), 14);
							this.truck.accY = -2100;
							int bounce = Math.max(this.truck.velX, -this.truck.velY);
							this.truck.velY = (Math.min((4 + nextRandom(4) + this.truck.getPixelY()) * 51200, bounce) - this.truck.velY / 5);
						}
						break;
					case 14:
						this.truck.accY = 0;
						this.truck.velY = 0;
						this.truck.setPixelPosition(this.truck.getPixelX(), 14);
						break;
					}
				}
			}
			// Forward speed is kept at 1 or more. States 5 to 7 below treat 1 as stopped and set
			// it to zero.
			if (this.truck.velX < 1) {
				this.truck.velX = 1;
			}
			if (!this.replayMode)
			{
				// Three select presses within 1000 ms, before the first stage is cleared, open a
				// message in mode 11.
				if ((this.bestCareerLevel == 0) && (this.recentPresses[0] != 0L) && (this.recentPresses[2] - this.recentPresses[0] < 1000L) && (GameState.getSetting(14) != 12))
				{
					for (int i = 0; i < 3; i += 1) {
						this.recentPresses[i] = 0L;
					}
					this.requestedMode = 11;
					String text = ResourceLoader.getText(123);
					Dialog.setTextArea(15, 30, this.screenWidth - 30, this.screenHeight - 60, 255, 1, null);
					Dialog.setText(text);
					this.selectPresses = 0;
					this.lastWarnTime = System.currentTimeMillis();
				}
				if (this.screenMode == 3) {
					this.distanceScore = this.truck.getPixelX();
				}
				// First ground contact in flight. The path is sampled, the truck is lifted to 14
				// and bounced up by the smaller of (18..21)·51200 and its speed, plus a fifth of
				// its fall speed, and its forward speed drops to between 5/16 and 14/16. With velX
				// 800,000 and velY −600,000 it leaves at velY 920,000. The flight then ends in
				// state 4.
				if (((this.truck.state == 1) || (this.truck.state == 2)) && (this.truck.getPixelY() <= 10)) {
					recordReplaySample();
					this.truck.setPixelPosition(this.truck.getPixelX(), 14);
					this.truck.accY = -1400;
					int bounce = Math.max(this.truck.velX, -this.truck.velY);
					this.truck.velY = (Math.min((4 + nextRandom(4) + this.truck.getPixelY()) * 51200, bounce) - this.truck.velY / 5);
					this.truck.velX = ((nextRandom(10) + 5) * this.truck.velX / 16);
					endFlight(0, 4, false);
					if (GameState.getSetting(3) == 0) {
						this.soundPlayer.playEffect(-1, 1);
					}
				}
				// In state 4 the first ground hit bounces again with triple gravity of −2100 and
				// is logged as event 13. The second hit turns the truck into state 8.
				if ((this.truck.state == 4) && (this.truck.getPixelY() <= 8)) {
					this.crashCount += 1;
					if (this.crashCount < 2) {
						this.truck.accY = -2100;
						int bounce = Math.max(this.truck.velX, -this.truck.velY);
						this.truck.setPixelPosition(this.truck.getPixelX(), 14);
						this.truck.velY = (Math.min((4 + nextRandom(4) + this.truck.getPixelY()) * 51200, bounce) - this.truck.velY / 5);
						if (!this.replayMode) {
							trimEventLog();
							this.eventLog[(this.eventWritePos++ & 0x7F)] = this.travelled;
							this.eventLog[(this.eventWritePos++ & 0x7F)] = 13;
							this.eventLog[(this.eventWritePos & 0x7F)] = 0;
						}
					} else {
						this.truck.state = 8;
					}
				}
				// State 8 slides along at height 14, and its landing is logged as event 14.
				if ((this.truck.state == 8) && (this.truck.getPixelY() <= 8)) {
					this.truck.accY = 0;
					this.truck.setPixelPosition(this.truck.getPixelX(), 14);
					this.truck.velY = 0;
					if (!this.replayMode) {
						trimEventLog();
						this.eventLog[(this.eventWritePos++ & 0x7F)] = this.travelled;
						this.eventLog[(this.eventWritePos++ & 0x7F)] = 14;
						this.eventLog[(this.eventWritePos & 0x7F)] = 0;
					}
				}
				if ((this.truck.state == 5) || (this.truck.state == 6) || (this.truck.state == 7)) {
					this.truck.velY = 0;
					this.truck.accY = 0;
					if (this.truck.velX <= 1) {
						this.truck.velX = 0;
						this.truck.accX = 0;
					}
				}
			}
			// The truck starts centred and its screen position moves left as travelled grows,
			// stopping at 45 pixels, plus a lead that grows with speed. On a 176-pixel screen it
			// is at 88 at launch and at 45 from 430 ms on. cameraX never lets the truck get within
			// 15 pixels of the left edge, and never goes below 0.
			int leadX = Math.max(45, (this.screenWidth >> 1) - this.travelled / 10);
			this.cameraX = (this.truck.getPixelX() - leadX + ((this.truck.velX >> 8 << 8) / 170 >> 9));
			this.cameraX = Math.min(this.cameraX, this.truck.getPixelX() - 15);
			this.cameraX = Math.max(0, this.cameraX);
			// Vertically the truck is centred with a speed lead as well. Only a replay may scroll
			// 35 pixels below the ground line, matching the 35-pixel bands drawHud paints.
			this.cameraY = (this.truck.getPixelY() - (this.screenHeight >> 1) + ((this.truck.velY >> 8 << 8) / 170 >> 9));
			int minCameraY = 0;
			if (this.replayMode) {
				minCameraY = -35;
			}
			this.cameraY = Math.max(minCameraY, this.cameraY);
			switch (this.screenMode)
			{
			// Mode 1 swings the crane by 20 units per millisecond, reversing at the limits, and
			// holds the truck at the top of the crane.
			case 1:
			{
				this.craneAngle += this.craneSpin * elapsed;
				if (this.craneAngle < 1024) {
					this.craneAngle = 1024;
					this.craneSpin = 20;
				}
				if (this.craneAngle > 64512) {
					this.craneAngle = 64512;
					this.craneSpin = -20;
				}
				int craneTop = this.wheelImage.getHeight() * 4 + this.cabinImage.getHeight() + 25 + 15;
				this.truck.setPixelPosition(0, craneTop);
				this.cameraX = (this.truck.getPixelX() - (this.screenWidth >> 1));
				this.cameraY = (this.truck.getPixelY() - (this.screenHeight >> 1));
				this.cameraX = Math.max(this.cameraX, 0);
				this.cameraY = Math.max(this.cameraY, 0);
				break;
			}
			case 3:
				// Boosting drains fuel by the frame time, capped at 100 ms. At 0 fuel the boost
				// ends.
				if ((this.truck.state == 1) && (!this.cheatFreeFuel)) {
					if (elapsed < 100)
						this.fuelLeft -= elapsed;
					else {
						this.fuelLeft -= 100;
					}
					if (this.fuelLeft <= 0) {
						this.fuelLeft = 0;
						this.truck.state = 2;
					}
				}
				break;
			case 5:
				this.travelled += elapsed;
				break;
			}
			boolean advanced;
			// Moves the first index past obstacles fully left of the screen or fallen below y −10,
			// but never past the last obstacle. It also moves the end index past every obstacle
			// whose left edge lies left of the screen's right edge. Both rely on the array being
			// ordered by left edge.
			do {
				advanced = false;
				if (this.firstVisibleObstacle < this.obstacles.length) {
					Sprite spr = this.obstacles[this.firstVisibleObstacle];
					int w = spr.width;
					int left = spr.getPixelX() - w / 2;
					if ((spr.getPixelY() < -10) || ((left + w < this.cameraX) && (this.firstVisibleObstacle < this.obstacles.length - 1))) {
						this.firstVisibleObstacle += 1;
						advanced = true;
					}
				}
			}
			while (advanced);
			do {
				advanced = false;
				if (this.lastVisibleObstacle < this.obstacles.length) {
					Sprite spr = this.obstacles[this.lastVisibleObstacle];
					int w = spr.width;
					int left = spr.getPixelX() - w / 2;
					if ((left < this.cameraX + this.screenWidth) && (this.lastVisibleObstacle < this.obstacles.length)) {
						this.lastVisibleObstacle += 1;
						advanced = true;
					}
				}
			}
			while (advanced);
			// Only obstacles in the window move or are tested. In a replay only ramps are tested
			// live, because the other hits come back from the log.
			for (int i = this.firstVisibleObstacle; i < this.lastVisibleObstacle; i += 1) {
				Sprite spr = this.obstacles[i];
				if (elapsed < 100)
					spr.update(elapsed);
				else {
					spr.update(100);
				}
				if ((spr.active) && ((!this.replayMode) || (spr.type == 12)))
					collide(spr, i);
			}
			// The knocked barrel falls freely once hitTimer runs out, and is dropped when it
			// leaves the left edge.
			if (this.flyingBarrel.active) {
				this.flyingBarrel.update(elapsed);
				if ((this.hitTimer <= 0) && (this.flyingBarrel.getPixelX() - this.cameraX + this.flyingBarrel.width / 2 < 0))
					this.flyingBarrel.active = false;
			}
			do {
				advanced = false;
				if (this.firstVisibleScenery < this.scenery.length) {
					Sprite spr = this.scenery[this.firstVisibleScenery];
					int w = spr.width;
					int left = spr.getPixelX() - w / 2;
					if ((left + w < this.cameraX) && (this.firstVisibleScenery < this.scenery.length - 1)) {
						this.firstVisibleScenery += 1;
						advanced = true;
					}
				}
			}
			while (advanced);
			do {
				advanced = false;
				if (this.lastVisibleScenery < this.scenery.length) {
					Sprite spr = this.scenery[this.lastVisibleScenery];
					int w = spr.width;
					int left = spr.getPixelX() - w / 2;
					if ((left < this.cameraX + this.screenWidth) && (this.lastVisibleScenery < this.scenery.length)) {
						this.lastVisibleScenery += 1;
						advanced = true;
					}
				}
			}
			while (advanced);
			// Scenery is tested only in live play, except the cargo strip, whose lit parts are
			// worked out again during a replay.
			for (int i = this.firstVisibleScenery; i < this.lastVisibleScenery; i += 1) {
				Sprite spr = this.scenery[i];
				if (elapsed < 100)
					spr.update(elapsed);
				else {
					spr.update(100);
				}
				if (((!this.replayMode) && (spr.active)) || (spr.type == 24)) {
					collide(spr, i);
				}
			}
			// A ramp hit starts 1000 ms of finishing. On its first live frame it gives 500 points,
			// speeds the truck up by a tenth and logs event 7; on stage 1 it also meets the goal.
			if (this.finishing) {
				if ((!this.replayMode) && (!this.finishTriggered)) {
					showBonus(0, 500);
					this.bonusScore += 500;
					this.finishTriggered = true;
					startSmoke();
					this.truck.velX = (this.truck.velX * 11 / 10);
					this.truck.velY = (this.truck.velY * 11 / 10);
					trimEventLog();
					this.eventLog[(this.eventWritePos++ & 0x7F)] = this.travelled;
					this.eventLog[(this.eventWritePos++ & 0x7F)] = 7;
					this.eventLog[(this.eventWritePos & 0x7F)] = 0;
					if (GameState.getSetting(14) == 1) {
						this.goalReached = true;
					}
					if (GameState.getSetting(3) == 0) {
						this.soundPlayer.playEffect(-1, 1);
					}
				}
				if (elapsed < 100)
					this.finishTimer += elapsed;
				else {
					this.finishTimer += 100;
				}
				if (this.finishTimer >= 1000) {
					this.finishing = false;
				}
			}
			if (this.wobbleTimer > 0) {
				this.wobbleTimer -= elapsed;
			}
			// While hitTimer runs, the barrel is pinned to the truck at half its speed, so it
			// flies off with that velocity when the timer ends.
			if (this.hitTimer > 0) {
				this.hitTimer -= elapsed;
				this.flyingBarrel.x = this.truck.x;
				this.flyingBarrel.y = this.truck.y;
				this.flyingBarrel.velX = (this.truck.velX / 2);
				this.flyingBarrel.velY = (this.truck.velY / 2);
				this.flyingBarrel.accX = 0;
				this.flyingBarrel.accY = -700;
			}
			// Emits one puff every 100 ms into a free slot while effectsLeft lasts.
			if (this.effectsLeft > 0) {
				this.effectInterval -= elapsed;
				if (this.effectInterval <= 0) {
					for (int i = 0; i < 10; i += 1)
						if (this.effectTimer[i] <= 0) {
							this.effectX[i] = (this.truck.getPixelX() + this.truck.width);
							this.effectY[i] = (this.truck.getPixelY() << 10);
							this.effectTimer[i] = 1000;
							break;
						}
					this.effectsLeft -= 1;
					this.effectInterval = 100;
				}
			}
			// Once their timer is below 1000, puffs rise by 15 per millisecond in the
			// 10-bit-shifted y, about 15 pixels a second.
			for (int i = 0; i < 10; i += 1) {
				if (this.effectTimer[i] > 0) {
					this.effectTimer[i] -= elapsed;
					if (this.effectTimer[i] < 1000) {
						this.effectY[i] += 15 * elapsed;
					}
				}
			}
			for (int i = 0; i < 5; i += 1)
				if (this.sparks[i].active) {
					this.sparks[i].update(elapsed);
					if (this.sparks[i].timer >= 1000) {
						this.sparks[i].active = false;
					}
				}
			if (this.shakeTimer > 0) {
				this.shakeTimer -= elapsed;
			}
			if (this.screenMode == 5) {
				this.slowmoTimer -= elapsed;
				if (this.slowmoTimer <= 0) {
					finishLevel();
				}
			}
			if (this.bonusPopupTimer > 0) {
				this.bonusPopupTimer -= elapsed;
				this.bonusPopupY -= 10 * elapsed;
			}
			// Live flight stores a sample every 256 ms. From replayIndex 252 on, each new sample
			// also moves the replay start forward, so the span from the start to the newest sample
			// stays at about 250 slots of the 256-slot ring.
			if ((!this.replayMode) && (this.screenMode == 3)) {
				this.replayFrac += elapsed;
				if (this.replayFrac >= 256) {
					this.replayFrac -= 256;
					this.replayX[this.replayIndex & 0xFF] = (short)this.truck.getPixelX();
					this.replayY[this.replayIndex & 0xFF] = (short)this.truck.getPixelY();
					this.replayIndex += 1;
					if (this.replayIndex >= 252) {
						this.replayLength += 1;
					}
				}
			}
			// Stage goals that depend on the whole run: distance 1500 on stage 0, distance 3500 on
			// stage 8, ramp plus barrel on stage 10, and a total of 12000 on stage 11.
			if (((!this.replayMode) && (this.screenMode == 3)) || (this.screenMode == 5)) {
				this.totalScore = (this.distanceScore + this.bonusScore + this.airScore);
				if ((GameState.getSetting(14) == 0) && (this.distanceScore >= 1500))
					this.goalReached = true;
				if ((GameState.getSetting(14) == 8) && (this.distanceScore >= 3500))
					this.goalReached = true;
				if ((GameState.getSetting(14) == 10) && (this.jumpedTwice) && (this.cleanLanding))
					this.goalReached = true;
				if ((GameState.getSetting(14) == 11) && (this.totalScore >= 12000))
					this.goalReached = true;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Ends the level and frees the course; a replay then goes straight back to the menus.
	 * Otherwise it grades totalScore against the stage target, builds the end text for mode 10 and
	 * picks the end image. Outside the challenge course it also stores the best stage points,
	 * unlocks the next stage when the goal was reached on the newest stage, and saves.
	 */
	private void finishLevel() {
		this.obstacles = null;
		this.scenery = null;
		this.screenMode = -1;
		this.crashCount = 0;
		System.gc();
		if (this.replayMode) {
			returnToMenu();
			return;
		}
		this.requestedMode = 10;
		if (GameState.getSetting(3) == 0) {
			this.soundPlayer.stop();
		}
		int target = cargoTargets[GameState.getSetting(14)];
		// Grade is how many thirds of the target were reached, so 4000 against 5000 gives 2.
		// Without the goal, a career grade is capped at 1.
		int grade = this.totalScore * 3 / target;
		String str;
		if (GameState.getSetting(14) == 12) {
			int textId;
			if (!this.cargoSeen[5]) {
				textId = 130;
			} else if (grade == 0) {
				textId = 126;
			} else if (grade == 1) {
				textId = 127;
			} else if (grade == 2) {
				textId = 128;
			} else {
				textId = 129;
			}
			str = ResourceLoader.getText(textId);
			this.highScores.addScore(0, new int[] { this.totalScore }, null);
		} else {
			if ((grade > 1) && (!this.goalReached)) {
				grade = 1;
			}
			int textId;
			if (grade == 0) {
				textId = 113;
			} else if (grade == 1) {
				textId = 114;
			} else if (grade == 2) {
				textId = 115;
			} else {
				textId = 116;
			}
			String gradeText = ResourceLoader.getText(textId);
			if (!this.goalReached) {
				str = gradeText + "\\n" + ResourceLoader.getText(119);
			} else if ((GameState.getSetting(14) == this.bestCareerLevel) && (this.bestCareerLevel < 11)) {
				String passed = gradeText + "\\n" + ResourceLoader.getText(117);
				str = passed + "\\n" + ResourceLoader.getText(118);
			} else {
				str = gradeText + "\\n" + ResourceLoader.getText(117);
			}
			if ((this.goalReached) && (GameState.getSetting(3) == 0)) {
				this.soundPlayer.stop();
				this.soundPlayer.play(82, 1);
			}
			this.levelMusic = -1;
		}
		if (this.endImages[0] != null) {
			int imageIndex = grade;
			if (grade > 3)
				imageIndex = 3;
			this.endImage = this.endImages[imageIndex];
			int imageWidth = this.endImage.getWidth();
			Dialog.setTextArea(30 + imageWidth, 30, this.screenWidth - 45 - imageWidth, this.screenHeight - 60, 255, 1, null);
		} else {
			Dialog.setTextArea(15, 30, this.screenWidth - 30, this.screenHeight - 60, 255, 1, null);
		}
		Dialog.setText(str);
		this.selectPresses = 0;
		this.newRecord = false;
		if (GameState.getSetting(14) != 12) {
			// Points are the score's share of the stage maximum, capped at that maximum, plus 3
			// for the goal. On stage 1 (maximum 5, target 5000), 4000 with the goal gives 4 + 3 =
			// 7. Only a better result replaces the stored one.
			int load = Math.min(this.totalScore * cargoMaxLoad[GameState.getSetting(14)] / target, cargoMaxLoad[GameState.getSetting(14)]);
			int best = Math.max(load + (this.goalReached ? 3 : 0), this.careerScores[GameState.getSetting(14)]);
			int oldRank = careerRank();
			this.careerScores[GameState.getSetting(14)] = best;
			// newRecord marks a rank rise, or clearing stage 0 for the first time, and makes the
			// results menu open the cargo screen first.
			if (careerRank() > oldRank)
				this.newRecord = true;
			this.nextUnlocked = false;
			if ((this.goalReached) && (GameState.getSetting(14) == this.bestCareerLevel) && (this.bestCareerLevel < 12))
			{
				this.bestCareerLevel += 1;
				this.nextUnlocked = true;
				if (GameState.getSetting(14) == 0)
					this.newRecord = true;
			}
			saveCareer();
		}
	}

	/**
	 * Leaves play and opens the results: the attempt view for the challenge course, the career
	 * view otherwise.
	 */
	private void returnToMenu() {
		GameState.setState(8, 1);
		GameState.setState(9, 0);
		this.screenMode = -1;
		if (GameState.getSetting(14) == 12) {
			showResults(2);
			return;
		}
		showResults(1);
	}

	private int totalCareerScore() {
		int sum = 0;
		for (int i = 0; i < 12; i += 1)
			sum += this.careerScores[i];
		return sum;
	}

	/**
	 * Maps total points from 0 to 100 onto ranks 0 to 5, with the steps at 20, 40, 60, 80 and 95.
	 */
	private int careerRank() {
		int total;
		if ((total = totalCareerScore()) < 20)
			return 0;
		if (total < 40)
			return 1;
		if (total < 60)
			return 2;
		if (total < 80)
			return 3;
		if (total < 95)
			return 4;
		return 5;
	}

	/**
	 * Number of data ints after the time and type of each event type. The recorders in collide,
	 * endFlight and updatePhysics write exactly these counts, and both readers use them to skip
	 * records. An unknown type counts as 0.
	 */
	private int eventRecordLength(int eventType) {
		switch (eventType) {
		case 1:
			return 7;
		case 2:
			return 0;
		case 3:
			return 2;
		case 4:
			return 3;
		case 5:
			return 3;
		case 6:
			return 1;
		case 7:
			return 0;
		case 8:
			return 1;
		case 9:
			return 1;
		case 10:
			return 1;
		case 11:
			return 1;
		case 12:
			return 1;
		case 13:
			return 0;
		case 14:
			return 0;
		}
		return 0;
	}

	/**
	 * Drops the oldest records until the write cursor is no more than 118 ints ahead of the read
	 * cursor. That leaves room in the 128 slots for the largest record, 9 ints, plus its
	 * terminator. A zero time is skipped as a single int. With read at 0 and write at 120, the
	 * first record is dropped.
	 */
	private void trimEventLog() {
		while (this.eventReadPos + 128 - 10 < this.eventWritePos) {
			int eventTime = this.eventLog[(this.eventReadPos & 0x7F)];
			int length = 1;
			if (eventTime != 0) {
				length = 2 + eventRecordLength(this.eventLog[(this.eventReadPos + 1 & 0x7F)]);
			}
			this.eventReadPos += length;
		}
	}

	/**
	 * Writes into the next two sample slots where the truck would be at the next sample time and
	 * 256 ms after that, then restores its full state. Called just before a hit changes the
	 * motion, it gives the replay spline points that follow the path the truck had before the hit.
	 * It records only in mode 3.
	 */
	private void recordReplaySample() {
		if (this.screenMode == 3) {
			int x = this.truck.x;
			int y = this.truck.y;
			int velX = this.truck.velX;
			int velY = this.truck.velY;
			int accX = this.truck.accX;
			int accY = this.truck.accY;
			this.truck.update(256 - this.replayFrac);
			this.replayX[(this.replayIndex & 0xFF)] = (short)this.truck.getPixelX();
			this.replayY[(this.replayIndex & 0xFF)] = (short)this.truck.getPixelY();
			this.truck.update(256);
			this.replayX[(this.replayIndex + 1 & 0xFF)] = (short)this.truck.getPixelX();
			this.replayY[(this.replayIndex + 1 & 0xFF)] = (short)this.truck.getPixelY();
			this.truck.x = x;
			this.truck.y = y;
			this.truck.velX = velX;
			this.truck.velY = velY;
			this.truck.accX = accX;
			this.truck.accY = accY;
		}
	}

	/**
	 * In a replay, a select ends the replay; in mode 1 it launches the truck.
	 */
	private void handleSelectPress() {
		if (this.replayMode) {
			GameState.setState(8, 1);
			finishLevel();
			return;
		}
		switch (this.screenMode) {
		case 1:
			launchTruck();
		}
	}

	/**
	 * Tests the truck's box against one sprite and applies that kind's hit: scoring, bonus popup,
	 * truck or sprite motion, stage goals, the log entry a replay needs, and a sound. A hit makes
	 * the sprite inactive, and live play tests only active sprites, so each sprite reacts once.
	 * Boxes are built from centre positions and sizes.
	 */
	private void collide(Sprite sprite, int index) {
		int truckLeft = this.truck.getPixelX() - this.truck.width / 2;
		int truckTop = this.truck.getPixelY() - this.truck.height / 2;
		int truckW = this.truck.width;
		int truckH = this.truck.height;
		int left = sprite.getPixelX() - sprite.width / 2;
		int top = sprite.getPixelY() - sprite.height / 2;
		int w = sprite.width;
		int h = sprite.height;
		switch (sprite.type)
		{
		// A coin is knocked forward at three quarters of the truck's speed and falls. It gives 100
		// points and logs event 12.
		case 3:
			if (overlaps(truckLeft, truckTop, truckW, truckH, left, top, w, h)) {
				sprite.velX = (this.truck.velX * 3 / 4);
				sprite.accY = -800;
				sprite.active = false;
				trimEventLog();
				this.eventLog[(this.eventWritePos++ & 0x7F)] = this.travelled;
				this.eventLog[(this.eventWritePos++ & 0x7F)] = 12;
				this.eventLog[(this.eventWritePos++ & 0x7F)] = index;
				this.eventLog[(this.eventWritePos & 0x7F)] = 0;
				this.bonusScore += 100;
				this.bonusPopupValue = 100;
				this.bonusPopupY = (this.screenHeight - (sprite.getPixelY() - this.cameraY) << 8);
				this.bonusPopupTimer = 1000;
				if (GameState.getSetting(3) == 0) {
					this.soundPlayer.playEffect(-1, 1);
					return;
				}
			}
			break;
		case 11:
			// A coin cluster counts only over the middle three quarters of its box. It gives 600
			// points, logs event 6, and meets the goal on stage 2.
			if (overlaps(truckLeft, truckTop, truckW, truckH, left + w / 8, top + h / 8, w * 3 / 4, h * 3 / 4)) {
				sprite.active = false;
				showBonus(1, 600);
				this.bonusScore += 600;
				trimEventLog();
				this.eventLog[(this.eventWritePos++ & 0x7F)] = this.travelled;
				this.eventLog[(this.eventWritePos++ & 0x7F)] = 6;
				this.eventLog[(this.eventWritePos++ & 0x7F)] = index;
				this.eventLog[(this.eventWritePos & 0x7F)] = 0;
				if (GameState.getSetting(14) == 2)
					this.goalReached = true;
				if (GameState.getSetting(3) == 0) {
					this.soundPlayer.playEffect(-1, 1);
					return;
				}
			}
			break;
		case 12:
			// A ramp counts only over a third of its width, starting 10 pixels in.
			if (overlaps(truckLeft, truckTop, truckW, truckH, left + 10, top, w / 3, h)) {
				this.finishing = true;
				this.finishTimer = 0;
				this.finishTriggered = false;
				sprite.active = false;
				if (GameState.getSetting(14) == 10) {
					this.jumpedTwice = true;
					return;
				}
			}
			break;
		case 13:
		{
			int barrelW = this.barrelImage.getWidth();
			// The barrel's box uses the barrel image alone, while the sprite's width includes 50
			// extra pixels.
			if (overlaps(truckLeft, truckTop, truckW, truckH, sprite.getPixelX() - barrelW / 2, top, barrelW, h)) {
				sprite.active = false;
				sprite.accY = -1400;
				// The barrel then rides with the truck for 1500 ms; see hitTimer.
				this.hitTimer = 1500;
				this.flyingBarrel.active = true;
				showBonus(2, 700);
				this.bonusScore += 700;
				startSmoke();
				trimEventLog();
				this.eventLog[(this.eventWritePos++ & 0x7F)] = this.travelled;
				this.eventLog[(this.eventWritePos++ & 0x7F)] = 8;
				this.eventLog[(this.eventWritePos++ & 0x7F)] = index;
				this.eventLog[(this.eventWritePos & 0x7F)] = 0;
				if (GameState.getSetting(14) == 4) {
					this.goalReached = true;
				}
				if (GameState.getSetting(3) == 0) {
					this.soundPlayer.playEffect(-1, 1);
				}
				if (GameState.getSetting(14) == 10) {
					this.cleanLanding = true;
					return;
				}
			}
			break;
		}
		case 14:
			// Pillars use the same inner box, give 1000 points and log event 9.
			if (overlaps(truckLeft, truckTop, truckW, truckH, left + w / 8, top + h / 8, w * 3 / 4, h * 3 / 4)) {
				sprite.active = false;
				showBonus(5, 1000);
				this.bonusScore += 1000;
				sprite.timer = 0;
				trimEventLog();
				this.eventLog[(this.eventWritePos++ & 0x7F)] = this.travelled;
				this.eventLog[(this.eventWritePos++ & 0x7F)] = 9;
				this.eventLog[(this.eventWritePos++ & 0x7F)] = index;
				this.eventLog[(this.eventWritePos & 0x7F)] = 0;
				if (GameState.getSetting(14) == 9) {
					this.goalReached = true;
				}
				if (GameState.getSetting(3) == 0) {
					this.soundPlayer.playEffect(-1, 1);
					return;
				}
			}
			break;
		case 15:
			if (overlaps(truckLeft, truckTop, truckW, truckH, left, top, w, h)) {
				sprite.active = false;
				// A stop sign starts 1500 ms of wobble.
				this.wobbleTimer = 1500;
				showBonus(3, 800);
				this.bonusScore += 800;
				startSmoke();
				trimEventLog();
				this.eventLog[(this.eventWritePos++ & 0x7F)] = this.travelled;
				this.eventLog[(this.eventWritePos++ & 0x7F)] = 10;
				this.eventLog[(this.eventWritePos++ & 0x7F)] = index;
				this.eventLog[(this.eventWritePos & 0x7F)] = 0;
				if (GameState.getSetting(14) == 5) {
					this.goalReached = true;
				}
				if (GameState.getSetting(3) == 0) {
					this.soundPlayer.playEffect(-1, 1);
					return;
				}
			}
			break;
		case 16:
			if (overlaps(truckLeft, truckTop, truckW, truckH, left, top, w, h)) {
				// A spike hit pushes the truck forward by 204,800, which is 800 after the 8-bit
				// shift.
				this.truck.velX += 204800;
				sprite.velY = 0;
				sprite.accY = -1000;
				sprite.active = false;
				showBonus(4, 900);
				this.bonusScore += 900;
				startSmoke();
				trimEventLog();
				this.eventLog[(this.eventWritePos++ & 0x7F)] = this.travelled;
				this.eventLog[(this.eventWritePos++ & 0x7F)] = 11;
				this.eventLog[(this.eventWritePos++ & 0x7F)] = index;
				this.eventLog[(this.eventWritePos & 0x7F)] = 0;
				if (GameState.getSetting(14) == 6) {
					this.goalReached = true;
				}
				if (GameState.getSetting(3) == 0) {
					this.soundPlayer.playEffect(-1, 1);
					return;
				}
			}
			break;
		// In flight, the truck is placed on the left sign, between its first quarter and its
		// middle, at nine tenths of its height, and stops in state 5 for 600 points. In mode 5 the
		// sign only stops the truck, logs event 2 and sets airScore to 250.
		case 21:
			if (overlaps(truckLeft, truckTop, truckW, truckH, left, top, w, h)) {
				if (this.screenMode == 3) {
					recordReplaySample();
					int hitX = Math.max(Math.min(truckLeft, left + w / 2), left + w / 4);
					int hitY = h * 9 / 10;
					this.truck.setPixelPosition(hitX, hitY);
					endFlight(600, 5, true);
					if (GameState.getSetting(3) == 0)
						this.soundPlayer.playEffect(-1, 1);
				} else {
					startSmoke();
					this.truck.velX = 0;
					this.truck.velY = 0;
					this.truck.accX = 0;
					this.truck.accY = 0;
					this.airScore = 250;
					if (!this.replayMode) {
						trimEventLog();
						this.eventLog[(this.eventWritePos++ & 0x7F)] = this.travelled;
						this.eventLog[(this.eventWritePos++ & 0x7F)] = 2;
						this.eventLog[(this.eventWritePos & 0x7F)] = 0;
					}
					this.shakeTimer = 400;
					this.boostHeld = false;
					if (this.airScore == 0) {
						this.airScore += 600;
						this.bonusPopupValue = 600;
						this.bonusPopupY = (this.screenHeight - (this.truck.getPixelY() - this.cameraY) << 8);
						this.bonusPopupTimer = 1000;
					}
				}
				sprite.active = false;
				return;
			}
			break;
		case 22:
		{
			int spriteY = sprite.getPixelY();
			// Only the front half of the truck counts, and the sign's box starts at its y. The
			// truck is put 15 pixels before the sign and no higher than 10 pixels below its top.
			if (overlaps(truckLeft + truckW / 2, truckTop, truckW / 2, truckH, left, spriteY, w, h)) {
				recordReplaySample();
				int hitX = left - 15;
				if (this.truck.getPixelY() > spriteY + h - 10)
					this.truck.setPixelPosition(hitX, spriteY + h - 10);
				else {
					this.truck.setPixelPosition(hitX, this.truck.getPixelY());
				}
				sprite.active = false;
				endFlight(300, 6, true);
				if (GameState.getSetting(3) == 0)
					this.soundPlayer.playEffect(-1, 1);
				return;
			}
			break;
		}
		case 23:
		{
			int spriteY = sprite.getPixelY();
			if (overlaps(truckLeft + truckW / 2, truckTop, truckW / 2, truckH, left, spriteY - 12, w, h)) {
				recordReplaySample();
				int hitX = left;
				if (this.truck.getPixelY() > spriteY + h - 10)
					this.truck.setPixelPosition(hitX, spriteY + h - 10);
				else {
					this.truck.setPixelPosition(hitX, this.truck.getPixelY());
				}
				sprite.active = false;
				endFlight(500, 6, true);
				if (GameState.getSetting(14) == 7) {
					this.goalReached = true;
				}
				if (GameState.getSetting(3) == 0)
					this.soundPlayer.playEffect(-1, 1);
				return;
			}
			break;
		}
		// The strip is ten parts 19 pixels apart. Each part the truck touches sets its bit, 0 to
		// 9, in state, which drawScenery shows lit. The mask is logged as event 3.
		case 24:
			if (overlaps(truckLeft, truckTop, truckW, truckH, left, top, w, h)) {
				recordReplaySample();
				for (int part = 0; part < 10; part += 1) {
					if (overlaps(truckLeft, truckTop, truckW, truckH, left + part * 19, top, this.cargoStripImage.getWidth(), h))
					{
						sprite.state |= 1 << part;
					}
				}
				if ((!this.replayMode) && (sprite.active)) {
					trimEventLog();
					this.eventLog[(this.eventWritePos++ & 0x7F)] = this.travelled;
					this.eventLog[(this.eventWritePos++ & 0x7F)] = 3;
					this.eventLog[(this.eventWritePos++ & 0x7F)] = index;
					this.eventLog[(this.eventWritePos++ & 0x7F)] = sprite.state;
					this.eventLog[(this.eventWritePos & 0x7F)] = 0;
				}
				sprite.active = false;
				if ((GameState.getSetting(3) == 0) && (!this.replayMode)) {
					this.soundPlayer.playEffect(-1, 1);
				}
				return;
			}
			break;
		// The billboard is thrown up with the ground bounce formula applied to its top. The truck
		// loses half its speed and any climb, and the flight ends in state 8 for 400 points. Event
		// 5 logs the billboard's new speed.
		case 25:
			if (overlaps(truckLeft, truckTop, truckW, truckH, left, top, w, h)) {
				recordReplaySample();
				sprite.accY = -1400;
				int bounce = Math.max(this.truck.velX, -this.truck.velY);
				sprite.velY = (Math.min((4 + nextRandom(4) + top) * 51200, bounce) - this.truck.velY / 5);
				sprite.active = false;
				this.truck.velX /= 2;
				this.truck.velY = Math.min(this.truck.velY, 0);
				sprite.velX = ((nextRandom(10) + 5) * this.truck.velX / 8);
				endFlight(400, 8, false);
				if (!this.replayMode) {
					trimEventLog();
					this.eventLog[(this.eventWritePos++ & 0x7F)] = this.travelled;
					this.eventLog[(this.eventWritePos++ & 0x7F)] = 5;
					this.eventLog[(this.eventWritePos++ & 0x7F)] = index;
					this.eventLog[(this.eventWritePos++ & 0x7F)] = sprite.velX;
					this.eventLog[(this.eventWritePos++ & 0x7F)] = sprite.velY;
					this.eventLog[(this.eventWritePos & 0x7F)] = 0;
				}
				if (GameState.getSetting(14) == 3) {
					this.goalReached = true;
				}
				if (GameState.getSetting(3) == 0)
					this.soundPlayer.playEffect(-1, 1);
			}
			break;
		// In flight, the truck lands on the flag and both slide on at half speed with −500 drag,
		// in state 7 for 700 points. After the flight has ended, the flag is only knocked away and
		// the truck crashes into state 4. Event 4 logs the flag's speed and drag.
		case 26:
			if (overlaps(truckLeft, truckTop, truckW, truckH, left, top, w, h)) {
				if (this.screenMode == 3) {
					recordReplaySample();
					this.truck.velX = this.truck.velX / 2;
					this.truck.accX = -500;
					this.truck.velY = 0;
					this.truck.accY = 0;
					sprite.velX = this.truck.velX;
					sprite.accX = this.truck.accX;
					this.truck.setPixelPosition(left + sprite.width / 2 + 3, top + sprite.height + this.truck.height + 1);
					endFlight(700, 7, false);
					if (GameState.getSetting(3) == 0)
						this.soundPlayer.playEffect(-1, 1);
				} else {
					sprite.velX = (this.truck.velX * 3 / 5);
					sprite.accX = -300;
					this.truck.velX = (this.truck.velX * 2 / 5);
					this.truck.velY = Math.min(this.truck.velY, 0);
					this.truck.state = 4;
				}
				sprite.active = false;
				if (!this.replayMode) {
					trimEventLog();
					this.eventLog[(this.eventWritePos++ & 0x7F)] = this.travelled;
					this.eventLog[(this.eventWritePos++ & 0x7F)] = 4;
					this.eventLog[(this.eventWritePos++ & 0x7F)] = index;
					this.eventLog[(this.eventWritePos++ & 0x7F)] = sprite.velX;
					this.eventLog[(this.eventWritePos++ & 0x7F)] = sprite.accX;
					this.eventLog[(this.eventWritePos & 0x7F)] = 0;
					return;
				}
			}
			break;
		}
	}

	/**
	 * Strict rectangle overlap from left-top corners and sizes; touching edges do not count. Boxes
	 * at x 0 and 10, both 10 wide, do not overlap, while boxes at 0 and 9 do.
	 */
	private static boolean overlaps(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
		if ((ax <= bx - aw) || (ax >= bx + bw) || (ay <= by - ah) || (ay >= by + bh)) return false;
		return true;
	}

	/**
	 * Asks applySoundSetting to start the menu music on its next run.
	 */
	public static final void requestMenuMusic()
	{
		menuMusicRequested = true;
	}

	/**
	 * Applies the sound setting, where 0 means on. It starts the looping menu music when sound is
	 * on, the app is shown, state 8 is 1, and either sound was off before or menu music was
	 * requested.
	 */
	protected final void applySoundSetting()
	{
		int soundSetting = GameState.getSetting(3);
		boolean wasOn = this.soundOn;
		this.soundOn = (soundSetting == 0);
		this.soundPlayer.setEnabled(this.soundOn);
		if ((wasOn && !menuMusicRequested) || (!this.shown) || (!this.soundOn) || (GameState.getState(8) != 1)) {
			if (!exitPending) {
				return;
			}
		} else {
			this.soundPlayer.play(80, -1);
			menuMusicRequested = false;
		}
	}

	/**
	 * Builds the stage menu. Item 0 opens the cargo screen and items 1 to 12 are the stages;
	 * stages past bestCareerLevel are locked in style 2, and stages with full points get the rank
	 * icon. loadProgressMax of 14 matches two steps plus one per stage, and screenMode is 0
	 * meanwhile so the steps count.
	 */
	private void showCareerMenu() {
		this.soundPlayer.stop();
		int mode = this.screenMode;
		this.screenMode = 0;
		startLoading(0);
		this.loadProgressMax = 14;
		if (this.rankImage == null)
			this.rankImage = ResourceLoader.loadImage(60);
		this.scriptScene.open(0, 13, new Command[0]);
		Dialog.createMenu(13, null, ResourceLoader.getText(30), 0, 0, 0, -1, -1, null);
		this.menuLocked = new boolean[13];
		advanceLoad();
		advanceLoad();
		this.menuLocked[0] = false;
		for (int k = 0; k < 12; k += 1) {
			int style = 0;
			this.menuLocked[(k + 1)] = false;
			if (k > this.bestCareerLevel) {
				style = 2;
				this.menuLocked[(k + 1)] = true;
			}
			Image icon = null;
			if (k == 0) {
				Dialog.setItem(0, null, ResourceLoader.getText(77), 0);
			}
			if (this.careerScores[k] == cargoMaxLoad[k] + 3) {
				icon = this.rankImage;
			}
			Dialog.setItem(k + 1, icon, ResourceLoader.getText(cargoNameIds[k]), style);
			ResourceLoader.closeStreams();
			advanceLoad();
		}

		this.requestedMode = 8;
		GameState.setScreen(14);
		this.canvas.setSoftKey(this.selectCommand, null);
		this.canvas.setSoftKey(this.backCommand, null);
		this.screenMode = mode;
		Dialog.scroll(0);
		GameState.setState(8, 1);
	}

	/**
	 * Opens a result panel in mode 8. Menu 1 shows the career score breakdown and the target, 2
	 * stores and shows a challenge attempt, and 3 lists the attempts best first along with the
	 * best one. With single-attempt play, 3 goes straight to the attempt menu.
	 */
	private void showResults(int menu) {
		if (menu == 1) {
			this.menuState = 2;
			this.scriptScene.open(1, 0, null);
			Dialog.createPanel(null, ResourceLoader.getText(42), 1, 0, 0, -1, -1, null);
			this.totalScore = (this.distanceScore + this.bonusScore + this.airScore);
			int target = cargoTargets[GameState.getSetting(14)];
			String scores = ResourceLoader.getFormattedText(98,
					new String[] { String.valueOf(this.distanceScore), String.valueOf(this.bonusScore), String.valueOf(this.airScore), String.valueOf(this.totalScore) });
			String[] args = { String.valueOf(target) };
			Dialog.setText(scores + "\\n\\n" + ResourceLoader.getFormattedText(99, args));
			GameState.setScreen(17);
		}
		if (menu == 2) {
			this.menuState = 3;
			this.scriptScene.open(1, 0, null);
			Dialog.createPanel(null, ResourceLoader.getText(42), 1, 0, 0, -1, -1, null);
			this.totalScore = (this.distanceScore + this.bonusScore + this.airScore);
			// Only the first four attempts are stored; a later attempt is shown but not kept.
			if (this.attemptNumber < 4) {
				this.attemptScores[this.attemptNumber] = this.totalScore;
				if (this.totalScore > this.bestScore) {
					this.bestScore = this.totalScore;
					this.bestAttempt = this.attemptNumber;
				}
			}
			Dialog.setText(ResourceLoader.getFormattedText(98,
					new String[] { String.valueOf(this.distanceScore),
							String.valueOf(this.bonusScore),
							String.valueOf(this.airScore),
							String.valueOf(this.totalScore) }));
			GameState.setScreen(22);
		}
		if (menu == 3)
		{
			if (GameState.getSetting(15) == 1) {
				showResultMenu(2);
				return;
			}
			this.scriptScene.open(1, 0, null);
			Dialog.createPanel(null, ResourceLoader.getText(47), 1, 0, 0, -1, -1, null);
			// order attempts by score, best first
			int[] order = { 0, 1, 2, 3 };
			// Compares each attempt with every one placed before it and swaps whenever it scores
			// higher. This leaves the first setting-15 entries in descending order of score.
			for (int i = 1; i < GameState.getSetting(15); i += 1)
				for (int m = 0; m < i; m += 1)
					if (this.attemptScores[order[i]] > this.attemptScores[order[m]]) {
						order[i] ^= order[m];
						order[m] ^= order[i];
						order[i] ^= order[m];
					}
			String text = ResourceLoader.getText(131).toUpperCase() + "\\n";
			for (int i = 0; i < GameState.getSetting(15); i += 1) {
				if (i != 0) {
					text = text + "\\n";
				}
				int attempt = order[i];
				int score = this.attemptScores[attempt];
				String[] args = { String.valueOf(attempt + 1), String.valueOf(score) };
				text = text + ResourceLoader.getFormattedText(121, args);
			}
			String[] bestArgs = { String.valueOf(this.bestAttempt + 1),
					String.valueOf(this.bestScore) };
			Dialog.setText(text + "\\n\\n" + ResourceLoader.getFormattedText(122, bestArgs));
			GameState.setScreen(23);
		}
		this.requestedMode = 8;
		this.canvas.setSoftKey(this.okCommand, null);
		this.canvas.setSoftKey(this.pauseCommand, null);
	}

	/**
	 * Builds the menu after a result; a new record first diverts to the cargo screen. Menu 1 is
	 * the career menu: next stage (locked while it is the newest unlocked), retry, replay, cargo
	 * and career menu, with no next item after the last stage. Menus 2 and 3 are the two-item
	 * challenge menus, and in menu 3 the first item's text changes once every attempt is used.
	 */
	private void showResultMenu(int menu) {
		this.menuState = 0;
		if (this.newRecord) {
			openCargoInfo(3);
			this.newRecord = false;
			return;
		}
		if (menu == 1) {
			boolean hasNext = true;
			if (GameState.getSetting(14) == 11) {
				hasNext = false;
			}
			int itemCount = hasNext ? 5 : 4;
			Dialog.createMenu(itemCount, null, ResourceLoader.getText(43), 0, 0, 0, -1, -1, null);
			this.menuLocked = new boolean[itemCount];
			this.scriptScene.open(0, itemCount, new Command[] { this.selectCommand, this.pauseCommand });
			int item = 0;
			if (hasNext) {
				int style = 0;
				if (GameState.getSetting(14) == this.bestCareerLevel) {
					style = 2;
					this.menuLocked[0] = true;
				}
				item++;
				Dialog.setItem(0, null, ResourceLoader.getText(78), style);
				if (!this.nextUnlocked) {
					// If the next stage did not just unlock, the cursor starts on retry.
					GameState.selectedIndex = 1;
					Dialog.scroll(0);
				}
			}
			Dialog.setItem(item++, null, ResourceLoader.getText(79), 0);
			Dialog.setItem(item++, null, ResourceLoader.getText(80), 0);
			Dialog.setItem(item++, null, ResourceLoader.getText(76), 0);
			Dialog.setItem(item, null, ResourceLoader.getText(81), 0);
			this.requestedMode = 8;
			GameState.setScreen(18);
		}
		else if (menu == 2) {
			Dialog.createMenu(2, null, ResourceLoader.getText(43), 0, 0, 0, -1, -1, null);
			this.scriptScene.open(0, 2, new Command[] { this.selectCommand, this.pauseCommand });
			this.menuLocked = new boolean[2];
			Dialog.setItem(0, null, ResourceLoader.getText(79), 0);
			Dialog.setItem(1, null, ResourceLoader.getText(80), 0);
			this.requestedMode = 8;
			GameState.setScreen(24);
		} else if (menu == 3) {
			Dialog.createMenu(2, null, ResourceLoader.getText(43), 0, 0, 0, -1, -1, null);
			this.scriptScene.open(0, 2, new Command[] { this.selectCommand, this.pauseCommand });
			this.menuLocked = new boolean[2];
			int textId = 82;
			if (this.attemptNumber >= GameState.getSetting(15)) {
				textId = 125;
			}
			Dialog.setItem(0, null, ResourceLoader.getText(textId), 0);
			Dialog.setItem(1, null, ResourceLoader.getText(80), 0);
			this.requestedMode = 8;
			GameState.setScreen(24);
		} else {
			this.canvas.setSoftKey(this.selectCommand, null);
			this.canvas.setSoftKey(this.pauseCommand, null);
		}
		this.replayMode = false;
	}

	/**
	 * Queues the cargo screen through mode 6 and remembers the caller: 1 for the career menu, and
	 * 2 and 3 for the results, where 3 is the new-record case.
	 */
	private void openCargoInfo(int menu) {
		this.menuState = 0;
		this.screenMode = -1;
		this.requestedMode = 6;
		if (menu == 1) {
			GameState.setScreen(15);
			this.menuRequest = menu;
		}
		if (menu == 2) {
			GameState.setScreen(19);
			this.menuRequest = menu;
		}
		if (menu == 3) {
			GameState.setScreen(19);
			this.menuRequest = menu;
		}
	}

	/**
	 * After the career results, shows the all-stages-cleared panel once, then the perfect-career
	 * panel once, then the results menu. The shown flags keep either panel from repeating.
	 */
	private void checkCareerEnd() {
		clearSoftKeys();
		this.menuState = 0;
		if ((this.bestCareerLevel == 12) && (!this.careerEndShown)) {
			this.careerEndShown = true;
			this.scriptScene.open(1, 0, new Command[] { this.okCommand });
			Dialog.createPanel(null, ResourceLoader.getText(44), 1, 0, 0, -1, -1, null);
			Dialog.setText(ResourceLoader.getText(48));
			this.requestedMode = 8;
			GameState.setScreen(20);
			this.canvas.setSoftKey(this.okCommand, null);
			this.levelMusic = -1;
			if (GameState.getSetting(3) == 0) {
				this.soundPlayer.stop();
				this.soundPlayer.play(81, 1);
			}
			this.pendingDialog = false;
			return;
		}
		checkPerfectCareer();
	}

	private void checkPerfectCareer() {
		if ((totalCareerScore() == 100) && (!this.perfectCareerShown)) {
			this.perfectCareerShown = true;
			this.scriptScene.open(1, 0, new Command[] { this.okCommand });
			Dialog.createPanel(null, ResourceLoader.getText(45), 1, 0, 0, -1, -1, null);
			Dialog.setText(ResourceLoader.getText(49));
			this.requestedMode = 8;
			GameState.setScreen(21);
			this.canvas.setSoftKey(this.okCommand, null);
			this.levelMusic = -1;
			if (GameState.getSetting(3) == 0) {
				this.soundPlayer.stop();
				this.soundPlayer.play(81, 1);
			}
			this.pendingDialog = false;
			return;
		}
		showResultMenu(1);
	}

	/**
	 * Runs when GameState reaches a new screen. It creates the commands, restores the saved dialog
	 * when setting 12 is 3 (loading the game images if needed), then acts on the screen.
	 */
	public final void onIdle() {
		createCommands();
		this.pendingAction = 0;
		if (GameState.getSetting(12) == 3) {
			if (Dialog.hasSavedArea) {
				Dialog.setTextArea(Dialog.savedX, Dialog.savedY, Dialog.savedWidth, Dialog.savedHeight, Dialog.savedColor, Dialog.savedStyle, Dialog.savedExtra);
				Dialog.setText(Dialog.savedText);
			} else {
				Dialog.close();
			}
			if (!this.gameImagesLoaded) {
				startLoading(5);
				int mode = this.screenMode;
				this.screenMode = 0;
				loadGameImages();
				this.screenMode = mode;
			}
		}
		switch (GameState.getScreen()) {
		// Screens 4 and 11 leave for the menus at the next applyPending; screen 11 first wipes the
		// career.
		case 4:
			this.menuMusic = false;
			this.screenMode = -1;
			this.requestedMode = -1;
			this.pendingAction = 1;
			return;
		case 11:
			resetCareer();
			this.menuMusic = false;
			this.screenMode = -1;
			this.requestedMode = -1;
			this.pendingAction = 1;
			return;
		// Screen 14 makes update build the career menu through mode 13.
		case 14:
			this.requestedMode = 13;
			this.screenMode = -1;
			return;
		case 16:
			// On the play screen, setting 12 value 3 resumes with the pause key and level music, 5
			// saves and restarts the stage, and 6 restarts the challenge from the first attempt.
			switch (GameState.getSetting(12)) {
			case 3:
				this.canvas.setSoftKey(this.pauseCommand, this.backIcon);
				if ((this.shown) && (GameState.getSetting(3) == 0))
					this.soundPlayer.play(this.levelMusic, -1);
				return;
			case 5:
				this.soundPlayer.stop();
				this.loadComplete = true;
				this.screenMode = -1;
				this.requestedMode = 0;
				this.sceneReady = false;
				saveCareer();
				GameState.setSetting(9, 0);
				return;
			case 6:
				this.loadComplete = true;
				this.screenMode = -1;
				this.requestedMode = 0;
				this.sceneReady = false;
				this.bestScore = 0;
				this.attemptNumber = 0;
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Runs the action queued by onIdle, handleNavigation or onCommand, then clears it. Action 1
	 * loads scene target 1 and frees the course, 2 loads target 2 and asks for menu music unless
	 * the career menu is showing, and 3 calls GameState.performAction(2).
	 */
	public final void applyPending() {
		switch (this.pendingAction) {
		case 1:
			clearSoftKeys();
			this.scriptScene.loadTarget(1);
			if (GameState.getSetting(3) == 0) {
				if (this.menuMusic)
					this.soundPlayer.stop();
				this.menuMusic = true;
			}
			this.obstacles = null;
			this.scenery = null;
			System.gc();
			break;
		case 2:
			if (GameState.getScreen() != 14)
				menuMusicRequested = true;
			clearSoftKeys();
			this.scriptScene.loadTarget(2);
			if (GameState.getSetting(3) == 0)
				this.soundPlayer.stop();
			break;
		case 3:
			GameState.performAction(2);
		}

		this.pendingAction = 0;
	}

	/**
	 * Draws the running mode. Loading modes draw a progress bar. Flight modes draw the sky,
	 * background sprites, truck, crane, foreground sprites and status bar, plus the popup box, the
	 * mode 11 message or the replay frame. Mode 7 draws the cargo screen, and modes 8 to 10 and 14
	 * draw dialogs and text.
	 */
	public final void render(Graphics g, boolean full)
	{
		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		switch (this.screenMode) {
		case 0:
		case 6:
		{
			if ((this.loadProgressMax == 0) || (!this.loadComplete)) {
				return;
			}
			g.setColor(7169638);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			// Bar width is the completed share of screenWidth − 16, so 5 of 10 steps on a
			// 176-pixel screen gives 80.
			int barWidth = this.loadProgressNow * (this.screenWidth - 14 - 2) / this.loadProgressMax;
			g.setColor(16777215);
			g.drawRect(7, this.screenHeight - 7 - 4, this.screenWidth - 14 - 1, 4);
			g.setColor(16771910);
			g.fillRect(8, this.screenHeight - 7 - 3, barWidth, 3);
			return;
		}
		case 1:
		case 3:
		case 4:
		case 5:
		case 11:
			// Nothing is drawn until the images and the course are ready.
			if ((!this.gameImagesLoaded) || (!this.sceneReady) || (!this.loadComplete)) {
				return;
			}

			if ((this.screenMode == 4) && (this.resultState == 1)) {
				g.setColor(16777215);
				g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			} else {
				if (this.shakeTimer > 0) {
					// Shake moves the picture by −2, 0 or 2 pixels on each axis.
					g.translate((nextRandom(3) - 1) * 2, (nextRandom(3) - 1) * 2);
				}

				drawSky(g);
				drawObstacles(g, true);
				drawScenery(g, true);
				drawTruck(g);
				// The crane is drawn only while the camera is still near the start.
				if (this.cameraX < 60) {
					drawCrane(g);
				}
				drawObstacles(g, false);
				drawScenery(g, false);
				if (!this.replayMode)
					drawStatusBar(g);
			}
			if (this.screenMode == 4) {
				if ((this.resultState == 2) || (this.resultState == 3)) {
					// The 51×56 box is centred, with its top 56 pixels above four fifths of the
					// height but never above 15, and the bonus points drawn over it.
					int boxX = (this.screenWidth - 51) / 2;
					int boxY = this.screenHeight * 4 / 5 - 56;
					if (boxY < 15)
						boxY = 15;
					g.setColor(16777215);
					g.fillRect(boxX + 1, boxY + 1, 49, 54);
					g.setColor(6579300);
					g.drawRect(boxX, boxY, 50, 55);
					Image icon = this.cargoImages[this.resultCargo];
					if (icon == null) {
						icon = this.cargoImages[0];
					}
					if (icon != null) {
						int offset = (51 - icon.getWidth()) / 2;
						g.drawImage(icon, boxX + offset, boxY + offset, Graphics.TOP | Graphics.LEFT);
					}
					drawNumber(g, this.resultScore, this.screenWidth / 2, boxY - 1, Graphics.BOTTOM | Graphics.HCENTER);
				}
				// Records that a frame of the current popup state has been shown, which update
				// waits for.
				this.resultReady = true;
			}

			if (this.screenMode == 11) {
				GameState.redrawBackground = true;
				Dialog.scroll(0);
				Dialog.paint(g);
			}
			if (this.replayMode) {
				drawHud(g);
				return;
			}
			break;
		case 7:
		{
			g.setColor(7169638);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			if (this.cargoPage == 0) {
				String[] lines = this.cargoTexts[this.cargoIndex];
				g.setColor(16777215);
				g.setFont(this.smallFont);
				// Summary pages are centred in the area between the arrows.
				int y = 23 + (this.pageAreaHeight - lines.length * this.smallFont.getHeight()) / 2;
				int centerX = this.screenWidth / 2;
				for (int k = 0; k < lines.length; k += 1) {
					g.drawString(lines[k], centerX, y, Graphics.TOP | Graphics.HCENTER);
					y += this.smallFont.getHeight();
				}
			} else {
				// A cargo page shows entries from one past the previous page's last entry up to
				// this page's last entry.
				int y = 23 + (this.pageAreaHeight - this.pageHeight[this.cargoIndex]) / 2;
				int first = 0;
				if (this.cargoIndex > 0) {
					first = this.pageStart[(this.cargoIndex - 1)] + 1;
				}
				int last = this.pageStart[this.cargoIndex];
				for (int k = first; k <= last; k += 1) {
					boolean unlocked;
					String[] lines;
					if (unlocked = this.cargoUnlocked[k]) {
						lines = this.cargoDetails[k];
					} else {
						lines = this.defaultDetails;
					}
					int boxWidth = this.screenWidth - 14;
					int iconWidth = this.cargoImages[0].getWidth();
					int iconHeight = this.cargoImages[0].getHeight();
					// Uses the same height formula as the packing in update, so the boxes fill the
					// page as planned.
					int boxHeight = Math.max(iconHeight + 7, 10 + this.smallFont.getHeight() * lines.length);
					g.setColor(16777215);
					g.drawRoundRect(7, y, boxWidth - 1,
							boxHeight - 1, 2, 2);
					g.fillRect(8, y + 1, iconWidth + 3,
							boxHeight - 2);
					if (unlocked) {
						Image icon;
						if ((icon = this.cargoImages[k]) == null) {
							icon = this.cargoImages[0];
						}
						g.drawImage(icon, 9,
								y + 2, Graphics.TOP | Graphics.LEFT);
					} else {
						g.setColor(9868950);
						g.fillRect(9, y + 2, iconWidth,
								iconHeight);
						g.setColor(0);
						g.setFont(this.bigFont);
						g.drawString(this.emptyCargoText,
								9 + iconWidth / 2, y + 2
										+ (iconHeight - this.bigFont.getHeight()) / 2,
								Graphics.TOP | Graphics.HCENTER);
					}
					g.setColor(11291207);
					int textOffset = iconWidth + 4;
					g.fillRect(
							7 + textOffset,
							y + 1,
							boxWidth - textOffset - 1,
							boxHeight - 2);
					g.setColor(16777215);
					g.setFont(this.smallFont);
					int textY = y + 1 + 5;
					for (int line = 0; line < lines.length; line += 1) {
						g.drawString(lines[line],
								7 + textOffset + 7, textY, Graphics.TOP | Graphics.LEFT);
						textY += this.smallFont.getHeight();
					}
					y += boxHeight + 5;
				}
			}

			// Both arrows come from one image. The top arrow shows its upper 18 rows, and the
			// bottom arrow draws the image 18 pixels higher inside an 18×18 clip to show the lower
			// rows.
			if (this.canPageBack) {
				int arrowX = this.screenWidth / 2 - 9;
				g.setClip(arrowX, 5, 18, 18);
				g.drawImage(this.arrowImage, arrowX, 5, Graphics.TOP | Graphics.LEFT);
			}

			if (this.canPageForward) {
				int arrowX = this.screenWidth / 2 - 9;
				int arrowY = this.screenHeight - 23;
				g.setClip(arrowX, arrowY, 18, 18);
				g.drawImage(this.arrowImage, arrowX, arrowY - 18, Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(0, 0, this.screenWidth, this.screenHeight);
			return;
		}
		case 8:
			g.setColor(7169638);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			GameState.redrawBackground = true;
			Dialog.paint(g);
			if (this.pendingDialog) {
				Image image = null;
				if (GameState.getScreen() == 20)
					image = this.careerEndImage;
				else if (GameState.getScreen() == 21)
					image = this.perfectCareerImage;
				if (image != null) {
					g.drawImage(image, this.screenWidth / 2, this.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				return;
			}
			break;
		case 9:
			drawSky(g);
			drawCrane(g);
			GameState.redrawBackground = true;
			Dialog.scroll(0);
			Dialog.paint(g);
			return;
		case 10:
			drawSky(g);
			GameState.redrawBackground = true;
			Dialog.scroll(0);
			Dialog.paint(g);
			if (this.endImage != null) {
				int imageY = this.screenHeight - 75;
				g.drawImage(this.endImage, 15, imageY, Graphics.BOTTOM | Graphics.LEFT);
				return;
			}
			break;
		case 14:
		{
			g.setColor(7169638);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			g.setColor(16777215);
			g.setFont(this.smallFont);
			int y = 15;
			for (int i = 0; i < this.helpLines[this.helpPage].length; i++) {
				g.drawString(this.helpLines[this.helpPage][i], this.screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
				y += this.smallFont.getHeight();
			}
			if (this.helpSecondPage) {
				int secondY = y + this.smallFont.getHeight();
				for (int i = 0; i < this.helpSecondLines[this.helpPage].length; i++) {
					g.drawString(this.helpSecondLines[this.helpPage][i], this.screenWidth / 2, secondY, Graphics.TOP | Graphics.HCENTER);
					secondY += this.smallFont.getHeight();
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Draws the sky as 4-pixel bands going up from the horizon: 48 bands fade from the first
	 * colour to the second, 48 more fade to the third, and anything higher is filled with the
	 * third. Clouds sit on the horizon, the road scrolls at a seventh of the camera's speed, and
	 * the ground scrolls at full speed.
	 */
	private void drawSky(Graphics g) {
		int groundY = this.screenHeight + this.cameraY;
		int roadY = groundY - this.groundImage.getHeight();
		int horizonY = roadY;
		if (this.roadImage != null) {
			horizonY -= this.roadImage.getHeight();
		}
		int topColor = (this.skyTopColor[0] << 16) + (this.skyTopColor[1] << 8) + this.skyTopColor[2];
		// per-channel colour steps over 48 bands of 4 pixels
		int topStep = ((this.skyTopColor[0] - this.skyMidColor[0]) / 48 << 16) + ((this.skyTopColor[1] - this.skyMidColor[1]) / 48 << 8) + (this.skyTopColor[2] - this.skyMidColor[2]) / 48;
		// Bands below the bottom of the screen are skipped, and the colour is advanced to match. A
		// horizon at 300 on a 208-pixel screen skips 92 pixels, or 23 bands.
		int prevPos = (horizonY - this.screenHeight) / 4 * 4;
		int drawnPos = 0;
		if (0 < prevPos) {
			drawnPos = prevPos;
			topColor -= topStep * (prevPos / 4);
		}
		for (; (drawnPos < 192) && (horizonY - drawnPos > 0); drawnPos += 4) {
			int y = horizonY - drawnPos;
			g.setColor(topColor);
			g.fillRect(0, y - 4, this.screenWidth, 4);
			topColor -= topStep;
		}

		int midColor = (this.skyMidColor[0] << 16) + (this.skyMidColor[1] << 8) + this.skyMidColor[2];
		int midStep = ((this.skyMidColor[0] - this.skyBottomColor[0]) / 48 << 16) + ((this.skyMidColor[1] - this.skyBottomColor[1]) / 48 << 8) + (this.skyMidColor[2] - this.skyBottomColor[2]) / 48;
		int midPos = 192;
		if (192 < prevPos) {
			midPos = prevPos;
			midColor -= midStep * ((prevPos - 192) / 4);
		}
		for (; (midPos < 384) && (horizonY - midPos > 0); midPos += 4) {
			int y = horizonY - midPos;
			g.setColor(midColor);
			g.fillRect(0, y - 4, this.screenWidth, 4);
			midColor -= midStep;
		}
		int bottomHeight;
		if ((bottomHeight = horizonY - 384) > 0) {
			g.setColor(this.skyBottomColor[0], this.skyBottomColor[1],
					this.skyBottomColor[2]);
			g.fillRect(0, 0, this.screenWidth, bottomHeight);
		}

		int roadW = this.roadImage != null ? this.roadImage.getWidth() : 2;
		int groundW = this.groundImage.getWidth();
		int cloudX = 0;
		// Tile offsets take the camera position modulo the tile width, so tiling starts at most
		// one tile left of the screen.
		int roadOffset = -(this.cameraX / 7 % roadW);
		int groundOffset = -(this.cameraX % groundW);

		if (this.cloudImage != null) {
			for (; cloudX < this.screenWidth; cloudX += this.cloudImage.getWidth()) {
				g.drawImage(this.cloudImage, cloudX, horizonY, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(this.cloudImageAlt, cloudX + 47, horizonY
						- this.cloudImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		if (this.roadImage != null) {
			for (; roadOffset < this.screenWidth; roadOffset += roadW) {
				g.drawImage(this.roadImage, roadOffset, roadY, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		for (; groundOffset < this.screenWidth; groundOffset += groundW)
			g.drawImage(this.groundImage, groundOffset, groundY, Graphics.BOTTOM | Graphics.LEFT);
	}

	/**
	 * Picks the truck image from its state and, in flight, from the slope 100·velY/velX. Above 200
	 * gives frame 0, the steepest climb, and below −200 gives frame 6; velY at half of velX gives
	 * 50 and frame 2. It then draws the clipped images for states 5 and 6, the puffs, the dust and
	 * the sparks.
	 */
	private void drawTruck(Graphics g)
	{
		int truckX = this.truck.getPixelX();
		int truckY = this.screenHeight - this.truck.getPixelY();
		int slope = 0;
		if (this.truck.velX != 0)
			slope = 100 * this.truck.velY / this.truck.velX;
		int frame;
		if (slope > 200)
			frame = 0;
		else if (slope > 60)
			frame = 1;
		else if (slope > 30)
			frame = 2;
		else if (slope > -10)
			frame = 3;
		else if (slope > -60)
			frame = 4;
		else if (slope > -200)
			frame = 5;
		else
			frame = 6;
		Image image = null;
		if ((this.truck.state == 1) || (this.truck.state == 2)) {
			image = this.truckFrames[frame];
			if ((this.truck.state == 1) && (this.truckWheelFrames[0] != null))
				image = this.truckWheelFrames[frame];
		}
		if (this.truck.state == 3)
			image = this.idleTruckImage;
		else if (this.truck.state == 4)
			image = this.truckSmokeImage;
		else if (this.truck.state == 8) {
			image = this.truckSmokeImage;
			// The crashed truck alternates between two images every 300 ms.
			if ((this.truck.timer / 300 & 0x1) == 0)
				image = this.truckCrashImage;
		} else if (this.truck.state == 7) {
			image = this.truckSmokeImage;
		}
		if (image != null) {
			g.drawImage(image, truckX - this.cameraX, truckY + this.cameraY, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (this.truck.state == 5) {
			Image smoke = this.truckSmokeImage;
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			int drawX = truckX - this.cameraX + 4;
			int drawY = truckY + this.cameraY;
			// The clip cuts off the lowest 16 rows of the image.
			g.setClip(drawX - smoke.getWidth() / 2, drawY - smoke.getHeight() / 2, smoke.getWidth(), smoke.getHeight() - 16);
			g.drawImage(smoke, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		if (this.truck.state == 6) {
			Image body;
			if (((this.truck.timer / 200 & 0x1) == 0) && (this.truckWheelFrames[0] != null)) {
				body = this.truckWheelFrames[4];
			} else {
				body = this.truckFrames[4];
			}
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipWidth = g.getClipWidth();
			int clipHeight = g.getClipHeight();
			int drawX = truckX - this.cameraX;
			int drawY = truckY + this.cameraY;
			g.setClip(drawX - body.getWidth() / 2, drawY - body.getHeight() / 2, body.getWidth(), body.getHeight());
			g.drawImage(this.wheelSpinImage, drawX + 9, drawY, Graphics.HCENTER | Graphics.VCENTER);
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			g.drawImage(this.wheelHubImage, drawX + 17 + 8, drawY, Graphics.HCENTER | Graphics.VCENTER);
		}
		int anyEffect = 0;
		for (int i = 0; i < 10; i += 1) {
			if (this.effectTimer[i] > 0) {
				// A puff's image depends on which third of its last second it is in: 667 to 999
				// smoke, 334 to 666 fire, 0 to 333 smoke again, swapped for the other pair while
				// finishing. A timer of 1000 or more draws nothing.
				int phase = this.effectTimer[i] * 3 / 1000;
				Image effect = null;
				if (phase == 1) {
					if (!this.finishing)
						effect = this.fireImage;
					else
						effect = this.smokeAltImage;
				} else if ((phase == 0) || (phase == 2)) {
					if (!this.finishing)
						effect = this.smokeImage;
					else
						effect = this.fireAltImage;
				}
				if (effect != null) {
					g.drawImage(effect, this.effectX[i] - this.cameraX, this.screenHeight - (this.effectY[i] >> 10) + this.cameraY, Graphics.HCENTER | Graphics.VCENTER);
				}
				anyEffect = 1;
			}
		}
		if ((anyEffect != 0) && (!this.finishing)) {
			for (int i = 0; i < this.dustCount; i += 1) {
				int dustX = this.truck.getPixelX() + this.truck.width / 2 + nextRandom(21) - 10;
				int dustY = this.truck.getPixelY() + nextRandom(21) - 10;
				int drawX = dustX - this.cameraX;
				int drawY = this.screenHeight - dustY + this.cameraY;
				g.drawImage(this.dustImage, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		for (int i = 0; i < 5; i += 1)
			if (this.sparks[i].active) {
				int drawX = this.sparks[i].getPixelX() - this.cameraX;
				int drawY = this.screenHeight - this.sparks[i].getPixelY() + this.cameraY;
				g.drawImage(this.dustImage, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
			}
	}

	/**
	 * Draws one layer of the visible obstacles from last to first, then the camera target's lines
	 * and the flying barrel, converting world y, which points up, to screen y.
	 */
	private void drawObstacles(Graphics g, boolean background)
	{
		if ((this.finishing) && (!background)) {
			int savedSeed = this.randomSeed;
			if (this.screenMode == 4)
				this.randomSeed = this.truck.y;
			if (this.screenMode == 4) {
				this.randomSeed = savedSeed;
			}
		}
		for (int i = this.lastVisibleObstacle - 1; i >= this.firstVisibleObstacle; i -= 1) {
			Sprite spr;
			if ((spr = this.obstacles[i]).background == background)
			{
				int drawX = spr.getPixelX() - this.cameraX;
				int drawY = this.screenHeight - spr.getPixelY() + this.cameraY;
				int type = spr.type;
				int timer = spr.timer;
				Image image = null;
				switch (type) {
				case 2:
					image = this.smallBumpImage;
					break;
				case 3:
					image = (timer / 400 & 0x1) == 0 ? this.coinImage : this.coinAltImage;
					if (spr.accY != 0)
						image = this.coinSpinImage;
					break;
				case 11:
				{
					drawX -= this.coinImage.getWidth();
					drawY -= this.coinImage.getHeight();
					// Each coin in a cluster bobs by |50000 − t·k mod 100000|·height/25000,
					// between 0 and twice the coin height. k is 13, 15 and 17 for the three coins,
					// so they move out of step.
					int bob1 = Math.abs(50000 - (timer & 0xFFFFFF) * 13 % 100000) * this.coinImage.getHeight() * 1000 / 1000 / 25000;
					int bob2 = Math.abs(50000 - (timer & 0xFFFFFF) * 15 % 100000) * this.coinImage.getHeight() * 1000 / 1000 / 25000;
					int bob3 = Math.abs(50000 - (timer & 0xFFFFFF) * 17 % 100000) * this.coinImage.getHeight() * 1000 / 1000 / 25000;
					Image coin1 = (timer / 400 & 0x1) == 0 ? this.coinImage : this.coinAltImage;
					Image coin2 = (timer / 450 & 0x1) == 0 ? this.coinImage : this.coinAltImage;
					Image coin3 = (timer / 490 & 0x1) == 0 ? this.coinImage : this.coinAltImage;
					g.drawImage(coin1, drawX, drawY + bob1, Graphics.LEFT | Graphics.VCENTER);
					g.drawImage(coin2, drawX + this.coinImage.getWidth() / 2, drawY + bob2, Graphics.LEFT | Graphics.VCENTER);
					g.drawImage(coin3, drawX + this.coinImage.getWidth(), drawY + bob3, Graphics.LEFT | Graphics.VCENTER);
					break;
				}
				case 12:
					image = this.rampImage;
					break;
				case 13:
					if (spr.active) {
						image = this.barrelImage;
					}
					break;
				case 14:
					image = this.pillarImage;
					if (this.anchorImage != null) {
						int anchorY = drawY - spr.height / 2 - this.anchorImage.getHeight() + 2;
						g.drawImage(this.anchorImage, drawX, anchorY, Graphics.BOTTOM | Graphics.HCENTER);
						int leftX = drawX - this.anchorImage.getWidth() / 2 + 1;
						int middleX = drawX;
						int rightX = drawX + this.anchorImage.getWidth() / 2 - 1;
						g.setColor(6246207);
						// The pillar swings up to a quarter of its width to either side under its
						// anchor, hung from it by three lines.
						drawX += (Math.abs(5000 - (timer & 0xFFFFFF) * 7 % 10000) - 2500) * image.getWidth() / 10000;
						g.drawLine(leftX, anchorY, drawX, drawY + spr.height / 2);
						g.drawLine(middleX, anchorY, drawX, drawY + spr.height / 2);
						g.drawLine(rightX, anchorY, drawX, drawY + spr.height / 2);
					}
					// A pillar that has been hit is drawn off screen.
					if (!spr.active) {
						drawY = -999;
					}
					break;
				case 15:
					image = this.stopSignImage;
					break;
				case 16:
					image = this.spikeImage;
					if (spr.active) {
						int leftX = drawX - this.spikeImage.getWidth() / 2 + 14;
						int rightX = leftX + 4;
						int lineY = drawY - this.spikeImage.getHeight() / 2 + 1;
						// The spike lines grow and shrink between 0 and 12 pixels over a 500-unit
						// cycle of the timer.
						int spread = Math.abs(250 - (timer & 0xFFFFFF) % 500) / 20;
						g.setColor(4144959);
						g.drawLine(leftX, lineY, leftX - spread, lineY);
						g.drawLine(rightX, lineY, rightX + spread, lineY);
					}
					break;
				}
				if (image != null)
					g.drawImage(image, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		if ((this.cameraTarget != null) && (this.cameraTarget.active)) {
			int drawX = this.cameraTarget.getPixelX() - this.cameraX;
			int drawY = this.screenHeight - this.cameraTarget.getPixelY() + this.cameraY;
			int timer = this.cameraTarget.timer;
			int leftX = drawX - this.spikeImage.getWidth() / 2 + 10;
			int rightX = leftX + 1;
			int lineY = drawY - this.spikeImage.getHeight() / 2 + 1;
			int spread = Math.abs(250 - (timer & 0xFFFFFF) % 500) / 20 + 1;
			g.setColor(4144959);
			g.drawLine(leftX, lineY, leftX - spread, lineY);
			g.drawLine(rightX, lineY, rightX + spread, lineY);
		}
		if ((this.flyingBarrel != null) && (this.flyingBarrel.active)) {
			int drawX = this.flyingBarrel.getPixelX() - this.cameraX;
			int drawY = this.screenHeight - this.flyingBarrel.getPixelY() + this.cameraY;
			g.drawImage(this.barrelImage, drawX, drawY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	/**
	 * Draws one layer of visible scenery, bottom-aligned, from last to first. The cargo strip
	 * draws its ten parts, lit where their state bit is set.
	 */
	private void drawScenery(Graphics g, boolean background)
	{
		for (int i = this.lastVisibleScenery - 1; i >= this.firstVisibleScenery; i -= 1) {
			Sprite spr;
			if ((spr = this.scenery[i]).background == background) {
				int drawX = spr.getPixelX() - this.cameraX;
				int drawY = this.screenHeight - spr.getPixelY() + this.cameraY;
				Image image = null;
				switch (spr.type) {
				case 21:
					image = this.signLeftImage;
					break;
				case 22:
					image = this.signImage;
					break;
				case 23:
					image = this.signRightImage;
					break;
				case 24:
				{
					int stripWidth = spr.width;
					for (int part = 9; part >= 0; part -= 1) {
						Image partImage = this.cargoStripImage;
						if (((spr.state & 1 << part) > 0) && (this.cargoStripLitImage != null)) {
							partImage = this.cargoStripLitImage;
						}
						g.drawImage(partImage, drawX - stripWidth / 2 + part * 19, drawY, Graphics.BOTTOM | Graphics.LEFT);
					}
					break;
				}
				case 25:
					image = this.billboardImage;
					break;
				case 26:
					image = this.flagImage;
					break;
				}
				if (image != null) {
					g.drawImage(image, drawX, drawY, Graphics.BOTTOM | Graphics.HCENTER);
				}
			}
		}
	}

	/**
	 * Draws the crane at world x 0: four rows of three wheel tiles overlapping by 2 pixels, the
	 * cabin on top, then an arm 14 pixels wide and 45 long along craneAngle, its cable and its
	 * hook.
	 */
	private void drawCrane(Graphics g)
	{
		int baseX = -this.cameraX;
		int baseY = this.screenHeight + this.cameraY;

		for (int i = 0; i < 4; i += 1) {
			int wx = baseX;
			for (int j = 0; j < 3; j += 1) {
				g.drawImage(this.wheelImage, wx, baseY, Graphics.BOTTOM | Graphics.LEFT);
				wx += this.wheelImage.getWidth() - 2;
			}
			baseY -= this.wheelImage.getHeight();
		}
		g.drawImage(this.cabinImage, baseX, baseY, Graphics.BOTTOM | Graphics.LEFT);

		int craneY = this.wheelImage.getHeight() * 4 + this.cabinImage.getHeight() + 25;
		int angle = this.craneAngle * 4096 / 262144;
		int armX = cosValueAt(angle) * 45;
		int armY = sinValueAt(angle) * 45;
		int sideX = sinValueAt(angle) * 7;
		int sideY = cosValueAt(angle) * 7;
		int mx = 22 - this.cameraX;
		int my = this.screenHeight - craneY + this.cameraY;

		// Corners of the arm from the 16.16 sine values: the base edge and the two tip edges, each
		// 7 pixels to either side of the centre line.
		int baseLeftX = mx - sideX / 65536;
		int baseLeftY = my - sideY / 65536;
		int tipLeftX = mx + (armX - sideX) / 65536;
		int tipLeftY = my - (armY + sideY) / 65536;
		int tipRightX = mx + (armX + sideX) / 65536;
		int tipRightY = my - (armY - sideY) / 65536;

		// sweep a line across the arm from one edge to the other
		int dx = tipRightX - tipLeftX;
		int dy = tipRightY - tipLeftY;
		int x1 = tipLeftX;
		int y1 = tipLeftY;
		int x2 = baseLeftX;
		int y2 = baseLeftY;
		// The sweep draws (|dx|+|dy|)/2 lines. At each step the sign of the cross product between
		// the edge direction and the part still to cover decides whether x or y moves, which keeps
		// the end of the line on the tip edge. The first two lines are highlighted and the last
		// ones are black.
		int len = Math.abs(dx) + Math.abs(dy);
		int steps = len / 2;
		for (int i = 0; i < steps; i++) {
			if (i < 2)
				g.setColor(11693105);
			else if (i > steps - 2)
				g.setColor(0);
			else {
				g.setColor(10830338);
			}
			g.drawLine(x1, y1, x2, y2);
			int remX = tipRightX - x1;
			int remY = tipRightY - y1;
			int crossA = dx * remY;
			int crossB = remX * dy;
			if (crossA < crossB) {
				x1++;
				x2++;
			} else if (crossA > crossB) {
				y1++;
				y2++;
			} else if (remX > remY) {
				x1++;
				x2++;
			} else {
				y1++;
				y2++;
			}
		}

		// Five cable lines run from the middle of the last swept line down toward the hook.
		int centerX = (x1 + x2) / 2;
		int centerY = (y1 + y2) / 2;
		g.setColor(0);
		for (int i = 0; i < 5; i++) {
			g.drawLine(centerX, centerY, mx + 45 - 12 - i, 16 + my + 10);
		}
		g.drawImage(this.hookImage, mx - 22, my + 10, Graphics.HCENTER | Graphics.VCENTER);
	}

	/**
	 * Draws value with the digit images, one pixel apart. For right or centred anchors it first
	 * finds the highest power of ten and measures the width; 1234 raises place to 1000, then
	 * measures four digits before drawing from there. Zero draws a single 0. BOTTOM and VCENTER
	 * shift y up by 9 and 4.
	 */
	private void drawNumber(Graphics g, int value, int x, int y, int anchor) {
		int divisor = 1;
		int started = 0;
		if ((anchor & Graphics.LEFT) == 0) {
			// measure the width of the digits first
			int size = 0;
			int place = 1;
			int rest = value;
			while (place > 0) {
				int digit;
				if ((digit = rest / place) >= 10) {
					divisor = place *= 10;
					continue;
				}
				if ((digit > 0) || (place == 1)) {
					started = 1;
				}
				if (started != 0) {
					size += this.digitImages[digit].getWidth() + 1;
					rest -= digit * place;
				}
				place /= 10;
			}
			if ((anchor & Graphics.RIGHT) > 0) {
				x -= size;
			}
			if ((anchor & Graphics.HCENTER) > 0) {
				x -= size / 2;
			}
		}
		if ((anchor & Graphics.BOTTOM) > 0) {
			y -= 9;
		}
		if ((anchor & Graphics.VCENTER) > 0) {
			y -= 4;
		}
		while (divisor > 0) {
			int digit;
			if ((digit = value / divisor) >= 10) {
				divisor *= 10;
				continue;
			}
			if ((digit > 0) || (divisor == 1)) {
				started = 1;
			}
			if (started != 0) {
				g.drawImage(this.digitImages[digit], x, y, Graphics.TOP | Graphics.LEFT);
				x += this.digitImages[digit].getWidth() + 1;
				value -= digit * divisor;
			}
			divisor /= 10;
		}
	}

	/**
	 * Draws the score at the top right and a fuel bar whose fill is fuelLeft/4000 of the frame,
	 * less 3 pixels, in red while boosting. On a 176-pixel screen that is a 119-pixel frame and a
	 * 116-pixel fill at full fuel. A rising bonus value is drawn at x 45.
	 */
	private void drawStatusBar(Graphics g) {
		int barRight = this.screenWidth - 7 - 3 - 40;
		int barWidth = barRight - 7;
		drawNumber(g, this.totalScore, this.screenWidth - 7, 7, Graphics.TOP | Graphics.RIGHT);
		g.setColor(0);
		g.drawRect(7, 7, barWidth, 5);
		int fuelWidth = this.fuelLeft * barWidth / 4000;
		int fillWidth;
		if ((fillWidth = fuelWidth - 4 + 1) < 0)
			fillWidth = 0;
		g.setColor(16777215);
		if (this.truck.state == 1)
			g.setColor(16711680);
		g.fillRect(9, 9, fillWidth, 2);

		if (this.bonusPopupTimer > 0) {
			int popupY = this.bonusPopupY >> 8;
			drawNumber(g, this.bonusPopupValue, 45, popupY, Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Replay overlay: black 35-pixel bands at the top and bottom with corner marks, a label that
	 * blinks every 1024 ms, and a mm:ss:hh clock from elapsedMillis, so 75,430 ms shows 01:15:43.
	 */
	private void drawHud(Graphics g) {
		g.setColor(0);
		g.drawRect(0, 35, 1, this.screenHeight - 70 - 1);
		g.drawRect(this.screenWidth - 2, 35, 1, this.screenHeight - 70 - 1);
		g.fillRect(0, 0, this.screenWidth, 35);
		g.fillRect(0, this.screenHeight - 35, this.screenWidth, 35);
		g.drawLine(2, 35, 5, 35);
		g.drawLine(2, 36, 2, 38);
		g.drawLine(this.screenWidth - 3, 35, this.screenWidth - 6, 35);
		g.drawLine(this.screenWidth - 3, 36, this.screenWidth - 3, 38);
		g.drawLine(2, this.screenHeight - 35 - 1, 5, this.screenHeight - 35 - 1);
		g.drawLine(2, this.screenHeight - 35 - 2, 2, this.screenHeight - 35 - 4);
		g.drawLine(this.screenWidth - 3, this.screenHeight - 35 - 1, this.screenWidth - 6, this.screenHeight - 35 - 1);
		g.drawLine(this.screenWidth - 3, this.screenHeight - 35 - 2, this.screenWidth - 3, this.screenHeight - 35 - 4);
		g.setFont(this.smallFont);
		if ((this.elapsedMillis & 0x400) == 0)
			g.drawString(this.timerLabel, 8, 41, Graphics.TOP | Graphics.LEFT);
		int minutes = this.elapsedMillis / 60000;
		int seconds = this.elapsedMillis % 60000 / 1000;
		int hundredths = this.elapsedMillis % 1000 / 10;
		int digitWidth = this.smallFont.substringWidth(this.clockDigits, 0, 1);
		int colonWidth = this.smallFont.substringWidth(this.clockDigits, 10, 1);
		// The clock is right-aligned using six digit widths and two colon widths measured in the
		// small font.
		int x = this.screenWidth - 2 - 6 - (digitWidth * 6 + colonWidth * 2);
		g.drawSubstring(this.clockDigits, minutes / 10, 1, x, 41, Graphics.TOP | Graphics.LEFT);
		g.drawSubstring(this.clockDigits, minutes % 10, 1, x += digitWidth, 41, Graphics.TOP | Graphics.LEFT);
		g.drawSubstring(this.clockDigits, 10, 1, x += digitWidth, 41, Graphics.TOP | Graphics.LEFT);
		g.drawSubstring(this.clockDigits, seconds / 10, 1, x += colonWidth, 41, Graphics.TOP | Graphics.LEFT);
		g.drawSubstring(this.clockDigits, seconds % 10, 1, x += digitWidth, 41, Graphics.TOP | Graphics.LEFT);
		g.drawSubstring(this.clockDigits, 10, 1, x += digitWidth, 41, Graphics.TOP | Graphics.LEFT);
		g.drawSubstring(this.clockDigits, hundredths / 10, 1, x += colonWidth, 41, Graphics.TOP | Graphics.LEFT);
		g.drawSubstring(this.clockDigits, hundredths % 10, 1, x + digitWidth, 41, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Linear congruential step. The result is range times the low 16 bits, shifted down 16 without
	 * sign, so it lies between 0 and range − 1; low bits of 32768 with range 100 return 50. The
	 * unsigned shift keeps a range of 65536 working even though the product overflows int.
	 */
	private int nextRandom(int range) {
		this.randomSeed = (-1644122275 * this.randomSeed - 1644122275);
		return range * (this.randomSeed & 0xFFFF) >>> 16;
	}

	/**
	 * Sine on a 4096-step circle in 16.16, read from the quarter table; the quadrant picks rising,
	 * mirrored, negated or negated mirrored entries. Adding 4096 keeps angles down to −4096
	 * positive. Angle 1500 falls in quadrant 1 at index 476 and returns sinTable[547].
	 */
	public static final int sinValueAt(int angle)
	{
		int quadrant = (4096 + angle) * 4 / 4096 & 0x3;
		int index = angle & 0x3FF;
		switch (quadrant) {
		case 0:
			return sinTable[index];
		case 1:
			return sinTable[(1023 - index)];
		case 2:
			return -sinTable[index];
		case 3:
			return -sinTable[(1023 - index)];
		}
		return 0;
	}

	/**
	 * Reads sinValueAt a quarter circle further on.
	 */
	public static final int cosValueAt(int angle)
	{
		return sinValueAt(angle + 1024);
	}

	/**
	 * Acts on a selection for the screen GameState is showing: stage choice, the results menus,
	 * leaving the cargo screen, the two-step career-end panels and the challenge menus. Other
	 * screens go to handleFlowState.
	 */
	private void handleNavigation() {
		switch (GameState.getScreen()) {
		case 14:
		{
			// A locked stage ignores the press. Item 0 opens the cargo screen, and item k starts
			// stage k − 1 through mode 0.
			int item = GameState.selectedIndex;
			if (this.menuLocked[item])
				return;
			clearSoftKeys();
			if (item == 0) {
				openCargoInfo(1);
				return;
			}
			this.pendingAction = 1;
			GameState.setScreen(16);
			this.screenMode = -1;
			this.requestedMode = 0;
			this.sceneReady = false;
			GameState.setSetting(14, item - 1);
			return;
		}
		case 17:
			checkCareerEnd();
			return;
		case 18:
		{
			int item;
			// Without a next item on the last stage, the items shift by one so the same numbers
			// still mean retry, replay, cargo and career menu.
			if (((item = GameState.selectedIndex) == 2) && (this.cheatWin))
				return;
			if (this.menuLocked[item])
				return;
			clearSoftKeys();
			if (GameState.getSetting(14) == 11) {
				item++;
			}
			if (item == 0) {
				// The next stage never goes past 11.
				GameState.setSetting(14, Math.min(11, GameState.getSetting(14) + 1));
				this.screenMode = -1;
				startLevel(false);
				GameState.setScreen(16);
				this.canvas.setSoftKey(this.pauseCommand, this.backIcon);
				return;
			}
			if (item == 1) {
				startLevel(false);
				GameState.setScreen(16);
				this.canvas.setSoftKey(this.pauseCommand, this.backIcon);
				return;
			}
			if (item == 2) {
				startLevel(true);
				GameState.setScreen(16);
				this.canvas.setSoftKey(this.pauseCommand, this.backIcon);
				return;
			}
			if (item == 3) {
				openCargoInfo(2);
				return;
			}
			if (item == 4) {
				this.scriptScene.loadScene(14);
				showCareerMenu();
				return;
			}
			break;
		}
		case 19:
			clearCargoText();
			showResultMenu(1);
			this.screenMode = -1;
			return;
		// The first OK loads the panel picture and clears the text; the second frees the picture
		// and moves on.
		case 20:
			if (!this.pendingDialog) {
				this.careerEndImage = loadImage(75);
				this.pendingDialog = true;
				this.scriptScene.open(1, 0, new Command[0]);
				Dialog.createPanel(null, ResourceLoader.getText(44), 1, 0, 0, -1, -1, null);
				Dialog.setText("");
				return;
			}
			this.careerEndImage = null;
			clearSoftKeys();
			checkPerfectCareer();
			return;
		case 21:
			if (!this.pendingDialog) {
				this.perfectCareerImage = loadImage(76);
				this.pendingDialog = true;
				this.scriptScene.open(1, 0, new Command[0]);
				Dialog.createPanel(null, ResourceLoader.getText(45), 1, 0, 0, -1, -1, null);
				Dialog.setText("");
				return;
			}
			this.perfectCareerImage = null;
			clearSoftKeys();
			this.pendingAction = 2;
			return;
		// After a challenge attempt the counter moves on unless the attempt was a replay.
		// Single-attempt play then gets menu 2, and otherwise menu 3.
		case 22:
			clearSoftKeys();
			if (!this.replayMode) {
				this.attemptNumber += 1;
			}
			if (GameState.getSetting(15) == 1) {
				showResultMenu(2);
				return;
			}
			showResultMenu(3);
			return;
		case 23:
			clearSoftKeys();
			startLevel(false);
			GameState.setScreen(16);
			this.canvas.setSoftKey(this.pauseCommand, this.backIcon);
			return;
		case 24:
		{
			int item;
			if (((item = GameState.selectedIndex) == 1) && (this.cheatWin))
				return;
			clearSoftKeys();
			// In multi-attempt play, once every attempt is used, the first item shows the summary
			// and starts the count again.
			if (item == 0) {
				if (GameState.getSetting(15) == 1)
					this.attemptNumber = 0;
				else if (this.attemptNumber >= GameState.getSetting(15)) {
					showResults(3);
					this.attemptNumber = 0;
					return;
				}
				this.loadComplete = false;
				startLevel(false);
				GameState.setScreen(16);
				this.canvas.setSoftKey(this.pauseCommand, this.backIcon);
				return;
			}
			if (item == 1) {
				startLevel(true);
				GameState.setScreen(16);
				this.canvas.setSoftKey(this.pauseCommand, this.backIcon);
				return;
			}
			break;
		}
		case 26:
			clearSoftKeys();
			this.pendingAction = 3;
			return;
		default:
			handleFlowState();
			break;
		}
	}

	/**
	 * Back from the menus and end panels queues the return through action 2. From a cargo screen
	 * it rebuilds the menu it came from, and from screen 26 it shows the attempt result.
	 */
	private void handleBack() {
		clearSoftKeys();
		switch (GameState.getScreen()) {
		case 14:
		case 17:
		case 18:
		case 20:
		case 21:
			this.menuState = 0;
			this.pendingAction = 2;
			return;
		case 15:
			clearCargoText();
			this.screenMode = -1;
			this.requestedMode = 0;
			showCareerMenu();
			return;
		case 19:
			clearCargoText();
			this.screenMode = -1;
			this.requestedMode = -1;
			showResultMenu(1);
			return;
		case 26:
			showResults(2);
			break;
		default:
			break;
		}
	}

	/**
	 * Routes a key press. Digits feed the cheat buffer in modes 1 and 3, presses are dropped while
	 * a mode change is pending, menus pass keys to the script scene, and the intro only notes that
	 * a key was pressed. Otherwise presses are counted for update.
	 */
	public final void handleKey(int keyCode, int gameAction)
	{
		if ((this.screenMode == 1) || (this.screenMode == 3)) {
			onCheatKey(keyCode);
		}
		if (this.screenMode != this.requestedMode)
			return;
		int action = mapKey(keyCode, gameAction);
		if (this.screenMode == 8) {
			if (action == 1) {
				boolean textScreen;
				switch (GameState.getScreen()) {
				case 13:
				case 17:
				case 20:
				case 21:
				case 22:
				case 23:
					textScreen = true;
					break;
				default:
					textScreen = false;
				}
				// On text screens, select scrolls until the end is reached. Screens 20 and 21
				// advance only through the OK command.
				if ((textScreen) && (!Dialog.isAtEnd()))
					this.scriptScene.handleKey(Canvas.KEY_NUM8, Canvas.DOWN);
				else if ((GameState.getScreen() != 20) && (GameState.getScreen() != 21)) {
					this.selectPending = true;
				}
				return;
			}
			this.scriptScene.handleKey(keyCode, gameAction);
			return;
		}
		if (this.loadState == -1) {
			if (action == 1) {
				this.selectPresses += 1;
				if ((this.screenMode == 3) || (this.screenMode == 4)) {
					this.boostHeld = true;
					int j;
					// Shifts the press timestamps left and puts the newest at the end.
					for (j = 0; j < this.recentPresses.length - 1; j += 1)
						this.recentPresses[j] = this.recentPresses[(j + 1)];
					this.recentPresses[j] = System.currentTimeMillis();
				}
			}
			if ((action == 2) && (this.screenMode != 3) && (this.screenMode != 5)) {
				this.upPresses += 1;
			}
			if ((action == 3) && (this.screenMode != 3) && (this.screenMode != 5))
				this.downPresses += 1;
		} else {
			this.keyPressed = true;
		}
	}

	/**
	 * Releasing select ends the boost outside menus.
	 */
	public final void onKeyReleased(int keyCode, int gameAction)
	{
		int action = mapKey(keyCode, gameAction);
		if (this.screenMode == 8)
			return;
		if (action == 1)
			this.boostHeld = false;
	}

	/**
	 * Handles soft-key commands unless loading is running or a mode change is pending. Pause
	 * during a replay ends it at once; because replayMode is cleared after finishLevel, the
	 * attempt counter is stepped back here to offset the step screen 22 then makes. Otherwise
	 * pause releases a held boost and queues the menus.
	 */
	public final void onCommand(Command command) {
		if ((this.screenMode == 0) || (this.screenMode == 6))
			return;
		if (this.screenMode != this.requestedMode)
			return;
		if (command == this.pauseCommand) {
			this.soundPlayer.stop();
			if (this.replayMode) {
				GameState.setState(8, 1);
				finishLevel();
				this.attemptNumber -= 1;
				this.replayMode = false;
				return;
			}
			if (this.boostHeld) {
				onKeyReleased(Canvas.KEY_NUM5, Canvas.FIRE);
			}
			this.pendingAction = 2;
		}

		if (command == this.backCommand)
			handleBack();
		if (command == this.optionsCommand)
			handleNavigation();
		if (command == this.soundCommand)
			handleBack();
		if (command == this.selectCommand)
			this.selectPending = true;
		if (command == this.okCommand)
			handleNavigation();
		this.lastCommand = command;
	}

	public final int[][] getSupportedKeys() {
		return new int[][] { { 3, -1 } };
	}

	/**
	 * Maps keys to 1 for select, 2 for up, 3 for down, or −1. Keys 5, 2 and 8 are checked first,
	 * then keys 1, 3, star and pound are ignored, then the fire, up and down game actions apply.
	 */
	private int mapKey(int keyCode, int gameAction)
	{
		int action = -1;
		if (keyCode == Canvas.KEY_NUM5)
			action = 1;
		else if (keyCode == Canvas.KEY_NUM2)
			action = 2;
		else if (keyCode == Canvas.KEY_NUM8)
			action = 3;
		else if ((keyCode == Canvas.KEY_NUM1) || (keyCode == Canvas.KEY_NUM2) || (keyCode == Canvas.KEY_NUM3) || (keyCode == Canvas.KEY_STAR) || (keyCode == Canvas.KEY_POUND))
			action = -1;
		else if (gameAction == Canvas.FIRE)
			action = 1;
		else if (gameAction == Canvas.UP)
			action = 2;
		else if (gameAction == Canvas.DOWN) {
			action = 3;
		}
		return action;
	}

	protected final void loadBackdrop()
	{
		if (this.backdropImage == null)
			this.backdropImage = ResourceLoader.loadImage(77);
	}

	/**
	 * When a redraw is flagged, fills the background and draws the backdrop image at the bottom
	 * centre.
	 */
	protected final void paintBackdrop(Graphics g)
	{
		if (GameState.redrawBackground) {
			g.setColor(7169638);
			g.fillRect(0, 0, this.screenWidth, this.screenHeight);
			g.drawImage(this.backdropImage, this.screenWidth / 2, this.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
			GameState.redrawBackground = true;
		}
	}

	public final String formatValue(int level, int column, int value)
	{
		return "" + value;
	}

	public final void clearSoftKeys() {
		this.canvas.clearSoftKey(this.backCommand);
		this.canvas.clearSoftKey(this.selectCommand);
		this.canvas.clearSoftKey(this.okCommand);
		this.canvas.clearSoftKey(this.pauseCommand);
		this.canvas.clearSoftKey(this.soundCommand);
		this.canvas.clearSoftKey(this.optionsCommand);
	}

	/**
	 * Creates the soft-key commands once. Pause and sound are BACK commands and the others are OK
	 * commands, all with priority 1.
	 */
	public final void createCommands() {
		if (this.commandsCreated)
			return;
		this.backIcon = ResourceLoader.loadImage(2);
		this.pauseCommand = new Command(ResourceLoader.getText(27), Command.BACK, 1);
		this.backCommand = new Command(ResourceLoader.getText(6), Command.BACK,
				1);
		this.selectCommand = new Command(ResourceLoader.getText(4), Command.OK,
				1);
		this.okCommand = new Command(ResourceLoader.getText(5), Command.OK, 1);
		this.optionsCommand = new Command(ResourceLoader.getText(9), Command.OK,
				1);
		this.soundCommand = new Command(ResourceLoader.getText(10), Command.BACK, 1);
		this.commandsCreated = true;
	}

	/**
	 * A selection on a screen without its own handling finishes the open results flow by jumping
	 * to the handling of its result screen.
	 */
	final void handleFlowState() {
		if (this.menuState == 0)
			return;
		if (this.menuState == 2) {
			GameState.setScreen(17);
			handleNavigation();
			return;
		}
		if (this.menuState == 3) {
			GameState.setScreen(22);
			handleNavigation();
		}
	}

	/**
	 * Adds the low four bits of each key's offset from KEY_NUM0, so the buffer holds the last
	 * digits pressed. A set value in mode 1 turns the cheat keys on and shows a dialog. After
	 * that, in flight, 0 ends the level as won, 1 stops fuel use and 3 restores it.
	 */
	public final void onCheatKey(int keyCode) {
		this.cheatBuffer = (this.cheatBuffer << 4 | keyCode - Canvas.KEY_NUM0 & 0xF);
		if ((this.cheatBuffer == 555045) && (this.screenMode == 1)) {
			this.cheatBuffer = 0;
			this.cheatEnabled = true;
			this.requestedMode = 9;
			Dialog.setTextArea(15, 30, this.screenWidth - 30, this.screenHeight - 60, 255, 1, null);
			Dialog.setText("Cheat code \\n enabled");
		}
		if ((this.cheatEnabled) && (this.screenMode == 3))
			switch (keyCode) {
			case Canvas.KEY_NUM0:
				this.cheatWin = true;
				this.goalReached = true;
				finishLevel();
				return;
			case Canvas.KEY_NUM1:
				this.cheatFreeFuel = true;
				return;
			case Canvas.KEY_NUM3:
				this.cheatFreeFuel = false;
			}
	}
}
