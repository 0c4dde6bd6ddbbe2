/*
 * Runs the menu and text screens from a compact script loaded from the resource "m". The
 * constructor reads the scene offset table and nine header ints, then opens scene 4. loadScene
 * jumps to a scene, follows branch scenes of type 7, and stores the scene's targets and mode. For
 * plain scenes it leaves the reader at the scene body, and the next update calls buildScene to
 * build a Dialog menu or panel from it. Key and command handlers only set static flags such as
 * moveDelta, selectPending and backPending. update then acts on them in one place, mostly through
 * executeOps, which runs the actions packed in an entry's ops byte. Almost all state is static and
 * shared through GameState.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScriptScene implements Controller {
    private int clickId;
    private static int[] headerValues;
    private static int[][] entries;
    private static String[] labels;
    private static int[] indexList;
    private static int itemCount;
    private static byte[] scriptData;
    private static int primaryTarget;
    private static int secondaryTarget;
    private static int sceneType;
    private static DataInputStream reader;
    private static boolean pendingSetup;
    private static boolean selectPending;
    private static boolean backPending;
    private static int moveDelta;
    private static int scrollDelta;
    private static MainCanvas canvas;
    private static Command[] commands;
    private static boolean refreshPending;
    private static int pendingMode;
    private StringBuffer textBuffer = new StringBuffer();

    public ScriptScene(MainCanvas canvas) {
        try {
            this.canvas = canvas;
            this.reader = new DataInputStream(getClass().getResourceAsStream("m"));
            this.scriptData = new byte[661];
            // Reads until 661 bytes are in or the stream ends. A shorter resource leaves the rest
            // of the array as zeros.
            for (int n = 0, got; n < 661 && (got = this.reader.read(this.scriptData, n, 661 - n)) > 0; n += got) {}
            this.reader.close();
            this.reader = new DataInputStream(new ByteArrayInputStream(scriptData));
            this.headerValues = new int[9];
            int sceneCount;
            // The first byte is the scene count, and a table of two bytes per scene follows it.
            // That table is skipped here to reach the nine header ints.
            readValue(-(sceneCount = readValue(2)) * 2);
            for (int i = 0; i < 9; i++) this.headerValues[i] = readValue(4);
            this.reader.close();
            this.reader = null;
            // There is one saved selection per scene, indexed by scene id minus 1.
            GameState.savedSelections = new int[sceneCount];
            loadScene(4);
        } catch (Exception ex) {
        }
    }

    public final int[] getHeaderValues() { return headerValues; }

    public final void open(int type, int count, Command[] cmds) {
        sceneType = type;
        // This is the only place in this class where sceneType, itemCount and commands are set
        // from outside the script. The selection goes back to the first item.
        this.itemCount = count;
        GameState.selectedIndex = 0;
        commands = cmds;
        if (cmds != null) refreshCommands();
    }

    public final void loadScene(int sceneId) {
        reader = new DataInputStream(new ByteArrayInputStream(scriptData));
        // Skipping 2*sceneId-1 bytes passes the count byte and the table slots before this scene.
        // For example, scene 4 skips 7 bytes, and its signed short offset sits at bytes 7-8 and is
        // then skipped to reach the scene body.
        readValue(-(2 * sceneId - 1));
        readValue(-readValue(3));
        sceneType = readValue(2);
        // Type 7 is a branch. The value of the setting named by the next byte tells how many of
        // the following bytes to skip. The byte that comes next is then loaded as the scene id.
        // For example, a setting value of 2 picks the third candidate.
        if (sceneType == 7) {
            readValue(2);
            readValue(-GameState.getSetting(readValue(2)));
            loadScene(readValue(2));
        } else {
            primaryTarget = readValue(2);
            secondaryTarget = readValue(2);
            switch (sceneType) {
                // Types 4 to 6 switch GameState to modes 1 to 3 and build nothing here. Every
                // other type stays in mode 0 and flags buildScene for the next update.
                case 4: pendingMode = 1; break;
                case 5: pendingMode = 2; break;
                case 6: pendingMode = 3; break;
                default: pendingMode = 0; pendingSetup = true; break;
            }
            // The mode change is only queued. applyPending later closes the Dialog and applies it.
            if (GameState.getMode() != pendingMode) refreshPending = true;
            GameState.setScreen(sceneId);
        }
        // The soft keys of the old scene are removed here. buildScene or open installs the new
        // ones.
        if (commands != null) {
            for (int i = 0; i < commands.length; i++)
                if (commands[i] != null) canvas.clearSoftKey(commands[i]);
        }
        commands = null;
    }

    private void buildScene() {
        int background = readValue(2);
        int titleIndex = readValue(3);
        // Non-menu scenes use a single row. The row columns are: 0 setting or value id, 1 target
        // scene, 2 ops bitmask, 3 option count, 4 first label index, 5 list length, 6 list start,
        // 7 flag.
        entries = new int[1][8];
        if (sceneType == 2) {
            // Type 2 is a paged text screen inset 20 pixels on each side. It returns early,
            // without commands and without a saved selection.
            Dialog.setTextArea(20, 20, GameMIDlet.screenWidth - 40, GameMIDlet.screenHeight - 40, 255, background, new int[] { -1, -1, -1 });
            Dialog.setText(ResourceLoader.getText(titleIndex));
            return;
        }
        Image image = ResourceLoader.loadImage(readValue(4));
        String title = ResourceLoader.getText(titleIndex);
        if (readValue(1) != 0) title = null;
        int cmdCount;
        commands = new Command[cmdCount = readValue(2)];
        for (int i = 0; i < cmdCount; i++) {
            // Each command is a text-id short followed by a command type byte, with priority 1.
            // The type decides the soft-key side in MainCanvas.setSoftKey.
            commands[i] = new Command(ResourceLoader.getText(readValue(3)), readValue(2), 1);
        }
        if (sceneType == 0) {
            itemCount = 0;
            // Screen 30 lists the locale names instead of script entries. The current choice comes
            // from setting 2.
            if (GameState.getScreen() == 30) {
                String[] codes;
                Dialog.createMenu((codes = ResourceLoader.getLocaleNames()).length, image, ResourceLoader.getText(titleIndex), background, 0, 0, -1, -1, null);
                for (int i = 0; i < codes.length; i++) { Dialog.setItem(i, null, codes[i], 0); itemCount++; }
                GameState.selectedIndex = GameState.getSetting(2);
                Dialog.scroll(0);
            } else {
                int entryCount;
                Dialog.createMenu(entryCount = readValue(2), image, title, background, 0, 0, -1, -1, null);
                entries = new int[entryCount][8];
                labels = new String[readValue(2)];
                indexList = new int[readValue(2)];
                int labelIndex = 0;
                int indexPos = 0;
                for (int i = 0; i < entryCount; i++) {
                    int value = readValue(2);
                    int flag;
                    // A nonzero flag byte is replaced by GameState's flag for the entry's value. A
                    // result of 1 hides the entry.
                    if ((flag = readValue(2)) != 0) flag = GameState.getFlagFor(value);
                    // The flag is written before the hidden check. A hidden entry writes into the
                    // row the next visible entry will use, so rows and item numbers only advance
                    // for visible entries.
                    entries[itemCount][7] = flag;
                    if (flag != 1) {
                        entries[itemCount][0] = value;
                        String label = ResourceLoader.getText(readValue(3));
                        Image itemImage = ResourceLoader.loadImage(readValue(4));
                        entries[itemCount][1] = readValue(2);
                        entries[itemCount][2] = readValue(2);
                        int subCount = readValue(2);
                        entries[itemCount][3] = subCount;
                        entries[itemCount][4] = labelIndex;
                        // For an option entry, column 0 becomes a setting id, and one label is
                        // built per option. The setting's current value picks the label to show.
                        // For example, label "Sound" with options "On" and "Off" and setting value
                        // 1 shows "Sound [Off]".
                        if (subCount > 0) {
                            entries[itemCount][0] = readValue(2);
                            int base = labelIndex + GameState.getSetting(entries[itemCount][0]);
                            for (int j = 0; j < subCount; j++) {
                                labels[labelIndex] = new StringBuffer().append(label).append(" [").append(ResourceLoader.getText(readValue(3))).append("]").toString();
                                labelIndex++;
                            }
                            label = labels[base];
                        }
                        int listCount = readValue(2);
                        entries[itemCount][5] = listCount;
                        entries[itemCount][6] = indexPos;
                        if (listCount > 0) {
                            // The list bytes are pairs of setting id and value, used by bit 5 in
                            // executeOps.
                            for (int j = 0; j < listCount; j++) { indexList[indexPos] = readValue(2); indexPos++; }
                        }
                        Dialog.setItem(itemCount, itemImage, label, flag);
                        itemCount++;
                    } else {
                        // Hidden entry: skip its remaining data
                        readValue(-8);
                        int listCount;
                        readValue(-((listCount = readValue(2)) * 2 + Math.min(1, listCount)));
                        readValue(-readValue(2));
                    }
                }
            }
        } else {
            String label = null;
            if (sceneType == 1) label = ResourceLoader.getText(readValue(3));
            entries[0][7] = 0;
            entries[0][1] = primaryTarget;
            entries[0][2] = readValue(2);
            int count = readValue(2);
            entries[0][5] = count;
            // Only count values are read, into the start of a list sized count*2.
            indexList = new int[count * 2];
            for (int i = 0; i < count; i++) { indexList[i] = readValue(2); }
            Dialog.createPanel(image, title, background, 0, 0, -1, -1, null);
            Dialog.setText(label);
        }
        try { reader.close(); } catch (Exception ex) {}
        reader = null;
        // The scene opens at the row last selected on this screen. Entering a scene through bit 0
        // of executeOps first resets that row to 0.
        GameState.selectedIndex = GameState.savedSelections[GameState.getScreen() - 1];
        refreshCommands();
        Dialog.scroll(0);
    }

    private void refreshCommands() {
        for (int i = 0; i < commands.length; i++) {
            canvas.clearSoftKey(commands[i]);
            // On a type 3 scene with text in textBuffer, BACK commands are removed but not put
            // back.
            if (sceneType != 3 || textBuffer.length() == 0 || commands[i].getCommandType() != Command.BACK) canvas.setSoftKey(commands[i], null);
        }
    }

    // Each set bit of ops selects an action, handled from the highest bit down
    private void executeOps(int ops) {
        for (int bit = 7; bit >= 0; bit--) {
            int mask = 1;
            for (int s = 0; s < bit; s++) mask <<= 1;
            // Because bits are checked from the highest down and each handled bit is subtracted,
            // ops >= mask means that bit is set. For example, ops 5 runs bit 2 first and then bit
            // 0, so a setting changes before the scene switch. Bits 3, 4, 6 and 7 are only
            // cleared.
            if (ops >= mask) {
                int target = entries[GameState.selectedIndex][1];
                switch (bit) {
                    case 0:
                        if (GameState.getScreen() == 5 && target == 32) clickId = 0;
                        // Leaving screen 5 for screen 32, 29 or 9 flushes the save data first.
                        // Going to 32 also resets the click id sent by bit 1.
                        if (GameState.getScreen() == 5 && target == 32 || GameState.getScreen() == 5 && target == 29 || GameState.getScreen() == 5 && target == 9) GameMIDlet.getInstance().saveManager.flush();
                        GameState.savedSelections[target - 1] = 0;
                        loadScene(target);
                        break;
                    case 1: {
                        GameMIDlet midlet; String moreGamesUrl;
                        // This only happens on screen 32 when the property exists. The click id,
                        // optional carrier id and the code for the current locale setting are
                        // appended, and the canvas is marked hidden so the platform request does
                        // not pause the game.
                        if (GameState.getScreen() == 32 && (moreGamesUrl = (midlet = GameMIDlet.getInstance()).getAppProperty("DChoc-MoreGames-URL")) != null) {
                            String url = new StringBuffer().append(moreGamesUrl).append("&clk=").append(clickId).toString();
                            String carrierId;
                            if ((carrierId = midlet.getAppProperty("DChoc-Carrier-ID")) != null) url = new StringBuffer().append(url).append("&car=").append(carrierId).toString();
                            String[] codes = ResourceLoader.getLocaleCodes();
                            String langUrl = new StringBuffer().append(url).append("&lng=").append(codes[GameState.getSetting(2)]).toString();
                            midlet.canvas.setActive(false);
                            midlet.saveManager.flush();
                            try { midlet.platformRequest(langUrl); } catch (Exception ex) {}
                        }
                        // Mode 4 is queued whether or not a request was made.
                        pendingMode = 4;
                        refreshPending = true;
                        break;
                    }
                    case 2: {
                        int option;
                        // This cycles the option by scrollDelta and wraps at both ends. With 3
                        // options, value 2 plus 1 gives 0, and value 0 minus 1 gives -1, which is
                        // replaced by 2.
                        if ((option = (GameState.getSetting(entries[GameState.selectedIndex][0]) + scrollDelta) % entries[GameState.selectedIndex][3]) < 0) option = entries[GameState.selectedIndex][3] - 1;
                        GameState.setSetting(entries[GameState.selectedIndex][0], option);
                        Dialog.setItem(GameState.selectedIndex, null, labels[entries[GameState.selectedIndex][4] + option], 0);
                        Dialog.scroll(0);
                        break;
                    }
                    case 5: {
                        int count = entries[GameState.selectedIndex][5];
                        int start = entries[GameState.selectedIndex][6];
                        // Column 5 counts list bytes, so the loop steps by two and applies each id
                        // and value pair as a setting.
                        for (int k = 0; k < count; k += 2) GameState.setSetting(indexList[start + k], indexList[start + k + 1]);
                        break;
                    }
                }
                ops -= mask;
            }
        }
    }

    public final void loadTarget(int target) {
        GameState.setMode(0);
        switch (target) {
            // Only targets 1 and 2 load a scene, but the mode is reset to 0 for any value.
            case 1: loadScene(primaryTarget); return;
            case 2: loadScene(secondaryTarget); return;
        }
    }

    public final void applyPending() {
        if (refreshPending) { Dialog.close(); GameState.setMode(pendingMode); refreshPending = false; }
    }

    public final void onIdle() {}

    public final void update(int elapsed, int time) {
        // The scene body is parsed here, on the first update after loadScene, and input queued
        // before that is thrown away.
        if (pendingSetup) { buildScene(); pendingSetup = false; moveDelta = 0; scrollDelta = 0; selectPending = false; }
        if (moveDelta != 0) {
            if (sceneType == 0) {
                // A move that would leave the list is ignored. A valid move also records the
                // selection for this screen.
                if (GameState.selectedIndex + moveDelta >= 0 && GameState.selectedIndex + moveDelta < itemCount) { GameState.selectedIndex += moveDelta; Dialog.scroll(moveDelta); GameState.savedSelections[GameState.getScreen() - 1] = GameState.selectedIndex; }
            } else if (sceneType == 2 && moveDelta == 1 && Dialog.isAtEnd()) { Dialog.close(); loadScene(secondaryTarget); }
            else Dialog.scroll(moveDelta);
            moveDelta = 0;
        }
        if (scrollDelta != 0) {
            // Left and right input only acts on visible menu rows whose ops are exactly 4, which
            // cycles the option.
            if (sceneType == 0 && GameState.selectedIndex < entries.length && entries[GameState.selectedIndex][2] == 4 && entries[GameState.selectedIndex][7] == 0) executeOps(4);
            scrollDelta = 0;
        }
        if (selectPending) {
            selectPending = false;
            if (sceneType == 2) { Dialog.close(); loadScene(secondaryTarget); }
            else if (GameState.getScreen() == 30) { GameState.setSetting(2, GameState.selectedIndex); Dialog.close(); loadScene(primaryTarget); }
            else if (entries[GameState.selectedIndex][7] == 0) {
                // Selecting an option row steps it forward by forcing a delta of +1 for this one
                // call.
                if (entries[GameState.selectedIndex][2] == 4) { scrollDelta = 1; executeOps(entries[GameState.selectedIndex][2]); scrollDelta = 0; }
                else executeOps(entries[GameState.selectedIndex][2]);
            }
        }
        if (backPending) {
            // Leaving screen 32, 29 or 9 by back asks for the menu music.
            if (GameState.getScreen() == 32 || GameState.getScreen() == 29 || GameState.getScreen() == 9) Truck.requestMenuMusic();
            if (GameState.getScreen() == 5) GameMIDlet.getInstance().saveManager.flush();
            loadScene(secondaryTarget);
            backPending = false;
        }
    }

    public final void render(Graphics graphics, boolean fullRedraw) { Dialog.paint(graphics); }

    public final void handleKey(int keyCode, int gameAction) {
        // Keys 2, 8 and 5 are checked before game actions. Every other digit, # and * returns
        // early, so those keys never fall through to the game-action mapping.
        if (keyCode == Canvas.KEY_NUM2) { moveDelta = -1; return; }
        if (keyCode == Canvas.KEY_NUM8) { moveDelta = 1; return; }
        if (keyCode == Canvas.KEY_NUM5) { selectPending = true; return; }
        if (keyCode == Integer.MIN_VALUE) { scrollDelta = -1; return; }
        if (keyCode == Integer.MIN_VALUE) { scrollDelta = 1; return; }
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR) return;
        if (gameAction == Canvas.UP) { moveDelta = -1; return; }
        if (gameAction == Canvas.DOWN) { moveDelta = 1; return; }
        if (gameAction == Canvas.FIRE) { selectPending = true; return; }
        if (gameAction == Integer.MIN_VALUE) { scrollDelta = -1; return; }
        if (gameAction == Integer.MIN_VALUE) { scrollDelta = 1; }
    }

    public final void onPointerEvent(int x, int y) {}

    public final void onCommand(Command command) {
        switch (command.getCommandType()) {
            // Back only works on scene types 0, 1 and 3. On other types the command does nothing.
            case Command.BACK: if (sceneType != 0 && sceneType != 1 && sceneType != 3) break; backPending = true; return;
            case Command.CANCEL: return;
            case Command.OK: selectPending = true; return;
            // Exit flushes the save data and then runs bit 1 of executeOps, which queues mode 4.
            case Command.EXIT: GameMIDlet.getInstance().saveManager.flush(); executeOps(2); break;
        }
    }

    // Widths 1 to 4 read a byte, an unsigned byte, a short or an int; a negative width skips that many bytes
    private static int readValue(int width) {
        // When the stream ends or a read fails, the result is 0, and skips always return 0.
        int value = 0;
        try {
            switch (width) {
                case 1: value = reader.readByte(); break;
                case 2: value = reader.readUnsignedByte(); break;
                case 3: value = reader.readShort(); break;
                case 4: value = reader.readInt(); break;
                default: reader.skipBytes(-width); break;
            }
        } catch (Exception ex) {}
        return value;
    }

    public final void setTarget(int id, int value) {
        switch (id) {
            case 1: primaryTarget = value; return;
            // Id 1 sets the primary target, and any other id sets the secondary one.
            default: secondaryTarget = value; return;
        }
    }
}
