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
			String pushBillType = SystemMessage.getString("push_bill_type", "0");
			log.info("开始执行日成本账单生成任务，日期：" + dateStr);

			// Same queries as PushDateCostSync for one day: "1" splits by sub-ability.
			BillInfoDAO billInfoDAO = new BillInfoDAO();
			SmsSpProvinceSummary queryParam = new SmsSpProvinceSummary();
			queryParam.setMonth(dateStr);
			List<SmsSpProvinceSummary> summaries = "1".equals(pushBillType)
					? billInfoDAO.channelDayBillListNew(queryParam) : billInfoDAO.channelDayBillListNewAll(queryParam);

			List<String> lines = new ArrayList<>();
			for (SmsSpProvinceSummary summary : summaries) {
				PushDailyBill bill = new PushDailyBill();
				bill.setCreateTime(dateStr);
				bill.setSupplier_name(summary.getSupplierName());
				bill.setFullName(summary.getFullName());
				bill.setSpId(summary.getSpId());
				bill.setChannel_name(summary.getChannelName());
				Integer billType = summary.getBill_type();
				bill.setBillingCycleType(billType == null ? "未选择" : billType == 1 ? "原子能力账期" : billType == 2 ? "自然月账期" : "未选择");
				bill.setCount(summary.getArrive_succ());
				bill.setPrice(summary.getSp_price());
				bill.setAmount(summary.getIncome());
				bill.setLoginname(StringUtils.isBlank(summary.getLoginname()) ? "0" : summary.getLoginname());
				lines.add(String.join(",",
						PushDailyBillSync.escapeCsvField(bill.getCreateTime()),
						PushDailyBillSync.escapeCsvField(bill.getFullName()),
						PushDailyBillSync.escapeCsvField(String.valueOf(bill.getSpId())),
						PushDailyBillSync.escapeCsvField(bill.getSupplier_name()),
						PushDailyBillSync.escapeCsvField(bill.getChannel_name()),
						PushDailyBillSync.escapeCsvField(bill.getLoginname()),
						PushDailyBillSync.escapeCsvField(bill.getBillingCycleType()),
						PushDailyBillSync.escapeCsvField(bill.getCount() != null ? bill.getCount().toString() : ""),
						PushDailyBillSync.escapeCsvField(bill.getPrice() != null ? bill.getPrice().toString() : ""),
						PushDailyBillSync.escapeCsvField(bill.getAmount() != null ? bill.getAmount().toString() : "")));
			}

			if (lines.isEmpty()) {
				log.info("日期 " + dateStr + " 没有账单数据，不生成文件");
				return;
			}
			String csvFilePath = PushDailyBillSync.writeCsv("SMS_Accounts_payables_" + day.format(DateTimeFormatter.ofPattern("yyyyMMdd")) + ".csv",
					"日期,企业名称,发送账号ID,供应商名称,通道名称,通道账号,账期类型,结算条数,结算单价,结算金额", lines);
			log.info("日期 " + dateStr + " 的CSV文件生成成功，路径：" + csvFilePath + "，行数：" + lines.size());
		} catch (Exception e) {
			log.error("执行日成本账单生成任务失败:" + e.getMessage(), e);
		}
	}
}
