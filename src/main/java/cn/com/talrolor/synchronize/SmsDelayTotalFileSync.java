/*
 * Builds a month-to-date Excel workbook of daily SMS receipt-delay statistics and pushes the file
 * through AlarmUtil. sync works out the target date from the timeNum setting and looks up SP ids
 * for two configured name prefixes. Each non-empty id group gets one sheet via generateSheet. For
 * every SP with data, generateSheet writes a title and header once per sheet, then the daily rows,
 * a summary row from calculateSummary and the merged SP cells, and ends with a remark row. The
 * style fields and summaryMonthDesc are instance state that sync sets before any sheet is written,
 * so one instance serves one run at a time.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.DelayRatio;
import cn.com.talrolor.dao.SmsSpDelayRatioDAO;
import cn.com.talrolor.util.AlarmUtil;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 短信回执时长统计-月度统计Excel生成工具（月初至目标日期的每日数据）
 * <p>
 * 注意：表格下面要有一行汇总，日期为当月汇总。
 */

public class SmsDelayTotalFileSync implements SyncInterface {

    private final Logger log = Logger.getLogger(SmsDelayTotalFileSync.class);
    // Excel表头
    private static final String[] EXCEL_HEADERS = {
            "CMPP用户", "价格", "企业名称", "日期", "发送总数",
            "5秒", "5-10秒", "5+10总数", "10秒回执率", "成功率"
    };
    // 日期/月份格式化
    private static final SimpleDateFormat MONTH_FORMAT = new SimpleDateFormat("M月");  // 汇总行显示「10月」
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    // 样式
    private CellStyle yellowBgStyle;    // 黄色背景（异常值）
    private CellStyle baseBorderStyle;  // 基础边框样式
    private CellStyle mergeCenterStyle; // 合并单元格居中样式
    private CellStyle summaryRedStyle;  // 汇总行标红样式（红色字体）
    /**
     * Set by sync before any sheet is built; calculateSummary copies it into each summary row's
     * date column, so a sheet built without sync gets an empty date there.
     */
    private String summaryMonthDesc;    // 汇总行月份（目标日期所在月）

    /**
     * Entry point: configures DbUtil, then runs one sync on a fresh instance.
     */
    public static void main(String[] args) {
        DbUtil.configure();
        SmsDelayTotalFileSync smsDelayTotalFileSync = new SmsDelayTotalFileSync();
        smsDelayTotalFileSync.sync();
    }

    @Override
    public void sync() {
        // The whole job, including the Excel file, runs only when AlarmUtil.weixinPush is
        // non-blank; otherwise sync returns with no output.
        if (StringUtils.isNotBlank(AlarmUtil.weixinPush)) {
            SmsSpDelayRatioDAO dao = new SmsSpDelayRatioDAO();
            // 0. 前置配置初始化
            String baseUrl = SystemMessage.getString("excelFilePath", "/data/excel/sms/");
            String timeNumStr = SystemMessage.getString("timeNum", "1"); // 偏移天数（0=当前日期，1=前一天）
            // 确保timeNum为非负整数（负数强制改为0）
            int timeNum = 1;
            // Parsing rules: "2" targets two days ago, "-3" is clamped to 0 (today), and a
            // non-integer such as "abc" falls back to 1 (yesterday).
            try {
                timeNum = Integer.parseInt(timeNumStr);
                // 过滤负数（避免负偏移导致未来日期）
                if (timeNum < 0) {
                    timeNum = 0;
                    log.warn("timeNum配置为负数，强制设为0（目标日期=当前日期）");
                }
            } catch (NumberFormatException e) {
                log.warn("timeNum配置无效（非整数），使用默认值1（目标日期=昨天）", e);
                timeNum = 1;
            }
            // 动态计算目标时间范围（基于timeNum的偏移天数）
            // 1. 计算目标日期（偏移天数）
            Date targetDate = calculateTargetDate(timeNum);
            // Example: with timeNum 1 and a run on the 1st of a month, the target is the previous
            // month's last day, so the range below covers that whole previous month rather than
            // the current one.
            String targetDateStr = new SimpleDateFormat("yyyy-MM-dd").format(targetDate);
            log.info("当前timeNum配置：" + timeNum + "，计算得到目标日期：" + targetDateStr);
            // 2. 目标日期对应的月初（查询起始时间）
            Date targetMonthStart = getMonthFirstDayOfTarget(targetDate);
            // 3. 目标日期的23:59:59（截止时间）
            Date targetMonthEnd = getTargetDateEnd(targetDate);
            // 4. 格式化为时分秒（确保包含时分秒，避免时间丢失）
            String startDateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(targetMonthStart);
            // The range runs from the target month's first day at 00:00:00 to the target day at
            // 23:59:59; the 999 ms set on the end date is dropped by this pattern.
            String endDateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(targetMonthEnd);
            log.info("查询时间范围：" + startDateStr + " 到 " + endDateStr);
            // 4.1 最终Excel文件名
            String targetMonth = MONTH_FORMAT.format(targetDate);
            // Kept on the instance because calculateSummary reads it later to label each summary
            // row.
            summaryMonthDesc = targetMonth;
            String targetDateFile = new SimpleDateFormat("yyyyMMdd").format(targetDate);
            String excelFileName = targetMonth + "腾讯每日回执率、成功率统计-" + targetDateFile + ".xlsx";
            // The name combines the month label, a fixed title and the yyyyMMdd target date; the
            // join adds a '/' only when the configured directory lacks a trailing one.
            String excelFullPath = baseUrl.endsWith("/") ? baseUrl + excelFileName : baseUrl + "/" + excelFileName;
            // 按SP名称前缀查询SPID
            String defaultSpNamePrefix = SystemMessage.getString("sms_delay_spids", "腾讯-天福诺");
            String dongxinSpNamePrefix = SystemMessage.getString("sms_delay_dongxin_spids", "腾讯-广西东信");
            List<Integer> defaultSpIds = null;
            List<Integer> dongxinSpIds = null;
            // Both lookups share one try. If the first throws, the second is not attempted and
            // both lists stay null, which leaves no sheet configs and ends the run below.
            try {
                defaultSpIds = dao.getSpIdsByPrefix(defaultSpNamePrefix);
                dongxinSpIds = dao.getSpIdsByPrefix(dongxinSpNamePrefix);
            } catch (Exception e) {
                log.error("获取id失败：" + e.getMessage());
            }
            // Each entry is an Object[] in fixed order: id list, sheet name, title text, start
            // string, end string. The loop below casts by these positions, so the order must
            // match. A group is added only when its prefix resolved to at least one id.
            List<Object[]> sheetConfigs = new ArrayList<>();
            if (defaultSpIds != null && !defaultSpIds.isEmpty()) {
                log.info("defaultSpIds共：" + defaultSpIds.size() + "个");
                sheetConfigs.add(new Object[]{
                        defaultSpIds, "腾讯-天福诺", "腾讯-天福诺",
                        startDateStr, endDateStr  // 传入月初至目标日期的时间范围
                });
            }
            if (dongxinSpIds != null && !dongxinSpIds.isEmpty()) {
                log.info("dongxinSpIds共：" + dongxinSpIds.size() + "个");
                sheetConfigs.add(new Object[]{
                        dongxinSpIds, "腾讯-广西东信", "腾讯-广西东信",
                        startDateStr, endDateStr  // 传入月初至目标日期的时间范围
                });
            }

            // With no id in either group, no workbook or file is made.
            if (sheetConfigs.isEmpty()) {
                log.error("所有SPID配置均无有效数据，不生成Excel！");
                return;
            }
            Workbook workbook = new XSSFWorkbook();
            // Must run before generateSheet: every data, summary and merge cell uses the style
            // fields it creates on this workbook.
            initStyles(workbook); // 初始化样式（含汇总标红）
            try {
                for (Object[] config : sheetConfigs) {
                    List<Integer> spIds = (List<Integer>) config[0];
                    String sheetName = (String) config[1];
                    String topTitle = (String) config[2];
                    String startDateParam = (String) config[3];
                    String endDateParam = (String) config[4];
                    generateSheet(workbook, spIds, sheetName, topTitle, dao, startDateParam, endDateParam);
                }
                // Writing happens after all sheets are built; a sheet whose generation failed
                // part-way is still written with the rows it reached.
                try (FileOutputStream fos = new FileOutputStream(excelFullPath)) {
                    workbook.write(fos);
                    log.info("Excel生成成功，路径：" + excelFullPath);
                }
                // Reached only after a successful write, so the pushed path names a finished file.
                if (StringUtils.isNotBlank(AlarmUtil.weixinPush)) {
                    AlarmUtil.sendWXWorkMessageFile(excelFullPath, "file");
                }
            } catch (IOException e) {
                log.error("Excel生成失败", e);
            } finally {
                try {
                    // The finally closes the workbook on every exit from the try, including
                    // unchecked exceptions that the IOException catch lets through.
                    if (workbook != null) workbook.close();
                } catch (IOException e) {
                    log.error("关闭Excel资源失败", e);
                }
            }
            log.info("短信耗时月汇总任务执行完成");
        }
    }
    /**
     * 获取目标日期（偏移天数：基于当前系统日期）
     */
    private Date calculateTargetDate(int timeNum) {
        // Uses the current clock and default time zone. Calendar.add rolls over month and year, so
        // stepping back from the 1st lands on the previous month's last day.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date()); // 基于当前系统日期（确保动态性）
        cal.add(Calendar.DAY_OF_MONTH, -timeNum); // timeNum=0→当前日期，timeNum=1→前一天
        return cal.getTime();
    }
    /**
     * 获取目标日期对应的月初（用于确定月份）
     */
    private Date getMonthFirstDayOfTarget(Date targetDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(targetDate);
        // Keeps the target's month and year; zeroing the time fields makes the start the very
        // beginning of day 1.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 获取目标日期的23:59:59（截止时间）
     */
    private Date getTargetDateEnd(Date targetDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(targetDate);
        // Only time fields change, so the end stays on the target day itself rather than the
        // month's last day.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        return cal.getTime();
    }

    private List<Integer> parseSpIds(String spIdStr) {
        List<Integer> spIds = new ArrayList<>();
        // 空值校验：配置为空/空白则返回空列表（跳过该sheet）
        if (StringUtil.isEmpty(spIdStr) || spIdStr.trim().isEmpty()) {
            return spIds;
        }
        String[] spIdArr = spIdStr.split(",");
        for (String spIdItem : spIdArr) {
            // 去除前后空格，空值直接过滤
            String spIdTrim = spIdItem.trim();
            if (spIdTrim.isEmpty()) {
                continue;
            }
            // 确保SPID为有效整数（过滤非法值如abc）
            try {
                int spId = Integer.parseInt(spIdTrim);
                spIds.add(spId);
            } catch (NumberFormatException e) {
                log.warn("SPID配置无效：" + spIdTrim + "（非整数，跳过）", e);
            }
        }
        return spIds;
    }
    /**
     * 生成一个Sheet（包含该组内所有SP的每日数据及各自的汇总行）
     */
    private void generateSheet(Workbook workbook, List<Integer> spIds, String sheetName,
                               String topTitle, SmsSpDelayRatioDAO dao, String startDateParam, String endDateParam) {
        log.info("开始生成Sheet：" + sheetName);
        // The sheet is created even when no SP has data; it then stays empty, with no title,
        // header or remark row.
        Sheet sheet = workbook.createSheet(sheetName);
        int currentRowNum = 0;
        // headerWritten holds back the title and header until the first SP that has data, so they
        // appear once per sheet.
        boolean headerWritten = false;

        try {
            for (int i = 0; i < spIds.size(); i++) {
                Integer spId = spIds.get(i);
                log.info("Sheet[" + sheetName + "] 处理SPID：" + spId);
                List<DelayRatio> spDataList = null;
                try {
                    // A failing or empty query skips only that SP; later SPs in the list still get
                    // rows.
                    spDataList = dao.getSpDailyDelayStats(spId, startDateParam, endDateParam);
                } catch (Exception e) {
                    log.error("Sheet[" + sheetName + "] 获取SPID=" + spId + "数据失败", e);
                    continue;
                }

                if (spDataList == null || spDataList.isEmpty()) {
                    log.warn("Sheet[" + sheetName + "] SPID=" + spId + "无数据，跳过");
                    continue;
                }
                if (!headerWritten) {
                    currentRowNum = writeTopTitle(sheet, currentRowNum, workbook, topTitle, sheetName);
                    currentRowNum = writeHeader(sheet, currentRowNum, workbook, sheetName);
                    headerWritten = true;
                }
                // Rows for one SP are its daily rows followed by its summary row, and mergeSpCells
                // receives currentRowNum - 1 as the last of them. Example: with the title at row 0
                // and the header at row 1, a 3-day SP fills rows 2–4 and its summary goes in row
                // 5.
                int spStartRow = currentRowNum;
                //  写入当月数据
                currentRowNum = writeDataRows(sheet, currentRowNum, spDataList, spId);
                // 计算并写入汇总行
                DelayRatio summaryRatio = calculateSummary(spDataList, spId);
                currentRowNum = writeSummaryRow(sheet, currentRowNum, summaryRatio);
                // 合并当前SPID的行（包含当月数据+汇总行）
                mergeSpCells(sheet, spStartRow, currentRowNum - 1, spDataList.size());
            }
            //  表格底部加备注行
            if (currentRowNum > 0) { // 有数据写入时才加备注
                // currentRowNum is above 0 only after a header was written, so a sheet with no
                // data gets no remark.
                currentRowNum = writeRemarkRow(sheet, currentRowNum, workbook);
            }
            // 调整列宽
            adjustColumnWidth(sheet);
            log.info("Sheet[" + sheetName + "] 生成完成");

        } catch (Exception e) {
            // Any exception is logged and swallowed here, so sync still builds the other sheets
            // and writes the file.
            log.error("Sheet[" + sheetName + "] 生成失败", e);
        }
    }
    /**
     * 初始化所有样式（含汇总标红样式）
     */
    private void initStyles(Workbook workbook) {
        // 1. 基础边框样式
        baseBorderStyle = workbook.createCellStyle();
        // The four styles below are created on this workbook and shared by every sheet written
        // into it.
        short borderColor = IndexedColors.BLACK.getIndex();
        baseBorderStyle.setBorderTop(BorderStyle.THIN);
        baseBorderStyle.setBorderBottom(BorderStyle.THIN);
        baseBorderStyle.setBorderLeft(BorderStyle.THIN);
        baseBorderStyle.setBorderRight(BorderStyle.THIN);
        baseBorderStyle.setTopBorderColor(borderColor);
        baseBorderStyle.setBottomBorderColor(borderColor);
        baseBorderStyle.setLeftBorderColor(borderColor);
        baseBorderStyle.setRightBorderColor(borderColor);

        // 2. 合并单元格居中样式
        mergeCenterStyle = workbook.createCellStyle();
        // cloneStyleFrom copies the borders, so later changes to this style leave baseBorderStyle
        // unchanged.
        mergeCenterStyle.cloneStyleFrom(baseBorderStyle);
        mergeCenterStyle.setAlignment(HorizontalAlignment.CENTER);
        mergeCenterStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        // 3. 汇总行样式（红色字体+居中+基础边框）
        summaryRedStyle = workbook.createCellStyle();
        summaryRedStyle.cloneStyleFrom(baseBorderStyle);
        Font redFont = workbook.createFont();
        redFont.setColor(IndexedColors.RED.getIndex());
        summaryRedStyle.setFont(redFont);
        summaryRedStyle.setAlignment(HorizontalAlignment.CENTER);
        summaryRedStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        // 4. 异常值黄色背景样式（基于mergeCenterStyle克隆）
        yellowBgStyle = workbook.createCellStyle();
        // Cloned from the centered style, so flagged rate cells keep the border and alignment of
        // their neighbours and only gain the fill.
        yellowBgStyle.cloneStyleFrom(mergeCenterStyle);
        yellowBgStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        yellowBgStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
    }
    // 根据sheetName设置背景色
    private void setBackgroundColor(CellStyle style, String sheetName) {
        // The solid fill is set for any sheet name, but only the two names below choose a color;
        // any other name leaves the foreground color unset.
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        if ("腾讯-天福诺".equals(sheetName)) {
            style.setFillForegroundColor(IndexedColors.SKY_BLUE.getIndex());
        } else if ("腾讯-广西东信".equals(sheetName)) {
            style.setFillForegroundColor(IndexedColors.LIGHT_GREEN.getIndex());
        }
    }

    /**
     * 写入表头
     */
    private int writeHeader(Sheet sheet, int rowNum, Workbook workbook, String sheetName) {
        // A new style is made on each call, which happens once per sheet because generateSheet
        // guards it with headerWritten.
        CellStyle headerStyle = workbook.createCellStyle();
        headerStyle.cloneStyleFrom(baseBorderStyle);
        Font font = workbook.createFont();
        font.setBold(true);
        headerStyle.setFont(font);
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        // 根据sheetName设置背景色
        setBackgroundColor(headerStyle, sheetName);

        // One bold, centered cell per EXCEL_HEADERS entry, so the header spans columns 0 to 9.
        Row row = sheet.createRow(rowNum);
        for (int i = 0; i < EXCEL_HEADERS.length; i++) {
            Cell cell = row.createCell(i);
            cell.setCellValue(EXCEL_HEADERS[i]);
            cell.setCellStyle(headerStyle);
        }
        return rowNum + 1;
    }
    /**
     * 写入当月真实数据行
     */
    private int writeDataRows(Sheet sheet, int rowNum, List<DelayRatio> dataList, Integer spId) {
        // SP name and price come from the first day only and are written once; nulls become empty
        // strings.
        String spName = dataList.get(0).getSp_name() != null ? dataList.get(0).getSp_name() : "";
        String price = dataList.get(0).getSaleprice() != null ? dataList.get(0).getSaleprice() : "";
        for (int j = 0; j < dataList.size(); j++) {
            DelayRatio data = dataList.get(j);
            Row row = sheet.createRow(rowNum);

            // 第一行（第一天数据）：写入SP基础信息
            if (j == 0) {
                Cell spIdCell = row.createCell(0);
                spIdCell.setCellValue(spId);
                spIdCell.setCellStyle(mergeCenterStyle);

                Cell priceCell = row.createCell(1);
                priceCell.setCellValue(price);
                priceCell.setCellStyle(mergeCenterStyle);

                Cell spNameCell = row.createCell(2);
                spNameCell.setCellValue(spName);
                spNameCell.setCellStyle(mergeCenterStyle);
            } else { // 其他数据行：仅创建空单元格保留边框
                // Later rows get styled empty cells instead. The merge added by mergeSpCells shows
                // only the top cell's value, and these cells keep the border drawn down the merged
                // block.
                row.createCell(0).setCellStyle(mergeCenterStyle);
                row.createCell(1).setCellStyle(mergeCenterStyle);
                row.createCell(2).setCellStyle(mergeCenterStyle);
            }

            // 日期列（显示当月每日）
            Cell dateCell = row.createCell(3);
            // The date is written as text, exactly as the DAO returned it.
            dateCell.setCellValue(data.getCreateTime() != null ? data.getCreateTime() : "");
            dateCell.setCellStyle(mergeCenterStyle);

            // 发送总数
            Cell totalCell = row.createCell(4);
            // Counts go through strToLong, so a missing or non-numeric count shows as 0 instead of
            // failing the row.
            totalCell.setCellValue(strToLong(data.getAll_number()));
            totalCell.setCellStyle(mergeCenterStyle);

            // 5秒
            Cell fiveCell = row.createCell(5);
            fiveCell.setCellValue(strToLong(data.getFive_less()));
            fiveCell.setCellStyle(mergeCenterStyle);

            // 5-10秒
            Cell tenCell = row.createCell(6);
            tenCell.setCellValue(strToLong(data.getTen_less()));
            tenCell.setCellStyle(mergeCenterStyle);

            // 5+10总数
            Cell sumCell = row.createCell(7);
            sumCell.setCellValue(strToLong(data.getZeroToTenSecTotal()));
            sumCell.setCellStyle(mergeCenterStyle);

            // 10秒回执率
            Cell tenRateCell = row.createCell(8);
            BigDecimal tenSecRate = data.getTenSecReportRate();
            // A null rate becomes 0.0 and is therefore flagged. Rounding happens before the check:
            // 84.995 rounds HALF_UP to 85.00 and is not flagged, while 84.994 becomes 84.99 and
            // is.
            double tenRateValue = tenSecRate != null ? tenSecRate.setScale(2, RoundingMode.HALF_UP).doubleValue() : 0.0;
            tenRateCell.setCellValue(tenRateValue);
            tenRateCell.setCellStyle(tenRateValue < 85.0 ? yellowBgStyle : mergeCenterStyle);

            // 成功率
            Cell successRateCell = row.createCell(9);
            BigDecimal successRate = data.getSucess_rate();
            double successValue = successRate != null ? successRate.setScale(2, RoundingMode.HALF_UP).doubleValue() : 0.0;
            successRateCell.setCellValue(successValue);
            // The success rate uses the same rounding, with 90 as the threshold below which the
            // cell turns yellow.
            successRateCell.setCellStyle(successValue < 90.0 ? yellowBgStyle : mergeCenterStyle);

            rowNum++;
        }
        return rowNum;
    }
    /**
     * 计算当月数据汇总
     */
    private DelayRatio calculateSummary(List<DelayRatio> dataList, Integer spId) {
        DelayRatio summaryRatio = new DelayRatio();
        // 初始化汇总值
        long totalAllNumber = 0;
        long totalFiveLess = 0;
        long totalTenLess = 0;
        long totalZeroToTen = 0;
        BigDecimal totalTenSecRate = BigDecimal.ZERO;
        BigDecimal totalSuccessRate = BigDecimal.ZERO;
        // validCount counts only days where both rates are present. Both rate sums skip a day when
        // either rate is null, so the two averages share one divisor.
        int validCount = 0;
        // 获取SP基础信息（汇总行复用）
        String spName = dataList.get(0).getSp_name() != null ? dataList.get(0).getSp_name() : "";
        String spPrice = dataList.get(0).getSaleprice() != null ? dataList.get(0).getSaleprice() : "";
        String monthDesc = summaryMonthDesc;  // 汇总日期显示「10月」
        // 遍历数据计算汇总值
        for (DelayRatio data : dataList) {
            // Counts are summed over every day, including days whose rates are missing.
            totalAllNumber += strToLong(data.getAll_number());
            totalFiveLess += strToLong(data.getFive_less());
            totalTenLess += strToLong(data.getTen_less());
            totalZeroToTen += strToLong(data.getZeroToTenSecTotal());
            if (data.getTenSecReportRate() != null && data.getSucess_rate() != null) {
                totalTenSecRate = totalTenSecRate.add(data.getTenSecReportRate());
                totalSuccessRate = totalSuccessRate.add(data.getSucess_rate());
                validCount++;
            }
        }
        // 计算汇总率
        BigDecimal avgTenSecRate = validCount > 0 ? totalTenSecRate.divide(new BigDecimal(validCount), 2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        // Both averages are unweighted means of the daily values, not ratios of the summed counts:
        // daily rates of 80 and 90 average to 85.00 however many messages each day sent. With no
        // rated day, both averages are 0.
        BigDecimal avgSuccessRate = validCount > 0 ? totalSuccessRate.divide(new BigDecimal(validCount), 2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        // 填充汇总行对象
        summaryRatio.setSp_id(spId);
        summaryRatio.setSp_name(spName);
        summaryRatio.setSaleprice(spPrice);
        summaryRatio.setCreateTime(monthDesc);  // 日期列显示「10月」
        // Counts are stored back as strings, and writeSummaryRow parses them again with strToLong.
        summaryRatio.setAll_number(String.valueOf(totalAllNumber));
        summaryRatio.setFive_less(String.valueOf(totalFiveLess));
        summaryRatio.setTen_less(String.valueOf(totalTenLess));
        summaryRatio.setZeroToTenSecTotal(String.valueOf(totalZeroToTen));
        summaryRatio.setTenSecReportRate(avgTenSecRate);
        summaryRatio.setSucess_rate(avgSuccessRate);
        return summaryRatio;
    }
    /**
     * 写入汇总行（红色字体+居中）
     */
    private int writeSummaryRow(Sheet sheet, int rowNum, DelayRatio summaryRatio) {
        // The SP id and price cells stay empty because they fall inside the merged blocks from
        // mergeSpCells, which show the first daily row's values.
        Row row = sheet.createRow(rowNum);
        // SPID列
        Cell spIdCell = row.createCell(0);
        spIdCell.setCellStyle(summaryRedStyle);
        // 价格列
        Cell summaryPriceCell = row.createCell(1);
        summaryPriceCell.setCellStyle(summaryRedStyle);
        // 企业名称列（显示「汇总」）
        Cell summaryNameCell = row.createCell(2);
        summaryNameCell.setCellValue("汇总");
        summaryNameCell.setCellStyle(summaryRedStyle);

        // 日期列（显示「10月」）
        Cell monthCell = row.createCell(3);
        monthCell.setCellValue(summaryRatio.getCreateTime() != null ? summaryRatio.getCreateTime() : "");
        monthCell.setCellStyle(summaryRedStyle);

        // 发送总数
        Cell totalCell = row.createCell(4);
        totalCell.setCellValue(strToLong(summaryRatio.getAll_number()));
        totalCell.setCellStyle(summaryRedStyle);
        // 5秒
        Cell fiveCell = row.createCell(5);
        fiveCell.setCellValue(strToLong(summaryRatio.getFive_less()));
        fiveCell.setCellStyle(summaryRedStyle);
        // 5-10秒
        Cell tenCell = row.createCell(6);
        tenCell.setCellValue(strToLong(summaryRatio.getTen_less()));
        tenCell.setCellStyle(summaryRedStyle);
        // 5+10总数
        Cell sumCell = row.createCell(7);
        sumCell.setCellValue(strToLong(summaryRatio.getZeroToTenSecTotal()));
        sumCell.setCellStyle(summaryRedStyle);
        // 10秒回执率
        Cell tenRateCell = row.createCell(8);
        // Rates already carry scale 2 from calculateSummary, so they are written without further
        // rounding and never get the yellow flag; every cell in this row uses the red style.
        tenRateCell.setCellValue(summaryRatio.getTenSecReportRate() != null ? summaryRatio.getTenSecReportRate().doubleValue() : 0.0);
        tenRateCell.setCellStyle(summaryRedStyle);

        // 成功率
        Cell successRateCell = row.createCell(9);
        successRateCell.setCellValue(summaryRatio.getSucess_rate() != null ? summaryRatio.getSucess_rate().doubleValue() : 0.0);
        successRateCell.setCellStyle(summaryRedStyle);

        return rowNum + 1;
    }

    /**
     * 合并SP级别单元格
     */
    private void mergeSpCells(Sheet sheet, int spStartRow, int spEndRow, int dailyDataCount) {
        // 基础信息列合并（全行：当月数据+汇总行）
        // SPID列
        CellRangeAddress spIdMerge = new CellRangeAddress(spStartRow, spEndRow, 0, 0);
        // Id and price merge over all daily rows plus the summary row, so the summary row shows no
        // id or price of its own.
        sheet.addMergedRegion(spIdMerge);
        // 价格列
        CellRangeAddress priceMerge = new CellRangeAddress(spStartRow, spEndRow, 1, 1);
        sheet.addMergedRegion(priceMerge);
        // 企业名称列（仅当月数据行合并）
        if (dailyDataCount >= 2) {
            // The name block stops at the last daily row, leaving the summary's '汇总' visible. It
            // is skipped for a single day because that region would be one cell, which POI
            // rejects; id and price never hit this case because the summary adds a second row.
            CellRangeAddress spNameMerge = new CellRangeAddress(spStartRow, spStartRow + dailyDataCount - 1, 2, 2);
            sheet.addMergedRegion(spNameMerge);
        }
        // 日期列（汇总行不合并，保持独立）
        // 为合并单元格设置居中样式
        for (int row = spStartRow; row <= spEndRow; row++) {
            // Columns 0 and 1 get the centered style on every row, replacing the red style on the
            // summary row's empty cells; column 2 keeps red only on the summary row.
            Row currentRow = sheet.getRow(row);
            if (currentRow != null) {
                Cell spIdCell = currentRow.getCell(0);
                if (spIdCell != null) spIdCell.setCellStyle(mergeCenterStyle);
                Cell priceCell = currentRow.getCell(1);
                if (priceCell != null) priceCell.setCellStyle(mergeCenterStyle);
                Cell spNameCell = currentRow.getCell(2);
                if (spNameCell != null) {
                    // 当月数据行居中，汇总行使用标红样式
                    if (row <= spStartRow + dailyDataCount - 1) {
                        spNameCell.setCellStyle(mergeCenterStyle);
                    } else {
                        spNameCell.setCellStyle(summaryRedStyle);
                    }
                }
            }
        }
    }
    /**
     * 调整列宽
     */
    private void adjustColumnWidth(Sheet sheet) {
        // Autosizes first, then widens by 512 units; POI widths are in 1/256 of a character, so
        // each column gains about two characters.
        for (int i = 0; i < EXCEL_HEADERS.length; i++) {
            sheet.autoSizeColumn(i);
            sheet.setColumnWidth(i, sheet.getColumnWidth(i) + 512);
        }
    }

    /**
     * 字符串转long（安全处理）
     */
    private long strToLong(String str) {
        // Null, blank and non-numeric text all yield 0. Surrounding spaces are trimmed, so " 42 "
        // parses as 42.
        if (str == null || str.trim().isEmpty()) return 0;
        try {
            return Long.parseLong(str.trim());
        } catch (NumberFormatException e) {
            log.warn("字符串转Long失败：" + str, e);
            return 0;
        }
    }

    /**
     * 写入大标题
     */
    private int writeTopTitle(Sheet sheet, int rowNum, Workbook workbook, String topTitle, String sheetName) {
        CellStyle titleStyle = workbook.createCellStyle();
        titleStyle.cloneStyleFrom(baseBorderStyle);
        Font titleFont = workbook.createFont();
        titleFont.setBold(true);
        titleFont.setFontHeightInPoints((short) 12);
        titleStyle.setFont(titleFont);
        titleStyle.setAlignment(HorizontalAlignment.CENTER);
        titleStyle.setVerticalAlignment(VerticalAlignment.CENTER);

        // 设置背景色
        setBackgroundColor(titleStyle, sheetName);

        Row titleRow = sheet.createRow(rowNum);
        Cell titleCell = titleRow.createCell(0);
        titleCell.setCellValue(topTitle);
        titleCell.setCellStyle(titleStyle);

        // 合并标题行
        CellRangeAddress titleMerge = new CellRangeAddress(rowNum, rowNum, 0, EXCEL_HEADERS.length - 1);
        // The title merges across all EXCEL_HEADERS columns, so adding a header also widens the
        // title.
        sheet.addMergedRegion(titleMerge);

        return rowNum + 1;
    }
    /**
     * 写入备注行（表格结尾）
     */
    private int writeRemarkRow(Sheet sheet, int rowNum, Workbook workbook) {
        // 1. 创建备注样式（黄色背景 + 居中 + 边框，与表格风格统一）
        CellStyle remarkStyle = workbook.createCellStyle();
        remarkStyle.cloneStyleFrom(baseBorderStyle); // 复用基础边框样式
        remarkStyle.setAlignment(HorizontalAlignment.CENTER); // 水平居中
        remarkStyle.setVerticalAlignment(VerticalAlignment.CENTER); // 垂直居中
        // 高亮提示（黄色背景）
        remarkStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        remarkStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        // 2. 创建备注行（一行，放在表格下一行）
        Row remarkRow = sheet.createRow(rowNum);
        Cell remarkCell = null;
        // 3. 只在第一个单元格（A列）写内容，其他列留空但设置样式（用于合并）
        for (int col = 0; col < EXCEL_HEADERS.length; col++) {
            // All ten cells get the style, not just the first, so the fill and border cover the
            // whole merged row.
            remarkCell = remarkRow.createCell(col);
            if (col == 0) { // 仅A列写备注
                // The note states the 85 and 90 thresholds applied in writeDataRows; it is fixed
                // text and does not follow changes made there.
                remarkCell.setCellValue("10秒回执85%以上，成功率90%达标");
            }
            remarkCell.setCellStyle(remarkStyle); // 统一样式
        }
        // 4. 合并A到J列（10列），避免备注太窄看不全
        CellRangeAddress remarkMerge = new CellRangeAddress(rowNum, rowNum, 0, EXCEL_HEADERS.length - 1);
        sheet.addMergedRegion(remarkMerge);
        return rowNum + 1; // 返回下一行行号（无更多内容）
    }

}
