package cn.com.talrolor.bo;

/**
 * Where a chart is placed on a sheet: the cells of its top-left and bottom-right corners
 * (0-based, as POI's client anchor takes them). Used by the TianYi week and month reports.
 */
public class ChartPosition {
    private final int firstCol;
    private final int firstRow;
    private final int lastCol;
    private final int lastRow;

    public ChartPosition(int firstCol, int firstRow, int lastCol, int lastRow) {
        this.firstCol = firstCol;
        this.firstRow = firstRow;
        this.lastCol = lastCol;
        this.lastRow = lastRow;
    }

    public int getFirstCol() {
        return firstCol;
    }

    public int getFirstRow() {
        return firstRow;
    }

    public int getLastCol() {
        return lastCol;
    }

    public int getLastRow() {
        return lastRow;
    }
}
