package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.PushDailyBill;
import cn.com.talrolor.bo.SmsSpProvinceSummary;
import cn.com.talrolor.bo.SubAccountTaskInfo;
import cn.com.talrolor.dao.BillInfoDAO;
import cn.com.talrolor.dao.SpInfoDAO;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * One-day twin of PushDateBillSync: writes the receivables CSV for a single day, yesterday unless
 * push_bill_date (yyyy-MM-dd) is set.
 */
public class PushDailyBillSync implements SyncInterface {

	private static Logger log = Logger.getLogger(PushDailyBillSync.class);
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00000");

	@Override
	public void sync() {
		try {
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
			List<SmsSpProvinceSummary> mainAccounts = "1".equals(pushBillType)
					? billInfoDAO.clientBillListByDay(query) : billInfoDAO.clientBillListByDayAll(query);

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
					if (main.getArrive_succ() == null || main.getArrive_succ().longValue() <= 0) {
						continue;
					}
					PushDailyBill bill = newBill(dateStr, main, billingMode);
					bill.setCustomerName(main.getCompanyName());
					bill.setSpName(main.getSpName());
					bill.setSubAccountId(main.getSubSpId());
					bill.setCount(main.getArrive_succ());
					bill.setPrice(main.getSp_price());
					bill.setAmount(main.getIncome());
					bills.add(bill);
				} else if ("1".equals(billingMode)) { // 子账号计费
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
						bill.setAmount(BigDecimal.valueOf(arriveSucc).multiply(price).setScale(4, RoundingMode.HALF_UP));
						bills.add(bill);
					}
				} else {
					log.warn("主账号SPID:" + spId + "未设置计费模式，不统计数据");
				}
			}

			if (bills.isEmpty()) {
				log.info("日期 " + dateStr + " 没有账单数据，不生成文件");
				return;
			}
			List<String> lines = new ArrayList<>();
			for (PushDailyBill bill : bills) {
				lines.add(String.join(",",
						escapeCsvField(bill.getCreateTime()),
						escapeCsvField(bill.getCustomerName()),
						escapeCsvField(bill.getSpName()),
						escapeCsvField(bill.getSpId() != null ? bill.getSpId().toString() : ""),
						escapeCsvField(bill.getSubAccountId()),
						escapeCsvField(bill.getSubAccountBillingMode()),
						escapeCsvField(bill.getSmsType()),
						escapeCsvField(bill.getAccountProperty()),
						escapeCsvField(bill.getIsBilling()),
						escapeCsvField(bill.getIsSelfUse()),
						escapeCsvField(bill.getBillingCycleType()),
						escapeCsvField(bill.getCount() != null ? String.valueOf(bill.getCount()) : ""),
						escapeCsvField(bill.getPrice() != null ? DECIMAL_FORMAT.format(bill.getPrice()) : ""),
						escapeCsvField(bill.getAmount() != null ? DECIMAL_FORMAT.format(bill.getAmount()) : "")));
			}
			String csvFilePath = writeCsv("SMS_Accounts_receivables_" + day.format(DateTimeFormatter.ofPattern("yyyyMMdd")) + ".csv",
					"日期,客户名称,账号名称,账号ID,子账号ID,计费账号类型,短信类型,账号属性,是否计费,是否自用,账期类型,结算条数,结算单价,结算金额", lines);
			log.info("CSV文件生成成功，路径：" + csvFilePath + "，行数：" + lines.size());
		} catch (Exception e) {
			log.error("执行日账单生成任务失败:" + e.getMessage(), e);
		}
	}

	/**
	 * The fields every row takes from its main account.
	 */
	private PushDailyBill newBill(String dateStr, SmsSpProvinceSummary main, String billingMode) {
		PushDailyBill bill = new PushDailyBill();
		bill.setCreateTime(dateStr);
		bill.setSpId(main.getSpId());
		bill.setSmsType(text(main.getSms_acct_type(), "1", "行业短信", "2", "营销短信", "3", "验证码"));
		bill.setAccountProperty(StringUtils.isBlank(main.getAcct_type()) ? "未选择" : "1".equals(main.getAcct_type().trim()) ? "生产" : "测试");
		bill.setIsBilling(StringUtils.isBlank(main.getTest_billing()) ? "未选择" : "1".equals(main.getTest_billing().trim()) ? "计费" : "免费");
		bill.setBillingCycleType(text(main.getBilling_type() == null ? null : main.getBilling_type().toString(),
				"0", "月结", "1", "周结", "2", "日结", "3", "原子能力", "4", "季度"));
		bill.setIsSelfUse(text(main.getSelfUseFlag(), "0", "否", "1", "是"));
		bill.setSubAccountBillingMode(text(billingMode, "0", "主账号", "1", "子账号"));
		return bill;
	}

	/**
	 * Looks a code up in code/text pairs, with "未选择" for a blank or unknown code.
	 */
	private static String text(String code, String... pairs) {
		if (code != null) {
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				if (pairs[i].equals(code.trim())) {
					return pairs[i + 1];
				}
			}
		}
		return "未选择";
	}

	/**
	 * The day to report: the settings key (yyyy-MM-dd) when set, otherwise yesterday.
	 */
	static LocalDate reportDay(String key) {
		String date = SystemMessage.getString(key, null);
		if (StringUtils.isNotBlank(date)) {
			return LocalDate.parse(date.trim(), DateTimeFormatter.ISO_LOCAL_DATE);
		}
		return LocalDate.now().minusDays(1);
	}

	/**
	 * Writes header and lines as UTF-8 to push_daily_bill + fileName and returns the file's path.
	 */
	static String writeCsv(String fileName, String header, List<String> lines) throws IOException {
		File csvFile = new File(SystemMessage.getString("push_daily_bill", "/data/excel/sms/") + fileName);
		File parentDir = csvFile.getParentFile();
		if (parentDir != null && !parentDir.exists() && !parentDir.mkdirs()) {
			throw new IOException("无法创建目录，请检查路径权限：" + parentDir.getAbsolutePath());
		}
		try (BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(csvFile), StandardCharsets.UTF_8))) {
			writer.write(header);
			writer.newLine();
			for (String line : lines) {
				writer.write(line);
				writer.newLine();
			}
		}
		return csvFile.getAbsolutePath();
	}

	static String escapeCsvField(String field) {
		if (field == null) {
			return "";
		}
		if (field.contains(",") || field.contains("\"") || field.contains("\n") || field.contains("\r")) {
			return "\"" + field.replace("\"", "\"\"") + "\"";
		}
		return field;
	}
}
