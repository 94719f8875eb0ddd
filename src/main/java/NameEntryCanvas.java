/*
 * Base canvas for a MIDP game screen that turns key presses and soft-key commands into small
 * action indices, watches for two hidden key sequences, and runs a letter-grid name entry.
 * keyPressed stores the raw code in the shared static pressedKey, and updateInput later maps it
 * through mapKey, moves the grid cursor or edits enteredName, then clears pressedKey so each press
 * acts once. drawGrid paints that same grid state, and hitTestCell moves the cursor from pointer
 * coordinates. The grid layout fields are filled lazily by the first updateInput call.
 * refreshResources loads or releases image banks held in Scene, depending on assetsReady and its
 * argument.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class NameEntryCanvas extends Canvas implements CommandListener {
	
    /**
     * Raw key codes treated as soft keys; mapKey checks both the primary and the alt code, so
     * while the alt codes stay 0 a key code of 0 also maps to the left soft action.
     */
    static int leftKeyCode = -6;
    static int rightKeyCode = -7;
    static int altLeftKeyCode = 0;
    static int altRightKeyCode = 0;
    /**
     * Last raw key code, shared by every instance; 999999 means no key, and mapKey returns 999999
     * for it, so updateInput then changes nothing.
     */
    static int pressedKey = 999999;
    public static int screenWidth = 0;
    public static int screenHeight;
    static boolean menuOpen = false;
    /**
     * When true, commandAction sends the OK command to the right key code and the SCREEN command
     * to the left one.
     */
    static boolean swapSoftKeys = false;
    /**
     * Both labels are blank; commandAction tells these commands apart only by their type.
     */
    static Command backCommand = new Command(" ", Command.OK, 1);
    static Command okCommand = new Command(" ", Command.SCREEN, 2);
    static MM midlet;
    public static TextRenderer textRenderer;
    public static TextRenderer altFont;
    public Image backImage;
    public Image cursorImage;
    protected boolean assetsReady;
    protected int lastState;
    protected boolean keyLocked;
    /**
     * Both hidden key sequences advance only while this is 3.
     */
    public static int gameMode = -1;
    /**
     * cheatIndex counts how many codes of this sequence have matched so far; keyPressed resets it
     * to 0 on completion, so it always stays a valid index.
     */
    private int[] cheatSequence;
    private int cheatIndex;
    protected boolean cheatActivated;
    private int[] secondCheatSequence;
    private int secondCheatIndex;
    protected boolean secondCheatActivated;
    /**
     * Grows only through the select action, which caps it at 8 characters.
     */
    protected String enteredName;
    private static int tickCount = 0;
    private int titleY;
    private int gridLeft;
    private int gridWidth;
    private int gridTop;
    private int gridHeight;
    private int cursorColumn;
    private int cursorRow;
    private int cellWidth;
    private int cellHeight;
    /**
     * First grid row drawn; visibleRows rows are drawn starting here.
     */
    private int scrollRow;
    private int visibleRows;
    private int columns;
    private int rows;
    /**
     * Column index of the last letter in the final row, which may be only partly filled.
     */
    private int lastRowLastColumn;
    private String charset;

    public NameEntryCanvas() {
        DisplaySetup.register(this);
        this.lastState = -1;
        this.keyLocked = false;
        // Key sequences that unlock hidden features when typed in the right state
        this.cheatSequence = new int[]{55, 56, 55, 51, 51, 56, 52, 53};
        this.cheatIndex = 0;
        this.cheatActivated = false;
        this.secondCheatSequence = new int[]{51, 51, 51, 51, 54, 50, 51};
        this.secondCheatIndex = 0;
        this.secondCheatActivated = false;
        this.enteredName = "TURGENEV";
        this.charset = null;
        this.setFullScreenMode(true);
    }

    public void paint(Graphics g) {
        this.drawScreen(g);
    }

    /**
     * serviceRepaints blocks until the queued paint has run, so the screen is updated before this
     * returns.
     */
    public final void repaintNow() {
        this.repaint();
        this.serviceRepaints();
    }

    public abstract void drawScreen(Graphics g);

    /**
     * Returns what platformRequest returns, and false if it throws.
     */
    static final boolean openUrl(String s) {
        try {
            return midlet.platformRequest(s);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Feeds soft commands back into keyPressed as soft-key codes, so commands and physical soft
     * keys follow one path; swapSoftKeys flips which code each command type becomes.
     */
    public void commandAction(Command cmd, Displayable dis) {
        if (cmd.getCommandType() == Command.OK) {
            if (!NameEntryCanvas.swapSoftKeys) {
                this.keyPressed(leftKeyCode);
            } else {
                this.keyPressed(rightKeyCode);
            }
        } else if (cmd.getCommandType() == Command.SCREEN) {
            if (NameEntryCanvas.swapSoftKeys) {
                this.keyPressed(leftKeyCode);
            } else {
                this.keyPressed(rightKeyCode);
            }
        }
    }

    // Maps a raw key code to an action index; 12 and 13 are the soft keys, 999999 means no action.
    public final int mapKey(int keyCode) {
        if (keyCode == leftKeyCode || keyCode == altLeftKeyCode) {
            return 12;
        }
        if (keyCode == rightKeyCode || keyCode == altRightKeyCode) {
            return 13;
        }
        int gameAction = 0;
        int mapped = 999999;
        // getGameAction can throw IllegalArgumentException for codes that are not valid keys, such
        // as the 999999 sentinel; gameAction then stays 0, which matches no direction below.
        try {
            gameAction = this.getGameAction(keyCode);
        }
        catch (Exception exception) {
        }
        // Digit keys are checked before game actions and give the same indices, so 2, 4, 6, 8 and
        // 5 act like UP, LEFT, RIGHT, DOWN and FIRE; for example KEY_NUM6 gives 5, which
        // updateInput treats as cursor right.
        if (keyCode == KEY_STAR) {
            mapped = 0;
        } else if (keyCode == KEY_POUND) {
            mapped = 1;
        } else if (keyCode == KEY_NUM0) {
            mapped = 11;
        } else if (keyCode == KEY_NUM1) {
            mapped = 6;
        } else if (keyCode == KEY_NUM2) {
            mapped = 2;
        } else if (keyCode == KEY_NUM3) {
            mapped = 7;
        } else if (keyCode == KEY_NUM4) {
            mapped = 4;
        } else if (keyCode == KEY_NUM5) {
            mapped = 10;
        } else if (keyCode == KEY_NUM6) {
            mapped = 5;
        } else if (keyCode == KEY_NUM7) {
            mapped = 8;
        } else if (keyCode == KEY_NUM8) {
            mapped = 3;
        } else if (keyCode == KEY_NUM9) {
            mapped = 9;
        } else if (gameAction == UP) {
            mapped = 2;
        } else if (gameAction == LEFT) {
            mapped = 4;
        } else if (gameAction == FIRE) {
            mapped = 10;
        } else if (gameAction == RIGHT) {
            mapped = 5;
        } else if (gameAction == DOWN) {
            mapped = 3;
        }
        return mapped;
    }

    /**
     * Only records the key and tracks the hidden sequences; the key's effect happens later, when
     * updateInput reads pressedKey.
     */
    protected void keyPressed(int keyCode) {
        pressedKey = keyCode;
        // The first sequence needs gameMode 3 and keyLocked false; any non-matching press resets
        // its progress to 0. Completing it clears pressedKey, so the last key of the sequence is
        // not also used as normal input.
        if (this.cheatSequence[this.cheatIndex] == pressedKey && gameMode == 3 && !this.keyLocked) {
            ++this.cheatIndex;
            if (this.cheatIndex == this.cheatSequence.length) {
                this.cheatIndex = 0;
                this.cheatActivated = true;
                pressedKey = 999999;
            }
        } else {
            this.cheatIndex = 0;
        }
        // Sees pressedKey after the block above, so a press that just completed the first sequence
        // compares as 999999 here. The second sequence needs gameMode 3 and lastState 8 instead of
        // keyLocked.
        if (this.secondCheatSequence[this.secondCheatIndex] == pressedKey && gameMode == 3 && this.lastState == 8) {
            ++this.secondCheatIndex;
            if (this.secondCheatIndex == this.secondCheatSequence.length) {
                this.secondCheatIndex = 0;
                this.secondCheatActivated = true;
                pressedKey = 999999;
                return;
            }
        } else {
            this.secondCheatIndex = 0;
        }
    }

    protected void keyReleased(int keyCode) {
        // While keyLocked, a release leaves pressedKey set, so the pending key still reaches the
        // next updateInput.
        if (this.keyLocked) {
            return;
        }
        pressedKey = 999999;
    }

    public abstract void drawRightSoftKey(Graphics g, int label);

    public abstract void drawLeftSoftKey(Graphics g, int label);

    protected abstract void onFinished(boolean done);

    public abstract void drawHud(Graphics g);

    public abstract void waitMillis(long millis);

    protected final void updateInput() {
        int mappedKey = this.mapKey(pressedKey);
        if (this.charset == null) {
            // Worked layout for a 240x320 screen, font height 16 and "W" width 14: titleY 80,
            // gridWidth 220, gridTop 112, gridHeight 192, cell 20x22, visibleRows 8, columns 11.
            this.titleY = NameEntryCanvas.screenHeight >> 2;
            this.gridLeft = 10;
            this.gridWidth = NameEntryCanvas.screenWidth - (this.gridLeft << 1);
            this.gridTop = this.titleY + (textRenderer.getHeight() << 1);
            this.gridHeight = NameEntryCanvas.screenHeight - this.gridTop - textRenderer.getHeight();
            this.charset = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
            this.cellWidth = textRenderer.stringWidth("W") + 6;
            this.cellHeight = textRenderer.getHeight() + 6;
            this.scrollRow = 0;
            this.cursorRow = 0;
            this.cursorColumn = 0;
            this.visibleRows = this.gridHeight / this.cellHeight;
            this.columns = this.gridWidth / this.cellWidth;
            // When the letters fit on one line, the grid becomes a single row just that many
            // columns wide.
            if (this.charset.length() < this.columns) {
                this.columns = this.charset.length();
                this.visibleRows = 1;
                this.rows = 1;
                this.lastRowLastColumn = this.columns - 1;
            } else {
                // With 26 letters and 11 columns: 2 full rows plus a remainder of 4, so rows is 3
                // and lastRowLastColumn is 3; visibleRows then drops from 8 to 3.
                this.rows = this.charset.length() / this.columns;
                if (this.charset.length() % this.columns > 0) {
                    ++this.rows;
                    this.lastRowLastColumn = this.charset.length() % this.columns - 1;
                } else {
                    this.lastRowLastColumn = this.columns - 1;
                }
                if (this.rows < this.visibleRows) {
                    this.visibleRows = this.rows;
                }
            }
        }
        ++tickCount;
        // Right moves along the row and wraps to the next row; stepping past the last letter of
        // the final row wraps to the first cell.
        if (mappedKey == 5) {
            ++this.cursorColumn;
            if (this.cursorRow == this.rows - 1) {
                if (this.cursorColumn > this.lastRowLastColumn) {
                    this.cursorRow = 0;
                    this.cursorColumn = 0;
                }
            } else if (this.cursorColumn > this.columns - 1) {
                this.cursorColumn = 0;
                ++this.cursorRow;
            }
        } else if (mappedKey == 4) {
            --this.cursorColumn;
            if (this.cursorRow == 0) {
                if (this.cursorColumn < 0) {
                    this.cursorColumn = this.lastRowLastColumn;
                    this.cursorRow = this.rows - 1;
                }
            } else if (this.cursorColumn < 0) {
                this.cursorColumn = this.columns - 1;
                --this.cursorRow;
            }
        } else if (mappedKey == 2) {
            --this.cursorRow;
            if (this.cursorRow < 0) {
                this.cursorRow = this.rows - 1;
                if (this.cursorColumn > this.lastRowLastColumn) {
                    this.cursorColumn = this.lastRowLastColumn;
                }
            }
        } else if (mappedKey == 3) {
            ++this.cursorRow;
            if (this.cursorRow == this.rows - 1) {
                if (this.cursorColumn > this.lastRowLastColumn) {
                    this.cursorColumn = this.lastRowLastColumn;
                }
            } else if (this.cursorRow > this.rows - 1) {
                this.cursorRow = 0;
            }
        } else if (mappedKey == 10) {
            // Appends the letter under the cursor at index cursorRow * columns + cursorColumn;
            // with 11 columns, row 1 column 3 gives index 14, the letter O.
            if (this.enteredName.length() < 8) {
                this.enteredName = String.valueOf(String.valueOf(this.enteredName)) + this.charset.substring(this.cursorRow * this.columns + this.cursorColumn, this.cursorRow * this.columns + this.cursorColumn + 1);
            }
        } else if (mappedKey == 13) {
            // Deletes the last character and puts the cursor back on that letter; deleting V
            // (index 21) with 11 columns moves it to row 1, column 10.
            if (this.enteredName.length() > 0) {
                String lastChar = this.enteredName.substring(this.enteredName.length() - 1);
                this.enteredName = this.enteredName.substring(0, this.enteredName.length() - 1);
                this.cursorRow = this.charset.indexOf(lastChar) / this.columns;
                this.cursorColumn = this.charset.indexOf(lastChar) % this.columns;
            }
        } else if (mappedKey == 12) {
            // An empty name is replaced by the default before onFinished is called, so callers
            // always receive a non-empty name.
            pressedKey = 999999;
            if (this.enteredName.length() == 0) {
                this.enteredName = "TURGENEV";
            }
            this.onFinished(true);
        }
        // Scrolls just enough to keep the cursor row in view; with visibleRows 3, moving to row 5
        // sets scrollRow to 3.
        if (this.cursorRow < this.scrollRow) {
            this.scrollRow = this.cursorRow;
        } else if (this.cursorRow > this.scrollRow + this.visibleRows - 1) {
            this.scrollRow = this.cursorRow - this.visibleRows + 1;
        }
        // Clears the key whatever action ran, so a held key does not repeat on later calls.
        pressedKey = 999999;
    }

    protected final void drawGrid(Graphics g) {
        int fontH = textRenderer.getHeight();
        this.drawHud(g);
        textRenderer.drawText(g, this.enteredName, NameEntryCanvas.screenWidth >> 1, this.titleY, Graphics.TOP | Graphics.HCENTER);
        g.setColor(7355146);
        // Short bar one cell wide just below the right end of the name, marking where the next
        // letter goes.
        g.fillRect((NameEntryCanvas.screenWidth >> 1) + (textRenderer.stringWidth(this.enteredName) >> 1), this.titleY + fontH, this.cellWidth, 2);
        int cellX = this.gridLeft;
        int cellY = this.gridTop;
        int row = this.scrollRow;
        gridLoop:
        while (row < this.scrollRow + this.visibleRows) {
            for (int col = 0; col < this.columns; ++col) {
                // Stops drawing after the last letter of a partly filled final row.
                if (row == this.rows - 1 && col > this.lastRowLastColumn) break gridLoop;
                textRenderer.drawText(g, this.charset.substring(row * this.columns + col, row * this.columns + col + 1), cellX + (this.cellWidth >> 1), cellY + (this.cellHeight >> 1), Graphics.BASELINE | Graphics.HCENTER);
                // Outlines only the cell whose letter index matches the cursor's index.
                if (row * this.columns + col == this.cursorRow * this.columns + this.cursorColumn) {
                    g.setColor(0xFFFFFF);
                    g.drawRect(cellX + 1, cellY + 1, this.cellWidth - 2, this.cellHeight - 2);
                }
                cellX += this.cellWidth;
            }
            cellX = this.gridLeft;
            cellY += this.cellHeight;
            ++row;
        }
        this.drawLeftSoftKey(g, 2);
        this.drawRightSoftKey(g, 3);
    }

    /**
     * Converts a point into a grid cell, counting rows from scrollRow. Tapping a new cell only
     * moves the cursor and returns 999999; tapping the cell already under the cursor returns 53,
     * the MIDP value of KEY_NUM5, which mapKey turns into the select action 10. Points outside the
     * grid, or past the last letter, change nothing.
     */
    protected final int hitTestCell(int px, int py) {
        int col = (px - this.gridLeft) / this.cellWidth;
        int row = (py - this.gridTop) / this.cellHeight + this.scrollRow;
        int result = 999999;
        if (row >= 0 && row < this.rows && col >= 0 && col < this.columns) {
            if (row == this.rows - 1 && col > this.lastRowLastColumn) {
                return result;
            }
            if (row == this.cursorRow && col == this.cursorColumn) {
                result = 53;
            } else {
                this.cursorColumn = col;
                this.cursorRow = row;
            }
        }
        return result;
    }

    /**
     * Loads "/name.png" from the application's resources and returns null on any failure.
     */
    public static Image loadImage(String name) {
        Image img = null;
        try {
            img = Image.createImage("/" + name + ".png");
        }
        catch (Exception exception) {
        }
        return img;
    }

    /**
     * When assets are ready, loads banks 0, 1, 3, 4 and 5, the back image, and the pointer image
     * if the screen has pointer events. Otherwise the two cases swap memory. With reloadAll, the
     * back image and bank 1 are dropped and the other banks are loaded. Without it, banks 0, 3, 4
     * and 5 and the pointer image are dropped and bank 1 and the back image are loaded. Each load
     * is skipped when the image is already present.
     */
    public final void refreshResources(boolean reloadAll) {
        if (this.assetsReady) {
            if (Scene.imageBanks[1].image == null) {
                Scene.loadSprites(1);
            }
            if (Scene.imageBanks[0].image == null) {
                Scene.loadSprites(0);
            }
            if (Scene.imageBanks[3].image == null) {
                Scene.loadSprites(3);
            }
            if (Scene.imageBanks[4].image == null) {
                Scene.loadSprites(4);
            }
            if (Scene.imageBanks[5].image == null) {
                Scene.loadSprites(5);
            }
            if (this.backImage == null) {
                this.backImage = NameEntryCanvas.loadImage("mback");
            }
            if (Scene.pointerImage == null && this.hasPointerEvents()) {
                Scene.pointerImage = NameEntryCanvas.loadImage("mi");
            }
        } else if (reloadAll) {
            this.backImage = null;
            Scene.imageBanks[1].image = null;
            // Releases come before loads, with a collection and a short wait, so the freed images
            // can be reclaimed before new ones are decoded.
            System.gc();
            this.waitMillis(50L);
            if (Scene.imageBanks[0].image == null) {
                Scene.loadSprites(0);
            }
            if (Scene.imageBanks[3].image == null) {
                Scene.loadSprites(3);
            }
            if (Scene.imageBanks[4].image == null) {
                Scene.loadSprites(4);
            }
            if (Scene.imageBanks[5].image == null) {
                Scene.loadSprites(5);
            }
            if (Scene.pointerImage == null && this.hasPointerEvents()) {
                Scene.pointerImage = NameEntryCanvas.loadImage("mi");
            }
        } else {
            Scene.imageBanks[0].image = null;
            Scene.imageBanks[3].image = null;
            Scene.imageBanks[4].image = null;
            Scene.imageBanks[5].image = null;
            Scene.pointerImage = null;
            System.gc();
            this.waitMillis(50L);
            if (Scene.imageBanks[1].image == null) {
                Scene.loadSprites(1);
            }
            if (this.backImage == null) {
                this.backImage = NameEntryCanvas.loadImage("mback");
            }
        }
    }

    public static int getLeftKeyCode() {
        return leftKeyCode;
    }

    public static int getRightKeyCode() {
        return rightKeyCode;
    }
}
