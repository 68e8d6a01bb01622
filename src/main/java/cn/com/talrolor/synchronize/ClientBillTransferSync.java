/*
 * Rebuilds one month's client and channel bill rows: `sync` picks the month, derives that month's
 * first day and the next month's first day, deletes the month's existing client and channel
 * counts, then reads both bill sets through `MonthPlanDao` and batch-inserts them into
 * `sms_client_bill_info` and `sms_channel_bill_info`. The two static helpers do all of the month
 * arithmetic on "yyyy-MM" strings. Either helper returns null on a parse failure, which stops
 * `sync` before anything is deleted. `main` configures `DbUtil` first, because `sync` relies on
 * the DAO.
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

public class ClientBillTransferSync implements SyncInterface {

    private static Logger LOGGER = LoggerFactory.getLogger(ClientBillTransferSync.class);

    @Override
    public void sync() {
        // A non-blank configured `client_bill_date` replaces the computed default of the month
        // before the current one.
        String monthlyPlanDate = SystemMessage.getString("client_bill_date", null);
        String lastMonth = getNextMonth((StringUtil.date2Str(new Date(),"yyyy-MM")));
        if(StringUtils.isNotBlank(monthlyPlanDate)){
            lastMonth = monthlyPlanDate;
        }
        LOGGER.info("ClientBillTransferSync|sync|迁移月份！day:"+lastMonth);
        // With amount 0 and then 1, a month such as Y-02 yields Y-02-01 and Y-03-01; these serve
        // as the month's date bounds for both bill queries.
        String firstDay = getFirstDayofNextMonth(lastMonth,0);
        String firstDayNextMonth = getFirstDayofNextMonth(lastMonth,1);
        LOGGER.info("ClientBillTransferSync|sync|迁移月份！startDay:{}-{}",firstDay,firstDayNextMonth);
        // Either bound is null when the month string fails to parse as "yyyy-MM". Returning here
        // leaves the stored counts untouched.
        if (firstDay == null || firstDayNextMonth == null) {
            LOGGER.error("ClientBillTransferSync|sync|迁移月份格式错误，跳过迁移！day:" + lastMonth);
            return;
        }
        // Both deletes run before any insert and use the same month string that is written into
        // each new row's month column.
        MonthPlanDao.delChannelBillCount(lastMonth);
        MonthPlanDao.delClientBillCount(lastMonth);

        List<Map<String, Object>> smsChargeList = MonthPlanDao.
                getClientBills(lastMonth, firstDay, firstDayNextMonth);
        // The lambdas need an effectively final copy, because `lastMonth` may be reassigned above.
        String finalLastMonth = lastMonth;
        List<List<Object>> lists = smsChargeList.stream().map(t -> {
            // The values are added in the exact order of the 14 columns in the insert below; for
            // example, `full_name` fills `company_name` and `stat_time` fills `adjust_date`.
            // Reordering either side shifts the data into the wrong columns.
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
        // The statement stops at VALUES; the row lists are passed alongside it to the DAO.
        MonthPlanDao.batchInsertIs(lists, "INSERT INTO `sms_client_bill_info` (`spid`, `sp_name`," +
                "`company_name`, `month`, `adjust_date`, `is_api_billing`, `submit_succ`, `submit_fail`, " +
                "`arrive_succ`, `arrive_fail`, `sp_price`, `income`,`today_arrive_succ`, `today_arrive_fail`) VALUES");


        // Unlike the client query, this one takes only the date bounds, not the month string.
        List<Map<String, Object>> channelBills = MonthPlanDao.getChannelBills(firstDay, firstDayNextMonth);
        List<List<Object>> channels = channelBills.stream().map(t -> {
            // There are 13 values here matching 13 columns; this table has no `is_api_billing`
            // column.
            List<Object> param = new ArrayList<>(32);
            param.add(t.get("channelid"));
            param.add(t.get("channel_name"));
            param.add(t.get("supplier_name"));
            param.add(finalLastMonth);
            param.add(t.get("stat_time"));
            param.add(t.get("submit_succ"));
            param.add(t.get("submit_fail"));
            param.add(t.get("arrive_succ"));
            param.add(t.get("arrive_fail"));
            param.add(t.get("channel_price"));
            param.add(t.get("income"));
            param.add(t.get("today_arrive_succ"));
            param.add(t.get("today_arrive_fail"));
            return param;
        }).collect(Collectors.toList());
        MonthPlanDao.batchInsertIs(channels, "INSERT INTO `sms_channel_bill_info` (`channelid`, `channel_name`," +
                "`supplier_name`, `month`, `adjust_date`, `submit_succ`, `submit_fail`, `arrive_succ`, `arrive_fail`," +
                " `channel_price`, `income`,`today_arrive_succ`, `today_arrive_fail`) VALUES");
    }

    /**
     * 获取上月的时间
     */
    public static String getNextMonth(String datestr) {

        // Returns the month before the input. For Y-03 it gives Y-02, and for Y-01 Calendar rolls
        // back to December of the previous year. It returns null when parsing fails.
        Date date;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
            date = sdf.parse(datestr);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Subtracting on a Calendar, rather than on the month number, handles the year
            // boundary.
            calendar.add(Calendar.MONTH, -1);
            return sdf.format(calendar.getTime());
        } catch (ParseException e) {
            LOGGER.error("ClientBillTransferSync|getFirstDayofNextMonth|获取上月时间失败！", e);
        }
        return null;
    }

    /**
     * 返回指定月份加上 amount 个月后那个月的第一天
     */
    public static String getFirstDayofNextMonth(String datestr, int amount) {
        Date date;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM");
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd");
            date = sdf.parse(datestr);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.MONTH, amount);
            // Pins the day to 1 after the shift, so the result always names a month's first day.
            calendar.set(Calendar.DATE,1);
            return sdf1.format(calendar.getTime());
        } catch (ParseException e) {
            LOGGER.error("ClientBillTransferSync|getFirstDayofNextMonth|获取上月时间失败！", e);
        }
        return null;
    }

    /**
     * Runs one sync by hand; the database must be configured before the DAO calls in `sync`.
     */
    public static void main(String[] args) {
        DbUtil.configure();
        ClientBillTransferSync smsMonthlyPlanSync = new ClientBillTransferSync();
        smsMonthlyPlanSync.sync();
    }
}
