/**
 * Lays out, draws and drives a scrollable list of items, each a block of option cells with an
 * optional title bar and icon, inside a fixed box. addItem computes geometry once and stores each
 * cell's position relative to the list top in flat arrays indexed by a running cell number; paint
 * and update only add scrollY and the box origin. update handles key repeat, automatic scrolling
 * to the selected cell, touch dragging with a fling, clamping and the confirm flag, and paint
 * draws the resulting scrollY and selectedIndex. In mode 0, each option's value string is also
 * parsed to a number, and cells are tinted by whether Profile.coinBank reaches it.
 */
public final class ListMenu {
    private int x;
    private int y;
    private int width;
    private int height;
    private int offsetX;
    /**
     * Content offset from the box top: 0 at the top and negative as the list scrolls up.
     */
    private int scrollY;
    /**
     * Pixels per tick subtracted from scrollY, so a positive value moves content up; update decays
     * it toward 0.
     */
    private int scrollVelocity;
    /**
     * Trails the pointer by half the remaining gap each tick; its gap to the pointer on release
     * sets the fling velocity.
     */
    private int touchStartY;
    private int totalHeight;
    /**
     * 0 enables number parsing and the affordability tint; other values skip both.
     */
    private int mode;
    private static final int fontHeight;
    private static final int titleHeight;
    private static final int sectionHeight;
    private static final int padding;
    private static int innerPadding;
    /**
     * Static, so each constructor recomputes it and the most recently built menu sets it for all
     * menus.
     */
    private static int iconWidth;
    /**
     * Callers must add at most 18 items and 54 cells in total, the sizes of the arrays these
     * counters index.
     */
    private int itemCount;
    private int cellCount;
    /**
     * Flat index over all cells in insertion order, not an item index.
     */
    private int selectedIndex;
    private String[] itemTitles;
    private String[][][] itemOptions;
    private int[] itemIcons;
    private int[] itemHeights;
    private int[][] itemNumbers;
    /**
     * Positions are relative to the list's top-left corner before scrolling. Unused slots stay
     * zero-sized, so the touch hit test can never match them.
     */
    private int[] cellY;
    private int[] cellHeight;
    private int[] cellX;
    private int[] cellWidth;
    /**
     * Blink clock shared by all menus; any input resets it to 0, so the highlight phase restarts
     * visible.
     */
    private static int tickCounter;
    private static int[][] colorPairs;
    private boolean touching;
    private boolean scrollingUp;
    private boolean scrollingDown;
    /**
     * Counts ticks a direction key is held; the selection moves only when this is 0, and it wraps
     * at 10.
     */
    private int repeatCounter;
    /**
     * Set in update by the confirm keys; nothing in this class clears it.
     */
    public boolean confirmed;

    static {
        // Row heights derive from fontHeights[0]. For 9: fontHeight 13, titleHeight 14,
        // sectionHeight 42, padding 2. For 8: 12, 12, 36, 2.
        fontHeight = TextRenderer.fontHeights[0] + (TextRenderer.fontHeights[0] >> 1);
        titleHeight = ListMenu.fontHeight + ListMenu.fontHeight % 2;
        sectionHeight = ListMenu.titleHeight * 3;
        innerPadding = (padding = ListMenu.sectionHeight >> 4);
        // Row 0 is the normal tint and row 1 is used in mode 0 when the price exceeds
        // Profile.coinBank. Column 0 is the highlighted shade and column 1 the plain one.
        ListMenu.colorPairs = new int[][]{{-793171, -4015980}, {-5526613, -8816263}};
    }

    public ListMenu(final int x, final int y, final int width, final int height, final int mode) {
        this.itemTitles = new String[18];
        this.itemOptions = new String[18][][];
        this.itemIcons = new int[18];
        this.itemHeights = new int[18];
        this.itemNumbers = new int[18][];
        this.cellY = new int[54];
        this.cellHeight = new int[54];
        this.cellX = new int[54];
        this.cellWidth = new int[54];
        this.scrollY = 0;
        this.offsetX = 0;
        this.scrollVelocity = 0;
        this.mode = mode;
        this.totalHeight = 0;
        this.selectedIndex = 0;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        for (int i = 0; i < 18; ++i) {
            this.itemHeights[i] = 0;
            this.itemTitles[i] = null;
            this.itemOptions[i] = null;
        }
        for (int i = 0; i < 54; ++i) {
            this.cellY[i] = 0;
            this.cellHeight[i] = 0;
            this.cellX[i] = 0;
            this.cellWidth[i] = 0;
        }
        // With width 128 and padding 2 this gives 42 - 2 = 40.
        ListMenu.iconWidth = width / 3 - ListMenu.padding;
    }

    /**
     * Each option is {label, value}, and icon -1 means no icon. Cells split sectionHeight evenly,
     * so with fontHeights[0] 9 three options get 14 pixels each; an empty array throws
     * ArithmeticException.
     */
    public final void addItem(final String s, final String[][] array, final int icon) {
        // The first cell's y relative to the list top is the height of everything already added
        // plus padding; the title bar height is added below if there is a title.
        int n = ListMenu.padding + this.totalHeight;
        final int n2 = ListMenu.sectionHeight / array.length;
        this.itemOptions[this.itemCount] = array;
        this.itemTitles[this.itemCount] = s;
        this.itemIcons[this.itemCount] = icon;
        if (this.mode == 0) {
            this.itemNumbers[this.itemCount] = new int[this.itemOptions[this.itemCount].length];
            for (int i = 0; i < this.itemNumbers[this.itemCount].length; ++i) {
                // Drops the value's last character and parses the rest, so "250" followed by any
                // one character gives 250; any other form throws NumberFormatException.
                this.itemNumbers[this.itemCount][i] = Integer.parseInt(this.itemOptions[this.itemCount][i][1].substring(0, this.itemOptions[this.itemCount][i][1].length() - 1));
            }
        }
        // Example with fontHeights[0] 9: a titled item is 42 + 2 + 14 = 58 tall, and its three
        // cells sit at y 16, 30 and 44.
        this.itemHeights[this.itemCount] = ListMenu.sectionHeight + ListMenu.padding;
        if (s != null) {
            this.itemHeights[this.itemCount] += ListMenu.titleHeight;
            n += ListMenu.titleHeight;
        }
        this.totalHeight += this.itemHeights[this.itemCount];
        for (int i = 0; i < array.length; ++i) {
            // Same condition paint uses to draw the icon. Cells are indented by iconWidth to
            // leave room for it.
            final int n3 = (icon != -1 && Assets.images[15] != null) ? ListMenu.iconWidth : ListMenu.innerPadding;
            this.cellY[this.cellCount] = n;
            this.cellHeight[this.cellCount] = n2;
            this.cellX[this.cellCount] = n3;
            this.cellWidth[this.cellCount] = this.width - (n3 + ListMenu.innerPadding);
            n += n2;
            ++this.cellCount;
        }
        ++this.itemCount;
    }

    /**
     * offsetX shifts the whole drawing horizontally and is kept for the clip calls. Every position
     * is recomputed from scrollY on each call.
     */
    public final void paint(final DrawUtil drawUtil, final int offsetX) {
        this.offsetX = offsetX;
        // -1 is opaque white, so this call also resets the shared alpha to 255.
        drawUtil.setColor(-1);
        // The clip starts one pixel below y, so the first item's separator at itemTop - 1 is
        // hidden when scrollY is 0.
        DrawUtil.setClip(this.x + this.offsetX, this.y + 1, this.width, this.height);
        DrawUtil.fillRect(this.x + this.offsetX, this.y + 1, this.width, this.height);
        int itemTop = this.y + this.scrollY;
        // Running number of the item's first cell, which indexes the cell geometry.
        int cell = 0;
        for (int i = 0; i < this.itemCount; ++i) {
            // Skips items lying entirely above or below the visible area. itemTop still advances
            // below, so later items keep their positions.
            if (itemTop >= this.y - this.itemHeights[i] && itemTop < this.y + this.height) {
                final String title = this.itemTitles[i];
                final String[][] options = this.itemOptions[i];
                final int x = this.x + offsetX;
                int cellTop = itemTop + ListMenu.padding;
                final int optionHeight = ListMenu.sectionHeight / options.length;
                drawUtil.setColor(-10497665);
                DrawUtil.setClip(this.x + this.offsetX, this.y + 1, this.width, this.height);
                // A two-pixel separator straddling the item's top edge.
                DrawUtil.fillRect(x, itemTop - 1, this.width, 2);
                if (title != null) {
                    drawUtil.setColor(-6646925);
                    DrawUtil.fillRect(x + ListMenu.innerPadding, cellTop, this.width - (ListMenu.padding << 1), ListMenu.titleHeight - ListMenu.padding);
                    // The title text is drawn only when its vertical centre lies strictly inside
                    // the box.
                    if (itemTop + ListMenu.padding + (ListMenu.titleHeight >> 1) - (ListMenu.padding >> 1) > this.y && itemTop + ListMenu.padding + (ListMenu.titleHeight >> 1) - (ListMenu.padding >> 1) < this.y + this.height) {
                        TextRenderer.drawText(drawUtil, 0, title, x + (this.width >> 1), itemTop + ListMenu.padding + (ListMenu.titleHeight >> 1) - (ListMenu.padding >> 1), 0, 3, -1);
                    }
                    cellTop += ListMenu.titleHeight;
                }
                if (this.itemIcons[i] != -1 && Assets.images[15] != null) {
                    // Centres the icon in the iconWidth column and on the section's vertical
                    // middle, shifted by frame entries 5 and 6.
                    final int iconX = x + (ListMenu.iconWidth >> 1) - Assets.frames[this.itemIcons[i]][5];
                    int iconTop = cellTop + (ListMenu.sectionHeight >> 1) - Assets.frames[this.itemIcons[i]][6];
                    int iconHeight = Assets.frames[this.itemIcons[i]][4];
                    // Trims the icon's clip height at the top and bottom of the box.
                    if (iconTop < this.y + 1) {
                        iconHeight -= this.y + 1 - iconTop;
                        iconTop = this.y + 1;
                    }
                    if (iconTop + iconHeight > this.y + this.height) {
                        iconHeight -= iconTop + iconHeight - (this.y + this.height);
                    }
                    // The whole sheet image is drawn shifted by frame entries 1 and 2, so the clip
                    // of entry-3 width and the trimmed height shows only that frame.
                    final int sheetX = x + (ListMenu.iconWidth >> 1) - Assets.frames[this.itemIcons[i]][1] - Assets.frames[this.itemIcons[i]][5];
                    final int sheetY = cellTop + (ListMenu.sectionHeight >> 1) - Assets.frames[this.itemIcons[i]][2] - Assets.frames[this.itemIcons[i]][6];
                    if (iconTop < this.y + this.height && iconTop + iconHeight > this.y) {
                        DrawUtil.setClip(iconX, iconTop, Assets.frames[this.itemIcons[i]][3], iconHeight);
                        drawUtil.drawImage(Assets.images[15], sheetX, sheetY, 0);
                        // Restores a full 128 by 160 clip.
                        DrawUtil.setClip(0, 0, 128, 160);
                    }
                }
                int colorRow = 0;
                for (int j = 0; j < options.length; ++j) {
                    if (this.mode == 0) {
                        colorRow = ((Profile.coinBank < this.itemNumbers[i][j]) ? 1 : 0);
                    }
                    // The selected cell is recognised by its on-screen top equalling cellTop. It
                    // blinks on a 30-tick cycle and is highlighted for the first 15 ticks. Because
                    // input resets tickCounter to 0, the highlight shows immediately.
                    final int colorColumn = (this.y + this.scrollY + this.cellY[this.selectedIndex] == cellTop && ListMenu.tickCounter % 30 < 15) ? 0 : 1;
                    drawUtil.setColor(ListMenu.colorPairs[colorRow][colorColumn]);
                    DrawUtil.setClip(this.x + this.offsetX, this.y + 1, this.width, this.height);
                    DrawUtil.fillRect(x + this.cellX[cell + j], cellTop, this.cellWidth[cell + j], optionHeight - ListMenu.padding);
                    // Label and value are skipped when the row's vertical centre lies outside the
                    // box.
                    if (cellTop + (optionHeight - ListMenu.padding >> 1) > this.y && cellTop + (optionHeight - ListMenu.padding >> 1) < this.y + this.height) {
                        TextRenderer.drawText(drawUtil, 0, options[j][0], x + this.cellX[cell + j] + ListMenu.innerPadding, cellTop + (optionHeight - ListMenu.padding >> 1), 0, 6, -1);
                        TextRenderer.drawText(drawUtil, 0, options[j][1], x + this.width - (ListMenu.innerPadding << 1), cellTop + (optionHeight - ListMenu.padding >> 1), 0, 10, -1);
                    }
                    cellTop += optionHeight;
                }
            }
            // Advanced for every item, visible or not, so cell indices stay aligned with the
            // geometry arrays.
            cell += this.itemOptions[i].length;
            itemTop += this.itemHeights[i];
        }
        DrawUtil.setClip(0, 0, 128, 160);
    }

    public final void update() {
        ++ListMenu.tickCounter;
        // Codes 1 or 18 move down and codes 0 or 12 move up. A held key moves immediately and then
        // every 10 ticks: held for 25 ticks, it moves on ticks 1, 11 and 21.
        if (GameCanvas.pollKey((byte)1, false) || GameCanvas.pollKey((byte)18, false)) {
            ListMenu.tickCounter = 0;
            if (this.repeatCounter == 0 && this.selectedIndex < this.cellCount - 1) {
                ++this.selectedIndex;
                this.scrollingDown = true;
            }
            ++this.repeatCounter;
            if (this.repeatCounter == 10) {
                this.repeatCounter = 0;
            }
        } else if (GameCanvas.pollKey((byte)0, false) || GameCanvas.pollKey((byte)12, false)) {
            ListMenu.tickCounter = 0;
            if (this.repeatCounter == 0 && this.selectedIndex > 0) {
                --this.selectedIndex;
                this.scrollingUp = true;
            }
            ++this.repeatCounter;
            if (this.repeatCounter == 10) {
                this.repeatCounter = 0;
            }
        }
        else {
            this.repeatCounter = 0;
        }
        // While the selected cell is outside the box, velocity grows by 5 per tick, added only
        // while below 10 or above -10. Once the cell is fully visible both flags clear and the
        // remaining velocity coasts out.
        if (this.scrollingDown || this.scrollingUp) {
            if (this.scrollY + this.cellY[this.selectedIndex] + this.cellHeight[this.selectedIndex] > this.height) {
                if (this.scrollVelocity < 10) {
                    this.scrollVelocity += 5;
                }
            }
            else if (this.scrollY + this.cellY[this.selectedIndex] < 0) {
                if (this.scrollVelocity > -10) {
                    this.scrollVelocity -= 5;
                }
            }
            else {
                this.scrollingDown = false;
                this.scrollingUp = false;
            }
        }
        // While the pointer is in the box, touch overrides key scrolling and repeat.
        if (GameCanvas.isPointerInRect(this.x, this.y, this.x + this.width, this.y + this.height, false, true)) {
            ListMenu.tickCounter = 0;
            this.scrollingDown = false;
            this.scrollingUp = false;
            this.repeatCounter = 0;
            // On the first tick of a touch, stops any fling and selects the cell under the
            // pointer, testing against x without offsetX and y with scrollY.
            if (!this.touching) {
                this.scrollVelocity = 0;
                this.touchStartY = GameCanvas.pointerY;
                for (int i = 0; i < 54; ++i) {
                    if (GameCanvas.pointerX > this.x + this.cellX[i] && GameCanvas.pointerX < this.x + this.cellX[i] + this.cellWidth[i] && GameCanvas.pointerY > this.y + this.scrollY + this.cellY[i] && GameCanvas.pointerY < this.y + this.scrollY + this.cellY[i] + this.cellHeight[i]) {
                        this.selectedIndex = i;
                        break;
                    }
                }
            }
            // Drags the content by the pointer's movement since the last tick. Advancing pressY
            // makes each tick add only new movement.
            if (GameCanvas.pressY != GameCanvas.pointerY) {
                this.scrollY += GameCanvas.pointerY - GameCanvas.pressY;
                GameCanvas.pressY = GameCanvas.pointerY;
            }
            // Example: after a touch at 100 with the pointer held at 80, touchStartY moves to 90,
            // 85, 82, 81 and 80.
            if (this.touchStartY != GameCanvas.pointerY) {
                this.touchStartY = this.touchStartY + GameCanvas.pointerY >> 1;
            }
            this.touching = true;
        }
        else if (this.touching) {
            // Releasing with touchStartY at 90 and the pointer at 80 adds 10, so an upward swipe
            // keeps the content moving up.
            this.scrollVelocity += this.touchStartY - GameCanvas.pointerY;
            this.touching = false;
        }
        // Friction: velocity shrinks by v/12 + 1, capped at 10; from 40 it goes to 36, then 32.
        if (this.scrollVelocity > 0) {
            this.scrollVelocity -= Math.min(10, this.scrollVelocity / 12 + 1);
        }
        else if (this.scrollVelocity < 0) {
            this.scrollVelocity += Math.min(10, -this.scrollVelocity / 12 + 1);
        }
        this.scrollY -= this.scrollVelocity;
        // Keeps scrollY between -(totalHeight - height) and 0, and at 0 for a list shorter than
        // its box.
        if (this.scrollY < -(this.totalHeight - this.height)) {
            this.scrollY = -(this.totalHeight - this.height);
        }
        if (this.scrollY > 0) {
            this.scrollY = 0;
        }
        // Key codes 4, 15 or 5, or soft key 0, confirm the current selection.
        if (GameCanvas.pollKey((byte)4, true) || GameCanvas.pollKey((byte)15, true) || GameCanvas.pollKey((byte)5, true) || GameCanvas.wasSoftKeyTapped(0)) {
            this.confirmed = true;
        }
    }

    /**
     * Maps the flat selectedIndex back to an item and option by counting cells in addItem order:
     * with items of 3 and 2 options, index 4 is item 1, option 1. It is meaningful only in mode 0,
     * where itemNumbers is filled.
     */
    public final int getSelectedValue() {
        int n = 0;
        for (int i = 0; i < this.itemNumbers.length; ++i) {
            for (int j = 0; j < this.itemNumbers[i].length; ++j) {
                if (n == this.selectedIndex) {
                    return this.itemNumbers[i][j];
                }
                ++n;
            }
        }
        return 0;
    }

    /**
     * Same walk as getSelectedValue, returning the option's label, or "" when no cell matches.
     */
    public final String getSelectedText() {
        int n = 0;
        for (int i = 0; i < this.itemOptions.length; ++i) {
            for (int j = 0; j < this.itemOptions[i].length; ++j) {
                if (n == this.selectedIndex) {
                    return this.itemOptions[i][j][0];
                }
                ++n;
            }
        }
        return "";
    }
}
