/*
 * Builds a daily gross-profit Excel report for each name in nameList and delivers it by WeCom file
 * push and/or mail. sync() works out yesterday and the first day of yesterday's month. For each
 * name it gathers one summary row from a single-day query and a month-to-date query, plus a list
 * of yesterday's detail rows ending in a total row, and writes all of these into one workbook. The
 * returned file path goes to AlarmUtil and MailUtils; each channel is checked on its own, so both,
 * one or neither may run. main() shows the required order: configure the connection pools before
 * sync().
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.ExcelAliyunDTO;
import cn.com.talrolor.bo.ExcelAliyunDaDTO;
import cn.com.talrolor.dao.MonthPlanDao;
import cn.com.talrolor.util.AlarmUtil;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.ExcelUtils;
import cn.com.talrolor.util.MailUtils;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 阿里云计算毛利报表
 */
public class aliyunProfitSendSync implements  SyncInterface{

    private static final Logger LOGGER = LoggerFactory.getLogger(aliyunProfitSendSync.class);
    /**
     * The mail body stays empty; the report travels only as the attachment.
     */
    private static String content = "";
    /**
     * Read once when the class loads; a blank value disables mail but not the WeCom push.
     */
    private static String toMail =  SystemMessage.getString("toMail_GrossProfit","");
    /**
     * Used as the prefix of both the file name and the mail subject, each followed by yesterday's
     * date.
     */
    private static String title = "阿里云计算报表-";
    /**
     * Drives both the summary rows and the detail lists in the same stream order, so the list
     * built in sync() lines up index for index with nameList when passed to EasyExcelWrite.
     */
    private static List<String> nameList = Arrays.asList("阿里云计算");


    @Override
    public void sync() {
        //当配置不收件人不发送邮件
        if(!StringUtils.isNotBlank(toMail) && !"1".equals(AlarmUtil.weixinPush)){
            // Reached only when no mail recipient is configured and weixinPush is not "1", so
            // there is nowhere to deliver the report.
            LOGGER.warn("企业：{},请配置收件人！", SystemMessage.getString("system_title"));
            return;
        }
        String dateStr = StringUtil.date2Str(new Date(), "yyyy-MM-dd");
        String yesterday = getYesterday(dateStr);
        // Based on yesterday, not today: a run on the first of a month reports the whole previous
        // month, since yesterday and its month start both fall there.
        String monthFirstDay = getFirstDayofMonth(yesterday);
        String fileName = title + yesterday + ".xlsx";
        List<ExcelAliyunDTO> excelAliyunDTOS = getExcelAliyunDTO(monthFirstDay, yesterday);
        List<List<ExcelAliyunDaDTO>> collect = nameList.stream().map(name -> getExcelAliyunDaDTO(name, yesterday)).collect(Collectors.toList());
        String filePath = ExcelUtils.EasyExcelWrite(fileName, excelAliyunDTOS, ExcelAliyunDTO.class, ExcelAliyunDaDTO.class, "汇总", nameList, collect);
        if("1".equals(AlarmUtil.weixinPush)){
            AlarmUtil.sendWXWorkMessageFile(filePath,"file");
        }
        if(StringUtils.isNotBlank(toMail)){
            MailUtils baseMail = new MailUtils();
            baseMail.sendEmailByProperties(toMail, "", title+yesterday, content, "file", filePath);
        }
    }

    /**
     * For each name, sums succ over yesterday alone, and succ and income over month start through
     * yesterday; price gets a dash placeholder. Example: yesterday's rows with succ 3 and 4 give
     * succ 7, while succSum also adds every earlier day of the month.
     */
    private List<ExcelAliyunDTO> getExcelAliyunDTO(String monthFirstDay, String yesterday) {
        List<ExcelAliyunDTO> excelBillDTOS = new ArrayList<>();
        nameList.stream().forEach(name -> {
            List<ExcelAliyunDaDTO> dayBills = MonthPlanDao.getAliyunProfitSend(yesterday, yesterday,name);
            BigDecimal succNum = dayBills.stream().map(t -> t.getSucc()).reduce(BigDecimal.ZERO, BigDecimal::add);
            List<ExcelAliyunDaDTO> monthBills = MonthPlanDao.getAliyunProfitSend(monthFirstDay, yesterday,name);
            BigDecimal succNumMonth = monthBills.stream().map(t -> t.getSucc()).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal incomeNumMonth = monthBills.stream().map(t -> t.getIncome()).reduce(BigDecimal.ZERO, BigDecimal::add);

            ExcelAliyunDTO monthSum = new ExcelAliyunDTO();
            monthSum.setPrice("——");
            monthSum.setSpName(name);
            monthSum.setSucc(succNum);
            monthSum.setSuccSum(succNumMonth);
            monthSum.setIncomeSum(incomeNumMonth);
            excelBillDTOS.add(monthSum);
        });
        return excelBillDTOS;
    }


    /**
     * Returns yesterday's rows for one name with a total row appended, whose succ and income are
     * sums of the rows before it; an empty query still yields a single total row of zeros.
     */
    private List<ExcelAliyunDaDTO> getExcelAliyunDaDTO(String name, String yesterday) {
        List<ExcelAliyunDaDTO> dayBills = MonthPlanDao.getAliyunProfitSend(yesterday, yesterday,name);
        BigDecimal succNum = dayBills.stream().map(t -> t.getSucc()).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal income = dayBills.stream().map(t -> t.getIncome()).reduce(BigDecimal.ZERO, BigDecimal::add);

        ExcelAliyunDaDTO excelBillDTOSum = new ExcelAliyunDaDTO();
        excelBillDTOSum.setSpid("");
        excelBillDTOSum.setSpName("合计");
        excelBillDTOSum.setSucc(succNum);
        excelBillDTOSum.setIncome(income);
        dayBills.add(excelBillDTOSum);
        return dayBills;
    }

    /**
     * Parses a yyyy-MM-dd string, sets the day of month to 1 and formats it back the same way;
     * returns null after logging when parsing fails.
     */
    public String getFirstDayofMonth(String datestr){
        try {
            SimpleDateFormat   sdf   =   new   SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(datestr);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.set(Calendar.DAY_OF_MONTH, 1);//设置为1号，当前日期既为本月第一天
            String firstDay = sdf.format(calendar.getTime());
            return firstDay;
        } catch (ParseException e) {
            LOGGER.error("SmsMonthlyPlanSync|getFirstDayofMonth|获取当月第一天时间失败！", e);
        }
        return null;
    }

    /**
     * Calendar.add rolls across month and year edges, so the first of January yields the last day
     * of the previous December; returns null after logging on unparsable input.
     */
    public String getYesterday(String datestr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date date = sdf.parse(datestr);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DATE, -1);// 前一天
            String firstDay = sdf.format(calendar.getTime());
            return firstDay;
        } catch (ParseException e) {
            LOGGER.error("SmsMonthlyPlanSync|getYesterday|获取前一天时间失败！", e);
        }
        return null;
    }


    public static void main(String[] args) {
        // Registers the pools defined in ProxoolConf.xml before sync() issues its queries through
        // MonthPlanDao.
        DbUtil.configure();
        aliyunProfitSendSync billSync = new aliyunProfitSendSync();
        billSync.sync();
    }




}
