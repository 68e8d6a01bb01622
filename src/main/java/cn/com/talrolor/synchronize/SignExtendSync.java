/*
 * Exports sign extension details for each channel listed in the extend_export_channel system
 * config. Each export is an xlsx file, which is then zipped and recorded. By default the window
 * runs from yesterday to today at the fixed time in the extendTime pattern. Passing "today"
 * switches it to the current calendar day. Each channel is queried with
 * SignExtendDAO.getSignExtendDay. Non-empty results go through ExcelUtils, then ZipUtil, then
 * insertExcel.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.SignExtend;
import cn.com.talrolor.dao.AuditTaskAlarmDAO;
import cn.com.talrolor.dao.SignExtendDAO;
import cn.com.talrolor.util.ExcelUtils;
import cn.com.talrolor.util.SystemMessage;
import cn.com.talrolor.util.ZipUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description -- 签名扩展明细备份
 */
public class SignExtendSync {
	private static Logger log = LoggerFactory.getLogger(SignExtendSync.class);

	public static String excelFilePath = SystemMessage.getString("excelFilePath", "/data/excel/");

	/**
	 * Digits and colons are not pattern letters in SimpleDateFormat, so "09:00:00" is printed
	 * as-is and only the date part changes.
	 */
	public static String time = SystemMessage.getString("extendTime", "yyyy-MM-dd 09:00:00");

	public static void main(String[] args) {
		// Prints yesterday's window start, which shows the output of the configured pattern.
		SimpleDateFormat formatter = new SimpleDateFormat(time);
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DATE, -1);
		String start = formatter.format(cal.getTime());
		System.out.println(start);
	}

	public void sync(String today) {
		try {
			String extend_export_channel = AuditTaskAlarmDAO.getSystemConfig("extend_export_channel");
			// A blank or missing config exports nothing.
			if (StringUtils.isNotBlank(extend_export_channel)) {
				// Entries are split on commas without trimming, so spaces stay part of the channel
				// id.
				String[] extend_export_channels = extend_export_channel.split(",");
				SignExtendDAO sed = new SignExtendDAO();
				SimpleDateFormat formatter = new SimpleDateFormat(time);
				Date date = new Date();
				String end = formatter.format(date);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				cal.add(Calendar.DATE, -1); // 上一天
				String start = formatter.format(cal.getTime());
				// "today" gives 00:00:00 to 23:59:59 of the current date in place of the
				// day-to-day window.
				if (null != today && "today".equals(today)) {
					// 今天
					SimpleDateFormat f1 = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
					start = f1.format(date);
					SimpleDateFormat f2 = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
					end = f2.format(date);
				}

				for (int i = 0; i < extend_export_channels.length; i++) {
					// The index is followed directly by the millisecond time: index 1 gives
					// "exportSignDetail_1" plus the milliseconds plus ".xlsx". The zip name reads
					// the clock in a separate call.
					String filename = "exportSignDetail_" + i + System.currentTimeMillis() + ".xlsx";
					String zipfilename = "exportSignDetails_" + i + System.currentTimeMillis() + ".zip";
					String channelid = extend_export_channels[i];
					List<SignExtend> list = SignExtendDAO.getSignExtendDay(channelid, start, end);
					if (list != null && list.size() > 0) {
						int count = list.size();
						log.info(channelid + ",自动导出签名扩展行数：" + count);
						String filePath = ExcelUtils.EasyExcelDefault(filename, list, SignExtend.class, "sheet1");
						// The returned size string is stored along with the row count, channel and
						// window.
						String file_size = ZipUtil.zip(filePath, zipfilename);
						sed.insertExcel(zipfilename, count, file_size, channelid, start, end);
					} else {
						log.info(channelid + ",没有未报备的接入号");
					}
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		}
	}
}
