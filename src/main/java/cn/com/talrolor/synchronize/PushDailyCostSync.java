/*
 * Builds the cost CSV for one day. PushDailyBillSync.reportDay picks the day, BillInfoDAO returns
 * one summary row per channel for it, and each row becomes a PushDailyBill. A PushDateCostSync
 * instance labels the billing cycle and writes the file, named by the compact yyyyMMdd form of the
 * day. Every exception is caught and logged, so a failed run never reaches the caller.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.PushDailyBill;
import cn.com.talrolor.bo.SmsSpProvinceSummary;
import cn.com.talrolor.dao.BillInfoDAO;
import cn.com.talrolor.util.SystemMessage;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * One-day twin of PushDateCostSync: writes the payables CSV for a single day, yesterday unless
 * push_cost_date (yyyy-MM-dd) is set. The CSV helpers are PushDailyBillSync's.
 */
public class PushDailyCostSync implements SyncInterface {

	private static Logger log = Logger.getLogger(PushDailyCostSync.class);

	@Override
	public void sync() {
		try {
			LocalDate day = PushDailyBillSync.reportDay("push_cost_date");
			String dateStr = day.format(DateTimeFormatter.ISO_LOCAL_DATE);
			// Only the exact value "1" selects the per-sub-ability query; the default "0", and any
			// other value, selects the all-abilities query.
			String pushBillType = SystemMessage.getString("push_bill_type", "0");
			log.info("开始执行日成本账单生成任务，日期：" + dateStr);

			// Same queries as PushDateCostSync for one day: "1" splits by sub-ability.
			BillInfoDAO billInfoDAO = new BillInfoDAO();
			SmsSpProvinceSummary queryParam = new SmsSpProvinceSummary();
			// The month field carries the full yyyy-MM-dd day into both DAO queries.
			queryParam.setMonth(dateStr);
			List<SmsSpProvinceSummary> summaries = "1".equals(pushBillType)
					? billInfoDAO.channelDayBillListNew(queryParam) : billInfoDAO.channelDayBillListNewAll(queryParam);

			PushDateCostSync twin = new PushDateCostSync();
			List<PushDailyBill> bills = new ArrayList<>();
			for (SmsSpProvinceSummary summary : summaries) {
				PushDailyBill bill = new PushDailyBill();
				bill.setCreateTime(dateStr);
				bill.setSupplier_name(summary.getSupplierName());
				bill.setFullName(summary.getFullName());
				bill.setSpId(summary.getSpId());
				bill.setChannel_name(summary.getChannelName());
				bill.setBillingCycleType(twin.getBillingCycleText(summary.getBill_type()));
				bill.setCount(summary.getArrive_succ());
				bill.setPrice(summary.getSp_price());
				bill.setAmount(summary.getIncome());
				// A blank login name is written as "0", so that column is never empty in the CSV.
				bill.setLoginname(StringUtils.isBlank(summary.getLoginname()) ? "0" : summary.getLoginname());
				bills.add(bill);
			}

			// No file is written for a day without summaries, so a missing file means either no
			// data or a failure logged below.
			if (bills.isEmpty()) {
				log.info("日期 " + dateStr + " 没有账单数据，不生成文件");
				return;
			}
			// The file name uses yyyyMMdd, while each row's createTime keeps the yyyy-MM-dd form
			// set above.
			String csvFilePath = twin.generateCsvFile(bills, day.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
			log.info("日期 " + dateStr + " 的CSV文件生成成功，路径：" + csvFilePath + "，行数：" + bills.size());
		} catch (Exception e) {
			log.error("执行日成本账单生成任务失败:" + e.getMessage(), e);
		}
	}
}
