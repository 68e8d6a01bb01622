/*
 * Emails last month's gross-profit bill for the configured SP ids as an Excel attachment. sync
 * takes the current month, steps back one month with getNextMonth, and gets that month's first day
 * and the next month's first day from getFirstDayofNextMonth. It queries MonthPlanDao with those
 * two bounds and writes the rows to an xlsx file through ExcelUtils. It then sends the file to the
 * configured recipients. Recipients, SP ids, subject and body are static fields, read from
 * SystemMessage once when the class loads.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.ExcelSpBillDTO;
import cn.com.talrolor.dao.MonthPlanDao;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.ExcelUtils;
import cn.com.talrolor.util.MailUtils;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 企业上月毛利账单邮件通知企业
 *
 */
public class SpCodeMonthProfitSendSync implements SyncInterface {

	private static final Logger LOGGER = LoggerFactory.getLogger(SpCodeMonthProfitSendSync.class);
	/**
	 * Comma-separated SP ids; when blank, the bill is still generated and mailed but has no rows.
	 */
	private static String profit_send_spid = SystemMessage.getString("profit_send_spid", "");
	private static String content = "";
	//收件人列表，如有多个收件人用逗号相隔
	private static String toMail = SystemMessage.getString("toMail_GrossProfit_Sp");
	// 主题
	private static String title = "账单-";

	/**
	 * Runs only when recipients are configured; otherwise it just logs a warning naming the system
	 * title.
	 */
	public void sync(){

		if (StringUtils.isNotBlank(toMail)) {

			// Despite its name, getNextMonth subtracts a month, so a run in March yields
			// February's yyyy-MM string and a January run yields December of the year before.
			String lastMonth = getNextMonth(StringUtil.date2Str(new Date(),"yyyy-MM"));

            // Amount 0 pins the first day of last month; amount 1 gives the first day of the
            // current month, which is the second bound for the query.
            String firstDay = getFirstDayofNextMonth(lastMonth,0);
            String firstDayNextMonth = getFirstDayofNextMonth(lastMonth,1);


			// The month string also becomes the file name suffix, the sheet argument and the mail
			// subject suffix, so all three always name the same month.
			List<ExcelSpBillDTO> list = getExcelBillDTO(firstDay, firstDayNextMonth);

			//文件名称及文件内容
			String fileName = "spSum-" + lastMonth+ ".xlsx";
			//生成excel文件
			String filePath = ExcelUtils.EasyExcelDefault(fileName,list,ExcelSpBillDTO.class,lastMonth);

			MailUtils baseMail = new MailUtils();

			// The recipient string is passed through unchanged and may list several addresses
			// separated by commas; "file" with filePath attaches the generated workbook.
			baseMail.sendEmailByProperties(toMail, "", title + lastMonth, content, "file", filePath);

		} else {
			LOGGER.warn("企业：{},请配置收件人！",SystemMessage.getString("system_title"));
		}

	}

	/**
	 * The second parameter receives the first day of the following month, not a single day; both
	 * bounds go to the DAO unchanged.
	 */
	private List<ExcelSpBillDTO> getExcelBillDTO(String FirstDay, String yesterday) {

		if (StringUtils.isBlank(profit_send_spid)) {
			return new ArrayList<>();
		}

		// Split on commas without trimming, so spaces around ids stay part of each id.
		List<String> spNameList = Arrays.asList(profit_send_spid.split(","));


		List<ExcelSpBillDTO> excelBillDTOS = MonthPlanDao.getSpMonthProfitBill(FirstDay, yesterday,spNameList);

		return excelBillDTOS;
	}

	/**
	 * Parses a yyyy-MM-dd string, shifts it by amount days through Calendar (month and year roll
	 * over), and returns the new date in the same format, or null if parsing fails.
	 */
	public String getYesterday(String datestr,int amount){
		try {
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
			Date date= sdf.parse(datestr);
			Calendar calendar=Calendar.getInstance();
			calendar.setTime(date);
			calendar.add(Calendar.DAY_OF_MONTH, amount);
			return sdf.format(calendar.getTime());
		} catch (ParseException e) {
			LOGGER.error("SmsMonthlyPlanSync|getYesterday|获取前一天时间失败！",e);
			return null;
		}
	}

    /**
     * Parses yyyy-MM, moves back one month and formats the result again; on a parse failure it
     * logs and returns null, and sync would pass that null on.
     */
    public static String getNextMonth(String datestr){
        try {
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM");
            Date date= sdf.parse(datestr);
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.MONTH, -1);
            return sdf.format(calendar.getTime());
        } catch (ParseException e) {
            LOGGER.error("ClientBillTransferSync|getFirstDayofNextMonth|获取上月时间失败！",e);
            return null;
        }
    }

    /**
     * Moves by amount months and then sets day 1, returning yyyy-MM-dd; for example, December with
     * amount 1 gives the first of January of the next year.
     */
    public static String getFirstDayofNextMonth(String datestr,int amount){
        try {
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM");
            SimpleDateFormat sdf1=new SimpleDateFormat("yyyy-MM-dd");
            Date date= sdf.parse(datestr);
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.MONTH, amount);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            return sdf1.format(calendar.getTime());
        } catch (ParseException e) {
            LOGGER.error("ClientBillTransferSync|getFirstDayofNextMonth|获取上月时间失败！",e);
            return null;
        }
    }

	public static void main(String[] args) {
		// The database must be configured before sync, because the DAO query needs a connection.
		DbUtil.configure();
		SpCodeMonthProfitSendSync billSync = new SpCodeMonthProfitSendSync();
		billSync.sync();
	}
}
