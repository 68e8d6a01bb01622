/*
 * Produces and mails the weekly SMS usage workbook. sync works out the last Monday-to-Sunday week
 * and the week before it. createReport reads both periods through TianYiReportDAO and folds them
 * with toBillDTO. It then writes a client table, a per-day table and a line chart drawn over that
 * day table with Apache POI. sync mails the file only after createReport returns normally.
 * createReport is static and takes the periods, unit word and day-label format as arguments, and
 * the chart's placement lives in the static TianYiDayReportSync.chartPosition.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.ChartPosition;
import cn.com.talrolor.bo.LineChart;
import cn.com.talrolor.bo.TianYiBillDTO;
import cn.com.talrolor.dao.TianYiReportDAO;
import cn.com.talrolor.util.MailUtils;
import cn.com.talrolor.util.SystemMessage;

import java.awt.Color;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xddf.usermodel.chart.AxisPosition;
import org.apache.poi.xddf.usermodel.chart.ChartTypes;
import org.apache.poi.xddf.usermodel.chart.LegendPosition;
import org.apache.poi.xddf.usermodel.chart.MarkerStyle;
import org.apache.poi.xddf.usermodel.chart.XDDFCategoryAxis;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFDataSourcesFactory;
import org.apache.poi.xddf.usermodel.chart.XDDFLineChartData;
import org.apache.poi.xddf.usermodel.chart.XDDFNumericalDataSource;
import org.apache.poi.xddf.usermodel.chart.XDDFValueAxis;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFChart;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信周报: the report workbook of the last whole week (Monday to Sunday) with the week before it
 * for comparison, mailed like TianYiDayReportSync's day report. TianYiMonthReportSync builds its
 * workbook through createReport as well.
 */
public class TianYiWeekReportSync implements SyncInterface {
	private static final Logger LOGGER = LoggerFactory.getLogger(TianYiWeekReportSync.class);
	/**
	 * Read once when the class loads; when it is blank, sync only logs a warning and builds
	 * nothing.
	 */
	private static String toMail = SystemMessage.getString("toMail_TianYi");
	private static String title = "短信业务收入报表（周报）-";
	/**
	 * Prefixed directly to the file name, so excelFilePath must already end with a separator.
	 */
	private static String file_path = SystemMessage.getString("excelFilePath");

	@Override
	public void sync() {
		if (StringUtils.isNotBlank(toMail)) {
			// previous() is strictly before today. On a Sunday it goes back seven days and on a
			// Monday it gives yesterday, so the current day is never in the report.
			LocalDate lastSunday = LocalDate.now().with(TemporalAdjusters.previous(DayOfWeek.SUNDAY));
			LocalDate firstDayofWeek = lastSunday.minusDays(6);
			String period = firstDayofWeek + "至" + lastSunday;
			// LocalDate.toString is yyyy-MM-dd, so the name reads weekSum-<Monday>-<Sunday>.xlsx.
			String filePath = file_path + "weekSum-" + firstDayofWeek + "-" + lastSunday + ".xlsx";
			try {
				// The comparison week is the same Monday and Sunday moved back seven days. "EEE"
				// with Locale.CHINA labels the chart's x axis with Chinese weekday names.
				createReport(filePath, "周", firstDayofWeek, lastSunday, firstDayofWeek.minusWeeks(1), lastSunday.minusWeeks(1),
						DateTimeFormatter.ofPattern("EEE", Locale.CHINA));
			} catch (UncheckedIOException exception) {
				// already logged by createReport; no mail without a complete report
				return;
			}
			MailUtils baseMail = new MailUtils();
			baseMail.sendEmailByProperties(toMail, "", title + period, "", "file", filePath);
		} else {
			LOGGER.warn("企业：{},请配置收件人！", SystemMessage.getString("system_title"));
		}
	}

	/**
	 * Writes the workbook of the period start..end (both included), compared with the period
	 * lastStart..lastEnd: a table per client and a table plus line chart per day of the period.
	 * unit names the period ("周" or "月"); dayLabel formats the days on the chart's x axis.
	 */
	static void createReport(String filePath, String unit, LocalDate start, LocalDate end,
			LocalDate lastStart, LocalDate lastEnd, DateTimeFormatter dayLabel) {
		// The bound handed to the DAO is the day after end, one past the last day of the period.
		List<Map<String, String>> rows = TianYiReportDAO.getBilSumInfo(start.toString(), end.plusDays(1).toString());
		List<Map<String, String>> lastRows = TianYiReportDAO.getBilSumInfo(lastStart.toString(), lastEnd.plusDays(1).toString());
		TianYiBillDTO bill = toBillDTO(rows);
		TianYiBillDTO lastBill = toBillDTO(lastRows);

		// Amounts per client, converted as the day report does (amontSum / 10000).
		Map<String, BigDecimal> amounts = new HashMap<>();
		// Amounts are summed per client across all days. A null or non-numeric amontSum throws,
		// and that exception is not an IOException, so it passes through sync uncaught.
		for (Map<String, String> row : rows) {
			amounts.merge(row.get("fullName"), new BigDecimal(row.get("amontSum")), BigDecimal::add);
		}
		List<TianYiDayReportSync.ClientUsageData> clients = new ArrayList<>();
		for (String fullName : bill.getFullNames()) {
			Long num = bill.getSpWeekSubmitSum().get(fullName);
			// num comes from the same map that produced fullNames, so it is never null. Clients
			// with a zero total are left out of the table but still count in the amount total
			// below.
			if (num == 0) {
				continue;
			}
			// Dividing by 10000 always terminates because 10000 has only the factors 2 and 5, so
			// no ArithmeticException is possible. For example, 123456 becomes 12.3456.
			clients.add(new TianYiDayReportSync.ClientUsageData(fullName, num,
					amounts.get(fullName).divide(new BigDecimal(10000)).toPlainString()));
		}
		// Sorted by current-period count, largest first. List.sort is stable, so equal counts keep
		// the first-seen order of fullNames.
		clients.sort(Comparator.comparing(TianYiDayReportSync.ClientUsageData::getLastDayCalls).reversed());

		// One point per day offset; a month shorter than the other gets 0 for the missing days.
		int days = (int) ChronoUnit.DAYS.between(start, end) + 1;
		int lastDays = (int) ChronoUnit.DAYS.between(lastStart, lastEnd) + 1;
		List<TianYiDayReportSync.ChartData> chartDatas = new ArrayList<>();
		for (int i = 0; i < Math.max(days, lastDays); i++) {
			// In that 28-against-31 case, offsets 28 to 30 take their labels from the previous
			// month's days and chart 0 for the current month.
			LocalDate day = i < days ? start.plusDays(i) : lastStart.plusDays(i);
			// Keys are built with LocalDate.toString and matched against statTime, so statTime
			// must be yyyy-MM-dd. A day without rows charts as 0.
			Long lastNum = i < lastDays ? lastBill.getDayWeekSubmitSum().getOrDefault(lastStart.plusDays(i).toString(), 0L) : 0L;
			Long num = i < days ? bill.getDayWeekSubmitSum().getOrDefault(start.plusDays(i).toString(), 0L) : 0L;
			chartDatas.add(new TianYiDayReportSync.ChartData(day.format(dayLabel), lastNum, num));
		}
		List<Object> xAxisList = new ArrayList<>();
		List<Long> lastNums = new ArrayList<>();
		List<Long> nums = new ArrayList<>();
		for (TianYiDayReportSync.ChartData chartData : chartDatas) {
			xAxisList.add(chartData.getDatePeriod());
			lastNums.add(chartData.getLastNum());
			nums.add(chartData.getNum());
		}
		// The first series is the earlier period and the second the current one. drawLineChart
		// reads them in that order from columns G and H, whose headers are these titles.
		LineChart lineChart = TianYiDayReportSync.initLineChart("短信" + unit + "发送量（条）", Arrays.asList("上" + unit, "本" + unit),
				xAxisList, Arrays.asList(lastNums, nums)).get(0);

		// Opening the stream creates or truncates the file before anything is written. Both the
		// workbook and the stream are closed when the block ends.
		try (XSSFWorkbook workbook = new XSSFWorkbook();
			 FileOutputStream fileOut = new FileOutputStream(filePath)) {
			XSSFSheet sheet = workbook.createSheet("短信" + unit + "发送统计");
			CellStyle titleStyle = createCellStyle(workbook, 0x99CCFF);
			CellStyle headerStyle = createCellStyle(workbook, 0xA6DC8A);
			CellStyle dataStyle = createCellStyle(workbook, -1);
			// Widths are in 1/256 of a character. 30 * 512 = 15360 gives column A about 60
			// characters, and 10 * 512 gives columns B to H about 20 each.
			sheet.setColumnWidth(0, 30 * 512);
			for (int i = 1; i <= 7; i++) {
				sheet.setColumnWidth(i, 10 * 512);
			}

			Row titleRow = sheet.createRow(0);
			// Heights are in twentieths of a point: 800 is 40 points, enough for the two-line
			// title split at "\n" and wrapped by the style.
			titleRow.setHeight((short) 800);
			// Every cell of the merged range gets the text and style, so the fill and borders span
			// the whole merged title.
			for (int i = 0; i <= 3; i++) {
				setCell(titleRow, i, start + "至" + end + "\n" + "示例公司短信发送数据", titleStyle);
			}
			sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, 3));

			// Clients in columns A-D, from row 2, then the totals.
			Row header = sheet.createRow(1);
			setCell(header, 0, "客户名称", headerStyle);
			setCell(header, 1, "本" + unit + "调用量/条", headerStyle);
			setCell(header, 2, "上" + unit + "调用量/条", headerStyle);
			setCell(header, 3, "金额", headerStyle);
			// Days in columns F-H, from row 2: the chart's data.
			setCell(header, 5, "日期", headerStyle);
			setCell(header, 6, lineChart.getTitleList().get(0), headerStyle);
			setCell(header, 7, lineChart.getTitleList().get(1), headerStyle);
			// Client rows start at index 2, directly under the header, and the total row lands at
			// index 2 plus the number of clients.
			int rowNum = 2;
			for (TianYiDayReportSync.ClientUsageData client : clients) {
				Row row = sheet.createRow(rowNum++);
				setCell(row, 0, client.getClientName(), dataStyle);
				setCell(row, 1, client.getLastDayCalls(), dataStyle);
				setCell(row, 2, lastBill.getSpWeekSubmitSum().getOrDefault(client.getClientName(), 0L), dataStyle);
				setCell(row, 3, client.getAmount(), dataStyle);
			}
			// Sums every client's amount, including clients left out of the table for a zero
			// count.
			BigDecimal amountSum = amounts.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
			Row totalRow = sheet.createRow(rowNum);
			setCell(totalRow, 0, "合计", headerStyle);
			setCell(totalRow, 1, bill.getWeekSubmitSum(), headerStyle);
			setCell(totalRow, 2, lastBill.getWeekSubmitSum(), headerStyle);
			// The total is scaled by 10000 in the same way as each client's amount.
			setCell(totalRow, 3, amountSum.divide(new BigDecimal(10000)).toPlainString(), headerStyle);

			List<Object> xAxis = lineChart.getxAxisList();
			for (int i = 0; i < xAxis.size(); i++) {
				// Day rows share rows from index 2 with the client table. createRow on an existing
				// index would replace the row and drop its client cells, so an existing row is
				// reused.
				Row row = sheet.getRow(2 + i) == null ? sheet.createRow(2 + i) : sheet.getRow(2 + i);
				setCell(row, 5, xAxis.get(i), dataStyle);
				setCell(row, 6, lineChart.getDataList().get(0).get(i), dataStyle);
				setCell(row, 7, lineChart.getDataList().get(1).get(i), dataStyle);
			}
			// For a week this covers rows 2 to 8, with labels in column F and series in G and H.
			drawLineChart(sheet, lineChart, 2, 2 + xAxis.size() - 1, 5);

			workbook.write(fileOut);
			LOGGER.info("天翼{}报生成：{}，客户数：{}，发送量：{}", unit, filePath, clients.size(), bill.getWeekSubmitSum());
		} catch (IOException exception) {
			LOGGER.error("天翼" + unit + "报生成失败：" + filePath, exception);
			// Rethrown unchecked so that sync and the month report can skip the mail. Other
			// runtime exceptions are not converted.
			throw new UncheckedIOException(exception);
		}
	}

	/**
	 * Sums the per-client, per-day rows of TianYiReportDAO: the period total, per client and per
	 * day (yyyy-MM-dd), and the clients in the DAO's order (largest first).
	 */
	private static TianYiBillDTO toBillDTO(List<Map<String, String>> rows) {
		TianYiBillDTO dto = new TianYiBillDTO();
		long total = 0;
		Map<String, Long> spSum = new HashMap<>();
		// Insertion-ordered by first-seen day, although createReport reads it only by key.
		Map<String, Long> daySum = new LinkedHashMap<>();
		LinkedHashSet<String> fullNames = new LinkedHashSet<>();
		for (Map<String, String> row : rows) {
			// A null or non-numeric submitSum throws NumberFormatException here.
			long submitSum = Long.parseLong(row.get("submitSum"));
			total += submitSum;
			spSum.merge(row.get("fullName"), submitSum, Long::sum);
			daySum.merge(row.get("statTime"), submitSum, Long::sum);
			fullNames.add(row.get("fullName"));
		}
		dto.setWeekSubmitSum(total);
		dto.setSpWeekSubmitSum(spSum);
		dto.setDayWeekSubmitSum(daySum);
		dto.setFullNames(fullNames);
		return dto;
	}

	/**
	 * A line chart over the sheet's cells: x values in column xCol, one series per following
	 * column, rows firstRow..lastRow; series names are the header cells of row 1. It is placed at
	 * TianYiDayReportSync.chartPosition, set to the right of the tables when still unset.
	 */
	private static void drawLineChart(XSSFSheet sheet, LineChart lineChart, int firstRow, int lastRow, int xCol) {
		// The position is a static field shared with the day report. Once set, here or by
		// TianYiDayReportSync, later charts in the same JVM reuse it.
		if (TianYiDayReportSync.chartPosition == null) {
			TianYiDayReportSync.chartPosition = new ChartPosition(9, 1, 20, 22);
		}
		ChartPosition position = TianYiDayReportSync.chartPosition;
		XSSFDrawing drawing = sheet.createDrawingPatriarch();
		// Zero offsets pin the chart's corners exactly to the cell borders given by the position.
		XSSFClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, position.getFirstCol(), position.getFirstRow(),
				position.getLastCol(), position.getLastRow());
		XSSFChart chart = drawing.createChart(anchor);
		chart.setTitleText(lineChart.getChartTitle());
		chart.setTitleOverlay(false);
		chart.getOrAddLegend().setPosition(LegendPosition.TOP);
		XDDFCategoryAxis bottomAxis = chart.createCategoryAxis(AxisPosition.BOTTOM);
		XDDFValueAxis leftAxis = chart.createValueAxis(AxisPosition.LEFT);
		XDDFLineChartData data = (XDDFLineChartData) chart.createData(ChartTypes.LINE, bottomAxis, leftAxis);
		// The x labels are read as a string range, which matches setCell writing them as text.
		XDDFDataSource<String> xs = XDDFDataSourcesFactory.fromStringCellRange(sheet,
				new CellRangeAddress(firstRow, lastRow, xCol, xCol));
		for (int i = 0; i < lineChart.getTitleList().size(); i++) {
			int col = xCol + 1 + i;
			// A numeric range works only because setCell writes the Long counts as numeric cells.
			XDDFNumericalDataSource<Double> ys = XDDFDataSourcesFactory.fromNumericCellRange(sheet,
					new CellRangeAddress(firstRow, lastRow, col, col));
			XDDFLineChartData.Series series = (XDDFLineChartData.Series) data.addSeries(xs, ys);
			// An absolute reference to the header cell in row index 1 of the series column, so the
			// series name follows that cell.
			series.setTitle(lineChart.getTitleList().get(i), new CellReference(sheet.getSheetName(), 1, col, true, true));
			series.setSmooth(false);
			series.setMarkerStyle(MarkerStyle.CIRCLE);
		}
		// Called after all series have been added, so each of them is plotted.
		chart.plot(data);
	}

	/**
	 * A centred, bordered cell style; rgb (0xRRGGBB) is the fill, or no fill when negative.
	 */
	private static CellStyle createCellStyle(XSSFWorkbook workbook, int rgb) {
		XSSFCellStyle style = workbook.createCellStyle();
		// The data style passes -1, giving bordered, centred cells with no fill pattern.
		if (rgb >= 0) {
			style.setFillForegroundColor(new XSSFColor(new Color(rgb), null));
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
		style.setAlignment(HorizontalAlignment.CENTER);
		style.setVerticalAlignment(VerticalAlignment.CENTER);
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		// Wrapping is what lets the "\n" in the title text show as two lines.
		style.setWrapText(true);
		return style;
	}

	/**
	 * Numbers are written as numbers, everything else as text.
	 */
	private static void setCell(Row row, int col, Object value, CellStyle style) {
		// Counts are written as doubles. Amounts arrive as toPlainString text, so they are written
		// as text cells.
		if (value instanceof Number) {
			row.createCell(col).setCellValue(((Number) value).doubleValue());
		} else {
			// A null value becomes an empty text cell, so every cell of a row still gets its
			// style.
			row.createCell(col).setCellValue(value == null ? "" : value.toString());
		}
		row.getCell(col).setCellStyle(style);
	}
}
