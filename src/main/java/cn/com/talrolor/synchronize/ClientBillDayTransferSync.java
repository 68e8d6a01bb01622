/*
 * Recomputes daily client and channel bill rows for the last day_transfer_day days (default 7),
 * stepping back one day per pass. Each pass calls the day delete methods and queries SMS and MMS
 * client bills plus channel bills between lastday and today. It maps each row to an ordered value
 * list and batch-inserts into sms_day_client_bill_info and sms_day_channel_bill_info.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.MonthPlanDao;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientBillDayTransferSync implements SyncInterface {
    private static Logger LOGGER = LoggerFactory.getLogger(ClientBillDayTransferSync.class);

    @Override
    public void sync() {
        LocalDate today = LocalDate.now();
        //同步日期跨度,默认补偿7天数据
        int day = SystemMessage.getInteger("day_transfer_day", 7);
        // Example: today is the 10th and day is 7; passes handle the 9th, 8th, down to the 3rd,
        // because today is moved back at the end of each pass.
        for (int i = 0; i < day; i++) {
            LocalDate lastday = today.minusDays(1);
            LOGGER.info("ClientBillDayTransferSync|sync|迁移日期！startDay:{}至{}", lastday, today);
            //删除某一天的日统计数据
            MonthPlanDao.delDayClientBillCount(lastday.toString());
            MonthPlanDao.delDayChannelBillCount(lastday.toString());
            //统计客户账单 插入sms_day_client_bill_info
            List<Map<String, Object>> smsChargeList = MonthPlanDao.getClientBills(lastday.toString(), lastday.toString(), today.toString());
            List<Map<String, Object>> mmsChargeList = MonthPlanDao.getMmsClientBills(lastday.toString(), lastday.toString(), today.toString());

            // MMS rows go in before SMS rows; a null or empty list from either query is skipped.
            List<Map<String, Object>> ChargeList = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(mmsChargeList)) {
                ChargeList.addAll(mmsChargeList);
            }
            if (CollectionUtils.isNotEmpty(smsChargeList)) {
                ChargeList.addAll(smsChargeList);
            }
            // Holds the processed day's string for the lambdas; it fills the `month` column even
            // though it is a full date.
            String finalLastMonth = lastday.toString();
            // Value order must match the 15-column list in the INSERT below: full_name fills
            // company_name, stat_time fills adjust_date, businessType fills business_type. The 32
            // is only initial capacity.
            List<List<Object>> lists = ChargeList.stream().map(t -> {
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
                param.add(t.get("businessType"));
                param.add(t.get("today_arrive_succ"));
                param.add(t.get("today_arrive_fail"));
                return param;
            }).collect(Collectors.toList());
            MonthPlanDao.batchInsertIs(lists,
                    "INSERT INTO `sms_day_client_bill_info` (`spid`, `sp_name`,`company_name`, `month`, `adjust_date`, `is_api_billing`, `submit_succ`, `submit_fail`, `arrive_succ`, `arrive_fail`, `sp_price`, `income`,`business_type`,`today_arrive_succ`, `today_arrive_fail`) VALUES");

            //统计通道账单 插入sms_day_channel_bill_info
            List<Map<String, Object>> channelBills = MonthPlanDao.getChannelBills(lastday.toString(), today.toString());
            // 13 values, in the same order as the channel INSERT column list; this list is not
            // null-checked like the client lists.
            List<List<Object>> channels = channelBills.stream().map(t -> {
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
            MonthPlanDao.batchInsertIs(channels, "INSERT INTO `sms_day_channel_bill_info` (`channelid`, `channel_name`,`supplier_name`, `month`, `adjust_date`, `submit_succ`, `submit_fail`, `arrive_succ`, `arrive_fail`, `channel_price`, `income`,`today_arrive_succ`, `today_arrive_fail`) VALUES");
            // Shifts the window one day earlier for the next pass.
            today = lastday;
        }
    }

    public static void main(String[] args) {
        DbUtil.configure();
        ClientBillDayTransferSync smsMonthlyPlanSync = new ClientBillDayTransferSync();
        smsMonthlyPlanSync.sync();
    }
}
