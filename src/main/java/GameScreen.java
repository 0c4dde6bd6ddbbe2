import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

// A screen the game loop drives while its mode is current (see GameMIDlet.run)
public interface GameScreen {
	void onIdle();

	void update(int elapsed, int time);

	void applyPending();

	void render(Graphics graphics, boolean fullRedraw);

	void handleKey(int keyCode, int gameAction);

	void onCommand(Command command);
}
