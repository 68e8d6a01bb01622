/*
 * Writes collections of rows to Excel workbooks under one configured directory using EasyExcel and
 * returns the full path of the written file. Each export method first joins the directory from
 * SystemMessage with the given name, then creates the directory and an empty file if they are
 * missing, and only then writes. One method merges cells in a fixed set of columns. One writes a
 * summary sheet followed by one detail sheet per group. One writes a single plain sheet.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.bo.ExcelAliyunDaDTO;
import cn.com.talrolor.strategy.ExcelFillCellMergeStrategy;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * excel处理工具类
 *
 */
public class ExcelUtils {

    private static org.apache.log4j.Logger logger = Logger.getLogger(ExcelUtils.class);

    /**
     * No separator is inserted between this path and the file name, so it needs a trailing
     * separator for files to land inside the directory, as in "dir/" + "a.xlsx".
     */
    private static String file_path = SystemMessage.getString("excelFilePath");

    /**
     * Column indexes handed, together with the value 3, to the merge strategy in the first export
     * method.
     */
    private static List<Integer> cells = Arrays.asList(1, 4, 5, 11, 12);

    /**
     * 导出文件
     */
    public static String EasyExcelWrite(String fileName, Collection<?> list, Class head, String sheetName) {
        // The parameter is overwritten with the full path, and that full path is what the caller
        // gets back.
        fileName = file_path + fileName;
        File file = new File(fileName);
        File f = new File(file_path);
        if (!f.exists()) {
            f.mkdirs();
        }
        if (!file.exists()) {
            try {
                // A creation failure is only logged, and the write below still runs against the
                // same File.
                file.createNewFile();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        // doWrite writes one sheet with the columns taken from head, and autoCloseStream closes
        // the output afterwards.
        EasyExcel.write(file, head).autoCloseStream(Boolean.TRUE).
                //设置合并单元格
                        registerWriteHandler(new ExcelFillCellMergeStrategy(3, cells)).sheet(sheetName).doWrite(list);
        return fileName;
    }

    public static String EasyExcelWrite(String fileName, Collection<?> list, Class head,
                                        Class head2, String sheetName, List<String> sheetNamePrifx, List<List<ExcelAliyunDaDTO>> lists) {
        fileName = file_path + fileName;
        File file = new File(fileName);
        File f = new File(file_path);
        if (!f.exists()) {
            f.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        // The writer is built without a head, so each sheet brings its own: head for the summary
        // sheet and head2 for the detail sheets.
        ExcelWriter writer = EasyExcel.write(file)
                .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy()).build();
        try {
            WriteSheet writeSheet1 = EasyExcel.writerSheet(sheetName).head(head).build();
            writer.write(list, writeSheet1);
            // lists and sheetNamePrifx are read by the same index, so sheetNamePrifx needs at
            // least lists.size() entries. For i = 0, the first group goes to sheet number 2, named
            // prefix + "明细".
            for (int i = 0; i < lists.size(); i++) {
                Collection<?> list1 = lists.get(i);
                String name = sheetNamePrifx.get(i);
                WriteSheet writeSheet2 = EasyExcel.writerSheet(i + 2, name + "明细").head(head2).build();
                writer.write(list1, writeSheet2);
            }
        } finally {
            // finish runs in finally, so the workbook is completed and closed even if a sheet
            // write throws.
            writer.finish();
            writer.close();
        }
        return fileName;
    }

    /**
     * 导出文件（不进行单元格格式处理）
     */
    public static String EasyExcelDefault(String fileName, Collection<?> list, Class head, String sheetName) {
        fileName = file_path + fileName;
        File file = new File(fileName);
        File f = new File(file_path);
        if (!f.exists()) {
            f.mkdirs();
        }
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
        // Same steps as the first export, but without the merge handler.
        EasyExcel.write(file, head).autoCloseStream(Boolean.TRUE).sheet(sheetName).doWrite(list);
        return fileName;
    }


}
