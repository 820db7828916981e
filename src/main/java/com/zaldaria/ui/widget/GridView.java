/*
 * Draws images with text labels beneath them in a grid of equal cells and moves a highlighted
 * selection with the arrow keys. setItems must supply equal-length vectors before layout does
 * anything. layout runs on every paint: it takes the cell size from the first image plus one font
 * line, picks the column count, spreads the leftover width as equal margins and sets the grid's
 * height from the row count. handleKey turns the selected index into a 1-based row and column,
 * moves them and converts back. FIRE reports the index to the SelectionListener.
 */
package com.zaldaria.ui.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.zaldaria.ui.AppManager;
import com.zaldaria.ui.Component;
import com.zaldaria.ui.Theme;

public final class GridView extends Component {
    private Vector images;
    private Vector labels;
    private int rows;
    private int columns;
    /**
     * A lower bound on columns: when fewer columns fit the width, layout recomputes the count from
     * the width.
     */
    private int minColumns;
    /**
     * layout overwrites marginX with the spread-out margin, so each later layout measures the
     * column fit with the previous layout's margin.
     */
    private int marginY;
    private int marginX;
    private int cellWidth;
    private int cellHeight;
    /**
     * 0-based index into both images and labels of the highlighted cell.
     */
    private int selectedIndex;
    private Image highlight;
    private SelectionListener listener;
    
    public GridView() {
        this.images = null;
        this.labels = null;
        this.rows = 0;
        this.columns = 3;
        this.minColumns = 3;
        this.marginY = 8;
        this.marginX = 8;
        this.selectedIndex = 0;
        this.highlight = null;
    }
    
    public final void setListener(final SelectionListener l) {
        this.listener = l;
    }
    
    public final void setItems(final Vector images, final Vector labels) {
        try {
            // The highlight image is reloaded on every call. A load failure is only printed, and
            // highlight keeps its previous value, which is null at first.
            this.highlight = Image.createImage("/selcetbg.png");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // The check runs before anything is stored, so rejected arguments leave the earlier items
        // in place.
        if (images == null || labels == null || images.size() != labels.size()) {
            throw new RuntimeException("不合法的参数!");
        }
        this.images = images;
        this.labels = labels;
    }
    
    public final void layout() {
        if (this.images == null || this.images.size() == 0) {
            return;
        }
        // A zero width is taken from the parent, so a parent must be set by then.
        if (this.getWidth() == 0) {
            this.setWidth(this.getParent().getWidth());
        }
        final Image img0 = (Image)this.images.elementAt(0);
        this.cellWidth = img0.getWidth();
        this.cellHeight = img0.getHeight() + AppManager.getInstance().getTheme().font.getHeight();
        // For example, width 240, 48 px cells and margin 8 give col = 232/56 = 4. Three columns
        // are kept because 3 <= 4, and marginX then becomes (240 - 144) / 4 = 24.
        final int col = (this.getWidth() - this.marginX) / (this.marginX + this.cellWidth);
        if (this.columns == 0 || this.minColumns > col) {
            this.columns = Math.max(1, (this.getWidth() - this.marginX) / (this.marginX + this.cellWidth));
        }
        this.marginX = (this.getWidth() - this.cellWidth * this.columns) / (this.columns + 1);
        // The ceiling of items over columns: 7 items in 3 columns give 3 rows.
        this.rows = ((this.images.size() % this.columns == 0) ? (this.images.size() / this.columns) : (this.images.size() / this.columns + 1));
        this.setHeight(this.rows * (this.cellHeight + this.marginY) + this.marginY);
    }
    
    protected final void paintContent(final Graphics g, final Theme theme, final int clipx, final int clipy, final boolean focused) {
        this.layout();
        for (int rowIndex = 0; rowIndex < this.rows; ++rowIndex) {
            for (int colIndex = 0; colIndex < this.columns; ++colIndex) {
                // Skips the empty cells in the last row.
                if (this.columns * rowIndex + colIndex <= this.images.size() - 1) {
                    final Image img0 = (Image)this.images.elementAt(0);
                    final int offsetX = colIndex * (this.marginX + this.cellWidth) + this.marginX;
                    final int offsetY = rowIndex * (this.marginY + this.cellHeight) + this.marginY;
                    // The highlight is centred behind the selected cell and drawn only while the
                    // grid is active.
                    if (this.columns * rowIndex + colIndex == this.selectedIndex && this.isActive()) {
                        g.drawImage(this.highlight, offsetX - (this.highlight.getWidth() - this.cellWidth) / 2, offsetY - (this.highlight.getHeight() - this.cellHeight) / 2, 0);
                    }
                    g.drawImage((Image)this.images.elementAt(this.columns * rowIndex + colIndex), offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                    final String label = (String)this.labels.elementAt(this.columns * rowIndex + colIndex);
                    g.setColor(0xffffff);
                    // The label is centred under its cell, 2 px below the image, measured with the
                    // first image's height.
                    g.drawString(label, offsetX + (this.cellWidth - theme.font.stringWidth(label)) / 2, offsetY + img0.getHeight() + 2, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    public final void onShow() {
        super.onShow();
    }
    
    public final boolean handleKey(final int keyCode) {
        boolean handled = false;
        // 1-based row and column: selectedIndex 4 with 3 columns gives 5/3 rounded up = row 2 and
        // 5 % 3 = column 2; index 5 gives row 2, column 3.
        int indexR = (this.selectedIndex + 1) % this.columns == 0 ? ((this.selectedIndex + 1) / this.columns) : ((this.selectedIndex + 1) / this.columns + 1);
        int indexC = (this.selectedIndex + 1) % this.columns == 0 ? this.columns : ((this.selectedIndex + 1) % this.columns);
        switch (keyCode) {
            // At the first column LEFT wraps to the last column of the previous row; at the
            // top-left cell nothing moves.
            case Canvas.LEFT:
                if (indexC > 1) {
                    --indexC;
                    break;
                }
                if (indexC != 1 || indexR - 1 <= 0) {
                    break;
                }
                --indexR;
                indexC = this.columns;
                break;
            // At the last column RIGHT wraps to the first column of the next row, except on the
            // last row.
            case Canvas.RIGHT:
                if (indexC < this.columns) {
                    ++indexC;
                    break;
                }
                if (indexC >= this.columns && indexR < this.rows) {
                    ++indexR;
                    indexC = 1;
                    break;
                }
                break;
            case Canvas.UP:
                if (indexR > 1) {
                    --indexR;
                    break;
                }
                break;
            case Canvas.DOWN:
                if (indexR < this.rows) {
                    ++indexR;
                    break;
                }
                break;
            // FIRE is consumed even without a listener.
            case Canvas.FIRE:
                if (this.listener != null) {
                    this.listener.onSelect(this.selectedIndex);
                }
                return true;
        }
        // Converts back to 0-based and clamps to the last item, so moving into a short last row
        // selects its final item.
        int index = (indexR - 1) * this.columns + indexC - 1;
        if (index >= this.images.size()) {
            index = this.images.size() - 1;
        }
        if (index != this.selectedIndex) {
            this.selectedIndex = index;
            final int offsetX = (indexC - 1) * (this.marginX + this.cellWidth) + this.marginX;
            final int offsetY = (indexR - 1) * (this.marginY + this.cellHeight) + this.marginY;
            // The selection is already updated here; when either corner of the new cell is off
            // screen, false leaves the key to the caller.
            final boolean topOK = this.isOnScreen(offsetX, offsetY);
            final boolean bottomOK = this.isOnScreen(offsetX + this.cellWidth, offsetY + this.cellHeight);
            if (!topOK || !bottomOK) {
                return false;
            }
            // True only when the selection moved and the new cell is fully on screen; keys that
            // move nothing return false.
            handled = true;
        }
        return handled;
    }
}
