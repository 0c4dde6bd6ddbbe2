// A screen that takes over from the menu script when a scene hands it on (the script itself and the game)
public interface Controller extends GameScreen {
}
