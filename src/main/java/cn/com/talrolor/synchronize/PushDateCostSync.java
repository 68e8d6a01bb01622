/*
 * Generates one CSV payables file per day for every date in a configured inclusive range. sync
 * reads the bill type and the start and end dates from SystemMessage and validates them. It then
 * walks the range one day at a time: it queries BillInfoDAO with that date and maps each
 * SmsSpProvinceSummary row into a PushDailyBill. The day's list goes to generateCsvFile, which
 * writes it under the push_daily_bill directory and passes every cell through escapeCsvField.
 * getBillingCycleText turns the numeric cycle code into the label written in the cycle column, and
 * main runs DbUtil.configure before calling sync.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.PushDailyBill;
import cn.com.talrolor.bo.SmsSpProvinceSummary;
import cn.com.talrolor.dao.BillInfoDAO;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 自定义日期范围账单生成CSV文件
 * <p>
 * 核心功能：
 * 1. 读取配置文件指定的开始日期和结束日期
 * 2. 遍历日期区间内的每一天执行账单生成
 * 3. 业务查询→数据组装→CSV写入
 * <p>
 * 配置说明：
 * - push_cost_startDate：开始日期（必填，格式yyyy-MM-dd）
 * - push_cost_endDate：结束日期（必填，格式yyyy-MM-dd）
 * - push_daily_bill：CSV文件输出目录（默认/data/excel/sms/）
 * - push_bill_type：账单维度（0=所有/1=子能力，默认0）
 */
public class PushDateCostSync implements SyncInterface {

    // 日志记录器
    private Logger log = Logger.getLogger(PushDateCostSync.class);
    // 统一日期格式（ISO标准：yyyy-MM-dd）
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;

    public static void main(String[] args) {
        DbUtil.configure();
        PushDateCostSync pushDateCostSync =new PushDateCostSync();
        pushDateCostSync.sync();
    }

    @Override
    public void sync() {
        // 1. 读取配置参数
        String pushBillType = SystemMessage.getString("push_bill_type", "0");
        // Both dates default to null, so a missing key falls into the checks below and ends the
        // run with an error log instead of a parse exception.
        String pushCostStartDateStr = SystemMessage.getString("push_cost_startDate", null);
        String pushCostEndDateStr = SystemMessage.getString("push_cost_endDate", null);

        // 2. 校验配置参数（必填项+格式正确性）
        // 2.1 校验开始日期
        if (pushCostStartDateStr == null || pushCostStartDateStr.trim().isEmpty()) {
            log.error("配置文件中未定义 push_cost_startDate（格式：yyyy-MM-dd）");
            return;
        }
        // 2.2 校验结束日期
        if (pushCostEndDateStr == null || pushCostEndDateStr.trim().isEmpty()) {
            log.error("配置文件中未定义 push_cost_endDate（格式：yyyy-MM-dd）");
            return;
        }


        // 3. 解析并校验日期（格式正确性+逻辑合理性）
        LocalDate startDate = null;
        LocalDate endDate = null;
        // Each value is trimmed before parsing, so " 2024-01-05 " is accepted, while 2024/01/05 or
        // 2024-1-5 raises DateTimeParseException and stops the run before any query.
        try {
            // 解析日期字符串为LocalDate对象
            startDate = LocalDate.parse(pushCostStartDateStr.trim(), DATE_FORMATTER);
            endDate = LocalDate.parse(pushCostEndDateStr.trim(), DATE_FORMATTER);
        } catch (DateTimeParseException e) {
            log.error("日期格式错误！请检查配置文件，要求格式：yyyy-MM-dd", e);
            log.error("当前配置：push_cost_startDate=" + pushCostStartDateStr
                    + "，push_cost_endDate=" + pushCostEndDateStr);
            return;
        }
        // 校验开始日期不能晚于结束日期
        if (startDate.isAfter(endDate)) {
            // Reached only when the start is strictly after the end; equal dates pass and give a
            // one-day run.
            log.error("开始日期不能晚于结束日期！");
            log.error("开始日期：" + startDate + "，结束日期：" + endDate);
            return;
        }

        // 4. 初始化DAO层数据查询
        BillInfoDAO billInfoDAO = new BillInfoDAO();
        // The single DAO created above is reused for every day in the loop.
        log.info("开始执行自定义日期范围账单生成任务，日期范围："
                + startDate.format(DateTimeFormatter.ISO_LOCAL_DATE)
                + " 至 "
                + endDate.format(DateTimeFormatter.ISO_LOCAL_DATE));

        // One try wraps the whole loop, so an exception on any day, from the query or the file
        // write, stops the remaining days; files already written for earlier days stay on disk and
        // the completion log still runs.
        try {
            // 5. 核心逻辑：遍历日期范围内的每一天
            LocalDate currentDate = startDate;
            // 循环条件：当前日期≤结束日期（含结束日期）
            while (!currentDate.isAfter(endDate)) {
                // 将当前日期转为"yyyy-MM-dd"格式字符串
                String dateStr = currentDate.format(DateTimeFormatter.ISO_LOCAL_DATE);
                log.info("开始处理日期：" + dateStr);

                // 5.1 组装当天账单数据
                List<PushDailyBill> dailyBills = new ArrayList<>();
                // 构造查询参数：当前日期
                SmsSpProvinceSummary queryParam = new SmsSpProvinceSummary();
                // The daily date string travels in the month field, which is the only field set on
                // the query object here.
                queryParam.setMonth(dateStr);
                List<SmsSpProvinceSummary> summaries = new ArrayList<>();

                // Only "1" selects the per-sub-capability query; any other value, including the
                // default "0", uses the all-data query.
                if ("1".equals(pushBillType)) { // 按子能力拆分
                    summaries = billInfoDAO.channelDayBillListNew(queryParam);
                } else { // 所有数据维度汇总
                    summaries = billInfoDAO.channelDayBillListNewAll(queryParam);
                }

                // 5.2 转换查询结果为待写入的CSV实体（字段映射）
                for (SmsSpProvinceSummary summary : summaries) {
                    PushDailyBill bill = new PushDailyBill();
                    // 维度元数据赋值
                    bill.setCreateTime(dateStr); // 账单日期（当前处理的日期）
                    bill.setSupplier_name(summary.getSupplierName()); // 通道供应商名称
                    bill.setFullName(summary.getFullName()); // 企业名称
                    bill.setSpId(summary.getSpId()); // 发送账号ID
                    bill.setChannel_name(summary.getChannelName()); // 通道名称
                    bill.setBillingCycleType(getBillingCycleText(summary.getBill_type())); // 账期类型（文本化）
                    bill.setCount(summary.getArrive_succ()); // 结算条数（成功条数）
                    bill.setPrice(summary.getSp_price()); // 结算单价
                    bill.setAmount(summary.getIncome()); // 结算金额
                    // A null or blank channel login is written as "0", so that column is not left
                    // empty in the CSV.
                    bill.setLoginname(StringUtils.isBlank(summary.getLoginname()) ? "0" : summary.getLoginname()); // 通道账号
                    dailyBills.add(bill);
                }

                // 5.3 单日数据生成CSV文件（无数据时跳过）
                if (!dailyBills.isEmpty()) {
                    // The file name uses the compact date, e.g. 2024-01-05 becomes
                    // SMS_Accounts_payables_20240105.csv; a day with no rows writes no file, so
                    // any earlier file for that day is left untouched.
                    String csvFilePath = generateCsvFile(dailyBills, currentDate.format(DateTimeFormatter.ofPattern("yyyyMMdd")));
                    log.info("日期 " + dateStr + " 的CSV文件生成成功，路径：" + csvFilePath);
                } else {
                    log.info("日期 " + dateStr + " 没有账单数据，不生成文件");
                }

                // 5.4 日期递增（+1天），进入下一次循环
                // plusDays(1) 表示当前日期加1天，如2024-01-01 → 2024-01-02
                currentDate = currentDate.plusDays(1);
            }
        } catch (Exception e) {
            log.error("执行自定义日期范围账单生成任务失败:" + e.getMessage(), e);
        }

        log.info("自定义日期范围账单生成任务执行完成");
    }

    /**
     * 生成单日CSV文件
     * @param billList 单日账单数据列表
     * @param dateStr 日期字符串（yyyyMMdd格式，用于文件命名）
     * @return CSV文件绝对路径
     */
    String generateCsvFile(List<PushDailyBill> billList, String dateStr) throws IOException {
        // 1. 构造CSV文件名（格式：SMS_Accounts_payables_yyyyMMdd.csv）
        String fileName = "SMS_Accounts_payables_" + dateStr + ".csv";
        // The directory value is joined to the file name with no separator added, so it needs a
        // trailing slash: "/data/excel/sms" would give
        // "/data/excel/smsSMS_Accounts_payables_20240105.csv".
        String url = SystemMessage.getString("push_daily_bill", "/data/excel/sms/");
        // 2. 拼接完整文件路径
        String filePath = url + fileName;
        File csvFile = new File(filePath);

        // 3. 确保目标目录存在（不存在则创建）
        File parentDir = csvFile.getParentFile();
        // mkdirs creates every missing level; a false result throws IOException, which aborts the
        // whole date loop in sync.
        if (parentDir != null && !parentDir.exists()) {
            boolean isDirCreated = parentDir.mkdirs();
            if (!isDirCreated) {
                throw new IOException("无法创建目录，请检查路径权限：" + parentDir.getAbsolutePath());
            }
            log.info("目录不存在，已自动创建：" + parentDir.getAbsolutePath());
        }

        // 4. 写入CSV内容（UTF-8编码，兼容中文）
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(csvFile), StandardCharsets.UTF_8)
        )) {
            // 4.1 写入表头行（明确字段语义）
            String header = "日期,企业名称,发送账号ID,供应商名称,通道名称,通道账号,账期类型," +
                    "结算条数,结算单价,结算金额";
            // The FileOutputStream opened above is not in append mode, so rerunning a range
            // replaces the earlier file for each day that has data.
            writer.write(header);
            writer.newLine();

            // 4.2 写入数据行（处理特殊字符，避免CSV格式错乱）
            for (PushDailyBill bill : billList) {
                // Cell order must match the header, with the channel login sixth, before the cycle
                // type; null counts, prices and amounts become empty cells.
                String line = String.join(",",
                        escapeCsvField(bill.getCreateTime()),
                        escapeCsvField(bill.getFullName()),
                        escapeCsvField(String.valueOf(bill.getSpId())),
                        escapeCsvField(bill.getSupplier_name()),
                        escapeCsvField(bill.getChannel_name()),
                        escapeCsvField(bill.getLoginname()),
                        escapeCsvField(bill.getBillingCycleType()),
                        escapeCsvField(bill.getCount() != null ? bill.getCount().toString() : ""),
                        escapeCsvField(bill.getPrice() != null ? bill.getPrice().toString() : ""),
                        escapeCsvField(bill.getAmount() != null ? bill.getAmount().toString() : "")
                );
                writer.write(line);
                writer.newLine();
            }
        }

        // 5. 返回CSV文件绝对路径
        return csvFile.getAbsolutePath();
    }

    /**
     * 处理CSV字段特殊字符（避免解析错乱）
     * @param field 原始字段值
     * @return 转义后的字段值（含逗号/引号/换行时用双引号包裹）
     */
    private String escapeCsvField(String field) {
        // Null becomes an empty cell, in line with how the caller handles null numbers.
        if (field == null) {
            return "";
        }
        // 含特殊字符（逗号/引号/换行）时，用双引号包裹，内部引号替换为两个双引号
        if (field.contains(",") || field.contains("\"") || field.contains("\n") || field.contains("\r")) {
            // Quotes are doubled before wrapping, e.g. Acme "X", Ltd is written as "Acme ""X"",
            // Ltd", which standard CSV readers turn back into the original text.
            field = field.replace("\"", "\"\"");
            return "\"" + field + "\"";
        }
        return field;
    }

    /**
     * 账期类型转文本（代码值→业务语义文本）
     * @param billingType 账期类型代码（1=原子能力, 2=自然月）
     * @return 账期类型文本描述
     */
    String getBillingCycleText(Integer billingType) {
        // A null code and any code other than 1 or 2 both map to "未选择", so the CSV shows them the
        // same way.
        if (billingType == null) {
            return "未选择"; // 空值兜底
        }
        switch (billingType) {
            case 1: return "原子能力账期";
            case 2: return "自然月账期";
            default: return "未选择"; // 未知代码兜底
        }
    }

}
