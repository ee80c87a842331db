/*
 * Draws and navigates a scrollable grid of text items inside a framed box, with an optional title
 * and per-item help text. The constructor and layout fix the grid size and count the rows.
 * handleKey moves the selection and topRow, removeItem and animateScroll keep them in range, and
 * draw renders the rows from topRow onward. Two statics are shared by every list: activeList
 * decides which list draws its selection box and help text, and activeHandler receives the confirm
 * event from whichever list handles the key.
 */
import javax.microedition.lcdui.Graphics;

public class ListMenu
{
    public String[] items;
    public String[] itemHelp;
    public int x;
    public int y;
    /**
     * Rows shown at once; drawing covers topRow through topRow+visibleRows-1.
     */
    public int visibleRows;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    /**
     * Index into items in row-major order: the row is selected/columns and the column is
     * selected%columns.
     */
    int selected;
    int topRow;
    int rowCount;
    public boolean enabled;
    public boolean visible;
    public boolean focused;
    public boolean dirty;
    public String title;
    private int textOffset;
    public int margin;
    public boolean scrolling;
    /**
     * Pixels by which animateScroll shifts the text up; it stays below cellHeight.
     */
    int scrollOffset;
    int pixelOffset;
    public int itemCount;
    int frameTick;
    static ListMenu activeList;
    public byte alignment;
    public static EventHandler activeHandler;
    int padding;
    
    /**
     * The cellWidth argument is applied after layout, which would otherwise set it to 53; the new
     * list starts at item 0 and becomes the active list.
     */
    public ListMenu(final String title, final String[] items, final int x, final int y, final int visibleRows, final int columns, final int cellWidth) {
        int length = 0;
        this.selected = -1;
        this.enabled = true;
        this.visible = true;
        this.focused = false;
        this.title = null;
        this.padding = 0;
        this.title = title;
        this.items = items;
        if (this.items == null) {
            length = 0;
        }
        else {
            length = this.items.length;
        }
        this.layout(length, x, y, visibleRows, columns);
        this.cellWidth = cellWidth;
        this.reset();
        this.setActive();
    }
    
    private void layout(final int itemCount, final int x, final int y, final int visibleRows, final int columns) {
        this.x = x;
        this.y = y;
        this.visibleRows = visibleRows;
        this.columns = columns;
        this.cellWidth = 53;
        this.cellHeight = 23;
        this.dirty = true;
        this.itemCount = itemCount;
        // Rows round up: 7 items in 2 columns give 3 rows, and since 3*2 < 7 a fourth row is
        // added.
        this.rowCount = this.itemCount / this.columns;
        if (this.rowCount * this.columns < this.itemCount) {
            ++this.rowCount;
        }
    }
    
    public void reset() {
        this.topRow = 0;
        this.selected = 0;
    }
    
    protected final void notifyHandler(final int action, final int index) {
        if (ListMenu.activeHandler != null) {
            ListMenu.activeHandler.handle(this, action, index);
        }
    }
    
    public void setHandler(final EventHandler activeHandler) {
        ListMenu.activeHandler = activeHandler;
    }
    
    public void setActive() {
        ListMenu.activeList = this;
    }
    
    public void draw(final Graphics graphics) {
        graphics.setFont(GameCanvas.smallFont);
        this.frameTick += 70;
        if (this.frameTick > 10000) {
            this.frameTick = 0;
        }
        // A title adds 25 pixels above the first row.
        int titleHeight = 0;
        if (this.title == null) {
            titleHeight = 0;
        }
        else {
            titleHeight = 25;
        }
        if (this.visible) {
            int border = 8;
            // An empty or zero-sized list gets a 6-pixel bottom border instead of 8.
            if (this.visibleRows == 0 || this.columns == 0 || this.items == null) {
                border = 6;
            }
            // A filled box, then three nested outlines, each 1 pixel inside the last.
            graphics.setColor(11141120);
            graphics.fillRect(this.x, this.y - 1, this.cellWidth * this.columns + 8, this.cellHeight * this.visibleRows + border + titleHeight);
            graphics.setColor(0);
            graphics.drawRect(this.x, this.y - 1, this.cellWidth * this.columns + 8, this.cellHeight * this.visibleRows + border + titleHeight);
            graphics.setColor(16776960);
            graphics.drawRect(this.x + 1, this.y, this.cellWidth * this.columns + 6, this.cellHeight * this.visibleRows + border + titleHeight - 2);
            graphics.setColor(14585088);
            graphics.drawRect(this.x + 2, this.y + 1, this.cellWidth * this.columns + 4, this.cellHeight * this.visibleRows + border + titleHeight - 4);
        }
        if (this.title != null) {
            graphics.setColor(GameCanvas.whiteColor);
            GameCanvas.drawOutlinedText(graphics, this.title, this.x + 6, this.y + 3, 0, 16776960);
        }
        final int inset = 0;
        // Cells past itemCount in the last row are skipped for text, but the loop still visits
        // them.
        for (int i = this.topRow; i < this.topRow + this.visibleRows; ++i) {
            for (int j = 0; j < this.columns; ++j) {
                final int cellX = this.x + this.cellWidth * j + inset;
                final int cellY = this.y + this.cellHeight * (i - this.topRow) + inset;
                if (this.items != null) {
                    int alignOffset = 0;
                    // Shadow first, then the text itself one pixel up and left
                    graphics.setColor(7929856);
                    // Centered alignment offsets the text by half the spare width of the whole row
                    // minus 5; with 53-pixel cells in 2 columns and 40-pixel text this gives
                    // (106-40)/2-5 = 28.
                    if (this.alignment == 1 && i * this.columns + j < this.itemCount) {
                        alignOffset = (this.cellWidth * this.columns - GameCanvas.measureText(this.items[i * this.columns + j])) / 2 - 5;
                    }
                    if (i * this.columns + j < this.itemCount) {
                        graphics.drawString(this.items[i * this.columns + j], cellX + inset + this.margin + 9 + alignOffset + 1, cellY + titleHeight - this.scrollOffset + 6, Graphics.TOP | Graphics.LEFT);
                    }
                    graphics.setColor(16776960);
                    if (this.alignment == 1 && i * this.columns + j < this.itemCount) {
                        alignOffset = (this.cellWidth * this.columns - GameCanvas.measureText(this.items[i * this.columns + j])) / 2 - 5;
                    }
                    if (i * this.columns + j < this.itemCount) {
                        graphics.drawString(this.items[i * this.columns + j], cellX + inset + this.margin + 9 + alignOffset, cellY + titleHeight - this.scrollOffset + 5, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // Only the active, enabled list marks its selection. The box is left out in game
                // state 101, while the help text for the selected item is drawn 16 pixels above
                // the cell.
                if (ListMenu.activeList == this && this.selected == i * this.columns + j && this.enabled) {
                    if (GameCanvas.gameState != 101) {
                        graphics.drawRect(cellX + inset + this.margin + 6, cellY + titleHeight - this.scrollOffset + 4, this.cellWidth - 4, this.cellHeight - 2);
                    }
                    if (this.itemHelp != null) {
                        GameCanvas.drawOutlinedText(graphics, this.itemHelp[i * this.columns + j], cellX + this.textOffset + this.margin, cellY + titleHeight - 16, 0, GameCanvas.whiteColor);
                    }
                }
            }
        }
    }
    
    /**
     * Returns -1 for an empty list or a selection past the end, so callers never get an
     * out-of-range index.
     */
    public int getSelectedIndex() {
        if (this.itemCount > 0 && this.selected < this.itemCount) {
            return this.selected;
        }
        return -1;
    }
    
    /**
     * The absolute key code is matched against the MIDP game actions LEFT 2, RIGHT 5, DOWN 6 and
     * UP 1, and the keypad codes for 4, 6, 8 and 2. A menu key first sends action 0 with the
     * selected index to activeHandler.
     */
    public void handleKey(final int n) {
        final int abs = Math.abs(n);
        if (this.enabled) {
            if (GameCanvas.isMenuKey(abs) && this.getSelectedIndex() >= 0 && this.getSelectedIndex() < this.itemCount) {
                this.notifyHandler(0, this.getSelectedIndex());
            }
            switch (abs) {
                case -3:
                case 2:
                case 52: {
                    // Left and right step one item only in multi-column grids; left from item 0
                    // wraps to the last item and scrolls the window to the bottom.
                    if (this.columns > 1) {
                        if (this.selected >= 1) {
                            --this.selected;
                            break;
                        }
                        this.selected = this.itemCount - 1;
                        this.topRow = Math.max(0, this.rowCount - this.visibleRows);
                        break;
                    }
                    break;
                }
                case -4:
                case 5:
                case 54: {
                    if (this.columns > 1) {
                        if (this.selected < this.itemCount - 1) {
                            ++this.selected;
                            break;
                        }
                        this.selected = 0;
                        this.topRow = 0;
                        break;
                    }
                    break;
                }
                case -2:
                case 6:
                case 56: {
                    if (this.rowCount > 1) {
                        // The window scrolls down once the selected row is at or past the middle
                        // of the window and rows remain below. With 10 rows, 4 visible, topRow 0
                        // and selected row 2, the test 2 >= 2 holds, so topRow becomes 1.
                        if (this.rowCount - this.topRow > this.visibleRows && this.selected / this.columns - this.topRow >= this.visibleRows / 2) {
                            ++this.topRow;
                        }
                        if (this.selected < (this.rowCount - 1) * this.columns) {
                            this.selected += this.columns;
                            break;
                        }
                        // Moving down from the last row wraps to the first item and the top of the
                        // list.
                        this.selected = 0;
                        this.topRow = 0;
                        break;
                    }
                    break;
                }
                case -1:
                case 1:
                case 50: {
                    if (this.rowCount > 1) {
                        // Mirrors moving down: the window scrolls up while the selected row is at
                        // or above the middle and topRow is above 0. From the first row, the
                        // selection wraps to the last item with the window at the bottom.
                        if (this.topRow > 0 && this.selected / this.columns - this.topRow <= this.visibleRows / 2) {
                            --this.topRow;
                        }
                        if (this.selected >= this.columns) {
                            this.selected -= this.columns;
                            break;
                        }
                        this.selected = this.itemCount - 1;
                        if (this.visibleRows > this.rowCount) {
                            this.topRow = 0;
                            break;
                        }
                        this.topRow = this.rowCount - this.visibleRows;
                        break;
                    }
                    break;
                }
            }
        }
    }
    
    /**
     * Shifts later items one place left; the items array keeps its length, so only itemCount marks
     * the end. With 5 items, 1 column, 3 visible rows, topRow 2 and selected 4, removing item 4
     * leaves 4 rows; since 4-2 < 3, topRow drops to 1 and selected to 3.
     */
    public void removeItem(int index) {
        while (index < this.itemCount - 1) {
            this.items[index] = this.items[index + 1];
            ++index;
        }
        --this.itemCount;
        this.rowCount = this.itemCount / this.columns;
        if (this.rowCount * this.columns < this.itemCount) {
            ++this.rowCount;
        }
        // A list shorter than its window shrinks the window.
        if (this.visibleRows > this.rowCount) {
            this.visibleRows = this.rowCount;
        }
        if (this.rowCount - this.topRow < this.visibleRows && this.topRow > 0) {
            --this.topRow;
            --this.selected;
        }
        if (this.selected >= this.itemCount) {
            --this.selected;
        }
    }
    
    /**
     * Each call shifts the text up 3 pixels while rows remain below the window; with cellHeight
     * 23, the eighth call reaches 24, resets the shift and advances topRow.
     */
    public void animateScroll() {
        if (this.scrolling && this.topRow < this.rowCount - this.visibleRows) {
            this.scrollOffset += 3;
            if (this.scrollOffset >= this.cellHeight) {
                this.scrollOffset = 0;
                ++this.topRow;
                this.pixelOffset = 0;
            }
        }
    }
    
    public void centerX() {
        // Centers on a 176-pixel-wide screen; getWidth adds 8 pixels of frame to the cells.
        this.x = (176 - this.getWidth()) / 2;
    }
    
    public void centerY() {
        // Centers on a 224-pixel-tall screen using getHeight, which counts 16 pixels of frame plus
        // 25 for a title.
        this.y = (224 - this.getHeight()) / 2;
    }
    
    public int getWidth() {
        return this.cellWidth * this.columns + 8;
    }
    
    public int getHeight() {
        int titleHeight = 0;
        if (this.title != null) {
            titleHeight = 25;
        }
        return this.cellHeight * this.visibleRows + titleHeight + 16;
    }
}
