/*
 * Migrates one week of per-client bill rows into sms_client_bill_info under a label made of a
 * month and a week number. sync starts from today's date or the week_bill_date_monday override and
 * asks getWeeks which week of the month the previous week was. It then takes the range start from
 * getFirstDayofNextMonth or getFirstDayofNextWeek, and the range end as the start of the run
 * date's own week. The NATURAL_WEEK switch makes every date helper use Monday-start weeks (0) or
 * Saturday-start weeks (any other value). A run stops early when bills under that label already
 * exist, so repeated runs for the same week insert nothing more.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.MonthPlanDao;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户周账单迁移
 *
 */
public class WeekClientBillTransferSync implements SyncInterface {
	
	private static Logger LOGGER = LoggerFactory.getLogger(WeekClientBillTransferSync.class);

	/**
	 * Read once when the class loads, defaulting to 0; all three date helpers branch on it.
	 */
	private static Integer NATURAL_WEEK = SystemMessage.getInteger("natural_week", 0);
	
	@Override
	public void sync() {
		// A yyyy-MM-dd value here replaces the current date, so the run can be aimed at a chosen
		// week.
		String monthlyPlanDate = SystemMessage.getString("week_bill_date_monday",null);
		
		String date2Str = StringUtil.date2Str(new Date(),"yyyy-MM-dd");
		
		if (StringUtils.isNotBlank(monthlyPlanDate)) {
			date2Str  = monthlyPlanDate;
		}
		
		Integer weeks = this.getWeeks(date2Str);
		
		String firstDayWeek = "";
		
		// getWeeks returns null only when the date string fails to parse.
		if (weeks == null) {
			LOGGER.info("WeekClientBillTransferSync|sync|上月末结束该周！day:" + date2Str);
			return;
		}else if (weeks == 1) {
			firstDayWeek = this.getFirstDayofNextMonth(date2Str,0);
		}else {
			firstDayWeek = this.getFirstDayofNextWeek(date2Str,-1);
		}
		
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
		
		String lastMonth = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
			
			// Example: with weeks equal to 3 the label is the yyyy-MM of firstDayWeek followed by
			// "_3"; this one label is both the duplicate-check key and the value stored in the
			// month column.
			lastMonth = sdf.format(sdf1.parse(firstDayWeek)) +"_" + weeks;
		} catch (ParseException e) {
			LOGGER.error("Invalid date:", e);
		}
		
		LOGGER.info("WeekClientBillTransferSync|sync|迁移月份第几周！day:" + lastMonth);
		
		
		// End of the range: the first day (Monday, or Saturday for natural weeks) of the run
		// date's own week; whether it is inclusive is decided by getWeekClientBills.
		String startDay = this.getFirstDayofNextWeek(date2Str,0);
		
		LOGGER.info("WeekClientBillTransferSync|sync|迁移时间！startDay:{}_{}", firstDayWeek,startDay);
		
		// Any existing bill under the same label ends the run, which guards against migrating a
		// week twice.
		Integer count = MonthPlanDao.getBillCount(lastMonth);
		if (count != null && count > 0) {
			LOGGER.info("WeekClientBillTransferSync|sync|该月份已迁移新账单！day:" + lastMonth);
			return;
		}

		List<Map<String, Object>> smsChargeList = MonthPlanDao.getWeekClientBills(lastMonth,firstDayWeek,startDay);

		String finalLastMonth = lastMonth;
		// Each row holds 14 values in exactly the column order of the INSERT below: full_name goes
		// to company_name and stat_time to adjust_date, so reordering either side misaligns the
		// stored data.
		List<List<Object>> lists = smsChargeList.stream().map(t -> {
			List<Object> param = new ArrayList<>(32);
			param.add(t.get("spid"));
			param.add(t.get("sp_name"));
			param.add(t.get("full_name"));
			param.add(finalLastMonth);
			param.add(t.get("stat_time"));
			param.add(t.get("is_api_billing"));
			param.add(t.get("submit_succ"));
			param.add(t.get("submit_fail"));
			param.add(t.get("arrive_succ"));
			param.add(t.get("arrive_fail"));
			param.add(t.get("sp_price"));
			param.add(t.get("income"));
			param.add(t.get("today_arrive_succ"));
			param.add(t.get("today_arrive_fail"));
			return param;
		}).collect(Collectors.toList());

		String sql = "INSERT INTO `sms_client_bill_info` (`spid`, `sp_name`,`company_name`, `month`, `adjust_date`, `is_api_billing`, `submit_succ`, `submit_fail`, `arrive_succ`, `arrive_fail`, `sp_price`, `income`,`today_arrive_succ`, `today_arrive_fail`) VALUES";
		MonthPlanDao.batchInsertIs(lists, sql);


	}

	/**
	 * 获取上一周所在的本月第几周
	 * @param datestr
	 * @return
	 */
	public static Integer getWeeks(String datestr) {
	    try {
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	        Date date = sdf.parse(datestr);

	        Calendar calendar = Calendar.getInstance();  // 获得一个日历
	        calendar.setTime(date);  // 设置当前时间,月份是从0月开始计算
	        // Steps back seven days, then moves to the last day of that week (Sunday, or Friday
	        // for Saturday-start weeks) and returns that day's WEEK_OF_MONTH, counted with the new
	        // first day and the locale's minimal days in the first week. Example: a Wednesday run
	        // looks at the previous Wednesday and moves to its Sunday; if that Sunday falls in the
	        // next month, the result is 1.
	        calendar.add(Calendar.WEEK_OF_MONTH, -1);//周减1
	        if (NATURAL_WEEK == 0) {
				calendar.setFirstDayOfWeek(Calendar.MONDAY);
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);//中国周以星期一为一星期的开始，取该周星期天
			} else {
				calendar.setFirstDayOfWeek(Calendar.SATURDAY);
				calendar.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);//自然周以星期六为一星期的开始，取该周星期五
			}
	        return calendar.get(Calendar.WEEK_OF_MONTH);
	    } catch (ParseException e) {
	    	LOGGER.error("ClientBillTransferSync|getFirstDayofNextMonth|获取本月第几周失败！", e);
	    }
	    return null;
	}
	
	/**
	 * Shifts the date by amount weeks and returns the first day of that week (Monday, or Saturday
	 * for natural weeks) as yyyy-MM-dd. sync passes -1 for the previous week and 0 for the current
	 * one. Returns null when the input fails to parse.
	 */
	public static String getFirstDayofNextWeek(String datestr, int amount) {
	    try {
	        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
	        Date date = sdf1.parse(datestr);

	        Calendar calendarWeek = Calendar.getInstance();  // 获得一个日历
	        calendarWeek.setTime(date);  // 设置当前时间,月份是从0月开始计算
	        calendarWeek.add(Calendar.WEEK_OF_MONTH, amount);
	        if (NATURAL_WEEK == 0) {
	        	calendarWeek.setFirstDayOfWeek(Calendar.MONDAY);
	        	calendarWeek.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);//中国周取该周星期一
	        } else {
	        	calendarWeek.setFirstDayOfWeek(Calendar.SATURDAY);
			 	calendarWeek.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY);//自然周取该周星期六
	        }
	        return sdf1.format(calendarWeek.getTime());

	    } catch (ParseException e) {
	    	LOGGER.error("ClientBillTransferSync|getFirstDayofNextMonth|获取上周时间失败！", e);
	    }
	    return null;
	}

	/**
	 * 获取偏移amount个月后的当月第一天
	 * @param datestr
	 * @param amount
	 * @return
	 */
	public static String getFirstDayofNextMonth(String datestr,int amount) {
	    try {
	        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
	        Date date = sdf1.parse(datestr);

	        Calendar calendar = Calendar.getInstance();  // 获得一个日历
	        calendar.setTime(date);  // 设置当前时间,月份是从0月开始计算
	        // The month shift happens before the day is pinned to 1, so an amount of 0 gives the
	        // first of the same month.
	        calendar.add(Calendar.MONTH, amount);//月份偏移amount
	        calendar.set(Calendar.DAY_OF_MONTH, 1);//该月第一天

	        return sdf1.format(calendar.getTime());

	    } catch (ParseException e) {
	    	LOGGER.error("ClientBillTransferSync|getFirstDayofNextMonth|获取上月时间失败！", e);
	    }
	    return null;
	}
	
	public static void main(String[] args) {
		// Standalone entry point: DbUtil is set up before sync issues its DAO queries.
		DbUtil.configure();

		WeekClientBillTransferSync smsMonthlyPlanSync = new WeekClientBillTransferSync();

		smsMonthlyPlanSync.sync();

	}

}
