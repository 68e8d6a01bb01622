package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.MailUtils;
import cn.com.talrolor.util.SystemMessage;

import java.io.UncheckedIOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信月报: the report workbook of the last whole month with the month before it for comparison,
 * built by TianYiWeekReportSync.createReport and mailed like the day report.
 */
public class TianYiMonthReportSync implements SyncInterface {
	private static final Logger LOGGER = LoggerFactory.getLogger(TianYiMonthReportSync.class);
	private static String toMail = SystemMessage.getString("toMail_TianYi");
	private static String title = "短信业务收入报表（月报）-";
	private static String file_path = SystemMessage.getString("excelFilePath");

	@Override
	public void sync() {
		if (StringUtils.isNotBlank(toMail)) {
			LocalDate firstDay = LocalDate.now().minusMonths(1).withDayOfMonth(1);
			LocalDate lastDay = firstDay.with(TemporalAdjusters.lastDayOfMonth());
			LocalDate lastFirstDay = firstDay.minusMonths(1);
			String month = firstDay.format(DateTimeFormatter.ofPattern("yyyy-MM"));
			String filePath = file_path + "monthSum-" + month + ".xlsx";
			try {
				TianYiWeekReportSync.createReport(filePath, "月", firstDay, lastDay, lastFirstDay,
						lastFirstDay.with(TemporalAdjusters.lastDayOfMonth()), DateTimeFormatter.ofPattern("d日"));
			} catch (UncheckedIOException exception) {
				// already logged by createReport; no mail without a complete report
				return;
			}
			MailUtils baseMail = new MailUtils();
			baseMail.sendEmailByProperties(toMail, "", title + month, "", "file", filePath);
		} else {
			LOGGER.warn("企业：{},请配置收件人！", SystemMessage.getString("system_title"));
		}
	}
}
