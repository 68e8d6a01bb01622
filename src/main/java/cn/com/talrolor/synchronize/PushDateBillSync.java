/*
 * Builds one daily receivables CSV file for each day in a configured date range. sync reads the
 * bill type and the start and end dates from SystemMessage and checks them. For each day it
 * queries the day-billed main accounts and their sub-accounts through the two DAOs, then builds
 * PushDailyBill rows according to each main account's sub-account billing mode. Any non-empty list
 * for a day goes to generateCsvFile. The text helpers turn stored codes into the labels written to
 * the file, and main configures DbUtil before running sync once.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.PushDailyBill;
import cn.com.talrolor.bo.SmsSpProvinceSummary;
import cn.com.talrolor.bo.SubAccountTaskInfo;
import cn.com.talrolor.dao.BillInfoDAO;
import cn.com.talrolor.dao.SpInfoDAO;
import cn.com.talrolor.util.DbUtil;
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
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PushDateBillSync implements SyncInterface{

	/** 日志记录器 */
	private Logger log = Logger.getLogger(PushDateBillSync.class);
	/** 日期格式器 */
	private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;
	/** 小数格式化 */
	private static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00000");
	
	public static void main(String[] args) {
		DbUtil.configure();
		PushDateBillSync pushDateBillSync = new PushDateBillSync();
		pushDateBillSync.sync();
	}
	
	@Override
	public void sync() {
		BillInfoDAO billInfoDAO = new BillInfoDAO();
		SpInfoDAO spInfoDAO = new SpInfoDAO();
		// The value "1" selects the ByDay DAO queries for both main and sub-accounts; any other
		// value, including the default "0", selects the ...All variants.
		String pushBillType = SystemMessage.getString("push_bill_type", "0");
		// 读取配置文件中的开始和结束日期
		String pushCostStartDateStr = SystemMessage.getString("push_bill_startDate", null);
		String pushCostEndDateStr = SystemMessage.getString("push_bill_endDate", null);
		
		// Both dates are required; a missing or blank value ends the run before any query is made.
		if (pushCostStartDateStr == null || pushCostStartDateStr.trim().isEmpty()) {
			log.error("配置文件中未定义 push_cost_startDate（格式：yyyy-MM-dd）");
			return;
		}
		
		if (pushCostEndDateStr == null || pushCostEndDateStr.trim().isEmpty()) {
			log.error("配置文件中未定义 push_cost_endDate（格式：yyyy-MM-dd）");
			return;
		}
		
		// 解析日期并校验格式
		LocalDate startDate = null;
		LocalDate endDate = null;
		try {
			// Values are trimmed first, so surrounding spaces are accepted, but the text must
			// match ISO_LOCAL_DATE, for example 2024-03-05.
			startDate = LocalDate.parse(pushCostStartDateStr.trim(), DATE_FORMATTER);
			endDate = LocalDate.parse(pushCostEndDateStr.trim(), DATE_FORMATTER);
		} catch (DateTimeParseException e) {
			log.error("日期格式错误！请检查配置文件，要求格式：yyyy-MM-dd", e);
			log.error("当前配置：push_cost_startDate=" + pushCostStartDateStr + "，push_cost_endDate=" + pushCostEndDateStr);
			return;
		}
		
		// 校验开始日期不能晚于结束日期
		if (startDate.isAfter(endDate)) {
			log.error("开始日期不能晚于结束日期！");
			log.error("开始日期：" + startDate + "，结束日期：" + endDate);
			return;
		}

		log.info("开始执行自定义日期范围账单生成任务，日期范围：" + startDate.format(DATE_FORMATTER) + " 至 " + endDate.format(DATE_FORMATTER));
		
		// 遍历日期范围内的每一天，逐日执行
		LocalDate currentDate = startDate;
		// One try covers the whole loop, so an exception on any day stops all later days, while
		// files already written for earlier days stay on disk.
		try {
			// The range is inclusive of both ends.
			while (!currentDate.isAfter(endDate)) {
			String dateStr = currentDate.format(DATE_FORMATTER);
			log.info("开始处理日期：" + dateStr);
			
			// 重置每次循环的集合变量（避免累积）
			List<PushDailyBill> pushDailyBillList = new ArrayList<>();
			
			// 3.1 查询所有账期为日的账号信息
			SmsSpProvinceSummary smsSpProvinceSummary = new SmsSpProvinceSummary();
			// The day string is passed as the query parameter through the month field, and is_day
			// "1" restricts the query to day-billed accounts.
			smsSpProvinceSummary.setMonth(dateStr);
			smsSpProvinceSummary.setIs_day("1");
			
			List<SmsSpProvinceSummary> mainAccounts = new ArrayList<SmsSpProvinceSummary>();
			if("1".equals(pushBillType)) {
			    mainAccounts = billInfoDAO.clientBillListByDay(smsSpProvinceSummary);
			}else {
				mainAccounts = billInfoDAO.clientBillListByDayAll(smsSpProvinceSummary);
			}
			
			// 3.2 计算价格和条数，并构建账单数据
			// 1. 先把mainAccounts里的SPID和价格关系存储起来
			Map<Integer, BigDecimal> priceMap = new HashMap<Integer, BigDecimal>();
			// Prices are keyed by SPID; if two summary rows share an SPID, the later row's price
			// replaces the earlier one.
			for (SmsSpProvinceSummary summary : mainAccounts) {
				priceMap.put(summary.getSpId(), summary.getSp_price());
			}

			// 2. 查询所有匹配SPID的子账户（is_day=1，且SPID在priceMap的key中）
			// 构建子账户专用查询参数（关键：传入所有需要匹配的SPID）
			Map<Integer, List<SubAccountTaskInfo>> subAccountMap = new HashMap<>();
			// 子账号查询
			SubAccountTaskInfo subQuery = new SubAccountTaskInfo();
			// The sub-account query is limited to the SPIDs found above; with no main accounts
			// this list is empty.
			subQuery.setSpIds(new ArrayList<>(priceMap.keySet()));
			subQuery.setIs_day("1");
			subQuery.setCreateTime(dateStr);
			List<SubAccountTaskInfo> subAccounts = new ArrayList<SubAccountTaskInfo>();
			if("1".equals(pushBillType)) {
			    subAccounts = spInfoDAO.querySpSubAcctCountNewByDay(subQuery);
			}else {
				subAccounts = spInfoDAO.querySpSubAcctCountNewByDayAll(subQuery);
			}
			
			// 2.2 按主账号SPID分组子账户（用于子账号计费模式）
			for (SubAccountTaskInfo sub : subAccounts) {
				// Groups sub-accounts under their main SPID so that each sub-account-mode main
				// account can find its own rows below.
				subAccountMap.computeIfAbsent(sub.getSp_id(), k -> new ArrayList<>()).add(sub);
			}

			log.info("共查询到" + mainAccounts.size() + "个主账号数据，开始处理...");

			// 3. 根据计费模式，从mainAccounts获取价格和基础信息
			for (SmsSpProvinceSummary main : mainAccounts) {
				Integer spId = main.getSpId();
				String billingMode = main.getSubAccountBillingMode();
			    // Mode "0" gives one row per main account taken from its summary; mode "1" gives
			    // one row per sub-account; any other value, including null, gives no rows.
			    if ("0".equals(billingMode)) { // 主账号计费：仅统计SPID汇总数据
					log.info("主账号SPID:" + spId + "为【主账号计费】，仅统计汇总数据");
					// A null delivered count is treated as 0, and counts of zero or below add no
					// row.
					long mainCount = main.getArrive_succ() == null ? 0L : main.getArrive_succ().longValue();
					if(mainCount<=0) {
						log.info("主账号SPID:" + spId+ "结算条数为0，不添加数据");
						continue;
					}
					
					// 构建主账号账单数据
					PushDailyBill mainBill = new PushDailyBill();
					mainBill.setCreateTime(dateStr); // 日期
					mainBill.setCustomerName(main.getCompanyName()); // 客户名称
					mainBill.setSpName(main.getSpName()); // 对应账号名称
					mainBill.setSpId(spId); // 客户账号ID
					mainBill.setSubAccountId(main.getSubSpId()); // 子账号ID
					mainBill.setSmsType(getSmsAcctTypeText(main.getSms_acct_type())); // 短信类型
					mainBill.setAccountProperty(getAccountTypeText(main.getAcct_type())); // 账号属性
					mainBill.setIsBilling(getIsBillingText(main.getTest_billing())); // 是否计费
					mainBill.setBillingCycleType(getBillingCycleText(main.getBilling_type())); // 账期类型
					mainBill.setCount(main.getArrive_succ()); // 结算条数
					mainBill.setPrice(main.getSp_price()); // 结算单价
					// The main-account amount is copied from the summary's income, not recomputed
					// from count and price.
					mainBill.setAmount(main.getIncome()); // 结算金额
					mainBill.setIsSelfUse(getSelfUseFlagText(main.getSelfUseFlag())); // 是否自用
					mainBill.setSubAccountBillingMode(getSubAccountBillingModeText(billingMode)); // 子账号计费模式
					
					pushDailyBillList.add(mainBill);
					
				} else if ("1".equals(billingMode)) {
					// 子账号计费：仅统计子账号汇总数据（关联有效子账号）
					log.info("主账号SPID:" + spId + "为【子账号计费】，仅统计子账号数据");
					// A sub-account-mode main account with no matching sub-accounts produces no
					// rows for that day.
					List<SubAccountTaskInfo> subList = subAccountMap.getOrDefault(spId, new ArrayList<>());
					for (SubAccountTaskInfo sub : subList) {
						// 子账号结算条数（实际送达）
						long subCount = sub.getArrive_succ();
						if(subCount<=0) {
							log.info("主账号SPID:" + spId+ "的子账号"+sub.getUsername()+"结算条数为0，不添加数据");
							continue;
						}
						// 构建子账号账单数据
						PushDailyBill subBill = new PushDailyBill();
						subBill.setCreateTime(dateStr); // 日期
						subBill.setCustomerName(sub.getCompanyName()); // 客户名称
						//如果子账号roleId是0，则返回主账号名
						if(sub.getRoleId() == 0){
							subBill.setSpName(main.getSpName()); // 子账号名称
							subBill.setSubAccountId("0");
						}else{
							subBill.setSpName(sub.getSubAccountName()); // 子账号名称
							subBill.setSubAccountId(sub.getUsername()); // 子账号，取用户名
						}
						subBill.setSpId(spId); // 主账号ID
						subBill.setSmsType(getSmsAcctTypeText(main.getSms_acct_type())); // 短信类型
						subBill.setAccountProperty(getAccountTypeText(main.getAcct_type())); // 账号属性（子账号继承主账号）
						subBill.setIsBilling(getIsBillingText(main.getTest_billing())); // 是否计费（继承主账号）
						subBill.setBillingCycleType(getBillingCycleText(main.getBilling_type())); // 账期类型
						int arriveSucc = sub.getArrive_succ();
						// The unit price comes from the main account's entry in priceMap, so every
						// sub-account is charged at its main account's price.
						BigDecimal price = priceMap.get(spId);
						subBill.setCount((long) arriveSucc); // 结算条数
						subBill.setPrice(price); // 结算单价
						subBill.setIsSelfUse(getSelfUseFlagText(main.getSelfUseFlag())); // 是否自用
						// 子账号结算费用 = 子账号结算条数 × 单价
						subBill.setAmount(BigDecimal.valueOf(arriveSucc).multiply(price).setScale(4, RoundingMode.HALF_UP)); // 结算金额
						subBill.setSubAccountBillingMode(getSubAccountBillingModeText(billingMode)); // 子账号计费模式
						
						pushDailyBillList.add(subBill);
					}
				} else {
				    // 无计费模式，不添加数据
					log.warn("主账号SPID:" + spId + "未设置计费模式，不统计数据");
				}
			}
			
			// 3.3 生成CSV文件（如果有数据）
			if (!pushDailyBillList.isEmpty()) {
				log.info("开始生成CSV文件");
				// The file name uses the compact yyyyMMdd form of the day, not the dashed form
				// stored in each row.
				String csvFilePath = generateCsvFile(pushDailyBillList, currentDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
				log.info("CSV文件生成成功，路径：" + csvFilePath);
			}
			log.info("最终账单列表大小：" + pushDailyBillList.size());
			
				// 进入下一天
				currentDate = currentDate.plusDays(1);
			}
		} catch (Exception e) {
			log.error("执行自定义日期范围账单生成任务失败:" + e.getMessage(), e);
		}
		
		log.info("自定义日期范围账单生成任务执行完成");
	}
	
	/**
	 * 生成CSV文件
	 * @param billList 账单数据列表
	 * @param dateStr 文件名中的日期（yyyyMMdd）
	 * @return CSV文件路径
	 * @throws IOException IO异常
	 */
	String generateCsvFile(List<PushDailyBill> billList, String dateStr) throws IOException {
		// The directory from push_daily_bill is joined to the file name without a separator, so
		// the configured value must end with one, as the default does.
		String fileName = "SMS_Accounts_receivables_" + dateStr + ".csv";
		String url = SystemMessage.getString("push_daily_bill", "/data/excel/sms/");
		String filePath = url + fileName;
		
		// 创建文件对象并检查目录是否存在，不存在则创建
		File csvFile = new File(filePath);
		File parentDir = csvFile.getParentFile();
		// A failure to create the directory throws IOException, which reaches sync's catch and
		// ends the run.
		if (parentDir != null && !parentDir.exists()) {
			boolean isDirCreated = parentDir.mkdirs();
			if (!isDirCreated) {
				throw new IOException("无法创建目录，请检查路径权限：" + parentDir.getAbsolutePath());
			}
			log.info("目录不存在，已自动创建：" + parentDir.getAbsolutePath());
		}
		
		// 以UTF-8编码写入CSV文件
		try (BufferedWriter writer = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(csvFile), StandardCharsets.UTF_8))) {
			
			// 写入CSV头部
			String header = "日期,客户名称,账号名称,账号ID,子账号ID,计费账号类型,短信类型,账号属性,是否计费,是否自用,账期类型,结算条数,结算单价,结算金额";
			// The header's fourteen columns must stay in the same order as the fields joined
			// below; the 计费账号类型 column is filled from the sub-account billing mode label. The
			// stream is opened without append, so a rerun for the same day replaces the file.
			writer.write(header);
			writer.newLine();
			
			// 写入数据行
			for (PushDailyBill bill : billList) {
				// Null IDs, counts, prices and amounts become empty cells instead of the text
				// "null".
				String line = String.join(",",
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
						escapeCsvField(bill.getAmount() != null ? DECIMAL_FORMAT.format(bill.getAmount()) : "")
				);
				writer.write(line);
				writer.newLine();
			}
		}
		
		return csvFile.getAbsolutePath();
	}
	
	/**
	 * CSV字段转义方法
	 * @param field 字段值
	 * @return 转义后的字段值
	 */
	private String escapeCsvField(String field) {
		if (field == null) {
			return "";
		}
		
		// 如果包含逗号、双引号或换行符，需要用双引号包围并转义内部双引号
		if (field.contains(",") || field.contains("\"") || field.contains("\n") || field.contains("\r")) {
			field = field.replace("\"", "\"\""); // 双引号转义为两个双引号
			return "\"" + field + "\"";
		}
		
		return field;
	}
	
	/**
	 * 根据计费类型数值返回对应的计费类型文本
	 * @param billingType 计费类型数值
	 * @return 计费类型文本
	 */
	String getBillingCycleText(Integer billingType) {
		// Codes 0 to 4 map to monthly, weekly, daily, atomic-capability and quarterly; null or any
		// other code gives 未选择.
		if (billingType == null) {
			return "未选择";
		}
		
		switch (billingType) {
			case 0:
				return "月结";
			case 1:
				return "周结";
			case 2:
				return "日结";
			case 3:
				return "原子能力";
			case 4:
				return "季度";
			default:
				return "未选择";
		}
	}
	
	/**
	 * 根据是否自用标记返回对应的文本
	 * @param selfUseFlag 是否自用标记
	 * @return 是否自用文本
	 */
	String getSelfUseFlagText(String selfUseFlag) {
		// Only "0" and "1" are recognised, and the value is not trimmed, so " 1" falls through to
		// 未选择.
		if (selfUseFlag == null) {
			return "未选择";
		}		
		switch (selfUseFlag) {
			case "0":
				return "否";
			case "1":
				return "是";
			default:
				return "未选择";
		}
	}
	
	/**
	 * 根据账号属性标记返回对应的文本
	 * @param accType 账号属性标记
	 * @return 账户类型文本
	 */
	String getAccountTypeText(String accType) {
		// After trimming, only "1" means production; any other non-blank value, not only "0", is
		// labelled test.
		if (accType == null || accType.trim().isEmpty()) {
			return "未选择";
		}
		
		String trimmedAccType = accType.trim();
		switch (trimmedAccType) {
			case "1":
				return "生产";
			default:
				// 包括0和其他情况都返回测试
				return "测试";
		}
	}

	/**
	 * 根据是否计费标记返回对应的文本
	 * @param isBilling 是否计费标记
	 * @return 计费类型文本
	 */
	String getIsBillingText(String isBilling) {
		// After trimming, only "1" is labelled as billed; any other non-blank value is labelled
		// free.
		if (isBilling == null || isBilling.trim().isEmpty()) {
			return "未选择";
		}
		
		String trimmedIsBilling = isBilling.trim();
		switch (trimmedIsBilling) {
			case "1":
				return "计费";
			default:
				// 包括0和其他情况都返回免费
				return "免费";
		}
	}

	/**
	 * 根据短信类型标记返回对应的文本
	 * @param smsAcctType 短信类型标记
	 * @return 短信类型文本
	 */
	String getSmsAcctTypeText(String smsAcctType) {
		// Trimmed codes "1", "2" and "3" map to industry, marketing and verification-code SMS;
		// anything else, including blank, gives 未选择.
		if (smsAcctType == null || smsAcctType.trim().isEmpty()) {
			return "未选择";
		}
		
		String trimmedsmsAcctType = smsAcctType.trim();
		switch (trimmedsmsAcctType) {
			case "1":
				return "行业短信";
			case "2":
				return "营销短信";
			case "3":
				return "验证码";
			default:
				// 其他情况都返回未选择
				return "未选择";
		}

	}

	/**
	 * 子账号计费模式标记
	 * @param subAccountBillingMode 子账号计费模式标记
	 * @return 子账号计费模式
	 */
	String getSubAccountBillingModeText(String subAccountBillingMode) {
		// Uses the same "0" and "1" codes that sync uses to choose between main-account and
		// sub-account rows, so the label always matches the branch that built the row.
		if (subAccountBillingMode == null || subAccountBillingMode.trim().isEmpty()) {
			return "未选择";
		}
		
		String trimmedsubAccountBillingMode = subAccountBillingMode.trim();
		switch (trimmedsubAccountBillingMode) {
			case "0":
				return "主账号";
			case "1":
				return "子账号";
			default:
				// 其他情况都返回未选择
				return "未选择";
		}
	}
}
