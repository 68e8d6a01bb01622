/*
 * Holds one row of SMS channel and supplier settlement figures: submit and arrive success and
 * failure counts, purchase, sale and channel prices, write-off amount, income, and the channel,
 * supplier, client and contract identifiers. It also carries a Page, a start and end time, a sort
 * value and a per-day flag, so one instance can carry query settings as well as row values. Every
 * member is a plain getter or setter with no validation and no derived value. toString prints only
 * part of the fields.
 */
package cn.com.talrolor.bo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * All fields are boxed types or references and start as null, and nothing is computed here. A
 * caller that unboxes a count, a type code or writeOff before it is set gets a
 * NullPointerException.
 */
public class SmsSpProvinceSummary implements Serializable {
    /**
     * Fixed id for Java serialization. Adding fields keeps earlier serialized instances readable,
     * but changing this number makes those stored forms fail to deserialize.
     */
    private static final long serialVersionUID = -6163381337189512385L;

    private Long id;
    /**
     * Kept as free text; no format is checked, so whatever a caller sets is passed on unchanged
     * and printed by toString.
     */
    private String month;
    /**
     * startTime and endTime bound a range only as strings; nothing here checks that start precedes
     * end, and toString prints neither.
     */
    private String startTime;
    private String endTime;
    /**
     * Not printed by toString, unlike the id, channel and supplier fields.
     */
    private String username;
    /**
     * Held as text like month; no date parsing happens in this class.
     */
    private String adjust_date;
    //通道ID
    private Integer channelid;
    //通道名称
    private String channelName;
    //上级供应商
    private Integer spId;
    //上级供应商名称
    private String spName;
    //公司名称
    private String companyName;
    //供应商名称
    private String supplierName;
    //提交成功数
    private Long submit_succ;
    //提交失败数
    private Long submit_fail;
    //到达成功数
    private Long arrive_succ;
    //到达失败数
    private Long arrive_fail;
    //采购单价，即上级供应商的通道成本
    private BigDecimal sp_price;
    //销售单价
    private BigDecimal salePrice;
    //通道成本
    private BigDecimal channel_price;
    //是否固定核销
    private Boolean writeOff;
    //核销金额
    private BigDecimal writeAmt;
    //核销状态
    private String writeOffStatus;
    //周
    private Integer weeks;
    //计费类型
    private Integer billing_type;
    //合同编号
    private String agreement_number;
    //自用结算标志
    private String selfUseFlag;
    //上级客户ID  (账户结算查询字段)
    private String clientId;
    //排序
    private String sort;
    //计费类型
    private String sms_acct_type;
    //是否按天显示 1是
    private String is_day;
    //是否API计费客户
    private Integer is_api_billing;
    //是否API计费客户
    private String apiBilling;
    //服务端收入
    private BigDecimal income;
    //业务员，客户经理，运营负责人
    private String sp_saler;
    //客户编号
    private String managerId;
    //登录名称
    private String loginname;
    //编号
    private String subSpId;
    //合同项目名称
    private String project_name;
    //客户业务员
    private  String spSaler;
    //计费类型
    private Integer bill_type;
    //测试计费：1测试计费，2正式计费
    private String test_billing;
    //账号发送类型 1:固定签名 2:透传、
    private String acct_send_product;
    /**
     * Has no comment of its own and is independent of sms_acct_type, billing_type and bill_type;
     * each of these four type fields is set and read separately.
     */
    private String acct_type;
    //是否是子账号所属客户
    private String is_subAccount;
    //子账号计费方式，0默认，所属客户计费；1独立子账号计费，2独立子账号+所属客户计费
    private String subAccountBillingMode;

    /**
     * Paging values travel with the row object; toString prints them through Page's own toString,
     * and a null page shows as null.
     */
    private Page page;

    //客户名称
    private String fullName;

    /**
     * fullName is separate from companyName, spName and supplierName; filling one leaves the
     * others null.
     */
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /**
     * The 0, 1 and 2 modes from the field comment are kept as text; nothing here checks that the
     * value is one of them.
     */
    public String getSubAccountBillingMode() {
        return subAccountBillingMode;
    }

    public void setSubAccountBillingMode(String subAccountBillingMode) {
        this.subAccountBillingMode = subAccountBillingMode;
    }

    public String getSelfUseFlag() {
        return selfUseFlag;
    }

    public void setSelfUseFlag(String selfUseFlag) {
        this.selfUseFlag = selfUseFlag;
    }

    public String getIs_subAccount() {
        return is_subAccount;
    }

    public void setIs_subAccount(String is_subAccount) {
        this.is_subAccount = is_subAccount;
    }

    /**
     * Only 1 and 2 are documented, but any string, including null, is accepted.
     */
    public String getTest_billing() {
        return test_billing;
    }

    public void setTest_billing(String test_billing) {
        this.test_billing = test_billing;
    }

    public String getAcct_send_product() {
        return acct_send_product;
    }

    public void setAcct_send_product(String acct_send_product) {
        this.acct_send_product = acct_send_product;
    }

    public String getAcct_type() {
        return acct_type;
    }

    public void setAcct_type(String acct_type) {
        this.acct_type = acct_type;
    }

    public String getProject_name() {
        return project_name;
    }

    public void setProject_name(String project_name) {
        this.project_name = project_name;
    }

    /**
     * bill_type and billing_type are both Integers with the same field comment yet separate
     * storage; reading one never reflects a value written to the other.
     */
    public Integer getBill_type() {
        return bill_type;
    }

    public void setBill_type(Integer bill_type) {
        this.bill_type = bill_type;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * sp_saler and spSaler are two distinct fields with near-identical names; this accessor pair
     * touches only sp_saler.
     */
    public String getSp_saler() {
        return sp_saler;
    }

    public void setSp_saler(String sp_saler) {
        this.sp_saler = sp_saler;
    }

    public String getManagerId() {
        return managerId;
    }

    public void setManagerId(String managerId) {
        this.managerId = managerId;
    }

    public String getLoginname() {
        return loginname;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public Integer getBilling_type() {
        return billing_type;
    }

    public void setBilling_type(Integer billing_type) {
        this.billing_type = billing_type;
    }

    public String getAgreement_number() {
        return agreement_number;
    }

    public void setAgreement_number(String agreement_number) {
        this.agreement_number = agreement_number;
    }

    public String getSms_acct_type() {
        return sms_acct_type;
    }

    public void setSms_acct_type(String sms_acct_type) {
        this.sms_acct_type = sms_acct_type;
    }

    /**
     * The field comment gives 1 for yes, but the flag stays a String and is never converted to a
     * boolean here.
     */
    public String getIs_day() {
        return is_day;
    }

    public void setIs_day(String is_day) {
        this.is_day = is_day;
    }

    public String getSubSpId() {
        return subSpId;
    }

    public void setSubSpId(String subSpId) {
        this.subSpId = subSpId;
    }

    public Integer getWeeks() {
        return weeks;
    }

    public void setWeeks(Integer weeks) {
        this.weeks = weeks;
    }

    /**
     * Reads spSaler, not sp_saler; toString prints neither.
     */
    public String getSpSaler() {
        return spSaler;
    }

    public void setSpSaler(String spSaler) {
        this.spSaler = spSaler;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * The sort value is stored as an opaque string and is not applied by this class.
     */
    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public String getAdjust_date() {
        return adjust_date;
    }

    public void setAdjust_date(String adjust_date) {
        this.adjust_date = adjust_date;
    }

    public Integer getChannelid() {
        return channelid;
    }

    public void setChannelid(Integer channelid) {
        this.channelid = channelid;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public Integer getSpId() {
        return spId;
    }

    public void setSpId(Integer spId) {
        this.spId = spId;
    }

    public String getSpName() {
        return spName;
    }

    public void setSpName(String spName) {
        this.spName = spName;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    /**
     * Counts are boxed Longs, so an absent figure stays null rather than zero; a caller adding
     * counts must handle null first.
     */
    public Long getSubmit_succ() {
        return submit_succ;
    }

    public void setSubmit_succ(Long submit_succ) {
        this.submit_succ = submit_succ;
    }

    public Long getSubmit_fail() {
        return submit_fail;
    }

    public void setSubmit_fail(Long submit_fail) {
        this.submit_fail = submit_fail;
    }

    public Long getArrive_succ() {
        return arrive_succ;
    }

    public void setArrive_succ(Long arrive_succ) {
        this.arrive_succ = arrive_succ;
    }

    public Long getArrive_fail() {
        return arrive_fail;
    }

    public void setArrive_fail(Long arrive_fail) {
        this.arrive_fail = arrive_fail;
    }

    /**
     * BigDecimal is immutable, so handing out this reference does not let a caller change the
     * stored price.
     */
    public BigDecimal getSp_price() {
        return sp_price;
    }

    public void setSp_price(BigDecimal sp_price) {
        this.sp_price = sp_price;
    }


    /**
     * salePrice is left out of toString, so its output shows sp_price and channel_price but no
     * sale price.
     */
    public BigDecimal getSalePrice() {
        return salePrice;
    }

    public void setSalePrice(BigDecimal salePrice) {
        this.salePrice = salePrice;
    }

    public BigDecimal getChannel_price() {
        return channel_price;
    }

    public void setChannel_price(BigDecimal channel_price) {
        this.channel_price = channel_price;
    }

    /**
     * Returns the Boolean wrapper, where null means unset; using it directly in a condition
     * unboxes it and throws NullPointerException when null.
     */
    public Boolean getWriteOff() {
        return writeOff;
    }

    public void setWriteOff(Boolean writeOff) {
        this.writeOff = writeOff;
    }

    public BigDecimal getWriteAmt() {
        return writeAmt;
    }

    public void setWriteAmt(BigDecimal writeAmt) {
        this.writeAmt = writeAmt;
    }

    public String getWriteOffStatus() {
        return writeOffStatus;
    }

    public void setWriteOffStatus(String writeOffStatus) {
        this.writeOffStatus = writeOffStatus;
    }

    /**
     * is_api_billing as an Integer and apiBilling as a String share a field comment but are stored
     * apart, and toString prints both.
     */
    public Integer getIs_api_billing() {
        return is_api_billing;
    }

    public void setIs_api_billing(Integer is_api_billing) {
        this.is_api_billing = is_api_billing;
    }

    public String getApiBilling() {
        return apiBilling;
    }

    public void setApiBilling(String apiBilling) {
        this.apiBilling = apiBilling;
    }

    public BigDecimal getIncome() {
        return income;
    }

    public void setIncome(BigDecimal income) {
        this.income = income;
    }

    public Page getPage() {
        return page;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    /**
     * Builds the text by concatenation, so a null shows as null, and quoted fields print it as
     * 'null'. startTime, endTime, username, salePrice, weeks, the billing and contract fields, the
     * client and sales fields, fullName and the sub-account fields are left out.
     */
    @Override
    public String toString() {
        return "SmsSpProvinceSummary{" +
                "id=" + id +
                ", month='" + month + '\'' +
                ", adjust_date='" + adjust_date + '\'' +
                ", channelid=" + channelid +
                ", channelName='" + channelName + '\'' +
                ", spId=" + spId +
                ", spName='" + spName + '\'' +
                ", companyName='" + companyName + '\'' +
                ", supplierName='" + supplierName + '\'' +
                ", submit_succ=" + submit_succ +
                ", submit_fail=" + submit_fail +
                ", arrive_succ=" + arrive_succ +
                ", arrive_fail=" + arrive_fail +
                ", sp_price=" + sp_price +
                ", channel_price=" + channel_price +
                ", writeOff=" + writeOff +
                ", writeAmt=" + writeAmt +
                ", writeOffStatus='" + writeOffStatus + '\'' +
                ", is_api_billing=" + is_api_billing +
                ", apiBilling='" + apiBilling + '\'' +
                ", income=" + income +
                ", page=" + page +
                '}';
    }
}
