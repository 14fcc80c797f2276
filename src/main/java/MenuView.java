/*
 * Builds, draws and drives the game's menus on a fixed 176×220 screen. Code that wants a new page
 * sets `screen`, and updateScreen then calls enterScreen. enterScreen runs one enter* builder,
 * which either appends items through addItem into a char buffer or fills `items` directly and sets
 * listMode. parseItems then turns the buffer into parallel label/action/parameter arrays, and
 * computeLayout derives the row metrics. paint picks the loading, typed-text, link-status,
 * button-list or text-list painter. The move*, handleFire and handleBack handlers change cursor,
 * scrollTop, settings in GameCanvas2/SoundManager and `screen`, all through shared static fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuView {
    /**
     * Font used for every width measurement and text draw in this class, so it must be set before
     * any layout or paint.
     */
    static BitmapFont font;
    /**
     * Index into GameCanvas.messagePages of the page being typed out; paintScrollingText advances
     * it after a page ends and its hold runs out.
     */
    static byte pageIndex;
    /**
     * First line of the current page drawn at the top of the text band; it grows by one for each
     * line once the band is full.
     */
    static short lineOffset;
    /**
     * Line of the current page being typed; lines before it are drawn whole.
     */
    static byte lineIndex;
    /**
     * Number of characters of the current line already shown; it grows by one per
     * paintScrollingText call.
     */
    static short charIndex;
    /**
     * While false, paintScrollingText draws nothing and no typing state advances.
     */
    static boolean messageReady;
    /**
     * Frames left to hold after a finished line or page: 5 normally, 15 once the line ends on the
     * last page.
     */
    static byte delayCounter;

    static int spacing;

    /**
     * Per-item slide level from 0 to 8, indexed by item index; computeLayout allocates 20 entries
     * once and never resizes them.
     */
    static byte[] highlight;
    /**
     * Gap between the top of a row and its framed bar; it centres the bar in the row.
     */
    static short barOffsetY;
    /**
     * Vertical centre of the list; computeLayout sets it to 110 in both modes.
     */
    static short centerY;
    /**
     * Pixel height the list may fill: 122 in button mode and 137 in list mode.
     */
    static short maxHeight;

    /**
     * Number of items on the active screen; addItem counts it, and list-mode builders set it to
     * the line count.
     */
    static int itemCount;
    /**
     * Scroll position restored into scrollTop when enterScreen runs with menuReady negative.
     */
    static short savedScroll;
    /**
     * Cursor of the screen that was left for a sub-page; when screen 1 is rebuilt the cursor is
     * set back to it.
     */
    static short savedCursor;
    /**
     * Selected item index; on screen 18 it is instead a key index 0..29 in a grid of six columns.
     */
    static short cursor;
    /**
     * True for text pages whose items are wrapped lines with no actions; parseItems then keeps
     * `items` and paint uses paintList.
     */
    static boolean listMode;

    /**
     * Width of the squad-order menu: the widest of four labels plus 3 pixels, set in
     * computeLayout.
     */
    static byte orderMenuWidth;
    /**
     * Loading progress 0..100 drawn by paintProgress; 101 and 102 are special values handled
     * there.
     */
    static byte progress;
    static boolean menuShown;
    static byte screen;
    /**
     * Which of the three order rows (0..2) paintOrderMenu frames as active.
     */
    static byte squadOrder;
    static int labelHeight;

    /**
     * Screen that was active when handleFire last ran an action.
     */
    static int previousScreen = -1;
    /**
     * Screen last built by updateScreen; starting at -1 forces the first call to build the current
     * screen.
     */
    static byte lastScreen;
    static int counter;

    /* Height of one list row and of the framed bar drawn inside it. */
    static short rowHeight;
    static short barHeight;
    /* Vertical offset of the text inside a row. */
    static short textOffsetY;

    /**
     * Item labels; in list mode, one wrapped text line each.
     */
    static String[] items;
    /**
     * Action code per item, dispatched by the action switch in handleFire.
     */
    static byte[] itemActions;
    /**
     * Per-item parameter: 1..9 are settings shown and changed in place, -1..-3 sound or quit
     * choices, 20 plus an object index on camera screens, and 100 or more for level starts.
     */
    static byte[] itemParams;
    /**
     * Sprite sheet drawn by drawSprite; loadSprites sets it together with spriteTable.
     */
    static Image spriteImage;
    /**
     * Six bytes per sprite: source x and y (read unsigned), width, height, and x/y offsets added
     * to the destination.
     */
    static byte[][] spriteTable;

    /**
     * Canvas whose lastKey and runFrame drive waitForKey.
     */
    static GameCanvas2 canvas;

    /**
     * Text typed on the screen 18 keyboard, at most 10 characters.
     */
    static String inputText;
    /**
     * Code string checked when fire is pressed on screen 15 in code entry; action 5 resets it to
     * empty.
     */
    static String cheatCode;

    /**
     * Index of the first visible item; rows scrollTop..scrollTop+visibleRows-1 are drawn.
     */
    static int scrollTop;
    /**
     * Y of the first row, set by computeLayout so the visible rows sit centred on centerY.
     */
    static short listTop;
    /**
     * Rows drawn at once: maxHeight / rowHeight, capped at itemCount.
     */
    static int visibleRows;
    /**
     * Items packed as three chars each (text index, action, parameter) until parseItems unpacks
     * them.
     */
    static String itemBuffer;

    /**
     * When true, level select lists all twelve levels and the main menu offers level select before
     * any level is reached.
     */
    static boolean allLevelsCheat;

    static boolean godModeCheat;
    // in-level counters reset when a level starts
    static int hudTimer, hudMessage, countdown, streak, comboCount;
    static boolean levelComplete;

    static boolean allWeaponsCheat;

    /**
     * Set when screen 10 is entered.
     */
    static boolean quitRequested;

    /**
     * Index into GameCanvas2.texts of the title; negative hides the title, and on screens 25 and
     * 27 it is a number shown after a fixed label.
     */
    static int titleIndex = 0;

    /**
     * handleFire sets it to 1, so the next enterScreen resets cursor and scroll; a negative value
     * keeps the cursor and restores savedScroll instead.
     */
    static byte menuReady;

    /**
     * While true, paint draws only the loading screen; each level load sets it before the load and
     * clears it after.
     */
    static boolean loadingScreen;

    /**
     * Set to 16 each time handleFire reaches its action switch.
     */
    static int delay;

    /**
     * Gates the code check that handleFire runs on screen 15.
     */
    static boolean codeEntry;

    static {
        delay = 0;
        spacing = 4;
        menuReady = 0;
        listMode = false;
        allLevelsCheat = false;
        allWeaponsCheat = false;
        loadingScreen = false;
        // Starting on screen 0 with lastScreen -1 makes the first updateScreen build the sound
        // prompt.
        lastScreen = -1;
        screen = 0;
        savedCursor = 0;
        savedScroll = 0;
        scrollTop = 0;
        orderMenuWidth = 0;
        quitRequested = false;
        inputText = "";
    }

    public MenuView() {}

    /**
     * Appends one item to the buffer as three chars (text index, action,
     * parameter) and increments the item count.
     *
     * @param textIndex
     *                  Index into GameCanvas2.texts.
     * @param action
     *                  Action handled by handleFire.
     * @param param
     *                  Item parameter shown or toggled by the item.
     */
    static void addItem(int textIndex, int action, int param) {
        itemBuffer += (char) textIndex;
        itemBuffer += (char) action;
        itemBuffer += (char) param;
        itemCount++;
    }

    /**
     * Switches the active screen to targetScreenId and rebuilds its items
     * and layout.
     *
     * @param targetScreenId
     *                       Screen id.
     */
    static void enterScreen(byte targetScreenId) {
        // Captured before the reset below, because several cases store it in savedCursor and case
        // 27 uses it to read the chosen row.
        short previousCursor = cursor;
        // With menuReady negative the selection and scroll survive the rebuild; otherwise a new
        // screen opens at its first row.
        if (menuReady < 0) {
            cursor = previousCursor;
            scrollTop = savedScroll;
        } else {
            cursor = 0;
            scrollTop = 0;
        }
        // itemParams is not cleared here, so case 27 can still read the parameter of the row
        // picked on the camera list before parseItems replaces the array.
        items = null;
        itemActions = null;
        itemCount = 0;
        itemBuffer = "";
        listMode = false;
        switch (targetScreenId) {
            case 0:
                enterSoundPrompt();
                break;
            case 1:
                enterMainMenu();
                break;
            case 2:
                enterPauseMenu();
                break;
            case 3:
                enterOptionsMenu();
                // Keeps the main menu row that opened this sub-page, so the main menu reselects it
                // on return.
                savedCursor = previousCursor;
                break;
            case 4:
                enterLevelSelect();
                savedCursor = previousCursor;
                break;
            case 5:
                enterDifficultyMenu();
                savedCursor = previousCursor;
                break;
            case 6:
                enterQuitToMenuConfirm();
                break;
            case 7:
                enterPauseExitConfirm();
                break;
            case 8:
                enterMainExitConfirm();
                savedCursor = previousCursor;
                break;
            case 9:
                enterResetConfirm();
                break;
            case 10:
                // Returns before parseItems, so the item arrays stay as cleared above.
                enterScrollingText();
                return;
            case 14:
                enterHelpText();
                savedCursor = previousCursor;
                break;
            case 15:
                enterAboutText();
                savedCursor = previousCursor;
                break;
            case 16:
                enterResetDone();
                break;
            case 17:
                enterLegalMenu();
                break;
            case 19:
                enterDifficulty();
                savedCursor = previousCursor;
                break;
            case 20:
                enterMultiplayerMenu();
                savedCursor = previousCursor;
                break;
            case 25:
                enterTerminalMenu();
                break;
            case 26:
                enterCameraList();
                break;
            case 27:
                enterCameraMenu(itemParams[previousCursor]);
                break;
            case 28:
                enterMissionText();
                break;
            case 29:
                enterGameComplete();
                break;
            case 30:
                enterHighScoreMenu();
                savedCursor = previousCursor;
                break;
            default:
                break;
        }
        // Unpacks the buffer filled by the builder and computes the row layout for the new item
        // count.
        parseItems();
        // Restores the main menu selection, clamped to the item list and scrolled into view: with
        // savedCursor 8, seven items and five visible rows, the cursor becomes 6 and scrollTop
        // becomes 6 - 5 + 1 = 2.
        if (targetScreenId == 1) {
            cursor = savedCursor;
            if (itemCount <= cursor) {
                cursor = (byte) (itemCount - 1);
            }
            if (visibleRows <= cursor) {
                scrollTop = cursor - visibleRows + 1;
            }
        }
    }

    /**
     * Per-frame menu host. Rebuilds the active screen when `screen`
     * differs from `lastScreen`.
     */
    static final void updateScreen() {
        // Handlers only assign `screen`; the matching item arrays exist only after this check runs
        // on a later frame.
        if (lastScreen != screen) {
            lastScreen = screen;
            enterScreen(screen);
        }
    }

    /**
     * Starts a join on the link and polls its status until it reports
     * success (1) or failure (-1). On success the level is entered.
     */
    static void joinGame() {
        // Clearing searchOnly makes the link join rather than only search, and lastResult is reset
        // so an earlier result cannot end the poll at once.
        BluetoothLink.serverMode = false;
        BluetoothLink.running = true;
        GameCanvas2.syncLink.searchOnly = false;
        GameCanvas2.syncLink.lastResult = 0;
        GameCanvas2.syncLink.start();

        int joined = 0;
        // Blocks the caller, polling every 7 ms, until the link reports 1 (joined) or -1 (failed).
        do {
            try {
                Thread.sleep(7L);
            } catch (Exception inner) {
            }

            if (GameCanvas2.syncLink.lastResult == 1) {
                joined = 1;
                break;
            }
        } while (GameCanvas2.syncLink.lastResult != -1);

        // multiplayer is set before enterLevel so the level loads as a linked game, and
        // loadingScreen makes paint show progress while it loads.
        if (joined != 0) {
            GameCanvas.multiplayer = true;
            loadingScreen = true;
            progress = 0;
            GameCanvas.enterLevel(GameCanvas2.currentLevel);
            loadingScreen = false;
            screen = 2;
            GameCanvas2.paused = false;
            menuShown = false;
        }
    }

    /**
     * Builds the level selection list. When allLevelsCheat is true all
     * twelve levels are listed; otherwise only the unlocked ones.
     */
    private static void enterLevelSelect() {
        // Level texts: levels 0..9 use texts 31..40, level 10 uses 31 + 10 + 19 = 60, and level 11
        // uses text 10. Every level item has action 9 and parameter 100 + level.
        if (allLevelsCheat) {
            for (int i = 0; i < 12; i++) {
                if (i < 10) {
                    addItem(31 + i, 9, i + 100);
                } else {
                    addItem(i != 11 ? 31 + i + 19 : 10, 9, i + 100);
                }
            }
        } else {
            int maxLevel = GameCanvas2.maxLevelReached;
            // Caps the unlocked count at the twelve levels that have texts.
            if (maxLevel > 12) {
                maxLevel = 12;
            }
            for (int i = 0; i < maxLevel; i++) {
                if (i < 10) {
                    addItem(31 + i, 9, i + 100);
                } else {
                    addItem(i != 11 ? 31 + i + 19 : 10, 9, i + 100);
                }
            }
        }
        // Back item; action 0 goes to the main menu.
        addItem(23, 0, 0);
    }

    static void parseItems() {
        // Layout runs first for both modes, because it needs itemCount and listMode as left by the
        // builder.
        computeLayout();
        // List-mode builders have already filled `items` directly and have no buffer to unpack.
        if (!listMode) {
            int length = itemCount * 3;
            int itemIndex = 0;
            items = new String[itemCount];
            itemActions = new byte[itemCount];
            itemParams = new byte[itemCount];
            for (int i = 0; i < length; i += 3) {
                items[itemIndex] = GameCanvas2.texts[itemBuffer.charAt(i)]; // lookup string from index
                itemActions[itemIndex] = (byte) itemBuffer.charAt(i + 1);
                // Byte casts restore negative codes packed by addItem, for example -2 for the
                // sound prompt's second item.
                itemParams[itemIndex] = (byte) itemBuffer.charAt(i + 2);
                itemIndex++;
            }
        }
    }

    /**
     * Runs loader frames until a key is registered.
     */
    static void waitForKey() {
        try {
            // Cleared first so a key pressed before the call does not end the wait.
            canvas.lastKey = 0;
            // Runs a canvas frame every 77 ms until any key is recorded; an exception from a frame
            // ends the wait through the outer catch.
            while (canvas.lastKey == 0) {
                try {
                    Thread.sleep(77L);
                } catch (Exception e) {
                }
                canvas.runFrame();
            }
        } catch (Exception e) {
        }
    }

    static void paint(Graphics g) {
        // Loading takes priority over every screen, then the typed-text and link-status screens,
        // then the mode-specific list painter.
        if (loadingScreen) {
            paintProgress(g);
            return;
        }
        if (screen == 10) {
            paintScrollingText(g);
            return;
        }

        if (screen == 22) {
            paintLinkStatus(g);
            return;
        }

        if (listMode == false) {
            paintItemList(g);
        } else {
            paintList(g);
        }
    }

    /**
     * Draws a line on every other row across rowHeight rows starting at
     * vertOffset; used behind the selected row.
     *
     * @param graphics
     *                 Graphics context sourced from paint.
     * @param vertOffset
     *                 Top Y coordinate of the highlighted row.
     */
    static void paintScanlines(Graphics graphics, int vertOffset) {
        graphics.setColor(0x6600);

        // Draws rows 0, 2, 4... of the row, so a 23-pixel row gets 12 full-width lines.
        for (int i = 0; i < rowHeight; i++) {
            if ((i & 1) == 0) {
                graphics.drawLine(0, vertOffset, 176, vertOffset);
            }
            vertOffset++;
        }
    }

    /**
     * Draws a framed button with a black inner grid. Corners stay black.
     *
     * @param graphics
     *               Graphics context sourced from paint.
     * @param x
     *               X position at which to draw the button.
     * @param y
     *               Y position at which to draw the button.
     * @param width
     *               Width in pixels of the button body.
     * @param height
     *               Height in pixels of the button body.
     */
    static void paintButton(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0xBE3A);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0x6D21);
        // drawRect covers width+1 by height+1 pixels, which is why the corner dots below sit at
        // x+width and y+height.
        graphics.drawRect(x, y, width, height);
        /** Blacks out the four corners. */
        graphics.setColor(0x000000);
        graphics.fillRect(x, y, 1, 1);
        graphics.fillRect(x + width, y, 1, 1);
        graphics.fillRect(x, y + height, 1, 1);
        graphics.fillRect(x + width, y + height, 1, 1);
        /** Draws the inner fill and the grid lines over it. */
        int innerWidth = (width >> 1) + (width >> 2);
        int innerHeight = (height >> 1) + (height >> 2);
        int innerButtonX = x + ((width - innerWidth) >> 1);
        int innerButtonY = y + ((height - innerHeight) >> 1);
        graphics.fillRect(innerButtonX, innerButtonY, innerWidth, innerHeight);
        graphics.setColor(0xBE3A);
        int subDivide = innerWidth / 3;
        graphics.fillRect(innerButtonX + subDivide, innerButtonY, 1, innerHeight);
        graphics.fillRect(innerButtonX + (subDivide << 1), innerButtonY, 1, innerHeight);
        graphics.fillRect(innerButtonX, innerButtonY + (innerHeight >> 2), innerWidth, 1);
    }

    /**
     * Renders the scrollable text list used in list mode, with a scroll
     * rail on the right and the title bar on top.
     *
     * @param g
     *          Graphics context sourced from paint.
     */
    static void paintList(Graphics g) {
        g.setColor(0x000000);
        // Black line every second pixel row from y 34 to 184 gives the text area its scanline
        // backdrop.
        for (int filled = 0; filled < 152; filled += 2) {
            g.fillRect(0, filled + 34, 176, 1);
        }

        /**
         * Draws the visible slice of items. Items starting with '|' are
         * drawn centered without the prefix.
         */
        for (int i = scrollTop; i < visibleRows + scrollTop; i++) {
            // A leading '|' means centre the line; the centring width is measured on the whole
            // string, marker included, while the marker itself is not drawn.
            if (items[i].length() > 0 && items[i].charAt(0) == '|') {
                font.drawSubstring(g, items[i],
                        1, items[i].length() - 1, (176 - font.stringWidth(items[i])) >> 1,
                        listTop + ((i - scrollTop) * rowHeight) + textOffsetY, 0x14);
            } else {
                font.drawStringAt(g, items[i],
                        7, listTop + ((i - scrollTop) * rowHeight) + textOffsetY, 0x14);
            }
        }

        /**
         * Paints the scroll rail and its thumb.
         */
        int viewHeight = visibleRows * rowHeight;
        int hiddenRows = itemCount - visibleRows;
        int thumbHeight = visibleRows * viewHeight / itemCount;
        int thumbY = listTop + scrollTop * (viewHeight - thumbHeight) / Math.max(hiddenRows, 1);
        g.setColor(0x7700);
        // Rail height 220 - 2 * listTop keeps it symmetric about the screen centre.
        g.fillRect(171, listTop, 3, 220 - (listTop << 1));
        g.setColor(0xFF00);
        g.fillRect(171, thumbY, 3, thumbHeight);
        g.setColor(0xBE3A);
        // Title bar at the top uses barHeight left by the last button-mode layout, because
        // list-mode layout does not set it.
        g.fillRect(0, textOffsetY, 139, barHeight);
        {
            g.setColor(0x000000);
            g.fillRect(14, 1 + textOffsetY, 125, barHeight - 2);
        }
        int offsetY = barHeight + textOffsetY;
        g.setColor(0xBE3A);
        // The bar cap: a diagonal from the bar's bottom edge, a small box, and a filled triangle,
        // matching the cap that paintItemList draws on each row.
        g.drawLine(139, offsetY - 1, 139 + (barHeight >> 1), offsetY - (barHeight >> 1) - 1);
        g.drawRect(139, textOffsetY, barHeight >> 1, barHeight >> 1);
        g.setColor(0x000000);
        g.fillRect(139, 1 + textOffsetY, barHeight >> 1, (barHeight >> 1) - 2);
        paintCapTriangle(g, 139, offsetY - (barHeight >> 1) - 1, (barHeight >> 1) + 1);

        g.setColor(0xBE3A);
        g.fillRect(0, 34, 176, 1);
        g.fillRect(0, 186, 176, 1);
        // Right-hand softkey label, centred in the 34-pixel bottom band: with lineHeight 10 its
        // top is 220 - 22 = 198, so it spans 198..208 around the band centre 203.
        font.drawStringAt(g, GameCanvas2.texts[23],
                176 - font.stringWidth(GameCanvas2.texts[23]) - 1,
                220 - ((34 + BitmapFont.lineHeight) >> 1), 0x14);
        // Passing false draws the title inside the bar drawn above instead of clearing the top
        // band.
        paintHeader(g, false);
    }

    /**
     * Paints the squad-order menu; squadOrder marks the active order.
     *
     * @param g
     *          Graphics context sourced from paint.
     */
    static void paintOrderMenu(Graphics g) {
        // Each order button is three quarters of a row high, and the three buttons stack from y
        // 34.
        int buttonHeight = (rowHeight >> 1) + (rowHeight >> 2);
        g.setColor(0x000000);
        g.fillRect(0, 34, orderMenuWidth, buttonHeight * 3);
        g.setColor(0xFF00);
        // Frames and fills only the row at squadOrder, so that value must stay in 0..2 to land on
        // a button.
        g.drawRect(0, 34 + (buttonHeight * squadOrder), orderMenuWidth, buttonHeight);
        g.setColor(0x5500);
        g.fillRect(2, 36 + (buttonHeight * squadOrder), orderMenuWidth - 3, buttonHeight - 3);
        // Labels are centred vertically in each button using labelHeight and horizontally within
        // orderMenuWidth.
        int itemY = (buttonHeight - labelHeight) >> 1;
        itemY += 34;
        font.drawStringAt(g, GameCanvas2.texts[14],
                (orderMenuWidth - font.stringWidth(GameCanvas2.texts[14])) >> 1,
                itemY, 0x14);
        itemY += buttonHeight;
        font.drawStringAt(g, GameCanvas2.texts[27],
                (orderMenuWidth - font.stringWidth(GameCanvas2.texts[27])) >> 1,
                itemY, 0x14);
        font.drawStringAt(g, GameCanvas2.texts[28],
                (orderMenuWidth - font.stringWidth(GameCanvas2.texts[28])) >> 1,
                itemY + buttonHeight, 0x14);
    }

    /**
     * Link status screen: shows the running, not-found or found state of
     * the connection.
     *
     * @param g
     *          Graphics context sourced from paint.
     */
    static void paintLinkStatus(Graphics g) {
        paintHeader(g, true);
        // Picks the status text: 63 while the link runs, 64 when it stopped without a connection
        // URL, and 65 when a device was found. This matches handleFire, where fire restarts the
        // search in the 64 case and joins in the 65 case.
        int stringIndex = BluetoothLink.running ? 63
                : (BluetoothLink.connectionUrl == null ? 64 : 65);
        g.setColor(0xBE3A);
        g.fillRect(0, 34, 176, 1);
        g.fillRect(0, 186, 176, 1);
        if (stringIndex == 65) {
            // When a device was found, its name is centred on screen and text 65 goes in the
            // bottom band as the left softkey.
            font.drawStringAt(g, GameCanvas2.syncLink.remoteName,
                    (176 - font.stringWidth(GameCanvas2.syncLink.remoteName)) >> 1,
                    (220 - BitmapFont.lineHeight) >> 1, 0x14);
            font.drawStringAt(g, GameCanvas2.texts[65],
                    0, 220 - ((34 + BitmapFont.lineHeight) >> 1), 0x14);
        } else {
            font.drawStringAt(g, GameCanvas2.texts[stringIndex],
                    (176 - font.stringWidth(GameCanvas2.texts[stringIndex])) >> 1,
                    (220 - BitmapFont.lineHeight) >> 1, 0x14);
            // Only the not-found state adds text 66 in the bottom-left band.
            if (stringIndex == 64) {
                font.drawStringAt(g, GameCanvas2.texts[66],
                        0, 220 - ((34 + BitmapFont.lineHeight) >> 1),
                        0x14);
            }
        }

        font.drawStringAt(g, GameCanvas2.texts[23],
                (176 - font.stringWidth(GameCanvas2.texts[23])), 220 - ((34 + BitmapFont.lineHeight) >> 1),
                0x14);
    }

    /**
     * Draws the sprite at index at (x, y) using the bounds stored in
     * spriteTable.
     *
     * @param g
     *              Graphics context sourced from paint.
     * @param index
     *              Sprite index.
     * @param x
     *              X of the sprite destination.
     * @param y
     *              Y of the sprite destination.
     */
    public static final void drawSprite(Graphics g, int index, int x, int y) {
        // The clip is the destination rectangle, and the whole sheet is shifted so the sprite's
        // source corner lands on it; the & 0xff masks read source coordinates as 0..255. Anchor 20
        // is Graphics.TOP | LEFT.
        int startX = x + spriteTable[index][4];
        int startY = y + spriteTable[index][5];
        g.setClip(startX, startY, spriteTable[index][2], spriteTable[index][3]);
        g.drawImage(spriteImage, startX - (spriteTable[index][0] & 0xff), startY - (spriteTable[index][1] & 0xff), 20);
        // Restores the full-screen clip so later drawing is not cut to the sprite.
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Types out the current text page one character per frame at the
     * bottom of the screen, pausing between lines and moving on to the
     * next page when the current one is done.
     *
     * @param g
     *          Graphics context sourced from paint.
     */
    static final void paintScrollingText(Graphics g) {
        if (!messageReady) {
            return;
        }
        String[] textArray = GameCanvas.messagePages[pageIndex];
        int shownLines = lineIndex;
        // Number of text lines that fit in the band from y 174 to 220: with lineHeight 10, 46 / 10
        // = 4. Up to 3 finished lines are drawn above the line being typed.
        int limit = (220 - 174) / BitmapFont.lineHeight;
        if (shownLines > limit - 1) {
            shownLines = limit - 1;
        }
        // Finished lines are drawn from lineOffset, so once the band is full the oldest line drops
        // off the top.
        for (int i = 0; i < shownLines; i++) {
            font.drawStringAt(g, textArray[i + lineOffset],
                    0, 174 + (BitmapFont.lineHeight * i),
                    0x14);
        }

        /** Page finished: wait for delayCounter, then go to the next page. */
        if (lineIndex >= textArray.length) {
            // After the last line of a page, the hold counts down first; then the next page starts
            // with a 5-frame hold. On the last page nothing more happens.
            if (delayCounter != 0) {
                delayCounter--;
                return;
            }
            if (GameCanvas.messagePages.length > pageIndex + 1) {
                pageIndex++;
                lineIndex = 0;
                charIndex = 0;
                delayCounter = 5;
                lineOffset = 0;
            }
            return;
        }

        // One character is revealed per paint call, so typing speed follows the paint rate.
        charIndex++;
        if (textArray[lineIndex].length() <= charIndex) {
            /** Line complete: hold, then move to the next line. */
            if (delayCounter == 0) {
                delayCounter = 5;
                if (GameCanvas.messagePages.length == pageIndex + 1) {
                    delayCounter = 15;
                }
                charIndex = 0;
                // Redraws the just-finished line with those above it, so the line stays visible on
                // the frame that moves to the next one; skipped once the band is full.
                if (shownLines < limit - 1) {
                    for (int i = 0; i < shownLines + 1; i++) {
                        font.drawStringAt(g, textArray[i],
                                0, 174 + (BitmapFont.lineHeight * i),
                                0x14);
                    }
                }
                lineIndex++;
                /** Scroll by one line once the visible area is full. */
                if (lineIndex >= limit) {
                    lineOffset++;
                }
                return;
            }
            // While the hold counts down, the finished line stays drawn in full in its row.
            delayCounter--;
            font.drawSubstring(g, textArray[lineIndex],
                    0, charIndex, 0, 174 + (BitmapFont.lineHeight * shownLines), 0x14);
            return;
        }

        font.drawSubstring(g, textArray[lineIndex],
                0, charIndex, 0, 174 + (BitmapFont.lineHeight * shownLines), 0x14);
    }

    /**
     * Renders the standard button-style menu list, appending the current
     * option values to the item labels.
     *
     * @param g
     *          Graphics context sourced from paint.
     */
    static void paintItemList(Graphics g) {
        int descIndex;
        paintHeader(g, true);

        for (int i = scrollTop; i < visibleRows + scrollTop; i++) {
            String itemString = items[i];

            // Parameter 0 means a plain item; other parameters append the current value of the
            // setting they control.
            if (itemParams[i] != 0) {
                switch (itemParams[i]) {
                    case 1: {
                        // Shows the volume as a percentage, or text 12 when the volume is 0 or
                        // sound is off.
                        itemString += " "
                                + ((SoundManager.volumeLevel != 0 && GameCanvas2.soundOn)
                                ? SoundManager.volumeLevel + "%" : GameCanvas2.texts[12]);
                        break;
                    }
                    case 2: {
                        itemString += " "
                                + (GameCanvas2.vibrationOn ? GameCanvas2.texts[11] : GameCanvas2.texts[12]);
                        break;
                    }
                    case 3: {
                        itemString += " "
                                + (!GameCanvas2.highDetail ? GameCanvas2.texts[45] : GameCanvas2.texts[46]);
                        break;
                    }
                    case 4: {
                        itemString += " " + GameCanvas2.sensitivity;
                        break;
                    }
                    case 5: {
                        itemString += " "
                                + (GameCanvas2.optionFiveOn ? GameCanvas2.texts[11] : GameCanvas2.texts[12]);
                        break;
                    }
                    case 6: {
                        itemString += " "
                                + (GameCanvas2.inertiaOn ? GameCanvas2.texts[11] : GameCanvas2.texts[12]);
                        break;
                    }
                    case 8: {
                        itemString += " "
                                + (GameCanvas2.autoAimOn ? GameCanvas2.texts[11] : GameCanvas2.texts[12]);
                        break;
                    }
                    case 9: {
                        // Key layout 0 shows "A" and any other value shows "B".
                        itemString += " " + (GameCanvas2.keyLayout == 0 ? "A" : "B");
                        break;
                    }
                    default:
                        break;
                }
                // On the camera list the parameter is 20 + object index, so the label gets the
                // object number.
                if (screen == 26) {
                    itemString += " " + (itemParams[i] - 20);
                }
                // On the camera menu, scans turretTable rows of five values for the one whose
                // first value equals the object number, and appends on or off from its fifth
                // value.
                if (screen == 27 && itemParams[i] != 0) {
                    int turretCount = GameCanvas.turretTable.length / 5;
                    for (int j = 0; j < turretCount; j++) {
                        if (GameCanvas.turretTable[j * 5] == itemParams[i] - 20) {
                            itemString += " " + (GameCanvas.turretTable[j * 5 + 4] == 1
                                    ? GameCanvas2.texts[11]
                                    : GameCanvas2.texts[12]);
                        }
                    }
                }
            }

            // The selected row shifts its bar 7 px right and gets scanlines. Its highlight climbs
            // one step per paint up to 8, while other rows fall one step per paint back to 0.
            int indent = 0;
            if (i == cursor) {
                indent = 7;
                paintScanlines(g, listTop + ((cursor - scrollTop) * rowHeight));
                if (highlight[i] < 8) {
                    highlight[i]++;
                }
            } else if (highlight[i] > 0) {
                highlight[i]--;
            }

            /** Renders the framed button bar and the item text. */
            g.setColor(0xBE3A);
            g.fillRect(0, listTop + ((i - scrollTop) * rowHeight) + barOffsetY,
                    indent + 132, barHeight);
            {
                g.setColor(0x000000);
                g.fillRect(indent + 7,
                        listTop + ((i - scrollTop) * rowHeight)
                                + barOffsetY + 1,
                        125, barHeight - 2);
            }
            int offsetY = listTop + ((i - scrollTop) * rowHeight) + barOffsetY + barHeight;
            int capX = indent + 132;
            g.setColor(0xBE3A);
            g.drawLine(capX, offsetY - 1, capX + (barHeight >> 1), offsetY - (barHeight >> 1) - 1);
            g.drawRect(capX, listTop + ((i - scrollTop) * rowHeight)
                    + barOffsetY, barHeight >> 1,
                    barHeight >> 1);
            g.fillRect(0, 34, 176, 1);
            g.fillRect(0, 186, 176, 1);
            g.setColor(0x000000);
            g.fillRect(capX, listTop + ((i - scrollTop) * rowHeight)
                    + barOffsetY + 1, barHeight >> 1,
                    (barHeight >> 1) - 2);
            paintCapTriangle(g, capX, offsetY - (barHeight >> 1) - 1,
                    (barHeight >> 1) + 1);
            /** The text slides from the left edge toward the center as the highlight grows. */
            font.drawStringAt(g, itemString,
                    14 + ((((176 - font.stringWidth(itemString)) >> 1) - 14) * highlight[i] >> 3),
                    listTop + ((i - scrollTop) * rowHeight) + textOffsetY, 0x14);
        }

        // Right softkey text: 23 by default, 10 on the main menu, 3 on the pause menu, and none on
        // screen 29.
        descIndex = 23;
        if (screen == 1) {
            descIndex = 10;
        }
        if (screen == 2) {
            descIndex = 3;
        }
        if (screen != 29) {
            font.drawStringAt(g, GameCanvas2.texts[descIndex], 176
                            - font.stringWidth(GameCanvas2.texts[descIndex]) - 1,
                    220 - ((34 + BitmapFont.lineHeight) >> 1), 0x14);
        }

        /** Scroll arrows above and below the list. */
        int indicatorLeft = GameCanvas2.centerX - 5;
        // An up arrow with its tip 10 px above listTop appears when rows are scrolled off the top;
        // a mirrored down arrow at 220 - listTop appears when rows remain below.
        if (scrollTop > 0) {
            g.fillTriangle(indicatorLeft, listTop,
                    indicatorLeft + 10, listTop,
                    indicatorLeft + 5, listTop - 10);
        }
        if (visibleRows + scrollTop < itemCount) {
            g.fillTriangle(indicatorLeft, 220 - listTop,
                    indicatorLeft + 10,
                    220 - listTop,
                    indicatorLeft + 5,
                    220 - listTop + 10);
        }
    }

    /**
     * Draws the screen title. When inTopBand is true the top band is cleared
     * and the title is centered in it; otherwise it is drawn in the bar
     * row.
     *
     * @param g
     *               Graphics context sourced from paint.
     * @param inTopBand
     *               When true, draws the title in the cleared top band.
     */
    static void paintHeader(Graphics g, boolean inTopBand) {
        if (inTopBand) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 176, 34);
        }

        // A negative titleIndex, as on the pause menu, skips the title but the band is still
        // cleared.
        if (titleIndex < 0) {
            return;
        }

        String titleString;
        // Numbered titles: the camera menu shows text 57 plus the object number (titleIndex - 20),
        // and the terminal menu shows text 56 plus the terminal number.
        if (screen == 27) {
            titleString = GameCanvas2.texts[57] + " " + (titleIndex - 20);
        } else if (screen == 25) {
            titleString = GameCanvas2.texts[56] + " "
                    + titleIndex;
        } else {
            titleString = GameCanvas2.texts[titleIndex];
        }
        // Subtraction binds before the shift, so this is (34 - h) >> 1: h = 10 gives y 12. The
        // other branch centres the text in the list-mode title bar.
        int offsetY = inTopBand ? 34 - font.computeLineHeight() >> 1
                : textOffsetY + (barHeight - BitmapFont.lineHeight >> 1);
        font.drawStringAt(g, titleString,
                (176 - font.stringWidth(titleString)) >> 1, offsetY,
                0x14);
    }

    /**
     * Draws a framed button with a black plus sign inside.
     *
     * @param g
     *               Graphics context sourced from paint.
     * @param x
     *               Left X of the button body.
     * @param y
     *               Top Y of the button body.
     * @param width
     *               Button width.
     * @param height
     *               Button height.
     */
    static void paintSmallButton(Graphics g, int x, int y, int width, int height) {
        g.setColor(0xBE3A);
        g.fillRect(x, y, width, height);
        g.setColor(0x6D21);
        g.drawRect(x, y, width, height);
        g.setColor(0);

        g.fillRect(x, y, 1, 1);
        g.fillRect(x + width, y, 1, 1);
        g.fillRect(x, y + height, 1, 1);
        g.fillRect(x + width, y + height, 1, 1);

        // The plus has arms three quarters long and a quarter thick: a 16 × 16 button gives arms
        // of 12 px, a thickness of 4, and a vertical bar at x + 6 + 1.
        int plusWidth = (width >> 1) + (width >> 2);
        int stemWidth = width >> 2;
        int plusHeight = (height >> 1) + (height >> 2);
        int stemHeight = height >> 2;
        int vertBarX = x + ((width - stemWidth) >> 1) + 1;
        int vertBarY = y + ((height - plusHeight) >> 1) + 1;
        int horizBarX = x + ((width - plusWidth) >> 1) + 1;
        int horizBarY = y + ((height - stemHeight) >> 1) + 1;
        g.fillRect(vertBarX, vertBarY, stemWidth, plusHeight - 1);
        g.fillRect(horizBarX, horizBarY, plusWidth - 1, stemHeight);
    }

    /**
     * Fills a right-angled triangle: rows starting at (x, y), each one
     * pixel shorter than the one above.
     *
     * @param g
     *               Graphics context sourced from paint.
     * @param x
     *               Left X of the rows.
     * @param y
     *               Y of the first row.
     * @param size
     *               Width of the first row plus one.
     */
    static void paintCapTriangle(Graphics g, int x, int y, int size) {
        // Draws size rows whose widths fall from size - 1 to 0, so size 4 gives widths 3, 2, 1 and
        // an empty last row.
        for (int i = size - 1; i >= 0; i--) {
            g.fillRect(x, y, i, 1);
            y++;
        }
    }

    static void enterGameComplete() {
        // Single item; action 31 unloads the game and opens screen 15 through returnToScreen.
        addItem(10, 0x1F, 0);
    }

    static void enterPauseExitConfirm() {
        titleIndex = 47;
        // Action 3 goes back to the pause menu and action 11 clears GameCanvas2.running.
        addItem(0, 3, 0);
        addItem(1, 0xB, 0);
    }

    static void enterMainExitConfirm() {
        titleIndex = 47;
        // Same as the pause exit prompt, except the first item goes back to the main menu.
        addItem(0, 0, 0);
        addItem(1, 0xB, 0);
    }

    /**
     * Clears the link status and connection URL and starts a new search.
     */
    static void startSearch() {
        // Clearing the name and URL makes paintLinkStatus show the searching text until the link
        // reports a result; searchOnly makes the link look for a device without joining.
        GameCanvas2.syncLink.remoteName = null;
        BluetoothLink.connectionUrl = null;
        BluetoothLink.serverMode = false;
        BluetoothLink.running = true;
        GameCanvas2.syncLink.searchOnly = true;
        GameCanvas2.syncLink.start();
    }

    /**
     * Fire-button handler: performs the action of the selected item on
     * the active screen.
     */
    static void handleFire() {
        // Makes the next enterScreen reset cursor and scroll.
        menuReady = 1;
        if (screen == 22) {
            // Fire does nothing while the link runs; afterwards it searches again when nothing was
            // found, or joins the found device.
            if (!BluetoothLink.running) {
                if (BluetoothLink.connectionUrl == null) {
                    startSearch();
                    return;
                }
                joinGame();
            }
            return;
        }
        if (screen == 19) {
            // With exactly one actor this returns to the main menu; otherwise it restarts the
            // current level unpaused.
            if (GameCanvas.actors.length != 1) {
                screen = 2;
                GameCanvas2.paused = false;
                menuShown = false;
                GameCanvas.startLevel(GameCanvas2.currentLevel);
                return;
            }
            screen = 1;
            return;
        }

        if (screen == 18) {
            // Key grid: 0..25 type 'a'..'z' (97 + cursor), 26 a space, 27 '(', 28 ')', and 29
            // deletes the last character.
            if (cursor == 29) {
                /** Delete key. */
                if (inputText.length() != 0) {
                    inputText = inputText.substring(0, inputText.length() - 1);
                }
                return;
            }
            // Input is capped at 10 characters; further presses are ignored.
            if (inputText.length() > 9) {
                return;
            }

            char charToPress = (char) (97 + cursor);
            if (cursor == 26) {
                charToPress = ' ';
            }
            if (cursor == 27) {
                charToPress = '(';
            }
            if (cursor == 28) {
                charToPress = ')';
            }

            inputText += charToPress;
            return;
        }

        // On text pages fire acts like back, after any code check on screen 15.
        if (listMode) {
            if (codeEntry && screen == 15 && cheatCode != null && cheatCode.length() >= 5) {
                /* #2225 toggles allLevelsCheat. */
                if (cheatCode.charAt(0) == '#' && cheatCode.charAt(1) == '2' && cheatCode.charAt(2) == '2'
                        && cheatCode.charAt(3) == '2' && cheatCode.charAt(4) == '5') {
                    allLevelsCheat = !allLevelsCheat;
                }
                /* #7775 toggles godModeCheat. */
                if (cheatCode.charAt(0) == '#' && cheatCode.charAt(1) == '7' && cheatCode.charAt(2) == '7'
                        && cheatCode.charAt(3) == '7' && cheatCode.charAt(4) == '5') {
                    godModeCheat = !godModeCheat;
                }
                /* #8885 toggles allWeaponsCheat. */
                if (cheatCode.charAt(0) == '#' && cheatCode.charAt(1) == '8' && cheatCode.charAt(2) == '8'
                        && cheatCode.charAt(3) == '8' && cheatCode.charAt(4) == '5') {
                    allWeaponsCheat = !allWeaponsCheat;
                }
            }
            handleBack();
            return;
        }
        if (screen == 10) {
            togglePause();
            return;
        }

        // Setting rows (action not 10) change the value in place; each numbered setting case
        // returns, so their action 0 never runs.
        if (itemParams[cursor] != 0 && itemActions[cursor] != 10) {
            switch (itemParams[cursor]) {
                // The sound and quit choices only break out of this switch, so the action switch
                // below still runs; for the sound prompt that is action 0, which opens the main
                // menu.
                case -3: {
                    GameCanvas2.running = false;
                    break;
                }
                case -2: {
                    GameCanvas2.soundOn = true;
                    SoundManager.volumeLevel = 60;
                    GameCanvas2.playMenuTheme();
                    break;
                }
                case -1: {
                    GameCanvas2.soundOn = false;
                    SoundManager.volumeLevel = 0;
                    break;
                }
                case 1: {
                    moveRight();
                    return;
                }
                case 2: {
                    // The assignment toggles vibration, and the phone vibrates only when it was
                    // just turned on.
                    if (GameCanvas2.vibrationOn = !GameCanvas2.vibrationOn) {
                        GameCanvas2.vibrate();
                    }
                    return;
                }
                case 3: {
                    GameCanvas2.highDetail = !GameCanvas2.highDetail;
                    return;
                }
                case 4: {
                    // Sensitivity cycles up and wraps from maxSensitivity back to 0.
                    if (++GameCanvas2.sensitivity > GameCanvas2.maxSensitivity) {
                        GameCanvas2.sensitivity = 0;
                    }
                    return;
                }
                case 5: {
                    GameCanvas2.optionFiveOn = !GameCanvas2.optionFiveOn;
                    return;
                }
                case 6: {
                    GameCanvas2.inertiaOn = !GameCanvas2.inertiaOn;
                    return;
                }
                case 7: {
                    // Toggles the fifth value of the turretTable row indexed by the cursor
                    // position itself.
                    if (GameCanvas.turretTable[cursor * 5 + 4] == 1) {
                        GameCanvas.turretTable[cursor * 5 + 4] = 0;
                        return;
                    }
                    GameCanvas.turretTable[cursor * 5 + 4] = 1;
                    return;
                }
                case 8: {
                    GameCanvas2.autoAimOn = !GameCanvas2.autoAimOn;
                    return;
                }
                case 9: {
                    if (++GameCanvas2.keyLayout >= 2) {
                        GameCanvas2.keyLayout = 0;
                    }
                    return;
                }
                default:
                    break;
            }
            // Camera rows carry 20 + object index and reach here through the default case; on
            // screen 27 their turret entry is toggled. On screen 26 they fall through to action
            // 25.
            if (screen == 27 && itemParams[cursor] != 0) {
                int turretCount = GameCanvas.turretTable.length / 5;
                for (int j = 0; j < turretCount; j++) {
                    if (GameCanvas.turretTable[j * 5] == itemParams[cursor] - 20) {
                        if (GameCanvas.turretTable[j * 5 + 4] == 1) {
                            GameCanvas.turretTable[j * 5 + 4] = 0;
                            return;
                        }
                        GameCanvas.turretTable[j * 5 + 4] = 1;
                        return;
                    }
                }
            }
        }

        byte action = itemActions[cursor];
        // Records where fire was pressed before any screen change.
        previousScreen = screen;
        delay = 16;
        switch (action) {
            case 0:
                screen = 1;
                return;
            case 1:
                screen = 5;
                return;
            case 2:
                screen = 3;
                return;
            case 3:
                screen = 2;
                return;
            case 4:
                screen = 14;
                return;
            case 5:
                screen = 15;
                cheatCode = "";
                return;
            case 6:
                togglePause();
                return;
            case 7:
                screen = 4;
                return;
            case 9: {
                String appProperty = NET_Lizard.app.getAppProperty(ResourceUtil.unpackString(GameCanvas2.encodedPropertyName));
                int powerMod = 10;
                int value = 0;
                // Reads the property as a decimal number: for "123", powerMod becomes 1000, and
                // the digits add 1*100 + 2*10 + 3*1 = 123.
                for (int i = 0; i < appProperty.length() - 1; i++) {
                    powerMod *= 10;
                }
                for (int i = 0; i < appProperty.length(); i++) {
                    value += (appProperty.charAt(i) - 48) * (powerMod /= 10);
                }
                byte[] buf = ResourceUtil.instance.readResource(ResourceUtil.unpackString(GameCanvas2.encodedImageB), -1);
                // Builds a big-endian int from the resource's last four bytes, each XORed with
                // 0x66.
                int checksum = ((buf[buf.length - 4] ^ 0x66) & 0xFF) << 24
                        | ((buf[buf.length - 3] ^ 0x66) & 0xFF) << 16
                        | ((buf[buf.length - 2] ^ 0x66) & 0xFF) << 8
                        | (buf[buf.length - 1] ^ 0x66) & 0xFF;
                if (checksum != value) {
                    // writes past the end of the array when the checksum does not match
                    buf[buf.length + 2] = 1;
                    buf[909] = 1;
                }
                int level = 1;
                GameCanvas.currentWeapon = 0;
                // Parameter 120 is the main menu's continue item: it restores the saved game and
                // uses its level.
                if (itemParams[cursor] == 120) {
                    GameCanvas.restoreSave(false, false);
                    level = GameCanvas2.currentLevel;
                }
                // Level select items: the level is the list position plus one, so it relies on
                // level select listing levels in order from the first.
                if (itemParams[cursor] >= 100 && itemParams[cursor] != 120) {
                    level = cursor + 1;
                    GameCanvas2.currentLevel = (byte) level;
                    GameCanvas.restoreSave(true, false);
                }
                // Difficulty items 11 and 12 set difficulty 0 and 1, clear weapons, and keep level
                // 1.
                if (itemParams[cursor] <= 12 && itemParams[cursor] >= 10) {
                    CreatureAi.difficulty = (byte) (itemParams[cursor] - 11);
                    GameCanvas.clearWeapons();
                }
                GameCanvas2.currentLevel = (byte) level;
                loadingScreen = true;
                progress = 0;
                GameCanvas.enterLevel(level);
                // Keeps the loading screen up after the load until a key is pressed.
                waitForKey();
                loadingScreen = false;
                screen = 2;
                GameCanvas2.paused = false;
                menuShown = false;
                return;
            }
            case 10:
                // A negative target makes returnToScreen stay on the main menu.
                returnToScreen((byte) -1);
                return;
            case 11:
                GameCanvas2.running = false;
                return;
            case 12:
                screen = 6;
                return;
            case 13:
                screen = 7;
                return;
            case 14:
                screen = 8;
                return;
            case 15:
                screen = 9;
                return;
            case 16:
                screen = 16;
                // Zeroes the whole save buffer and writes it out, then shows the reset-done
                // screen.
                for (int i = 0; i < ResourceUtil.buffer.length; i++) {
                    ResourceUtil.buffer[i] = 0;
                }
                ResourceUtil.dirty = true;
                ResourceUtil.saveBuffer();
                return;
            case 17:
                // Single player restarts the current level. A multiplayer host sets pendingRequest
                // to 1, and a joined client does nothing.
                if (!GameCanvas.multiplayer) {
                    loadingScreen = true;
                    progress = 0;
                    GameCanvas.startLevel(GameCanvas2.currentLevel);
                    loadingScreen = false;
                    GameCanvas2.paused = false;
                    menuShown = false;
                    return;
                }
                if (BluetoothLink.serverMode) {
                    GameCanvas2.pendingRequest = 1;
                    return;
                }
                break;
            case 18: {
                GameCanvas.clearWeapons();
                String appProperty = NET_Lizard.app.getAppProperty(ResourceUtil.unpackString(GameCanvas2.encodedPropertyName));
                int powerMod = 10;
                int value = 0;
                for (int i = 0; i < appProperty.length() - 1; i++) {
                    powerMod *= 10;
                }
                for (int i = 0; i < appProperty.length(); i++) {
                    value += (appProperty.charAt(i) - 48) * (powerMod /= 10);
                }
                byte[] buf = ResourceUtil.instance.readResource(ResourceUtil.unpackString(GameCanvas2.encodedImageB), -1);
                int checksum = ((buf[buf.length - 4] ^ 0x66) & 0xFF) << 24
                        | ((buf[buf.length - 3] ^ 0x66) & 0xFF) << 16
                        | ((buf[buf.length - 2] ^ 0x66) & 0xFF) << 8
                        | (buf[buf.length - 1] ^ 0x66) & 0xFF;
                if (checksum != value) {
                    // writes past the end of the array when the checksum does not match
                    buf[buf.length + 2] = 1;
                    buf[987] = 1;
                }
                // New game: fixed difficulty 1 and level 1, without waiting for a key after
                // loading.
                CreatureAi.difficulty = 1;
                loadingScreen = true;
                progress = 0;
                GameCanvas.enterLevel(1);
                loadingScreen = false;
                screen = 2;
                GameCanvas2.paused = false;
                menuShown = false;
                return;
            }
            case 19:
                screen = 19;
                return;
            case 20:
                menuShown = false;
                GameCanvas2.currentLevel = -1;
                return;
            case 21:
                screen = 20;
                return;
            case 22: {
                // Host path: serverMode is set before the link starts so it runs as a server, then
                // level 1 loads as a multiplayer game.
                BluetoothLink.serverMode = true;
                GameCanvas2.syncLink.start();
                GameCanvas.multiplayer = true;
                loadingScreen = true;
                progress = 0;
                GameCanvas.enterLevel(1);
                loadingScreen = false;
                screen = 2;
                GameCanvas2.paused = false;
                menuShown = false;
                return;
            }
            case 23:
                screen = 22;
                startSearch();
                return;
            case 24:
                screen = 26;
                return;
            case 25:
                screen = 27;
                return;
            case 27:
                screen = 25;
                return;
            case 28:
                menuShown = false;
                GameCanvas2.paused = false;
                // The camera menu's title holds 20 + object index, so this selects that object and
                // disables it until togglePause on screen 27 turns it back on.
                GameCanvas.focusIndex = (byte) (titleIndex - 20);
                GameCanvas.objects[GameCanvas.focusIndex].enabled = false;
                return;
            case 29:
                GameCanvas2.terminalGameOn = true;
                // Resets the terminal game to wall 0, three balls and no points, and rebuilds its
                // wall.
                PauseScreen.wall = 0;
                PauseScreen.ballsLeft = 3;
                PauseScreen.buildWall();
                PauseScreen.points = 0;
                return;
            case 30:
                screen = 28;
                return;
            case 31:
                returnToScreen((byte) 15);
                return;
            case 32:
                screen = 30;
                return;
            case 33:
                GameCanvas2.openHighScores();
                return;
            case 34:
                GameCanvas2.openScoresInfo();
                return;
            case 35:
                GameCanvas2.inputReady = false;
                KeyInput.clearKeys();
                break;
            default:
                break;
        }
    }

    /**
     * Toggles the paused and menuShown flags on screens 2 and 25; on screen 27
     * re-enables the focused object and clears the focus.
     */
    static final void togglePause() {
        // On the pause and terminal screens, flips pause and menu visibility together.
        if (screen == 2 || screen == 25) {
            GameCanvas2.paused = !GameCanvas2.paused;
            menuShown = !menuShown;
        }

        // On the camera menu this only runs while unpaused, that is after action 28 left the menu:
        // it pauses again, re-enables the viewed object and clears the focus.
        if (screen == 27 && GameCanvas2.paused != true) {
            GameCanvas2.paused = !GameCanvas2.paused;
            menuShown = !menuShown;
            GameCanvas.objects[GameCanvas.focusIndex].enabled = true;
            GameCanvas.focusIndex = -1;
        }
    }

    static void enterQuitToMenuConfirm() {
        titleIndex = 47;
        addItem(0, 3, 0);
        addItem(1, 0xA, 0);
    }

    static void handleBack() {
        // Back is ignored on screen 29.
        if (screen == 29) {
            return;
        }
        // A running script is finished at once instead of leaving the screen.
        if (ScriptRunner.running) {
            ScriptRunner.runToEnd();
            return;
        }
        // Runs before the screen change, so on screens 2 and 25 back also flips pause.
        togglePause();
        switch (screen) {
            // Sub-pages go back to the main menu, the main menu goes to its exit prompt, and
            // camera and terminal pages step back one level.
            case 0:
            case 3:
            case 4:
            case 5:
            case 8:
            case 14:
            case 15:
            case 20:
            case 30: {
                screen = 1;
                return;
            }
            case 1: {
                screen = 8;
                return;
            }
            case 6:
            case 7:
            case 25: {
                screen = 2;
                return;
            }
            case 22: {
                screen = 20;
                break;
            }
            case 26:
            case 28: {
                screen = 25;
                return;
            }
            case 27: {
                screen = 26;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Reads the sprite bounds table from resource 'ccc' (six bytes per
     * sprite) and the sprite image from 'ccu'. On failure both stay null.
     */
    public static final void loadSprites() {
        // Loads only once; if either part is already set it returns without reloading.
        if (spriteTable != null || spriteImage != null) {
            return;
        }
        try {
            byte[] table = ResourceUtil.instance.readResource("ccc", -1);
            // Whole six-byte rows only; a trailing partial row is ignored.
            int rows = table.length / 6;
            spriteTable = new byte[rows][6];
            for (int i = 0; i < rows; i++) {
                int offset = i * 6;
                for (int j = 0; j < 6; j++) {
                    spriteTable[i][j] = table[offset + j];
                }
            }
            spriteImage = ResourceUtil.loadImage("ccu");
        } catch (Exception e) {
            // Both are cleared so a later call retries the load.
            spriteImage = null;
            spriteTable = null;
        }
    }

    /**
     * Computes row metrics, the number of visible rows and the list top
     * for the current mode.
     */
    static final void computeLayout() {
        if (highlight == null) {
            highlight = new byte[20];
        }

        if (!listMode) {
            // Order menu width fits the widest of texts 5, 14, 27 and 28, plus 3 pixels.
            orderMenuWidth = (byte) font.stringWidth(GameCanvas2.texts[5]);
            orderMenuWidth = (byte) Math.max(font.stringWidth(GameCanvas2.texts[14]), orderMenuWidth);
            orderMenuWidth = (byte) Math.max(font.stringWidth(GameCanvas2.texts[27]), orderMenuWidth);
            orderMenuWidth = (byte) Math.max(font.stringWidth(GameCanvas2.texts[28]), orderMenuWidth);
            orderMenuWidth += 3;
            centerY = 110;
            maxHeight = 122;

            // Button mode with line height 10: row 23, bar 16, textOffsetY 6 and barOffsetY 3; 122
            // / 23 gives 5 visible rows, and listTop is 110 - 57 = 53.
            rowHeight = (short) (font.computeLineHeight() + 13);
            barHeight = (short) (font.computeLineHeight() + 6);

            textOffsetY = (short) ((rowHeight - font.computeLineHeight()) >> 1);

            // Centre the bar inside the row.
            barOffsetY = (short) ((rowHeight - barHeight) >> 1);
            // Number of items that fit on-screen at once.
            visibleRows = maxHeight / rowHeight;
            // With fewer items than fit, the list shrinks; with none, visibleRows is 0 and listTop
            // is 110.
            if (visibleRows > itemCount) {
                visibleRows = itemCount;
            }
            // Y of the first row, centred about centerY.
            listTop = (short) (centerY - ((visibleRows * rowHeight) >> 1));
            return;
        }

        centerY = 110;
        maxHeight = 137;

        // List mode has tighter rows; line height 10 gives row 14, 137 / 14 = 9 visible rows and
        // listTop 110 - 63 = 47. barHeight and barOffsetY keep their button-mode values.
        rowHeight = (short) (font.computeLineHeight() + 4);
        textOffsetY = (short) ((rowHeight - font.computeLineHeight()) >> 1);

        // Number of items that fit on-screen at once.
        visibleRows = maxHeight / rowHeight;
        if (visibleRows > itemCount) {
            visibleRows = itemCount;
        }
        // Y of the first row, centred about centerY.
        listTop = (short) (centerY - ((visibleRows * rowHeight) >> 1));
    }

    /**
     * Loading screen: progress bar (0..100), with 101 clearing the bottom
     * band and 102 alternating with 100 once loading is complete. Shows the
     * stage title when a stage is set.
     *
     * @param g
     *          Graphics context sourced from paint.
     */
    static void paintProgress(Graphics g) {
        // 101 only blanks the bottom band and draws nothing else.
        if (progress == 101) {
            g.setColor(0x000000);
            g.fillRect(0, 186, 176, 34);
            return;
        }
        g.setColor(0xBE3A);
        g.fillRect(0, 34, 176, 1);
        g.fillRect(0, 186, 176, 1);

        // At progress 15 the stage's entry from resource "hh", indexed by currentLevel - 1, is
        // wrapped to the screen width and drawn below the top line.
        if (progress == 15) {
            String[][] levelTitles = ResourceUtil.instance.parseKeyValues("hh");
            String[] wrapped = ResourceUtil.instance.wrapTextDefault(levelTitles[GameCanvas2.currentLevel - 1][0], GameCanvas2.font, 176,
                    true);

            for (int i = 0; i < wrapped.length; i++) {
                font.drawStringAt(g, wrapped[i],
                        (176 - font.stringWidth(wrapped[i])) >> 1, 34 + (i * (BitmapFont.lineHeight))
                                + 3,
                        0x14);
            }
        }

        g.setColor(0xBE3A);
        g.fillRect(22, 200 + 2, 132, 1);
        if (progress <= 100) {
            g.setColor(0xFF00);
            // Bar fill is 132 px wide at 100: progress 50 gives 66 px.
            g.fillRect(22, 200, (132 * progress) / 100, 5);
            // Alternating 100 and 102 on each paint makes a finished bar blink: 102 draws no fill
            // and turns back into 100.
            if (progress == 100) {
                progress = 102;
            }
        } else if (progress == 102) {
            progress = 100;
        }
        if (GameCanvas2.currentLevel != 0) {
            // Stage names follow the level select mapping: levels 1..10 use texts 31..40, level 11
            // uses 60, and level 12 uses text 10.
            String stageName = GameCanvas2.texts[GameCanvas2.currentLevel <= 10 ? 30 + GameCanvas2.currentLevel : 49 + GameCanvas2.currentLevel];
            if (GameCanvas2.currentLevel == 12) {
                stageName = GameCanvas2.texts[10];
            }
            // Subtraction binds before the shift, so the label band is centred vertically: (220 -
            // h) >> 1.
            int offsetY = 220 - font.computeLineHeight() >> 1;
            g.setColor(0x000000);
            g.fillRect(0, offsetY - 2, 176, font.computeLineHeight() + 4);
            g.setColor(0xBE3A);
            g.fillRect(0, offsetY - 2, 176, 1);
            g.fillRect(0, offsetY + font.computeLineHeight() + 2, 176, 1);
            font.drawStringAt(g, stageName,
                    (176 - font.stringWidth(stageName)) >> 1, offsetY,
                    0x14);
        }
    }

    /**
     * Sets quitRequested.
     */
    static void enterScrollingText() {
        // enterScreen returns right after this, so screen 10 gets no items or layout.
        quitRequested = true;
    }

    /**
     * List-mode page built from the text resource "ab".
     */
    static void enterAboutText() {
        titleIndex = 9;
        // Setting listMode makes parseItems keep these lines, and the page is drawn by paintList.
        items = parseItemsFrom("ab");
        itemCount = items.length;
        listMode = true;
    }

    static void enterLegalMenu() {
        addItem(58, 0x65, 0);
        addItem(59, 0x66, 0);
        addItem(60, 0x67, 0);
    }

    /**
     * Builds the in-game pause menu (screen 2, untitled). Item 24 is shown when
     * not in a multiplayer game, or when in server mode.
     */
    static void enterPauseMenu() {
        // No title on the pause menu; the setting rows below reuse the same parameter numbers as
        // the options menu.
        titleIndex = -1;
        addItem(3, 6, 0);
        // The restart item appears in single player or for the multiplayer host.
        if (!GameCanvas.multiplayer) {
            addItem(24, 0x11, 0);
        } else if (BluetoothLink.serverMode) {
            addItem(24, 0x11, 0);
        }
        addItem(16, 0, 1);
        addItem(17, 0, 2);
        addItem(41, 0, 4);
        addItem(61, 0, 6);
        addItem(67, 0, 8);
        addItem(58, 0, 9);
        addItem(25, 12, 0);
        addItem(10, 13, 0);
    }

    static void enterDifficultyMenu() {
        titleIndex = 22;
        // Parameters 11 and 12 become difficulty 0 and 1 when action 9 starts the game.
        addItem(20, 9, 0xB);
        addItem(21, 9, 0xC);
        addItem(23, 0, 0);
    }

    /**
     * Loads the stage text page from resource "tg" into the item list.
     */
    static void enterMissionText() {
        titleIndex = 54;

        String[][] table = ResourceUtil.instance.parseKeyValues("tg");
        // Level n reads entry n + 10 of resource "tg", capped at 18: level 1 reads entry 11, and
        // level 12 would give 22 and reads 18.
        int offset = GameCanvas2.currentLevel - 1 + 0xB;
        if (offset > 18) {
            offset = 18;
        }
        // Wrapped to 161 px so lines stay clear of the scroll rail at x 171.
        String[] wrapped = ResourceUtil.instance.wrapTextDefault(table[offset][0], font, 161,
                true);
        items = new String[wrapped.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = wrapped[i];
        }
        itemCount = items.length;
        listMode = true;
    }

    /**
     * List-mode page built from the text resource "he".
     */
    static void enterHelpText() {
        titleIndex = 8;
        items = parseItemsFrom("he");
        itemCount = items.length;
        listMode = true;
    }

    /**
     * Builds the main menu (screen 1, title 5). Some items depend on
     * unlocked levels, the cheat flag and an active link.
     */
    static void enterMainMenu() {
        titleIndex = 5;
        addItem(2, 1, 0);
        // Optional items: one when GameCanvas2.overlayServiceOn is set, continue and level select
        // once a level was reached (level select also with allLevelsCheat), and multiplayer when a
        // link object exists.
        if (GameCanvas2.overlayServiceOn) {
            addItem(4, 35, 0);
        }
        if (GameCanvas2.maxLevelReached > 0) {
            addItem(3, 9, 120);
        }
        if (GameCanvas2.maxLevelReached > 0 || allLevelsCheat) {
            addItem(6, 7, 0);
        }
        if (GameCanvas2.syncLink != null) {
            addItem(50, 21, 0);
        }
        addItem(68, 0x20, 0);
        addItem(7, 2, 0);
        addItem(8, 4, 0);
        addItem(9, 5, 0);
        addItem(10, 14, 0);
    }

    static void enterMultiplayerMenu() {
        // Host starts a linked game at once; join opens the search screen 22.
        addItem(51, 22, 0);
        addItem(52, 23, 0);
        addItem(23, 0, 0);
    }

    static void enterTerminalMenu() {
        // Title is shown as text 56 plus this terminal number, because paintHeader numbers titles
        // on screen 25.
        titleIndex = GameCanvas.terminalIndex;
        addItem(53, 0x18, 0);
        addItem(54, 30, 0);
        addItem(55, 29, 0);
    }

    static void enterCameraMenu(final int index) {
        // index is the camera row's parameter (20 + object index); paintHeader shows index - 20,
        // and action 28 derives the object from it.
        titleIndex = index;
        addItem(58, 0x1C, 0);
        // Carries index as its parameter, so fire toggles that object's turret entry in
        // turretTable.
        addItem(59, 0, index);
        addItem(23, 0x18, 0);
    }

    static void enterOptionsMenu() {
        titleIndex = 7;
        addItem(16, 0, 1);
        addItem(44, 0, 3);
        addItem(17, 0, 2);
        addItem(41, 0, 4);
        addItem(61, 0, 6);
        addItem(67, 0, 8);
        addItem(58, 0, 9);
        addItem(42, 15, 0);
        addItem(23, 0, 0);
    }

    static void enterHighScoreMenu() {
        addItem(68, 33, 0);
        addItem(69, 34, 0);
        addItem(23, 0, 0);
    }

    static void enterResetDone() {
        titleIndex = 48;
        // Action 2 returns to the options menu.
        addItem(23, 2, 0);
    }

    static void enterDifficulty() {
        // No items; fire on screen 19 is handled before item lookup.
        titleIndex = 28;
    }

    /**
     * Key-repeat gate: returns true when the cursor may move this frame.
     */
    static final boolean canRepeat() {
        // A press moves once, the next three calls are blocked (13 counts down to 10), and then
        // every call moves while the counter stays at 10.
        if (GameCanvas2.keyRepeatDelay <= 0) {
            GameCanvas2.keyRepeatDelay = 13;
        } else if (GameCanvas2.keyRepeatDelay != 10) {
            GameCanvas2.keyRepeatDelay--;
            return false;
        }
        return true;
    }

    static final void moveDown() {
        if (!canRepeat()) {
            return;
        }
        if (screen == 18) {
            // Moves one row of six keys; a move past key 29 is undone, so 27 stays 27.
            if ((cursor += 6) > 29) {
                cursor -= 6;
            }
            return;
        }
        if (screen == 10) {
            scrollTop++;
            return;
        }

        if (listMode == false) {
            // Past the last item wraps to the top; otherwise the view scrolls one row once the
            // cursor leaves its bottom.
            if (++cursor >= itemCount) {
                cursor = 0;
                scrollTop = 0;
            }
            if (cursor >= visibleRows + scrollTop) {
                scrollTop++;
            }
            return;
        }
        // Text pages only scroll, and stop when the last line is visible.
        if (visibleRows < itemCount && visibleRows + scrollTop < itemCount) {
            scrollTop++;
        }
    }

    static final void moveLeft() {
        // Left and right are not key-repeat gated, so a held key can change a value on every call.
        if (screen == 18) {
            if (--cursor < 0) {
                cursor = 0;
            }
            return;
        }
        // Screens without item parameter tables have nothing to adjust.
        if (itemParams == null || itemParams.length == 0) {
            return;
        }

        if (itemParams[cursor] == 1) {
            // Volume drops 10 per press; reaching 0 turns sound off, and pressing at 0 jumps to
            // 100 and restarts the menu theme.
            if (SoundManager.volumeLevel != 0) {
                SoundManager.volumeLevel -= 10;
                if (SoundManager.volumeLevel == 0) {
                    GameCanvas2.soundOn = false;
                    GameCanvas2.stopSounds();
                }
                SoundManager.applyVolume();
            } else {
                GameCanvas2.soundOn = true;
                SoundManager.volumeLevel = 100;
                GameCanvas2.playMenuTheme();
                SoundManager.applyVolume();
            }
        }
        if (itemParams[cursor] == 2) {
            GameCanvas2.vibrationOn = !GameCanvas2.vibrationOn;
        }
        if (itemParams[cursor] == 3) {
            GameCanvas2.highDetail = !GameCanvas2.highDetail;
        }
        // Sensitivity wraps from 0 to maxSensitivity.
        if (itemParams[cursor] == 4 && --GameCanvas2.sensitivity < 0) {
            GameCanvas2.sensitivity = GameCanvas2.maxSensitivity;
        }
    }

    static final void moveRight() {
        if (screen == 18) {
            if (++cursor > 29) {
                cursor = 29;
            }
            return;
        }
        // Screens without item parameter tables have nothing to adjust.
        if (itemParams == null || itemParams.length == 0) {
            return;
        }

        if (itemParams[cursor] == 1) {
            // Volume rises 10 per press; going from 0 to 10 turns sound on, and pressing at 100
            // wraps to 0 and stops sounds.
            if (SoundManager.volumeLevel != 100) {
                SoundManager.volumeLevel += 10;
                if (SoundManager.volumeLevel == 10) {
                    GameCanvas2.soundOn = true;
                    GameCanvas2.playMenuTheme();
                }
                SoundManager.applyVolume();
            } else {
                GameCanvas2.soundOn = false;
                SoundManager.volumeLevel = 0;
                SoundManager.applyVolume();
                GameCanvas2.stopSounds();
            }
        }
        if (itemParams[cursor] == 2) {
            GameCanvas2.vibrationOn = !GameCanvas2.vibrationOn;
        }
        if (itemParams[cursor] == 3) {
            GameCanvas2.highDetail = !GameCanvas2.highDetail;
        }
        if (itemParams[cursor] == 4) {
            if (++GameCanvas2.sensitivity > GameCanvas2.maxSensitivity) {
                GameCanvas2.sensitivity = 0;
            }
        }
    }

    static final void moveUp() {
        if (!canRepeat()) {
            return;
        }
        if (screen == 18) {
            // Moves up one row of six keys; a move above the first row is undone.
            if ((cursor -= 6) < 0) {
                cursor += 6;
            }
            return;
        }

        if (screen == 10) {
            if (scrollTop > 0) {
                scrollTop--;
            }
            return;
        }

        if (listMode == false) {
            // Above the first item wraps to the last and scrolls to the end: 12 items with 5
            // visible give cursor 11 and scrollTop 7.
            if (--cursor < 0) {
                cursor = (short) (itemCount - 1);
                scrollTop = itemCount - visibleRows;
            }
            if (cursor < scrollTop) {
                scrollTop--;
            }
            return;
        }
        if (scrollTop > 0) {
            scrollTop--;
        }
    }

    static void returnToScreen(byte targetScreenId) {
        // The menu is shown paused before unloading, so the menu is up when play resumes.
        menuShown = true;
        GameCanvas2.paused = true;
        // Link channels close before the game state unloads.
        if (GameCanvas.multiplayer) {
            GameCanvas2.syncLink.closeChannels();
            GameCanvas.multiplayer = false;
        }
        loadingScreen = true;
        progress = 0;
        GameCanvas.unloadAll();
        // Lands on the main menu unless a non-negative target screen is given; the menu theme is
        // restarted either way.
        screen = 1;
        loadingScreen = false;

        if (targetScreenId >= 0) {
            screen = targetScreenId;
        }
        GameCanvas2.stopSounds();
        GameCanvas2.playMenuTheme();
    }

    static void enterResetConfirm() {
        titleIndex = 43;
        addItem(0, 2, 0);
        // Action 2 cancels back to options and action 16 wipes the save.
        addItem(1, 0x10, 0);
    }

    /**
     * Lists every world object with code 31, followed by a back item.
     */
    static void enterCameraList() {
        titleIndex = 53;
        // Parameter 20 + object index lets later screens recover the object; action 25 opens its
        // camera menu, and the back item's action 27 returns to the terminal menu.
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            if (GameCanvas.objects[i].type == 0x1F) {
                addItem(57, 0x19, 0x14 + i);
            }
        }
        addItem(23, 0x1B, 0);
    }

    static void enterSoundPrompt() {
        titleIndex = 15;
        // Parameters -1 and -2 turn sound off or on in handleFire, and then their action 0 opens
        // the main menu.
        addItem(0, 0, -1);
        addItem(1, 0, -2);
    }

    /**
     * Reads the text resource named by key and wraps it into lines.
     */
    private static final String[] parseItemsFrom(String key) {
        // Reads the named text resource and wraps it to 161 px lines with the menu font.
        String byteStr = ResourceUtil.instance.readWords(key);
        return ResourceUtil.instance.wrapTextDefault(byteStr, font, 161, true);
    }
}
