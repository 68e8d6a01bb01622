/*
 * Builds a gross-profit workbook for the period from the first day of yesterday's month through
 * yesterday, then emails it. sync works out the date range and calls
 * getExcelBillDTO(String,String), which loads the month rows and yesterday's rows. Each month row
 * becomes an ExcelBillDTO, and its figures are added into one shared grand-total DTO along the
 * way. The rows are then grouped by full name and numbered through getExcelBill, and the finished
 * total is put at the top of the list. ExcelUtils writes the list to an xlsx file, whose path goes
 * to MailUtils with the recipients read from configuration.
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
import java.math.RoundingMode;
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
 * @描述 毛利率表
 */
public class GrossProfitSendSync implements SyncInterface {

    private static final Logger LOGGER = LoggerFactory.getLogger(GrossProfitSendSync.class);

    /**
     * Mail body; nothing here reassigns it, so messages go out with an empty body.
     */
    private static String content = "";

    /**
     * Recipient list, read once when the class loads; a blank value makes sync skip the report and
     * only log a warning.
     */
    private static String toMail = SystemMessage.getString("toMail_GrossProfit");

    /**
     * Subject prefix; sync appends yesterday's yyyy-MM-dd date to it.
     */
    private static String title = "账单-";

    @Override
    public void sync() {
        if(StringUtils.isNotBlank(toMail)){
            // Today is formatted with the same pattern the date helpers parse, so their input
            // matches.
            String dateStr = StringUtil.date2Str(new Date(), "yyyy-MM-dd");
            String yesterday = getYesterday(dateStr);
            // The range starts on the first day of yesterday's month, not today's; when the job
            // runs on the first of a month, yesterday lies in the previous month and that whole
            // month is reported.
            String monthFirstDay = getFirstDayofMonth(yesterday);
            List<ExcelBillDTO> list = getExcelBillDTO(monthFirstDay, yesterday);
            // The file name carries yesterday's date; the path ExcelUtils returns is what the mail
            // call receives.
            String fileName = "billSum-" + yesterday + ".xlsx";
            // 生成excel
            String filePath = ExcelUtils.EasyExcelWrite(fileName,list, ExcelBillDTO.class,yesterday);
            MailUtils baseMail = new MailUtils();
            // The subject is the title prefix plus yesterday's date, and the body is the empty
            // content field.
            baseMail.sendEmailByProperties(toMail, "", title+yesterday, content, "file", filePath);
        } else {
            LOGGER.warn("企业：{},请配置收件人！", SystemMessage.getString("system_title"));
        }
    }

    /**
     * Month rows drive the output, so an spId that appears only in yesterday's bill gets no row.
     * Yesterday's rows are keyed by String.valueOf(spId), the same form the month side uses, so
     * the keys match.
     */
    private List<ExcelBillDTO> getExcelBillDTO(String monthFirstDay, String yesterday) {
        // 月账单
        List<Map<String, Object>> monthBills = MonthPlanDao.getGrossProfitBill(monthFirstDay, yesterday);
        // 昨日账单
        Map<String, List<Map<String, Object>>> dayBillMap = MonthPlanDao.getBill(yesterday, yesterday).stream()
                .collect(Collectors.groupingBy(t -> String.valueOf(t.get("spId"))));
        List<ExcelBillDTO> excelBillDTOS = new ArrayList<>(monthBills.size() + 10);
        // Running row number; 0 is kept for the grand-total row, so groups start at 1.
        Integer order = 0;
        // 总计
        ExcelBillDTO excelBillDTOSum = new ExcelBillDTO();
        // Every numeric field of the total starts at zero because the per-row conversion reads
        // them back with new BigDecimal(getDayNum()) and add, which would throw on null.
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
        // The map step changes excelBillDTOSum as a side effect, one month row at a time, so the
        // total is complete once this statement ends. Groups come out of a HashMap, so their order
        // is not the query order.
        Map<String, List<ExcelBillDTO>> listMap = monthBills.stream()
                .map(t -> getExcelBillDTO(dayBillMap, t, excelBillDTOSum))
                .collect(Collectors.groupingBy(ExcelBillDTO::getFullName));

        for (Map.Entry<String, List<ExcelBillDTO>> entry:listMap.entrySet()) {
            String k = entry.getKey();
            List<ExcelBillDTO> v = entry.getValue();
            // Each group starts at the number after the last one used.
            order++;
            List<ExcelBillDTO> billDTOS = getExcelBill(k,v,order);
            if(CollectionUtils.isNotEmpty(billDTOS)){
                // In a named group every row keeps the starting number, so order stays the same. A
                // blank-named group numbers its rows one by one, and order jumps to its last row's
                // number. Example: a blank group starting at 5 with three rows gets 5, 6 and 7,
                // and the next group starts at 8.
                order = billDTOS.get(billDTOS.size() - 1).getOrder().equals(order) ? order : billDTOS.get(billDTOS.size() - 1).getOrder();
                excelBillDTOS.addAll(billDTOS);
            }
        }
        // 总结
        excelBillDTOSum.setDayNumSum(excelBillDTOSum.getDayNum());
        excelBillDTOSum.setDayGrossProfitAmountSum(excelBillDTOSum.getDayGrossProfitAmount());
        excelBillDTOSum.setMonthNumSum(excelBillDTOSum.getMonthNum());
        excelBillDTOSum.setMonthGrossProfitAmountSum(excelBillDTOSum.getMonthGrossProfitAmount());
        // The total is inserted at index 0 after all groups are appended, so it heads the sheet.
        excelBillDTOS.add(0,excelBillDTOSum);
        return excelBillDTOS;
    }

    /**
     * For a non-blank key, every row shares one order value and carries the group's sums; blank
     * counts and null amounts are skipped while summing. For a blank key, each row is its own
     * group and takes its own number and its own values as sums. The list passed in is changed in
     * place and returned.
     */
    private List<ExcelBillDTO> getExcelBill(String key, List<ExcelBillDTO> excelBillDTOList,Integer order) {
        // 统计合计
        long daySum = 0;
        BigDecimal dayGrossProfitSum = BigDecimal.ZERO;
        long monthSum = 0;
        BigDecimal monthGrossProfitSum = BigDecimal.ZERO;
        if(StringUtils.isNotBlank(key)){
            // Counts are stored as text, so each is parsed with Long.valueOf and a non-numeric
            // count throws here. Example: "3", "" and "4" sum to 7.
            daySum = excelBillDTOList.stream().filter(t1 -> StringUtils.isNotBlank(t1.getDayNum())).mapToLong(t1 -> Long.valueOf(t1.getDayNum())).sum();
            dayGrossProfitSum = excelBillDTOList.stream().filter(t1 -> t1.getDayGrossProfitAmount() != null).map(ExcelBillDTO::getDayGrossProfitAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
            monthSum = excelBillDTOList.stream().filter(t1 -> StringUtils.isNotBlank(t1.getMonthNum())).mapToLong(t1 -> Long.valueOf(t1.getMonthNum())).sum();
            monthGrossProfitSum = excelBillDTOList.stream().filter(t1 -> t1.getMonthGrossProfitAmount() != null).map(ExcelBillDTO::getMonthGrossProfitAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        for (ExcelBillDTO t:excelBillDTOList){
            t.setOrder(order);
            if(StringUtils.isNotBlank(key)){
                t.setDayNumSum(String.valueOf(daySum));
                t.setDayGrossProfitAmountSum(dayGrossProfitSum);
                t.setMonthNumSum(String.valueOf(monthSum));
                t.setMonthGrossProfitAmountSum(monthGrossProfitSum);
            }else{
                // The increment comes after setOrder, so the first row uses the order passed in.
                // The caller reads the final number from the last row, because this local change
                // does not reach it.
                order++;
                t.setDayNumSum(t.getDayNum());
                t.setDayGrossProfitAmountSum(t.getDayGrossProfitAmount());
                t.setMonthNumSum(t.getMonthNum());
                t.setMonthGrossProfitAmountSum(t.getMonthGrossProfitAmount());
            }
        }
        return excelBillDTOList;
    }

    /**
     * Yesterday's fields are filled only when dayBillMap has rows for the same spId; otherwise
     * they stay unset and the total's day fields are left alone. The name fields go through
     * String.valueOf, so a missing value becomes the text "null".
     */
    private ExcelBillDTO getExcelBillDTO(Map<String, List<Map<String, Object>>> dayBillMap, Map<String, Object> t,ExcelBillDTO excelBillDTOSum) {
        ExcelBillDTO excelBillDTO = new ExcelBillDTO();
        String spId = String.valueOf(t.get("spId"));
        excelBillDTO.setSpName(String.valueOf(t.get("spName")));
        excelBillDTO.setFullName(String.valueOf(t.get("fullName")));
        excelBillDTO.setSale(String.valueOf(t.get("spSaler")));

        if(dayBillMap.containsKey(spId)){
            List<Map<String, Object>> mapList = dayBillMap.get(spId);
            if(CollectionUtils.isNotEmpty(mapList)){
                // Only the first of yesterday's rows for this spId is used.
                Map<String, Object> objectMap = mapList.get(0);
                // 全部基于万元单位
                BigDecimal income = new BigDecimal((Long) objectMap.get("income")).divide(new BigDecimal(10000));
                BigDecimal num = new BigDecimal((Long) objectMap.get("num"));
                BigDecimal cost = new BigDecimal((Long) objectMap.get("cost")).divide(new BigDecimal(10000));
                BigDecimal gc = income.subtract(cost);
                BigDecimal gcs = new BigDecimal(0);
                // The margin stays 0 when income is zero, which avoids dividing by zero. Otherwise
                // it is profit over income, cut to two decimals and then multiplied by 100: income
                // 3 and cost 2 give 1/3 = 0.33, shown as "33.00%".
                if(income.compareTo(gcs) != 0){
                    gcs = gc.divide(income,2, RoundingMode.DOWN).multiply(new BigDecimal(100));
                }
                // 指标
                excelBillDTO.setDayNum(num.toPlainString());
                excelBillDTO.setDayIncomeAmount(income);
                excelBillDTO.setDayCostAmount(cost);
                excelBillDTO.setDayGrossProfitAmount(gc);
                excelBillDTO.setDayGrossProfitMargin(gcs.toPlainString() + "%");
                // 统计
                BigDecimal numSum = num.add(new BigDecimal(excelBillDTOSum.getDayNum()));
                BigDecimal costSum = cost.add(excelBillDTOSum.getDayCostAmount());
                BigDecimal incomeSum = income.add(excelBillDTOSum.getDayIncomeAmount());
                BigDecimal gcSum = gc.add(excelBillDTOSum.getDayGrossProfitAmount());
                if(incomeSum.compareTo(BigDecimal.ZERO) != 0){
                    gcs = gcSum.divide(incomeSum,2, RoundingMode.DOWN).multiply(new BigDecimal(100));
                }
                excelBillDTOSum.setDayNum(numSum.toPlainString());
                excelBillDTOSum.setDayIncomeAmount(incomeSum);
                excelBillDTOSum.setDayCostAmount(costSum);
                excelBillDTOSum.setDayGrossProfitAmount(gcSum);
                excelBillDTOSum.setDayGrossProfitMargin(gcs.toPlainString() + "%");
            }
        }

        // 全部基于万元单位
        BigDecimal income = new BigDecimal((Long) t.get("income")).divide(new BigDecimal(10000));
        BigDecimal num = new BigDecimal((Long) t.get("num"));
        BigDecimal cost = new BigDecimal((Long) t.get("cost")).divide(new BigDecimal(10000));
        BigDecimal gc = income.subtract(cost);
        BigDecimal gcs = new BigDecimal(0);
        if(income.compareTo(gcs) != 0){
            gcs = gc.divide(income,2, RoundingMode.DOWN).multiply(new BigDecimal(100));
        }
        // 指标
        excelBillDTO.setMonthNum(num.toPlainString());
        excelBillDTO.setMonthIncomeAmount(income);
        excelBillDTO.setMonthCostAmount(cost);
        excelBillDTO.setMonthGrossProfitAmount(gc);
        excelBillDTO.setMonthGrossProfitMargin(gcs.toPlainString() + "%");
        // 统计
        BigDecimal numSum = num.add(new BigDecimal(excelBillDTOSum.getMonthNum()));
        BigDecimal costSum = cost.add(excelBillDTOSum.getMonthCostAmount());
        BigDecimal incomeSum = income.add(excelBillDTOSum.getMonthIncomeAmount());
        BigDecimal gcSum = gc.add(excelBillDTOSum.getMonthGrossProfitAmount());
        if(incomeSum.compareTo(BigDecimal.ZERO) != 0){
            gcs = gcSum.divide(incomeSum,2, RoundingMode.DOWN).multiply(new BigDecimal(100));
        }
        excelBillDTOSum.setMonthNum(numSum.toPlainString());
        excelBillDTOSum.setMonthIncomeAmount(incomeSum);
        excelBillDTOSum.setMonthCostAmount(costSum);
        excelBillDTOSum.setMonthGrossProfitAmount(gcSum);
        excelBillDTOSum.setMonthGrossProfitMargin(gcs.toPlainString() + "%");

        return excelBillDTO;
    }

    /**
     * 根据日期获取本月的第一天
     *
     * @param datestr 日期字符串 yyyy-mm-dd
     * @return yyyy-mm-dd
     */
    public String getFirstDayofMonth(String datestr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(datestr);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Setting DAY_OF_MONTH to 1 keeps the year and month; if parsing fails, the method
            // logs and returns null.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            return sdf.format(calendar.getTime());
        } catch (ParseException e) {
            LOGGER.error("SmsMonthlyPlanSync|getFirstDayofMonth|获取当月第一天时间失败！", e);
        }
        return null;
    }

    /**
     * 根据日期获取前一天
     *
     * @param datestr 日期字符串 yyyy-mm-dd
     * @return yyyy-mm-dd
     */
    public String getYesterday(String datestr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(datestr);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Adding -1 rolls back across month and year boundaries, so the first of January gives
            // the last day of December; a parse failure returns null.
            calendar.add(Calendar.DATE, -1);
            return sdf.format(calendar.getTime());
        } catch (ParseException e) {
            LOGGER.error("SmsMonthlyPlanSync|getYesterday|获取前一天时间失败！", e);
        }
        return null;
    }

    public static void main(String[] args) {
        // DbUtil is configured before sync so that its DAO calls can run when this class is
        // started on its own.
        DbUtil.configure();
        GrossProfitSendSync billSync = new GrossProfitSendSync();
        billSync.sync();
    }
}
