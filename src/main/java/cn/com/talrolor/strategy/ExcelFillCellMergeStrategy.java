package cn.com.talrolor.strategy;

import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

import com.alibaba.excel.write.handler.CellWriteHandler;
import com.alibaba.excel.write.handler.context.CellWriteHandlerContext;

/**
 * EasyExcel write handler that merges vertically adjacent cells with equal, non-blank values in
 * the given columns, from row mergeRowIndex down. The lowest of those columns is the group
 * column: the others merge only within one group (equal group cells), so equal figures of two
 * neighbouring groups stay apart. Head rows are never merged.
 */
public class ExcelFillCellMergeStrategy implements CellWriteHandler {

    private final int mergeRowIndex;
    private final List<Integer> mergeColumnIndexes;
    private final int groupColumnIndex;

    public ExcelFillCellMergeStrategy(int mergeRowIndex, List<Integer> mergeColumnIndexes) {
        this.mergeRowIndex = mergeRowIndex;
        this.mergeColumnIndexes = mergeColumnIndexes;
        this.groupColumnIndex = mergeColumnIndexes.isEmpty() ? -1 : Collections.min(mergeColumnIndexes);
    }

    @Override
    public void afterCellDispose(CellWriteHandlerContext context) {
        if (Boolean.TRUE.equals(context.getHead())) {
            return;
        }
        Cell cell = context.getCell();
        int rowIndex = cell.getRowIndex();
        int columnIndex = cell.getColumnIndex();
        if (rowIndex > mergeRowIndex && mergeColumnIndexes.contains(columnIndex)) {
            mergeWithUpperCell(context.getWriteSheetHolder().getSheet(), cell, rowIndex, columnIndex);
        }
    }

    private void mergeWithUpperCell(Sheet sheet, Cell cell, int rowIndex, int columnIndex) {
        Row upperRow = sheet.getRow(rowIndex - 1);
        if (upperRow == null) {
            return;
        }
        Cell upperCell = upperRow.getCell(columnIndex);
        String value = valueOf(cell);
        if (upperCell == null || value.isEmpty() || !value.equals(valueOf(upperCell))) {
            return;
        }
        if (columnIndex != groupColumnIndex && !sameGroup(cell.getRow(), upperRow)) {
            return;
        }
        // Extend the region that ends at the upper cell, or start a new one of two rows.
        List<CellRangeAddress> regions = sheet.getMergedRegions();
        for (int i = 0; i < regions.size(); i++) {
            CellRangeAddress region = regions.get(i);
            if (region.isInRange(rowIndex - 1, columnIndex)) {
                sheet.removeMergedRegion(i);
                region.setLastRow(rowIndex);
                sheet.addMergedRegion(region);
                return;
            }
        }
        sheet.addMergedRegion(new CellRangeAddress(rowIndex - 1, rowIndex, columnIndex, columnIndex));
    }

    private boolean sameGroup(Row row, Row upperRow) {
        Cell group = row.getCell(groupColumnIndex);
        Cell upperGroup = upperRow.getCell(groupColumnIndex);
        return group != null && upperGroup != null && valueOf(group).equals(valueOf(upperGroup));
    }

    private static String valueOf(Cell cell) {
        CellType type = cell.getCellType();
        switch (type) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                return String.valueOf(cell.getNumericCellValue());
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case FORMULA:
                return cell.getCellFormula();
            default:
                return "";
        }
    }
}
