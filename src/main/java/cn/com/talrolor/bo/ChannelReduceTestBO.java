/*
 * Plain mutable holder for one record's test and alarm settings, with a getter and setter per
 * field and a toString that prints them all; nothing is validated or derived, so every field stays
 * null until a caller sets it.
 */
package cn.com.talrolor.bo;

/**
 * Fields are boxed Integer or String, so callers must handle null before unboxing a flag, day
 * count or interval.
 */
public class ChannelReduceTestBO {
    private Integer id;
    private String testContent;
    /**
     * Channel id lists are kept as raw strings; this class never splits or parses them, so their
     * separator and format are fixed only by the code that fills them.
     */
    private String testChannelIds;
    /**
     * Stored as text, not a time type, so no parsing or range check happens here.
     */
    private String scanTime;
    /**
     * openFlag and historyTestFlag are plain Integers; no set of allowed values is enforced here.
     */
    private Integer openFlag;
    private String alarmType;
    /**
     * Contact fields for alarms; they are included verbatim in toString, so logging the object
     * writes them out.
     */
    private String phone;
    private String email;
    /**
     * Channel ids and error codes come in three parallel sets keyed by the Cmcc, Unicom and
     * Telecom suffixes; nothing keeps the sets aligned, so each must be set on its own.
     */
    private String channelidCmcc;
    private String channelidUnicom;
    private String channelidTelecom;
    private String errorcodeCmcc;
    private String errorcodeUnicom;
    private String errorcodeTelecom;
    /**
     * The unit of the delay is not fixed by this class, so callers must agree on it.
     */
    private Integer delayTime;// 状态报告延时时间
    private String alarmContent;
    private Integer historyTestFlag;
    private String historyChannelIds;
    /**
     * errorCodes is a separate field from the per-suffix error codes above and is not derived from
     * them.
     */
    private String errorCodes;
    /**
     * historyDay and historyInterval are independent Integers; no relation between them is
     * checked.
     */
    private Integer historyDay;
    /**
     * readyChannelIds is stored independently of testChannelIds and historyChannelIds; setting one
     * leaves the others unchanged.
     */
    private String readyChannelIds;
    private Integer historyInterval;

    public Integer getId() {
        return id;
    }

    /**
     * Setters store the given value as is, including null.
     */
    public void setId(Integer id) {
        this.id = id;
    }

    public String getTestContent() {
        return testContent;
    }

    public void setTestContent(String testContent) {
        this.testContent = testContent;
    }

    public String getTestChannelIds() {
        return testChannelIds;
    }

    public void setTestChannelIds(String testChannelIds) {
        this.testChannelIds = testChannelIds;
    }

    public String getScanTime() {
        return scanTime;
    }

    public void setScanTime(String scanTime) {
        this.scanTime = scanTime;
    }

    public Integer getOpenFlag() {
        return openFlag;
    }

    public void setOpenFlag(Integer openFlag) {
        this.openFlag = openFlag;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getChannelidCmcc() {
        return channelidCmcc;
    }

    public void setChannelidCmcc(String channelidCmcc) {
        this.channelidCmcc = channelidCmcc;
    }

    public String getChannelidUnicom() {
        return channelidUnicom;
    }

    public void setChannelidUnicom(String channelidUnicom) {
        this.channelidUnicom = channelidUnicom;
    }

    public String getChannelidTelecom() {
        return channelidTelecom;
    }

    public void setChannelidTelecom(String channelidTelecom) {
        this.channelidTelecom = channelidTelecom;
    }

    public String getErrorcodeCmcc() {
        return errorcodeCmcc;
    }

    public void setErrorcodeCmcc(String errorcodeCmcc) {
        this.errorcodeCmcc = errorcodeCmcc;
    }

    public String getErrorcodeUnicom() {
        return errorcodeUnicom;
    }

    public void setErrorcodeUnicom(String errorcodeUnicom) {
        this.errorcodeUnicom = errorcodeUnicom;
    }

    public String getErrorcodeTelecom() {
        return errorcodeTelecom;
    }

    public void setErrorcodeTelecom(String errorcodeTelecom) {
        this.errorcodeTelecom = errorcodeTelecom;
    }

    public Integer getDelayTime() {
        return delayTime;
    }

    public void setDelayTime(Integer delayTime) {
        this.delayTime = delayTime;
    }

    public String getAlarmContent() {
        return alarmContent;
    }

    public void setAlarmContent(String alarmContent) {
        this.alarmContent = alarmContent;
    }

    public Integer getHistoryTestFlag() {
        return historyTestFlag;
    }

    public void setHistoryTestFlag(Integer historyTestFlag) {
        this.historyTestFlag = historyTestFlag;
    }

    public String getHistoryChannelIds() {
        return historyChannelIds;
    }

    public void setHistoryChannelIds(String historyChannelIds) {
        this.historyChannelIds = historyChannelIds;
    }

    public String getErrorCodes() {
        return errorCodes;
    }

    public void setErrorCodes(String errorCodes) {
        this.errorCodes = errorCodes;
    }

    public Integer getHistoryDay() {
        return historyDay;
    }

    public void setHistoryDay(Integer historyDay) {
        this.historyDay = historyDay;
    }

    public String getReadyChannelIds() {
        return readyChannelIds;
    }

    public void setReadyChannelIds(String readyChannelIds) {
        this.readyChannelIds = readyChannelIds;
    }

    public Integer getHistoryInterval() {
        return historyInterval;
    }

    public void setHistoryInterval(Integer historyInterval) {
        this.historyInterval = historyInterval;
    }

    @Override
    public String toString() {
        // Strings are printed in single quotes and Integers bare; a null field prints as null
        // either way, so an unset phone gives phone='null'.
        return "ChannelReduceTestBO{" +
                "id=" + id +
                ", testContent='" + testContent + '\'' +
                ", testChannelIds='" + testChannelIds + '\'' +
                ", scanTime='" + scanTime + '\'' +
                ", openFlag=" + openFlag +
                ", alarmType='" + alarmType + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", channelidCmcc='" + channelidCmcc + '\'' +
                ", channelidUnicom='" + channelidUnicom + '\'' +
                ", channelidTelecom='" + channelidTelecom + '\'' +
                ", errorcodeCmcc='" + errorcodeCmcc + '\'' +
                ", errorcodeUnicom='" + errorcodeUnicom + '\'' +
                ", errorcodeTelecom='" + errorcodeTelecom + '\'' +
                ", delayTime=" + delayTime +
                ", alarmContent='" + alarmContent + '\'' +
                ", historyTestFlag=" + historyTestFlag +
                ", historyChannelIds='" + historyChannelIds + '\'' +
                ", errorCodes='" + errorCodes + '\'' +
                ", historyDay=" + historyDay +
                ", readyChannelIds='" + readyChannelIds + '\'' +
                ", historyInterval=" + historyInterval +
                '}';
    }
}
