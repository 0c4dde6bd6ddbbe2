/*
 * Draws the game on a full-screen canvas and puts its own soft-key bar over it, because FullCanvas
 * shows no command buttons. Drawing and key events are forwarded to the GameMIDlet in game.
 * setSoftKey and clearSoftKey place each Command in a left or right slot by its type. The left and
 * right soft keys send those commands to game.onSoftKey. hideNotify and showNotify pause and
 * resume the game, and setActive sets flags that hold back one of these calls when the canvas is
 * hidden or shown on purpose.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas {
    public GameMIDlet game = null;
    private boolean skipNextShow = false;
    private boolean hidden = false;
    private Command leftCommand = null;
    private Command rightCommand = null;
    private Image leftIcon = null;
    private Image rightIcon = null;
    private Font labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

    /**
     * Any Throwable from the game's drawing is swallowed, so a failed frame leaves the screen
     * partly drawn and the event thread keeps running.
     */
    public final void paint(Graphics graphics) {
        try {
            game.render(graphics);
            if (game.softKeysVisible) drawSoftKeys(graphics);
        } catch (Throwable e) {}
    }

    protected final void keyPressed(int keyCode) {
        try {
            // Code -6 goes to the left slot and -7 to the right slot. These keys never reach
            // handleKey, and an empty slot makes the press do nothing. The codes -11 and -12 are
            // dropped.
            if (keyCode == -6) {
                if (leftCommand != null) game.onSoftKey(leftCommand);
            } else if (keyCode == -7) {
                if (rightCommand != null) game.onSoftKey(rightCommand);
            } else if (keyCode != -11 && keyCode != -12) {
                game.handleKey(keyCode);
            }
        } catch (Throwable e) {}
    }

    protected final void keyRepeated(int keyCode) {
        try {
            // Soft keys have no repeat or release handling, so the game only sees these events for
            // keys it also got in keyPressed.
            if (keyCode != -6 && keyCode != -7) game.repeatKey(keyCode);
        } catch (Throwable e) {}
    }

    protected final void keyReleased(int keyCode) {
        try {
            if (keyCode != -6 && keyCode != -7) game.releaseKey(keyCode);
        } catch (Throwable e) {}
    }

    protected final void hideNotify() {
        try {
            // When setActive(false) has marked the canvas hidden, hiding it does not pause the
            // game.
            if (!hidden) game.pauseApp();
        } catch (Throwable e) {}
    }

    protected final void showNotify() {
        try {
            // The flag is set by setActive(true), so the showNotify that this switch causes does
            // not resume the game a second time.
            if (skipNextShow) { skipNextShow = false; }
            else game.resumeApp();
        } catch (Throwable e) {}
    }

    public final void setActive(boolean active) {
        if (active) {
            hidden = false;
            skipNextShow = true;
            Display.getDisplay(game).setCurrent(this);
            // If the canvas was already current, no showNotify will follow, so the flag is cleared
            // here and the next real show still resumes the game.
            if (isShown()) skipNextShow = false;
        } else hidden = true;
    }

    public final void setSoftKey(Command command, Image icon) {
        switch (command.getCommandType()) {
            // The eight command types split four and four: screen, OK, help and item commands take
            // the left slot, and back, cancel, stop and exit take the right slot. A new command
            // replaces the one already in its slot.
            case Command.SCREEN: case Command.OK: case Command.HELP: case Command.ITEM:
                leftCommand = command; leftIcon = icon; break;
            case Command.BACK: case Command.CANCEL: case Command.STOP: case Command.EXIT:
                rightCommand = command; rightIcon = icon; break;
        }
    }

    /**
     * This clears the whole slot for the command's type, even when another command of that side
     * now sits there.
     */
    public final void clearSoftKey(Command command) {
        switch (command.getCommandType()) {
            case Command.SCREEN: case Command.OK: case Command.HELP: case Command.ITEM:
                leftCommand = null; leftIcon = null; break;
            case Command.BACK: case Command.CANCEL: case Command.STOP: case Command.EXIT:
                rightCommand = null; rightIcon = null; break;
        }
    }

    private void drawSoftKeys(Graphics graphics) {
        int baseY = GameMIDlet.screenHeight - 2;
        // The clip keeps the drawing to a strip at the bottom of the screen, the font height plus
        // 6 pixels tall. Labels are bottom-aligned 2 pixels above the lower edge.
        graphics.setClip(0, GameMIDlet.screenHeight - (labelFont.getHeight() + 2 + 4), GameMIDlet.screenWidth, labelFont.getHeight() + 2 + 4);
        graphics.setFont(labelFont);
        if (leftCommand != null) {
            if (leftIcon != null) graphics.drawImage(leftIcon, 2, baseY, Graphics.BOTTOM | Graphics.LEFT);
            else {
                // The label is drawn four times in black at one-pixel offsets around (3, textY),
                // then once in white at the centre.
                int textY = baseY - 1;
                // Black outline drawn around the white label
                graphics.setColor(0);
                graphics.drawString(leftCommand.getLabel(), 2, textY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftCommand.getLabel(), 3, textY - 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftCommand.getLabel(), 4, textY, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString(leftCommand.getLabel(), 3, textY + 1, Graphics.BOTTOM | Graphics.LEFT);
                graphics.setColor(16777215);
                graphics.drawString(leftCommand.getLabel(), 3, textY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        if (rightCommand != null) {
            if (rightIcon != null) graphics.drawImage(rightIcon, GameMIDlet.screenWidth - 2, baseY, Graphics.BOTTOM | Graphics.RIGHT);
            else {
                // This mirrors the left label, anchored on the right edge with the same offsets.
                int textX = GameMIDlet.screenWidth - 3;
                int textY = baseY - 1;
                graphics.setColor(0);
                graphics.drawString(rightCommand.getLabel(), textX - 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightCommand.getLabel(), textX, textY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightCommand.getLabel(), textX + 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.drawString(rightCommand.getLabel(), textX, textY + 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(16777215);
                graphics.drawString(rightCommand.getLabel(), textX, textY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    protected final void sizeChanged(int width, int height) {
        // Only the shared static size changes here. drawSoftKeys and the scene layouts read it on
        // their next use.
        GameMIDlet.screenWidth = width;
        GameMIDlet.screenHeight = height;
    }
}
