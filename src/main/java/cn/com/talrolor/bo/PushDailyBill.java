/*
 * Mutable row holder with no logic: each field is a nullable object set through its setter and
 * read back by its getter, so a column that was never set stays null rather than zero. Only spId,
 * count, price and amount are typed; every other field holds text exactly as given.
 */
package cn.com.talrolor.bo;

import java.math.BigDecimal;

/**
 * One row of the receivables or payables bill CSV.
 */
public class PushDailyBill {
    /**
     * Held as text, not as a date type, so its format is whatever the filler supplies; nothing
     * here parses or checks it.
     */
    private String createTime;
    private String customerName;
    private String spName;
    /**
     * Integer rather than int, so a missing id stays null; unboxing a null spId into an int throws
     * NullPointerException.
     */
    private Integer spId;
    private String subAccountId;
    private String smsType;
    private String accountProperty;
    /**
     * These flags are kept as String values, and nothing here checks which text they hold.
     */
    private String isBilling;
    private String isSelfUse;
    private String billingCycleType;
    private String subAccountBillingMode;
    /**
     * The underscore names supplier_name and channel_name, and loginname, carry into their
     * accessors (getSupplier_name, getChannel_name, getLoginname), so code that maps columns by
     * accessor name has to use these spellings.
     */
    private String supplier_name;
    private String fullName;
    private String channel_name;
    private String loginname;
    /**
     * Long rather than long, so an absent count stays null instead of 0.
     */
    private Long count;
    /**
     * BigDecimal keeps money values exact; amount is stored as given and is not computed from
     * count times price in this class.
     */
    private BigDecimal price;
    private BigDecimal amount;

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getSpName() {
        return spName;
    }

    public void setSpName(String spName) {
        this.spName = spName;
    }

    public Integer getSpId() {
        return spId;
    }

    public void setSpId(Integer spId) {
        this.spId = spId;
    }

    public String getSubAccountId() {
        return subAccountId;
    }

    public void setSubAccountId(String subAccountId) {
        this.subAccountId = subAccountId;
    }

    public String getSmsType() {
        return smsType;
    }

    public void setSmsType(String smsType) {
        this.smsType = smsType;
    }

    public String getAccountProperty() {
        return accountProperty;
    }

    public void setAccountProperty(String accountProperty) {
        this.accountProperty = accountProperty;
    }

    public String getIsBilling() {
        return isBilling;
    }

    public void setIsBilling(String isBilling) {
        this.isBilling = isBilling;
    }

    public String getIsSelfUse() {
        return isSelfUse;
    }

    public void setIsSelfUse(String isSelfUse) {
        this.isSelfUse = isSelfUse;
    }

    public String getBillingCycleType() {
        return billingCycleType;
    }

    public void setBillingCycleType(String billingCycleType) {
        this.billingCycleType = billingCycleType;
    }

    public String getSubAccountBillingMode() {
        return subAccountBillingMode;
    }

    public void setSubAccountBillingMode(String subAccountBillingMode) {
        this.subAccountBillingMode = subAccountBillingMode;
    }

    public String getSupplier_name() {
        return supplier_name;
    }

    public void setSupplier_name(String supplier_name) {
        this.supplier_name = supplier_name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getChannel_name() {
        return channel_name;
    }

    public void setChannel_name(String channel_name) {
        this.channel_name = channel_name;
    }

    public String getLoginname() {
        return loginname;
    }

    public void setLoginname(String loginname) {
        this.loginname = loginname;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

}
