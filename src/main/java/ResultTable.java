import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * On-screen table of values for a batch of {@link Sample} entries.
 *
 * <p>Each entry takes six lines: a header line with the entry title and the
 * two column headers, followed by five labelled value lines.  UP/DOWN scroll
 * by one line at a time.  LEFT/RIGHT shift the table horizontally by 10 px
 * per keypress.
 */
public final class ResultTable extends Screen {

    // -------------------------------------------------------------------------
    // Data  (String[N][10]: cols 0-4 = values, cols 5-9 = formatted values)
    // -------------------------------------------------------------------------

    /** Cell texts per row. */
    public String[][] cells;

    /** Entry title per row. */
    public String[] rowNames;

    /** Number of data rows (may be less than sample array length). */
    public int rowCount;

    // -------------------------------------------------------------------------
    // Layout
    // -------------------------------------------------------------------------

    public int rowHeight;
    public int visibleRows;

    public int cellWidth = 3;
    public int labelX;
    public int leftValueX;
    public int rightValueX;
    public int tableWidth;

    public String leftHeader;
    public String rightHeader;

    public int offsetX = 0;
    public int scrollPos = 0;

    /** Populates the table from the samples, skipping null entries. */
    public final void setData(Sample[] samples) {
        final Font fnt = UiStyle.smallFont;

        final int capacity = samples.length;
        cells    = new String[capacity][10];
        rowNames = new String[capacity];
        leftHeader  = ResourceLoader.strings[70];
        rightHeader = ResourceLoader.strings[69];

        // Each column is at least as wide as its header, so a header never overlaps the label
        // column even when every value is shorter.
        int maxLeft  = fnt.stringWidth(leftHeader);
        int maxRight = fnt.stringWidth(rightHeader);
        rowCount = 0;

        for (int i = 0; i < capacity; i++) {
            Sample s = samples[i];
            if (s == null) continue;

            rowNames[rowCount] = s.day.formatDate();

            // Columns 0-4 hold the five values as text and columns 5-9 hold the matching raw
            // values run through Formatter. Column k and column k + 5 always belong to the same
            // value line.
            for (int k = 0; k < 5; k++) {
                cells[rowCount][k] = String.valueOf(s.counts[k]);
                int w = fnt.stringWidth(cells[rowCount][k]);
                if (maxLeft < w) maxLeft = w;

                cells[rowCount][k + 5] = Formatter.formatFixed(s.sums[k]);
                int wr = fnt.stringWidth(cells[rowCount][k + 5]);
                if (maxRight < wr) maxRight = wr;
            }
            rowCount++;
        }

        // A two-digit width serves as the gap between columns.
        cellWidth  = fnt.stringWidth("00");
        // The label column ends after this fixed text plus a 2 px margin. Labels are right-aligned
        // at labelX, so the widest label must fit in it.
        labelX     = 2 + fnt.stringWidth("\u041e\u0442\u043a\u043b\u043e\u043d\u0435\u043d\u043e: ");
        // Values are right-aligned at these x positions, so each one is the previous edge plus the
        // gap plus the widest text in that column.
        leftValueX  = labelX    + cellWidth + maxLeft;
        rightValueX = leftValueX + cellWidth + maxRight;
        tableWidth  = rightValueX + 2;
    }

    // -------------------------------------------------------------------------
    // Paint
    // -------------------------------------------------------------------------

    public final void paintContent() {
        final Font fnt = UiStyle.smallFont;
        // Line height and the number of visible lines are recomputed on every paint. handleKey
        // reads the visibleRows left by the last paint.
        rowHeight   = fnt.getHeight();
        visibleRows = view.height / rowHeight;

        Graphics g  = view.graphics;
        g.setColor(0x00000000);
        g.setFont(fnt);

        int y = view.top;

        if (rowCount == 0) {
            g.drawString(ResourceLoader.strings[26], 2, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // Shifts the whole table horizontally. The shift is undone before returning, so later
        // drawing on the same Graphics is not moved.
        if (offsetX != 0) g.translate(offsetX, 0);

        // scrollPos counts lines, six per entry. For example, scrollPos 8 gives entry 1 with
        // colOff 1, so drawing starts at that entry's second value line and its header is skipped.
        int row     = scrollPos / 6;
        int colOff  = (scrollPos % 6) - 1; // -1 → header line first

        // The loop stops at the clip bottom only between entries. An entry that has started is
        // finished even if it runs past the bottom.
        while (row < rowCount && y < view.bottom) {
            if (colOff == -1) {
                g.setColor(0x00000099);
                g.fillRect(0, y, tableWidth, rowHeight);
                g.setColor(0x00FFFFFF);
                g.drawString(rowNames[row],  2,           y, Graphics.TOP | Graphics.LEFT);
                g.drawString(leftHeader,     leftValueX,  y, Graphics.TOP | Graphics.RIGHT);
                g.drawString(rightHeader,    rightValueX, y, Graphics.TOP | Graphics.RIGHT);
                g.setColor(0x00000000);
                y += rowHeight;
                colOff = 0;
            }

            // the remaining lines of an entry are always drawn in full
            while (colOff < 5) {
                g.drawString(ResourceLoader.statusLabels[colOff], labelX, y,
                        Graphics.TOP | Graphics.RIGHT);
                g.drawString(cells[row][colOff],     leftValueX,  y, Graphics.TOP | Graphics.RIGHT);
                g.drawString(cells[row][colOff + 5], rightValueX, y, Graphics.TOP | Graphics.RIGHT);
                y += rowHeight;
                colOff++;
            }

            // Every entry after the first drawn one starts with its header line.
            row++;
            colOff = -1;
        }

        if (offsetX != 0) g.translate(-offsetX, 0);
    }

    // -------------------------------------------------------------------------
    // Key handling
    // -------------------------------------------------------------------------

    public final void handleKey(int code) {
        // One scroll step equals one line, and each entry takes six lines.
        int totalRows = rowCount * 6; // each entry: 1 header + 5 value lines
        switch (code) {
            case -1:
                // Scrolling up is only allowed when the table is taller than the screen.
                if (totalRows > visibleRows && scrollPos > 0) {
                    scrollPos--;
                    paintView();
                    return;
                }
                break;

            case -2:
                if (scrollPos + visibleRows < totalRows) {
                    scrollPos++;
                    paintView();
                    return;
                }
                break;

            case -3:
                // offsetX is never positive, so the table can't be shifted right past its left
                // edge.
                if (offsetX < 0) {
                    offsetX += 10;
                    paintView();
                    return;
                }
                break;

            case -4:
                offsetX -= 10;
                paintView();
                return;

            default:
                super.handleKey(code);
        }
    }
}
