/*
 * Builds a one-day gross-profit bill for the configured SP ids as an Excel file and delivers it by
 * WeChat Work file push, by email, or both. sync picks the day six days before today and uses it
 * as both query bounds for MonthPlanDao.getSpProfitBill. It then writes the workbook and sends it
 * through each configured channel. Settings are static fields, read once when the class loads.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.ExcelSpBillDTO;
import cn.com.talrolor.dao.MonthPlanDao;
import cn.com.talrolor.util.AlarmUtil;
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
 * 按企业日毛利账单邮件通知企业
 *
 */
public class SpCodeProfitSendSync implements SyncInterface {

	private static final Logger LOGGER = LoggerFactory.getLogger(SpCodeProfitSendSync.class);
	private static String profit_send_spid = SystemMessage.getString("profit_send_spid", "");
	private static String content = "";
	//收件人列表，如有多个收件人用逗号相隔
	private static String toMail = SystemMessage.getString("toMail_GrossProfit_Sp");
	// 主题
	private static String title = "账单-";

	public void sync(){

		// Continues if either recipients are configured or weixinPush is exactly "1"; with
		// neither, it warns and stops before querying.
		if (!(StringUtils.isNotBlank(toMail) || "1".equals(AlarmUtil.weixinPush))) {
			LOGGER.warn("企业：{},请配置收件人！",SystemMessage.getString("system_title"));
			return;
		}
		String dateStr = StringUtil.date2Str(new Date(),"yyyy-MM-dd");
		// An offset of -6 targets the day six days ago; that single day is used as both the start
		// and the end of the query range.
		String yesterday = getYesterday(dateStr,-6);

		List<ExcelSpBillDTO> list = getExcelBillDTO(yesterday, yesterday);

		//文件名称及文件内容
		String fileName = "spSum-" + yesterday+ ".xlsx";
		//生成excel文件
		String filePath = ExcelUtils.EasyExcelDefault(fileName,list,ExcelSpBillDTO.class,yesterday);

		// This check sends on any non-blank weixinPush value, while the guard above only treats
		// "1" as a reason to run.
		if (StringUtils.isNotBlank(AlarmUtil.weixinPush)){
			AlarmUtil.sendWXWorkMessageFile(filePath,"file");
		}
		if (StringUtils.isNotBlank(toMail)){
			MailUtils baseMail = new MailUtils();
			baseMail.sendEmailByProperties(toMail, "", title + yesterday, content, "file", filePath);
		}
	}

	/**
	 * With a blank SP id setting, it returns an empty list and an empty workbook is still sent.
	 */
	private List<ExcelSpBillDTO> getExcelBillDTO(String FirstDay, String yesterday) {

		if (StringUtils.isBlank(profit_send_spid)) {
			return new ArrayList<>();
		}

		List<String> spNameList = Arrays.asList(profit_send_spid.split(","));


		List<ExcelSpBillDTO> excelBillDTOS = MonthPlanDao.getSpProfitBill(FirstDay, yesterday,spNameList);

		return excelBillDTOS;
	}

	/**
	 * Shifts a yyyy-MM-dd date by amount days with Calendar; it returns null when the input cannot
	 * be parsed, and that null would then name the file.
	 */
	public String getYesterday(String datestr, int amount){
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

	public static void main(String[] args) {
		DbUtil.configure();
		SpCodeProfitSendSync billSync = new SpCodeProfitSendSync();
		billSync.sync();
	}
}
