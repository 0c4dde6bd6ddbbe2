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
    private Font labelFont = Font.getFont(32, 1, 8);

    public final void paint(Graphics graphics) {
        try {
            game.render(graphics);
            if (game.softKeysVisible) drawSoftKeys(graphics);
        } catch (Throwable e) {}
    }

    protected final void keyPressed(int keyCode) {
        try {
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
            if (!hidden) game.pauseApp();
        } catch (Throwable e) {}
    }

    protected final void showNotify() {
        try {
            if (skipNextShow) { skipNextShow = false; }
            else game.resumeApp();
        } catch (Throwable e) {}
    }

    public final void setActive(boolean active) {
        if (active) {
            hidden = false;
            skipNextShow = true;
            Display.getDisplay(game).setCurrent(this);
            if (isShown()) skipNextShow = false;
        } else hidden = true;
    }

    public final void setSoftKey(Command command, Image icon) {
        switch (command.getCommandType()) {
            case 1: case 4: case 5: case 8:
                leftCommand = command; leftIcon = icon; break;
            case 2: case 3: case 6: case 7:
                rightCommand = command; rightIcon = icon; break;
        }
    }

    public final void clearSoftKey(Command command) {
        switch (command.getCommandType()) {
            case 1: case 4: case 5: case 8:
                leftCommand = null; leftIcon = null; break;
            case 2: case 3: case 6: case 7:
                rightCommand = null; rightIcon = null; break;
        }
    }

    private void drawSoftKeys(Graphics graphics) {
        int baseY = GameMIDlet.screenHeight - 2;
        graphics.setClip(0, GameMIDlet.screenHeight - (labelFont.getHeight() + 2 + 4), GameMIDlet.screenWidth, labelFont.getHeight() + 2 + 4);
        graphics.setFont(labelFont);
        if (leftCommand != null) {
            if (leftIcon != null) graphics.drawImage(leftIcon, 2, baseY, 36);
            else {
                int textY = baseY - 1;
                // Black outline drawn around the white label
                graphics.setColor(0);
                graphics.drawString(leftCommand.getLabel(), 2, textY, 36);
                graphics.drawString(leftCommand.getLabel(), 3, textY - 1, 36);
                graphics.drawString(leftCommand.getLabel(), 4, textY, 36);
                graphics.drawString(leftCommand.getLabel(), 3, textY + 1, 36);
                graphics.setColor(16777215);
                graphics.drawString(leftCommand.getLabel(), 3, textY, 36);
            }
        }
        if (rightCommand != null) {
            if (rightIcon != null) graphics.drawImage(rightIcon, GameMIDlet.screenWidth - 2, baseY, 40);
            else {
                int textX = GameMIDlet.screenWidth - 3;
                int textY = baseY - 1;
                graphics.setColor(0);
                graphics.drawString(rightCommand.getLabel(), textX - 1, textY, 40);
                graphics.drawString(rightCommand.getLabel(), textX, textY - 1, 40);
                graphics.drawString(rightCommand.getLabel(), textX + 1, textY, 40);
                graphics.drawString(rightCommand.getLabel(), textX, textY + 1, 40);
                graphics.setColor(16777215);
                graphics.drawString(rightCommand.getLabel(), textX, textY, 40);
            }
        }
    }

    protected final void sizeChanged(int width, int height) {
        GameMIDlet.screenWidth = width;
        GameMIDlet.screenHeight = height;
    }
}
