/*
 * Builds one day's receivables rows and writes them as a CSV through a PushDateBillSync instance.
 * It first reads the main-account summaries for the day and collects their sp prices, then reads
 * the sub-account counts for those sps. A main account billed on the main account becomes one row;
 * one billed per sub-account becomes one row for each sub-account that has sends. The type texts
 * and the file itself come from the twin, so both jobs write the same format.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.PushDailyBill;
import cn.com.talrolor.bo.SmsSpProvinceSummary;
import cn.com.talrolor.bo.SubAccountTaskInfo;
import cn.com.talrolor.dao.BillInfoDAO;
import cn.com.talrolor.dao.SpInfoDAO;
import cn.com.talrolor.util.SystemMessage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * One-day twin of PushDateBillSync: writes the same receivables CSV for a single day, yesterday unless
 * push_bill_date (yyyy-MM-dd) is set.
 */
public class PushDailyBillSync implements SyncInterface {

	private static Logger log = Logger.getLogger(PushDailyBillSync.class);
	/** Writes the file and gives the row texts, as for a date range. */
	private final PushDateBillSync twin = new PushDateBillSync();

	@Override
	public void sync() {
		try {
			// reportDay throws on a malformed setting; the outer catch logs the error and no file
			// is written.
			LocalDate day = reportDay("push_bill_date");
			String dateStr = day.format(DateTimeFormatter.ISO_LOCAL_DATE);
			String pushBillType = SystemMessage.getString("push_bill_type", "0");
			log.info("开始执行日账单生成任务，日期：" + dateStr);
			BillInfoDAO billInfoDAO = new BillInfoDAO();
			SpInfoDAO spInfoDAO = new SpInfoDAO();

			// Same queries as PushDateBillSync for one day: "1" selects the ByDay variants.
			SmsSpProvinceSummary query = new SmsSpProvinceSummary();
			query.setMonth(dateStr);
			query.setIs_day("1");
			// A push_bill_type of "1" uses the query without All; any other value, including the
			// default "0", uses the All variant. The sub-account query below makes the same
			// choice.
			List<SmsSpProvinceSummary> mainAccounts = "1".equals(pushBillType)
					? billInfoDAO.clientBillListByDay(query) : billInfoDAO.clientBillListByDayAll(query);

			// The map is keyed by spId, so if an sp appears in several summaries the last price
			// read wins. Its keys also form the sp list for the sub-account query.
			Map<Integer, BigDecimal> priceMap = new HashMap<Integer, BigDecimal>();
			for (SmsSpProvinceSummary summary : mainAccounts) {
				priceMap.put(summary.getSpId(), summary.getSp_price());
			}
			SubAccountTaskInfo subQuery = new SubAccountTaskInfo();
			subQuery.setSpIds(new ArrayList<>(priceMap.keySet()));
			subQuery.setIs_day("1");
			subQuery.setCreateTime(dateStr);
			List<SubAccountTaskInfo> subAccounts = "1".equals(pushBillType)
					? spInfoDAO.querySpSubAcctCountNewByDay(subQuery) : spInfoDAO.querySpSubAcctCountNewByDayAll(subQuery);
			Map<Integer, List<SubAccountTaskInfo>> subAccountMap = new HashMap<>();
			for (SubAccountTaskInfo sub : subAccounts) {
				subAccountMap.computeIfAbsent(sub.getSp_id(), k -> new ArrayList<>()).add(sub);
			}
			log.info("共查询到" + mainAccounts.size() + "个主账号数据，开始处理...");

			List<PushDailyBill> bills = new ArrayList<>();
			for (SmsSpProvinceSummary main : mainAccounts) {
				Integer spId = main.getSpId();
				String billingMode = main.getSubAccountBillingMode();
				if ("0".equals(billingMode)) { // 主账号计费
					// A null or non-positive arrive_succ skips the account, so rows with no
					// delivered messages never reach the file.
					if (main.getArrive_succ() == null || main.getArrive_succ().longValue() <= 0) {
						continue;
					}
					PushDailyBill bill = newBill(dateStr, main, billingMode);
					bill.setCustomerName(main.getCompanyName());
					bill.setSpName(main.getSpName());
					bill.setSubAccountId(main.getSubSpId());
					bill.setCount(main.getArrive_succ());
					bill.setPrice(main.getSp_price());
					// Here the amount is the summary's income, not count times price as in the
					// sub-account branch.
					bill.setAmount(main.getIncome());
					bills.add(bill);
				} else if ("1".equals(billingMode)) { // 子账号计费
					// Because getOrDefault returns an empty list, an sp billed per sub-account but
					// with no sub rows adds nothing.
					for (SubAccountTaskInfo sub : subAccountMap.getOrDefault(spId, new ArrayList<>())) {
						int arriveSucc = sub.getArrive_succ();
						if (arriveSucc <= 0) {
							continue;
						}
						PushDailyBill bill = newBill(dateStr, main, billingMode);
						bill.setCustomerName(sub.getCompanyName());
						// roleId 0 is the main account itself.
						bill.setSpName(sub.getRoleId() == 0 ? main.getSpName() : sub.getSubAccountName());
						bill.setSubAccountId(sub.getRoleId() == 0 ? "0" : sub.getUsername());
						BigDecimal price = priceMap.get(spId);
						bill.setCount((long) arriveSucc);
						bill.setPrice(price);
						// The amount is count times the sp's main-account price, rounded half-up
						// to 4 places: 333 × 0.04567 = 15.20811 becomes 15.2081.
						bill.setAmount(BigDecimal.valueOf(arriveSucc).multiply(price).setScale(4, RoundingMode.HALF_UP));
						bills.add(bill);
					}
				} else {
					log.warn("主账号SPID:" + spId + "未设置计费模式，不统计数据");
				}
			}

			// A day with no rows writes no file, so an empty CSV is never produced.
			if (bills.isEmpty()) {
				log.info("日期 " + dateStr + " 没有账单数据，不生成文件");
				return;
			}
			// The day is passed to the twin's writer as a compact yyyyMMdd stamp, and the writer
			// returns the path of the file it wrote.
			String csvFilePath = twin.generateCsvFile(bills, day.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
			log.info("CSV文件生成成功，路径：" + csvFilePath + "，行数：" + bills.size());
		} catch (Exception e) {
			log.error("执行日账单生成任务失败:" + e.getMessage(), e);
		}
	}

	/**
	 * The fields every row takes from its main account, as texts of the twin.
	 */
	private PushDailyBill newBill(String dateStr, SmsSpProvinceSummary main, String billingMode) {
		PushDailyBill bill = new PushDailyBill();
		bill.setCreateTime(dateStr);
		bill.setSpId(main.getSpId());
		bill.setSmsType(twin.getSmsAcctTypeText(main.getSms_acct_type()));
		bill.setAccountProperty(twin.getAccountTypeText(main.getAcct_type()));
		bill.setIsBilling(twin.getIsBillingText(main.getTest_billing()));
		bill.setBillingCycleType(twin.getBillingCycleText(main.getBilling_type()));
		bill.setIsSelfUse(twin.getSelfUseFlagText(main.getSelfUseFlag()));
		bill.setSubAccountBillingMode(twin.getSubAccountBillingModeText(billingMode));
		return bill;
	}

	/**
	 * The day to report: the settings key (yyyy-MM-dd) when set, otherwise yesterday.
	 */
	static LocalDate reportDay(String key) {
		// With a null default, an absent key reads as null and falls through to yesterday.
		String date = SystemMessage.getString(key, null);
		if (StringUtils.isNotBlank(date)) {
			// Surrounding spaces are trimmed first; any format other than yyyy-MM-dd throws.
			return LocalDate.parse(date.trim(), DateTimeFormatter.ISO_LOCAL_DATE);
		}
		// Yesterday is computed in the JVM's default time zone.
		return LocalDate.now().minusDays(1);
	}
}
