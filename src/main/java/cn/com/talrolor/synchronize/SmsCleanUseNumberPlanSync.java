package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.MonthPlanDao;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 同步8天以后的计划使用批次号: after the 8th of the month, resets the used plan batch number
 * (use_num) of every sms_sp_charge row that has one.
 */
public class SmsCleanUseNumberPlanSync implements SyncInterface {
	private static final Logger LOGGER = LoggerFactory.getLogger(SmsCleanUseNumberPlanSync.class);

	@Override
	public void sync() {
		//当前时间
		String today = StringUtil.date2Str(new Date(), "yyyy-MM-dd");
		// The 8th of the current month; a non-blank clean_use_number_date (yyyy-MM-dd) overrides it,
		// as monthly_plan_date does for SmsMonthlyPlanSync.
		String cleanDate = StringUtil.date2Str(new Date(), "yyyy-MM") + "-08";
		String cleanUseNumberDate = SystemMessage.getString("clean_use_number_date", null);
		if (StringUtils.isNotBlank(cleanUseNumberDate)) {
			cleanDate = cleanUseNumberDate.trim();
		}
		// Both are yyyy-MM-dd, so the text order is the date order.
		if (today.compareTo(cleanDate) > 0) {
			List<Map<String, Object>> smsChargeList = MonthPlanDao.getSmsChargeList();
			LOGGER.info("SmsCleanUseNumberPlanSync|sync|清理使用批次号,包月用户数量:{}！", smsChargeList.size());
			int count = 0;
			for (Map<String, Object> smsCharge : smsChargeList) {
				Long useNum = (Long) smsCharge.get("use_num");
				// Rows whose use_num is already 0 need no update.
				if (useNum == null || useNum.longValue() == 0) {
					continue;
				}
				MonthPlanDao.updateSmsChargeByUseNum((String) smsCharge.get("spId"), (Long) smsCharge.get("id"));
				count++;
			}
			LOGGER.info("SmsCleanUseNumberPlanSync|sync|清理使用批次号结束,清理数量:{}", count);
		} else {
			LOGGER.info("SmsCleanUseNumberPlanSync|sync|未到清理日期！today:{},cleanDate:{}", today, cleanDate);
		}
	}

}
