package unnamed;

/**
 * The base of the screens GameController runs (MainMenu, Board): key tests, a scrolling list,
 * confirm dialogs, info pages, the shared menus GameController opens on the current screen,
 * and the painters of frames, bars and panels.
 */
public class MenuScreen {
    public GameController game;

    public int[] rect = new int[4];

    public int fontHeight;

    public int lineHeight;

    public Button prevButton = new Button();

    public Button nextButton = new Button();

    /* [0] title, [1] body of the info page shown */
    public int[] infoTextIds = new int[2];

    /* set through GameController.attachTitle: the list screen's title and the sim beside the list */
    public int listTitle = -1;

    public Button listFigure;

    /* the list in GameController's row layout, items left out: [0] count, [2] selected, [3] first visible, [4] visible */
    private short[] list = new short[5];

    private int listRowHeight;

    private int dialogTitle = -1;

    private int infoLines;

    private int infoTop;

    private int infoVisible;

    /* drawn scroll offset of the info page, 16.16 pixels */
    private int infoPos;

    private static final int PANEL = 0xF2EFDC;

    private static final int EDGE = 0x1A1A2A;

    private static final int BAR = 0x23467E;

    private static final int SCREEN = 0x6E8FB5;

    /* the loading tips, 853..907 (GameController.updateLoading) */
    private static final int TIP_FIRST = 853;

    private static final int TIP_COUNT = 55;

    public MenuScreen(GameController game) {
        this.game = game;
        fontHeight = game.getFontHeight();
        lineHeight = game.getLineSpacing(1);
    }

    /* the screen contract: MainMenu and Board override these */
    public void open(int param) {
    }

    public void close() {
    }

    /* a menu keeps its state over a pause */
    public void resume() {
    }

    public void handleInput(int keys, int soft) {
    }

    public void update(int time) {
    }

    public void paint(MediaHost g) {
    }

    public final void reset() {
        // list[4] (visible rows) is left alone; setupList and paintListScreen set it.
        list[0] = 0;
        list[2] = 0;
        list[3] = 0;
        listTitle = -1;
        infoTop = 0;
        infoPos = 0;
        prevButton.setAnimation(1450, 20);
        nextButton.setAnimation(1452, 20);
    }

    /** True, and the keys taken, when one of keyMask is down or the soft key action is in softMask. */
    public final boolean pressed(int keys, int soft, int keyMask, int softMask) {
        if ((keys & keyMask) != 0 || (soft & softMask) != 0) {
            // Only the keyMask flags are cleared; a soft key match clears nothing here.
            game.clearFlags(keyMask);
            return true;
        }
        return false;
    }

    /** Moves v towards target: the gap closes by speed thousandths a millisecond. */
    public static int approach(int v, int target, int time, int speed) {
        // Each step closes time * speed / 1000 of the gap, in 16.16, capped at 1.0 so v never
        // passes target. 50 ms at speed 8 closes 40% (26214/65536). time * speed must stay below
        // 32768 for the shift to fit an int.
        return v + MathUtil.mul(target - v, Math.min(65536, (time * speed << 16) / 1000));
    }

    /* ---- list ---- */

    public final void setupList(int count, int rowHeight, int selected) {
        // Visible rows are what fits the screen height less 42 pixels: a 320-pixel screen with
        // 20-pixel rows gives 13.
        GameController.setRowHeader(list, -1, (game.canvas.getHeight() - 15 - 19 - 8) / rowHeight);
        list[0] = (short) count;
        list[2] = (short) selected;
        listRowHeight = rowHeight;
        // The cursor is clamped after count and selection are set.
        GameController.clampRowCursor(list);
    }

    public final void handleListInput(int keys, int soft) {
        game.handleVerticalNav(list, keys);
    }

    public final int getSelected() {
        return list[2];
    }

    public final int getFirstVisible() {
        return list[3];
    }

    public final int getCount() {
        return list[0];
    }

    public final void pressPrev() {
        prevButton.setAnimation(1449, 16);
    }

    public final void pressNext() {
        nextButton.setAnimation(1451, 16);
    }

    /** Runs the prev/next arrows: a press plays once, then they idle again. */
    public final void updateScroll(int time) {
        prevButton.update(time);
        // Once a press animation ends, the arrow goes back to its idle animation.
        if (!prevButton.isActive()) {
            prevButton.setAnimation(1450, 20);
        }
        nextButton.update(time);
        if (!nextButton.isActive()) {
            nextButton.setAnimation(1452, 20);
        }
    }

    /**
     * The life-goal list (19: rows and the selected goal's description) and the trait list (20),
     * both MainMenu's rows, left of the sim that MainMenu draws at the bottom right.
     */
    public final void paintListScreen(MediaHost g, int type) {
        // Only MainMenu may call this; the cast fails on any other screen.
        MainMenu menu = (MainMenu) this;
        int w = game.canvas.getWidth();
        int h = game.canvas.getHeight() - 15;
        g.setColor(SCREEN);
        g.fillRect(0, 0, w, h);
        int top = paintHeader(g, 0, w, 19, -1);
        game.drawScroller(0, g, listTitle, 0, 4, 19 - fontHeight >> 1, w - 8);
        int x = 4;
        int width = w - 8 - (listFigure != null ? Gfx.getWidth(listFigure.sprite, 0) : 0);
        int y = top + 4;
        // With null graphics, paintDescription only measures; it is called again below to draw.
        int descHeight = type == 19 ? menu.paintDescription(null, x, y, width) + 4 : 0;
        // Rounded down to whole rows: 150 pixels of 20-pixel rows gives 140 pixels and 7 visible
        // rows.
        int height = (h - y - 4 - descHeight) / listRowHeight * listRowHeight;
        list[4] = (short) (height / listRowHeight);
        // The visible count changes with the description's height, so the cursor is clamped again
        // on every paint.
        GameController.clampRowCursor(list);
        paintPanel(g, x, y, width, height);
        if (type == 19) {
            menu.paintItems(g, x, y, width, height);
            menu.paintDescription(g, x, y + height + 4, width);
        } else {
            menu.paintToggleItems(g, x, y, width, height);
        }
        // Arrows appear only when rows are hidden above or below.
        paintArrows(g, x + width - 6, y, y + height, list[3] > 0, list[3] + list[4] < list[0]);
    }

    /* small up/down triangles at the right edge of a scrolling area */
    private static void paintArrows(MediaHost g, int x, int top, int bottom, boolean up, boolean down) {
        g.setColor(EDGE);
        if (up) {
            g.fillTriangle(x - 4, top + 6, x + 4, top + 6, x, top + 2);
        }
        if (down) {
            g.fillTriangle(x - 4, bottom - 6, x + 4, bottom - 6, x, bottom - 2);
        }
    }

    /* ---- item 43: the tips, one at a time ---- */

    public final void openHelp() {
        setupList(TIP_COUNT, lineHeight, 0);
    }

    public final void paintHelp(MediaHost g) {
        int w = game.canvas.getWidth();
        int h = game.canvas.getHeight() - 15;
        g.setColor(SCREEN);
        g.fillRect(0, 0, w, h);
        int y = paintHeader(g, 0, w, 19, 43) + 6;
        paintPanel(g, 6, y, w - 12, h - y - 6);
        // The tip shown is TIP_FIRST plus the cursor.
        game.drawRow(1, TIP_FIRST + list[2], 1, w - 24, 12, y + 6, 20);
        TextBuffer page = game.allocText();
        // The page number is shown 1-based, as in 1/55.
        game.appendInt(list[2] + 1);
        page.append("/");
        game.appendInt(TIP_COUNT);
        game.drawTextBlock(page, 1, w >> 1, h - 6 - 4 - fontHeight, 17);
        paintArrows(g, w - 16, y, h - 6, true, true);
    }

    /* ---- dialogs ---- */

    /** The confirm dialog shows text (wrapped) under title. */
    public final void setDialog(int text, int title) {
        dialogTitle = title;
        game.loadText(text, game.canvas.getWidth() - 28);
    }

    public final void paintDialog(MediaHost g) {
        int w = game.canvas.getWidth() - 16;
        // Title bar 19, gap 3 and padding 12, plus one lineHeight per wrapped text line.
        int h = 19 + 3 + 12 + game.getTextLength() * lineHeight;
        // The shift binds more loosely than the minus, so this is (screen height - 15 - h) / 2,
        // which centres the dialog.
        int y = game.canvas.getHeight() - 15 - h >> 1;
        paintFrame(g, 8, y, w, h, dialogTitle, 1);
        paintPanel(g, 11, y + 22, w - 6, h - 25);
        game.drawScrollSegment(14, y + 28, 0, game.getTextLength());
    }

    /* ---- info pages ---- */

    public final void showInfo(int body, int title) {
        infoTextIds[0] = title;
        infoTextIds[1] = body;
        infoLines = game.loadText(body, game.canvas.getWidth() - 28);
        // Number of lines that fit the frame's text area.
        infoVisible = (game.canvas.getHeight() - 15 - 16 - 22 - 12) / lineHeight;
        infoTop = 0;
        infoPos = 0;
    }

    public final void handleInfoInput(int keys, int soft) {
        if (pressed(keys, soft, 8196, 0)) {
            if (infoTop > 0) {
                infoTop--;
            }
        } else if (pressed(keys, soft, 16640, 0)) {
            // Stops once the last line is visible; a page no longer than the area never scrolls.
            if (infoTop < infoLines - infoVisible) {
                infoTop++;
            }
        } else if (pressed(keys, soft, 0, 2) && infoTextIds[0] >= 1211 && infoTextIds[0] < 1213) {
            // the pages of 1211 (how to play) follow one another up to 1213
            showInfo(infoTextIds[1] + 1, infoTextIds[0] + 1);
            game.setSoftKeys(4, infoTextIds[0] < 1213 ? 2 : 0);
        }
    }

    public final void updateInfo(int time) {
        // The target is in 16.16 pixels. Within half a pixel (32768) the scroll snaps to it so it
        // settles.
        int target = infoTop * lineHeight << 16;
        infoPos = approach(infoPos, target, time, 8);
        if (Math.abs(infoPos - target) < 32768) {
            infoPos = target;
        }
    }

    public final void paintInfo(MediaHost g, int color) {
        int w = game.canvas.getWidth() - 16;
        int h = game.canvas.getHeight() - 15 - 16;
        paintFrame(g, 8, 8, w, h, infoTextIds[0], color);
        int y = 8 + 22;
        paintPanel(g, 11, y, w - 6, h - 25);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Clips to the text area so partly scrolled lines are cut off; the old clip is restored
        // afterwards.
        g.setClip(14, y + 6, w - 12, infoVisible * lineHeight);
        int pos = infoPos >> 16;
        game.drawScrollSegment(14, y + 6 - pos % lineHeight, pos / lineHeight, infoVisible + 1);
        g.setClip(cx, cy, cw, ch);
        paintArrows(g, 8 + w - 8, y, y + h - 25, infoTop > 0, infoTop < infoLines - infoVisible);
    }

    /* ---- GameController's shared menus ---- */

    /**
     * A menu in GameController's row layout ([0] count, [1] title, [2] cursor, [3] top, [4] visible,
     * [5..] items): items are text ids, with the options' on/off marks, or indices into labels.
     */
    public final void paintMenu(MediaHost g, short[] rows, int font, TextBuffer[] labels) {
        int count = rows[0];
        int pitch = fontHeight + 8;
        // Visible rows are capped by count, by the menu's own limit and by the screen.
        int visible = Math.min(Math.min(count, rows[4]), (game.canvas.getHeight() - 15 - 16 - 30) / pitch);
        // top moves down far enough to keep the cursor on screen.
        int top = Math.max(rows[3], rows[2] - visible + 1);
        int w = game.canvas.getWidth() - 24;
        int h = 30 + visible * pitch;
        int y = game.canvas.getHeight() - 15 - h >> 1;
        paintFrame(g, 12, y, w, h, rows[1], 4);
        paintPanel(g, 15, y + 22, w - 6, h - 25);
        int rowY = y + 26;
        for (int i = top; i < top + visible; i++) {
            int id = rows[5 + i];
            if (i == rows[2]) {
                paintRowHighlight(g, 17, rowY, w - 10, pitch, y + h - 3, 47, -1);
            }
            int textY = rowY + (pitch - fontHeight >> 1);
            // With labels, items index into labels. Without them, items are text ids and get the
            // option's mark at the right.
            game.drawTextBlock(labels != null ? labels[id] : game.getText(id), font, 20, textY, 20);
            if (labels == null) {
                game.drawText(game.getOptionIcon(id), font, 12 + w - 8, textY, 24);
            }
            rowY += pitch;
        }
        paintArrows(g, 12 + w - 6, y + 22, y + h - 3, top > 0, top + visible < count);
    }

    /* ---- painters ---- */

    /** Behind a menu or the loading screen: a lighter band across the middle of the area. */
    public final void paintBackground(MediaHost g, int x, int y, int w, int h) {
        g.setColor(SCREEN);
        // A band over the middle third of the area, edged above and below.
        g.fillRect(x, y + h / 3, w, h / 3);
        g.setColor(EDGE);
        g.fillRect(x, y + h / 3, w, 1);
        g.fillRect(x, y + h * 2 / 3, w, 1);
    }

    /** A button row: label centred, highlighted when selected, flagged rows marked at the left. */
    public final void paintItem(MediaHost g, int x, int y, int w, int h, boolean selected, TextBuffer label, boolean flag) {
        if (selected) {
            Gfx.setColor(g, 47);
        } else {
            g.setColor(PANEL);
        }
        g.fillRect(x, y, w, h);
        g.setColor(EDGE);
        g.drawRect(x, y, w, h);
        if (flag) {
            paintMarker(g, x + 10, y + (h >> 1));
        }
        // Font 0 on the highlighted row, 1 otherwise.
        game.drawTextBlock(label, selected ? 0 : 1, x + (w >> 1), y + (h - fontHeight >> 1), 17);
    }

    /** A frame with a title bar; color is the body's palette colour. */
    public final void paintFrame(MediaHost g, int x, int y, int w, int h, int title, int color) {
        Gfx.setColor(g, color);
        g.fillRect(x, y, w, h);
        g.setColor(EDGE);
        g.drawRect(x, y, w, h);
        g.setColor(BAR);
        g.fillRect(x + 1, y + 1, w - 2, 18);
        game.drawText(title, 0, x + (w >> 1), y + (19 - fontHeight >> 1), 17);
    }

    /** A bar across the top of the screen with a title; answers its bottom edge. */
    public final int paintHeader(MediaHost g, int x, int w, int h, int title) {
        g.setColor(BAR);
        g.fillRect(x, 0, w, h);
        g.setColor(EDGE);
        g.fillRect(x, h - 1, w, 1);
        // (h - fontHeight) / 2 centres the title vertically in the bar.
        game.drawText(title, 0, x + (w >> 1), h - fontHeight >> 1, 17);
        return h;
    }

    /** Title bar of the customisation screens: the title, and below it a box for sub (or MainMenu's text at y 28). */
    public final void paintTitleBar(MediaHost g, int x, int w, int title, int sub) {
        g.setColor(BAR);
        g.fillRect(x, 2, w, 20);
        game.drawText(title, 0, x + (w >> 1), 12 - (fontHeight >> 1), 17);
        paintPanel(g, x, 24, w, 18);
        game.drawText(sub, 1, x + (w >> 1), 28, 17);
    }

    public static void paintPanel(MediaHost g, int x, int y, int w, int h) {
        g.setColor(PANEL);
        g.fillRect(x, y, w, h);
        g.setColor(EDGE);
        g.drawRect(x, y, w, h);
    }

    /** The slot screen's summary box, right-aligned as the slot rows are. */
    public static void paintInfoBox(MediaHost g, int y, int w, int h) {
        paintPanel(g, GameController.instance.canvas.getWidth() - 3 - w, y, w, h);
    }

    public static void paintSeparator(MediaHost g, int x, int y, int w) {
        g.setColor(EDGE);
        g.fillRect(x + 2, y, w - 4, 1);
    }

    /** A list row in palette colour color, cut at bottom; the list's cursor row is outlined too. */
    public final void paintRowHighlight(MediaHost g, int x, int y, int w, int h, int bottom, int color, int i) {
        // Cut at bottom so the last row does not draw over the panel's edge.
        h = Math.min(h, bottom - y);
        Gfx.setColor(g, color);
        g.fillRect(x, y, w, h);
        // The outline follows this screen's own list cursor, not the caller's rows.
        if (i == list[2]) {
            g.setColor(EDGE);
            g.drawRect(x, y, w, h);
        }
    }

    /** The plumbob: a green diamond centred on (x, y). */
    public final void paintMarker(MediaHost g, int x, int y) {
        g.setColor(0x2BD12B);
        // Two triangles sharing a 10-pixel base at y, each 7 pixels tall.
        g.fillTriangle(x - 5, y, x + 5, y, x, y - 7);
        g.setColor(0x168A16);
        g.fillTriangle(x - 5, y, x + 5, y, x, y + 7);
    }
}
