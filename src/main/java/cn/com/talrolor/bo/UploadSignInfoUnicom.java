/*
 * Holds one imported record as 19 String properties with plain get/set pairs and no mapping
 * annotations, so it carries no column names or positions of its own; the fields are private and
 * values enter through the setters. Every property name here also exists as a String in
 * UploadFileExportExcel, where it has a fixed export column, so a record can be copied across name
 * for name. That class's remaining columns, such as access_company, edit_type or errorType, have
 * no counterpart here. Unlike that class, this one does not implement Serializable.
 */
package cn.com.talrolor.bo;

/**
 * 联通短信签名管理平台导入bo
 */
public class UploadSignInfoUnicom {
    /**
     * 端口号
     */
    private String subSmsPort;
    /**
     * 主端口
     */
    private String smsPort;
    /**
     * 省份
     */
    private String provinceName;
    /**
     * 地市
     */
    private String cityName;
    /**
     * 短信签名/企业名称
     */
    private String companyName;
    /**
     * 企业统一社会信用代码
     */
    private String companyNum;
    /**
     * 法人姓名（委托人）
     */
    private String registName;
    /**
     * 法人证件类型（委托人）
     */
    private String legalCertType;
    /**
     * 法人证件号（委托人）
     */
    private String legalCertId;
    /**
     * 经办人（被委托人）
     */
    private String agencyName;
    /**
     * 经办人证件类型
     */
    private String agencyCertType;
    /**
     * 经办人证件号码
     */
    private String agencyCertId;

    /**
     * 子端口用途
     */
    private String subSmsPortUsage;
    /**
     * 端口类型
     */
    private String portType;
    /**
     * 用途类别
     */
    private String usageCategory;
    /**
     * 签名来源
     */
    private String signatureSource;
    /**
     * 签名
     */
    private String smsSignature;
    /**
     * 位置
     */
    private String locationServerRoom;
    /**
     * 内容
     */
    private String smsTemplates;

    /**
     * subSmsPort and smsPort are independent Strings, so nothing here checks that a sub-port
     * belongs to its main port.
     */
    public String getSubSmsPort() {
        return subSmsPort;
    }

    public void setSubSmsPort(String subSmsPort) {
        this.subSmsPort = subSmsPort;
    }

    public String getSmsPort() {
        return smsPort;
    }

    public void setSmsPort(String smsPort) {
        this.smsPort = smsPort;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public void setProvinceName(String provinceName) {
        this.provinceName = provinceName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * companyName is documented as covering the signature too, yet smsSignature is a separate
     * property; setting one leaves the other unchanged.
     */
    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCompanyNum() {
        return companyNum;
    }

    public void setCompanyNum(String companyNum) {
        this.companyNum = companyNum;
    }

    public String getRegistName() {
        return registName;
    }

    public void setRegistName(String registName) {
        this.registName = registName;
    }

    public String getLegalCertType() {
        return legalCertType;
    }

    public void setLegalCertType(String legalCertType) {
        this.legalCertType = legalCertType;
    }

    public String getLegalCertId() {
        return legalCertId;
    }

    public void setLegalCertId(String legalCertId) {
        this.legalCertId = legalCertId;
    }

    public String getAgencyName() {
        return agencyName;
    }

    public void setAgencyName(String agencyName) {
        this.agencyName = agencyName;
    }

    public String getAgencyCertType() {
        return agencyCertType;
    }

    public void setAgencyCertType(String agencyCertType) {
        this.agencyCertType = agencyCertType;
    }

    public String getAgencyCertId() {
        return agencyCertId;
    }

    public void setAgencyCertId(String agencyCertId) {
        this.agencyCertId = agencyCertId;
    }

    /**
     * subSmsPortUsage, portType and usageCategory are free text; this class applies no value list
     * or validation, so empty strings and null pass through unchanged.
     */
    public String getSubSmsPortUsage() {
        return subSmsPortUsage;
    }

    public void setSubSmsPortUsage(String subSmsPortUsage) {
        this.subSmsPortUsage = subSmsPortUsage;
    }

    public String getPortType() {
        return portType;
    }

    public void setPortType(String portType) {
        this.portType = portType;
    }

    public String getUsageCategory() {
        return usageCategory;
    }

    public void setUsageCategory(String usageCategory) {
        this.usageCategory = usageCategory;
    }

    public String getSignatureSource() {
        return signatureSource;
    }

    public void setSignatureSource(String signatureSource) {
        this.signatureSource = signatureSource;
    }

    public String getSmsSignature() {
        return smsSignature;
    }

    public void setSmsSignature(String smsSignature) {
        this.smsSignature = smsSignature;
    }

    public String getLocationServerRoom() {
        return locationServerRoom;
    }

    public void setLocationServerRoom(String locationServerRoom) {
        this.locationServerRoom = locationServerRoom;
    }

    /**
     * smsTemplates matches by name the SMS template column, index 30, of UploadFileExportExcel.
     */
    public String getSmsTemplates() {
        return smsTemplates;
    }

    public void setSmsTemplates(String smsTemplates) {
        this.smsTemplates = smsTemplates;
    }
}
