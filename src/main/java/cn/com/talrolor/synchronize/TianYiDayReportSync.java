/*
 * Produces and emails a spreadsheet of the previous day's SMS usage. sync asks TianYiReportDAO for
 * billing sums from yesterday up to today, and getExcelBillDTO drops rows whose submit count is
 * "0" and divides amounts by 10000. The rows are then sorted by call count, largest first.
 * CreateWorkBook writes a one-sheet workbook: a merged title in row 0, headers in row 1 and data
 * from row 2. The mail with the file attached goes out only after that file was written without an
 * IOException, and nothing runs at all unless the recipient setting is non-blank.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.ChartPosition;
import cn.com.talrolor.bo.LineChart;
import cn.com.talrolor.dao.TianYiReportDAO;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.MailUtils;
import cn.com.talrolor.util.SystemMessage;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信日报数据同步，生成Excel报表并通过邮件发送
 */
public class TianYiDayReportSync implements SyncInterface {
	private static final Logger LOGGER = LoggerFactory.getLogger(TianYiDayReportSync.class);
	/**
	 * Passed as the mail body; no shown code assigns it, so the body stays empty.
	 */
	private static String content = "";
	/**
	 * Read once when the class loads; a blank value makes sync only log a warning.
	 */
	private static String toMail = SystemMessage.getString("toMail_TianYi");
	private static String title = "短信业务收入报表（日报）-";
	/**
	 * Concatenated directly with the file name, so the configured directory must end with a path
	 * separator.
	 */
	private static String file_path = SystemMessage.getString("excelFilePath");
	/**
	 * Formats the report day for the sheet's title cell, while the file name and mail subject use
	 * the ISO form instead.
	 */
	private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日"); // 定义日期格式

	public static ChartPosition chartPosition;

	@Override
	public void sync() {
		if (StringUtils.isNotBlank(toMail)) {
			LocalDate today = LocalDate.now();
			LocalDate yesterday = today.minusDays(1);
			String fileName = "daySum-" + yesterday.toString() + ".xlsx";
			// Both arguments describe the same day: the string is the start bound and the date
			// supplies the day after as the end bound.
			List<ClientUsageData> twoList = getExcelBillDTO(yesterday.toString(), yesterday);
			// 降序排列（使用reversed()方法反转顺序）
			twoList.sort(Comparator.comparing(ClientUsageData::getLastDayCalls).reversed());
			// After the descending sort, the client with the most calls lands in the first data
			// row.
			String filePath = file_path + fileName;
			try {
				// Only UncheckedIOException is caught here; any other runtime failure propagates
				// out of sync and also skips the mail.
				CreateWorkBook(twoList, filePath, yesterday.format(formatter));
			} catch (UncheckedIOException exception) {
				LOGGER.error("报表文件生成失败：{}", filePath, exception);
				return;
			}
			// Reached only when the workbook was written and closed, so the attachment path refers
			// to a complete file.
			MailUtils baseMail = new MailUtils();
			// 发送带情况文件
			baseMail.sendEmailByProperties(toMail, "", title + yesterday.toString(), content, "file", filePath);
		} else {
			LOGGER.warn("企业：{},请配置收件人！", SystemMessage.getString("system_title"));
		}

    }

    // ====================== 生成表格调用 ======================
    private static void CreateWorkBook(List<ClientUsageData> twoList, String filePath,String yesterday) {
        // Closing the workbook and stream is automatic; an IOException is rethrown unchecked, so
        // sync does not mail the path.
        try (XSSFWorkbook workbook = new XSSFWorkbook();
             FileOutputStream fileOut = new FileOutputStream(filePath)) {

            XSSFSheet sheet = workbook.createSheet("短信日发送统计");
            CellStyle headerCellStyle = createBigHeaderCellStyle(workbook,0xA6DC8A);
            CellStyle dataCellStyle = createDataCellStyle(workbook, new Color(23, 22, 22));
            CellStyle redCellStyle = createDataCellStyle(workbook, new Color(255, 60, 0));
            CellStyle greedCellStyle = createDataCellStyle(workbook, new Color(160, 199, 141));
            CellStyle bigHeaderCellStyle = createBigHeaderCellStyle(workbook,0x99CCFF);
            CellStyle bigHeaderCellStyle2 = createBigHeaderCellStyle(workbook,0xAAAAAA);

            // The line break shows as two lines only because the big header style enables text
            // wrapping.
            String str1 = yesterday+"\n"+"示例公司短信发送数据";

            // Merges A1:C1 for the title; the data rows start below it, so the rows never collide.
            mergeRegion(sheet, 0, 0, 0, 2, str1, bigHeaderCellStyle);

            // Receives the red and green styles along with the data style.
            populateClientUsageTable(sheet, headerCellStyle, dataCellStyle, twoList,redCellStyle,greedCellStyle);

            // Writes before the try block closes the workbook and stream, which happens in reverse
            // declaration order.
            workbook.write(fileOut);

        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }

    }



    /**
     * The int is packed as 0xRRGGBB for java.awt.Color, and each call creates a new style and font
     * in the workbook.
     */
    private static CellStyle createBigHeaderCellStyle(XSSFWorkbook workbook, int rgb) {
        XSSFCellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(new XSSFColor(new Color(rgb), null));
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        style.setWrapText(true);
        XSSFFont font = workbook.createFont();
        font.setFontHeightInPoints((short) 11);
        style.setFont(font);
        return style;
    }

    /**
     * Differs from the header style only in having no fill and no wrap, with the colour applied to
     * the font rather than the background.
     */
    private static CellStyle createDataCellStyle(XSSFWorkbook workbook, Color customColor) {
        XSSFCellStyle style = workbook.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);

        //font
        XSSFFont font = workbook.createFont();
        font.setColor(new XSSFColor(customColor, null));
        style.setFont(font);
        return style;
    }

    /**
     * Writes the value and style into every cell of the range, and missing rows are created; row
     * height 800 is in twentieths of a point, so each row is 40 points tall.
     */
    private static void mergeRegion(Sheet sheet, int firstRow, int firstCol, int lastRow, int lastCol, String value, CellStyle cellStyle) {
        CellRangeAddress region = new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
        sheet.addMergedRegion(region);
        for (int i = firstRow; i <= lastRow; i++) {
            Row row = sheet.getRow(i);
            if (row == null) {
                row = sheet.createRow(i);
            }
            row.setHeight((short) 800);
            // Set style for all cells in the merged region
            for (int j = firstCol; j <= lastCol; j++) {
                // createCell replaces any existing cell at that column, so earlier content in the
                // region is lost.
                Cell cell = row.createCell(j);
                cell.setCellValue(value);
                cell.setCellStyle(cellStyle);
            }
        }
    }

    /**
     * Wraps a single configured LineChart in a new list, so callers always get exactly one
     * element.
     */
    public static List<LineChart> initLineChart(String title, List<String> titleList, List<Object> xAxisList,List<List<Long>> dataList){
        List<LineChart> lineCharts = new ArrayList<>();
        LineChart lineChart = new LineChart();
        lineChart.setChartTitle(title);
        // 设置图表系列标题
        lineChart.setTitleList(titleList);
        // 设置图表数据
        lineChart.setDataList(dataList);
        // 设置图表X轴数据、
        lineChart.setxAxisList(xAxisList);

        lineCharts.add(lineChart);
        return lineCharts;

    }

    /**
     * The second argument is the last included day, and the end bound passed to the DAO is the
     * next day.
     */
    private List<ClientUsageData> getExcelBillDTO(String firstDayofWeek, LocalDate lastSunday) {
        String endTime = lastSunday.plusDays(1).toString();
        // 查询账单汇总信息
        List<Map<String, String>> weekBills = TianYiReportDAO.getBilSumInfo(firstDayofWeek, endTime);


        // A null or empty result gives an empty list, so sync still mails a workbook with only
        // title and headers.
        if (CollectionUtils.isEmpty(weekBills)) {
            return new ArrayList<>();
        }
        // 过滤调用量为0的记录，金额换算后返回结果
        List<ClientUsageData> spBillMap = weekBills.stream()
                .filter(t -> !t.get("submitSum").equals("0"))
                .map(t -> {
                    // Only the exact string "0" is filtered out, and a missing submitSum throws
                    // NullPointerException. Division by 10000 always terminates, so no
                    // ArithmeticException is possible; for example "123456" becomes 12.3456, and
                    // toPlainString keeps it out of exponent form.
                    String amontSum = t.get("amontSum");
                    BigDecimal decimal = new BigDecimal(amontSum).divide(new BigDecimal(10000));
                    // Long.valueOf throws NumberFormatException on a non-integer submit count,
                    // aborting the whole report.
                    return new ClientUsageData(t.get("fullName"), Long.valueOf(t.get("submitSum")), decimal.toPlainString());
                }).collect(Collectors.toList());
        return spBillMap;
    }

    private static void populateClientUsageTable(XSSFSheet sheet, CellStyle headerCellStyle, CellStyle dataCellStyle, List<ClientUsageData> data, CellStyle redCellStyle, CellStyle greedCellStyle) {

        // Widths are in 1/256 of a character, so 30 * 512 gives about 60 characters and 20 * 512
        // about 40; column 3 is sized even though only columns 0–2 are filled.
        sheet.setColumnWidth(0, 30 * 512);  // 假设每个字符的宽度大约为256个单位
        sheet.setColumnWidth(1, 20 * 512);
        sheet.setColumnWidth(2, 20 * 512);
        sheet.setColumnWidth(3, 20 * 512);
        sheet.setDisplayGridlines(true);
        sheet.setPrintGridlines(true);
        // Row 1 is used because row 0 already holds the merged title created just before.
        Row headerRow = sheet.createRow(1);
        Cell cell = headerRow.createCell(0);
        cell.setCellValue("客户名称");
        cell.setCellStyle(headerCellStyle);
        cell = headerRow.createCell(1);
        cell.setCellValue("调用量/条");
        cell.setCellStyle(headerCellStyle);
        cell = headerRow.createCell(2);
        cell.setCellValue("金额");
        cell.setCellStyle(headerCellStyle);
        int rowNum = 2;
        for (ClientUsageData item : data) {
            Row row = sheet.createRow(rowNum++);
            row.createCell(0).setCellValue(item.getClientName());
            // Stored as a numeric cell so the spreadsheet can sum and sort it.
            row.createCell(1).setCellValue(item.getLastDayCalls().longValue());
            // The amount is stored as text, not as a number, because ClientUsageData keeps it as a
            // string.
            row.createCell(2).setCellValue(item.getAmount());
            // Every data cell gets dataCellStyle, in the near-black font colour.
            for (int i = 0; i <= 2; i++) {
                row.getCell(i).setCellStyle(dataCellStyle);
            }

        }
    }

    /**
     * 图表数据
     */
    static class ChartData {
        String datePeriod; // 日期，如周或月份
        Long lastNum;
        Long num;
        public ChartData(String datePeriod, Long lastNum,Long num) {
            this.datePeriod = datePeriod;
            this.lastNum = lastNum;
            this.num = num;
        }

        public String getDatePeriod() {
            return datePeriod;
        }

        public Long getNum() {
            return num;
        }

        public Long getLastNum() {
            return lastNum;
        }
    }

    /**
     * Holds one table row: the display name, the submit count for the day and the scaled amount as
     * a plain decimal string.
     */
    static class ClientUsageData {
        String clientName;
        Long lastDayCalls; // 昨日调用量
        String amount;

        public ClientUsageData(String clientName, Long lastDayCalls, String amount) {
            this.clientName = clientName;
            this.lastDayCalls = lastDayCalls;
            this.amount = amount;
        }

        public void setClientName(String clientName) {
            this.clientName = clientName;
        }

        public void setLastDayCalls(Long lastDayCalls) {
            this.lastDayCalls = lastDayCalls;
        }

        public void setAmount(String amount) {
            this.amount = amount;
        }

        public String getClientName() {
            return clientName;
        }

        public Long getLastDayCalls() {
            return lastDayCalls;
        }

        public String getAmount() {
            return amount;
        }

    }

    /**
     * Standalone entry point that calls DbUtil.configure before sync, so configuration runs ahead
     * of the DAO query.
     */
    public static void main(String[] args) {
        DbUtil.configure();
        TianYiDayReportSync tianYiWeekReportSync = new TianYiDayReportSync();
        tianYiWeekReportSync.sync();
    }


}
