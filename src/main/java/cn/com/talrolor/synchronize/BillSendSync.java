/*
 * Builds a spreadsheet of yesterday's billing and month-to-date billing per customer record, then
 * mails it as an attachment. sync works out the date range, and getExcelBillDTO turns the two
 * query results into rows. ExcelUtils then writes the workbook to a path, and MailUtils sends that
 * file to the configured recipients. Each mapped row also adds its figures into one shared
 * grand-total object, which is finished after all rows are mapped and placed first in the list.
 * The two date helpers work on "yyyy-MM-dd" strings and return null when parsing fails.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.ExcelBillDTO;
import cn.com.talrolor.dao.MonthPlanDao;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.ExcelUtils;
import cn.com.talrolor.util.MailUtils;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName: BillSendSync
 * @Description: (自动发送账单汇总到邮箱)
 */
public class BillSendSync implements SyncInterface {

    private final static Logger LOGGER = LoggerFactory.getLogger(BillSendSync.class);

    /**
     * 邮件正文
     **/
    private static String content = SystemMessage.getString("bill_content", "");

    /**
     * Recipients and copy recipients are read once, when the class loads. With no recipient
     * configured, sync only logs a warning and sends nothing.
     */
    private static String toMail = SystemMessage.getString("toMail");

    private static String ccMail = SystemMessage.getString("ccMail");

    /**
     * The mail subject is this prefix followed by yesterday's date string.
     */
    private static String title = SystemMessage.getString("bill_title", "账单-");


    @Override
    public void sync() {
        // This check runs first, so no queries run and no file is written when there is nobody to
        // mail.
        if (StringUtils.isNotBlank(toMail)) {
            // 日期类型
            String dateStr = StringUtil.date2Str(new Date(), "yyyy-MM-dd");
            // The report covers the month containing yesterday, not today. When the job runs on
            // the first day of a month, yesterday is the previous month's last day, so the range
            // spans that whole previous month.
            String yesterday = getYesterday(dateStr);
            String monthFirstDay = getFirstDayofMonth(yesterday);
            List<ExcelBillDTO> list = getExcelBillDTO(monthFirstDay, yesterday);

            // excel文件信息
            String fileName = "billSum-" + yesterday + ".xlsx";
            // The mail attaches the path returned here, so the workbook has to be written before
            // sending.
            String filePath = ExcelUtils.EasyExcelWrite(fileName, list, ExcelBillDTO.class, yesterday);
            MailUtils baseMail = new MailUtils();
            baseMail.sendEmailByProperties(toMail, ccMail, title + yesterday, content, "file", filePath);
        } else {
            LOGGER.warn("企业：{},请配置收件人！", SystemMessage.getString("system_title"));
        }
    }

    /**
     * 处理账单数据
     *
     * @param monthFirstDay
     * @param yesterday
     * @return
     */
    private List<ExcelBillDTO> getExcelBillDTO(String monthFirstDay, String yesterday) {
        // Month rows cover the first of the month through yesterday. Day rows come from a second
        // query over yesterday alone and are grouped by spId, so each month row can find its own
        // day figures.
        List<Map<String, Object>> monthBills = MonthPlanDao.getBill(monthFirstDay, yesterday);
        Map<String, List<Map<String, Object>>> dayBillMap = MonthPlanDao.getBill(yesterday, yesterday).stream().collect(Collectors.groupingBy(t -> String.valueOf(t.get("spId"))));
        List<ExcelBillDTO> excelBillDTOS = new ArrayList<>(monthBills.size() + 10);
        // Order 0 belongs to the grand-total row, which is inserted at index 0 at the end; groups
        // are numbered from 1.
        Integer order = 0;
        /**总合计**/
        ExcelBillDTO excelBillDTOSum = new ExcelBillDTO();
        excelBillDTOSum.setOrder(order);
        excelBillDTOSum.setFullName("总合计");
        excelBillDTOSum.setDayNum("0");
        excelBillDTOSum.setDayGrossProfitAmount(BigDecimal.valueOf(0));
        excelBillDTOSum.setDayIncomeAmount(BigDecimal.valueOf(0));
        excelBillDTOSum.setDayCostAmount(BigDecimal.valueOf(0));
        excelBillDTOSum.setMonthNum("0");
        excelBillDTOSum.setMonthGrossProfitAmount(BigDecimal.valueOf(0));
        excelBillDTOSum.setMonthIncomeAmount(BigDecimal.valueOf(0));
        excelBillDTOSum.setMonthCostAmount(BigDecimal.valueOf(0));
        // Mapping each row adds into excelBillDTOSum as a side effect, so the totals are complete
        // only after this collect finishes. Rows are then grouped by fullName, and the groups come
        // out in the HashMap order used by groupingBy, not in query order.
        Map<String, List<ExcelBillDTO>> listMap = monthBills.stream().map(t -> getExcelBillDTO(dayBillMap, t, excelBillDTOSum)).collect(Collectors.groupingBy(ExcelBillDTO::getFullName));
        for (Map.Entry<String, List<ExcelBillDTO>> entry : listMap.entrySet()) {
            String k = entry.getKey();
            List<ExcelBillDTO> v = entry.getValue();
            order = order + 1;
            List<ExcelBillDTO> billDTOS = getExcelBill(k, v, order);
            if (CollectionUtils.isNotEmpty(billDTOS)) {
                // In a named group every row carries the same order, so order stays the same. For
                // a blank name each row got its own consecutive order, and order moves to the last
                // one so the next group follows it. Example: order 3 with three blank-name rows
                // gives orders 3, 4 and 5, and the next group gets 6.
                order = billDTOS.get(billDTOS.size() - 1).getOrder().equals(order) ? order : billDTOS.get(billDTOS.size() - 1).getOrder();
                excelBillDTOS.addAll(billDTOS);
            }
        }

        /**处理总合计**/
        excelBillDTOSum.setDayNumSum(excelBillDTOSum.getDayNum());
        excelBillDTOSum.setDayGrossProfitAmountSum(excelBillDTOSum.getDayGrossProfitAmount());
        excelBillDTOSum.setMonthNumSum(excelBillDTOSum.getMonthNum());
        excelBillDTOSum.setMonthGrossProfitAmountSum(excelBillDTOSum.getMonthGrossProfitAmount());
        excelBillDTOS.add(0, excelBillDTOSum);
        return excelBillDTOS;
    }

    /**
     * 获取同名企业合计
     *
     * @param key
     * @param excelBillDTOList
     * @return
     */
    private List<ExcelBillDTO> getExcelBill(String key, List<ExcelBillDTO> excelBillDTOList, Integer order) {
        // These totals stay zero when the key is blank, because blank-named rows are not merged:
        // each keeps its own figures in the sum columns.
        long daySum = 0;
        BigDecimal dayGrossProfitSum = BigDecimal.ZERO;
        long monthSum = 0;
        BigDecimal monthGrossProfitSum = BigDecimal.ZERO;
        if (StringUtils.isNotBlank(key)) {
            // Blank counts are skipped, but a non-numeric count makes Long.valueOf throw
            // NumberFormatException. Null profit amounts are skipped in the BigDecimal sums.
            daySum = excelBillDTOList.stream().filter(t1 -> StringUtils.isNotBlank(t1.getDayNum())).mapToLong(t1 -> Long.valueOf(t1.getDayNum())).sum();
            dayGrossProfitSum = excelBillDTOList.stream().filter(t1 -> t1.getDayGrossProfitAmount() != null).map(ExcelBillDTO::getDayGrossProfitAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            monthSum = excelBillDTOList.stream().filter(t1 -> StringUtils.isNotBlank(t1.getMonthNum())).mapToLong(t1 -> Long.valueOf(t1.getMonthNum())).sum();
            monthGrossProfitSum = excelBillDTOList.stream().filter(t1 -> t1.getMonthGrossProfitAmount() != null).map(ExcelBillDTO::getMonthGrossProfitAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        // The rows are updated in place, and the same list is returned.
        for (ExcelBillDTO t : excelBillDTOList) {
            t.setOrder(order);
            if (StringUtils.isNotBlank(key)) {
                t.setDayNumSum(String.valueOf(daySum));
                t.setDayGrossProfitAmountSum(dayGrossProfitSum);
                t.setMonthNumSum(String.valueOf(monthSum));
                t.setMonthGrossProfitAmountSum(monthGrossProfitSum);
            } else {
                // This increment changes only the local copy; the caller reads it back from the
                // last row's order.
                order = order + 1;
                t.setDayNumSum(t.getDayNum());
                t.setDayGrossProfitAmountSum(t.getDayGrossProfitAmount());
                t.setMonthNumSum(t.getMonthNum());
                t.setMonthGrossProfitAmountSum(t.getMonthGrossProfitAmount());
            }

        }
        return excelBillDTOList;
    }


    /**
     * Converts one month-to-date query row into a report row and folds its figures into the shared
     * total object, along with its day figures if there are any. The total's count fields are
     * strings read back through new BigDecimal, so they must start as numeric text such as "0".
     */
    private ExcelBillDTO getExcelBillDTO(Map<String, List<Map<String, Object>>> dayBillMap, Map<String, Object> t, ExcelBillDTO excelBillDTOSum) {
        ExcelBillDTO excelBillDTO = new ExcelBillDTO();
        String spId = String.valueOf(t.get("spId"));
        excelBillDTO.setSpName(String.valueOf(t.get("spName")));
        excelBillDTO.setFullName(String.valueOf(t.get("fullName")));
        excelBillDTO.setSale(String.valueOf(t.get("spSaler")));
        // A customer with no row for yesterday keeps its day fields unset and adds nothing to the
        // day total.
        if (dayBillMap.containsKey(spId)) {
            List<Map<String, Object>> mapList = dayBillMap.get(spId);
            if (CollectionUtils.isNotEmpty(mapList)) {
                // Only the first day row for the spId is used.
                Map<String, Object> objectMap = mapList.get(0);
                // Amounts arrive as Long values in ten-thousandths and are divided by 10000, which
                // is an exact division. The cast throws ClassCastException if the column holds
                // another type, and a null value fails when unboxed.
                BigDecimal income = new BigDecimal(((Long) objectMap.get("income"))).divide(new BigDecimal(10000));
                BigDecimal num = new BigDecimal((Long) objectMap.get("num"));
                BigDecimal cost = new BigDecimal(((Long) objectMap.get("cost"))).divide(new BigDecimal(10000));
                BigDecimal gc = income.subtract(cost);
                BigDecimal gcs = new BigDecimal(0);
                // Margin is profit divided by income, cut to two decimals and then multiplied by
                // 100; zero income leaves it at 0. Example: income 3 and cost 2 give profit 1, and
                // 1/3 truncates to 0.33, shown as "33.00%".
                if (income.compareTo(gcs) != 0) {
                    gcs = gc.divide(income, 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal(100));
                }
                excelBillDTO.setDayNum(num.toPlainString());
                excelBillDTO.setDayIncomeAmount(income);
                excelBillDTO.setDayCostAmount(cost);
                excelBillDTO.setDayGrossProfitAmount(gc);
                excelBillDTO.setDayGrossProfitMargin(gcs.toPlainString() + "%");
                // The total's margin is worked out again from summed profit over summed income,
                // not averaged from the row margins.
                BigDecimal numSum = num.add(new BigDecimal(excelBillDTOSum.getDayNum()));
                BigDecimal costSum = cost.add(excelBillDTOSum.getDayCostAmount());
                BigDecimal incomeSum = income.add(excelBillDTOSum.getDayIncomeAmount());
                BigDecimal gcSum = gc.add(excelBillDTOSum.getDayGrossProfitAmount());
                if (incomeSum.compareTo(BigDecimal.ZERO) != 0) {
                    gcs = gcSum.divide(incomeSum, 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal(100));
                }
                excelBillDTOSum.setDayNum(numSum.toPlainString());
                excelBillDTOSum.setDayIncomeAmount(incomeSum);
                excelBillDTOSum.setDayCostAmount(costSum);
                excelBillDTOSum.setDayGrossProfitAmount(gcSum);
                excelBillDTOSum.setDayGrossProfitMargin(gcs.toPlainString() + "%");
            }
        }
        // The month figures go through the same steps as the day figures, but with no lookup:
        // every month row adds to the month total.
        BigDecimal income = new BigDecimal(((Long) t.get("income"))).divide(new BigDecimal(10000));
        BigDecimal num = new BigDecimal((Long) t.get("num"));
        BigDecimal cost = new BigDecimal(((Long) t.get("cost"))).divide(new BigDecimal(10000));
        BigDecimal gc = income.subtract(cost);
        BigDecimal gcs = new BigDecimal(0);
        if (income.compareTo(gcs) != 0) {
            gcs = gc.divide(income, 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal(100));
        }
        excelBillDTO.setMonthNum(num.toPlainString());
        excelBillDTO.setMonthIncomeAmount(income);
        excelBillDTO.setMonthCostAmount(cost);
        excelBillDTO.setMonthGrossProfitAmount(gc);
        excelBillDTO.setMonthGrossProfitMargin(gcs.toPlainString() + "%");
        BigDecimal numSum = num.add(new BigDecimal(excelBillDTOSum.getMonthNum()));
        BigDecimal costSum = cost.add(excelBillDTOSum.getMonthCostAmount());
        BigDecimal incomeSum = income.add(excelBillDTOSum.getMonthIncomeAmount());
        BigDecimal gcSum = gc.add(excelBillDTOSum.getMonthGrossProfitAmount());
        if (incomeSum.compareTo(BigDecimal.ZERO) != 0) {
            gcs = gcSum.divide(incomeSum, 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal(100));
        }
        excelBillDTOSum.setMonthNum(numSum.toPlainString());
        excelBillDTOSum.setMonthIncomeAmount(incomeSum);
        excelBillDTOSum.setMonthCostAmount(costSum);
        excelBillDTOSum.setMonthGrossProfitAmount(gcSum);
        excelBillDTOSum.setMonthGrossProfitMargin(gcs.toPlainString() + "%");
        return excelBillDTO;
    }


    /**
     * 获取月份第一天
     *
     * @param datestr
     * @return
     */
    public String getFirstDayofMonth(String datestr) {
        // Only the day-of-month field is set to 1, so the result keeps the input's year and month.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(datestr);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            return sdf.format(calendar.getTime());
        } catch (ParseException e) {
            LOGGER.error("SmsMonthlyPlanSync|getFirstDayofMonth|获取当月第一天时间失败！", e);
            return null;
        }
    }

    /**
     * 获取前一天日期
     *
     * @param datestr
     * @return
     */
    public String getYesterday(String datestr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(datestr);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Adding -1 to the day field rolls back across month and year boundaries, so the first
            // of a month becomes the last day of the month before.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            return sdf.format(calendar.getTime());
        } catch (ParseException e) {
            LOGGER.error("SmsMonthlyPlanSync|getYesterday|获取前一天时间失败！", e);
            return null;
        }
    }

    public static void main(String[] args) {
        // The database has to be configured before sync, because sync queries through
        // MonthPlanDao.
        DbUtil.configure();
        BillSendSync billSync = new BillSendSync();
        billSync.sync();
    }
}
