/*
 * Describes one row of a worksheet written or read through EasyExcel about SMS port records. It
 * has 32 String fields, and @ExcelProperty binds each one to a fixed header text and a zero-based
 * column index from 0 to 31. Class-level annotations set one row height and one column width for
 * the whole sheet. The library builds the header row from the annotation values and places each
 * field's value in the column its index names, so the layout follows the indices, not the order of
 * the accessors below. Every value, including the start and end times and the fields named after
 * images, is carried as plain text. The right-most column, errorType, has an error-message header
 * and comes after all the other columns.
 */
package cn.com.talrolor.bo;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.alibaba.excel.annotation.write.style.HeadRowHeight;

import java.io.Serializable;

@ContentRowHeight(25)
@HeadRowHeight(25)
@ColumnWidth(20)
public class UploadFileExportExcel implements Serializable{
    /**
     * 信息报送单位
     */
    @ExcelProperty( value = "信息报送单位",index = 0)
    private String access_company;
    /**
     * 操作类型
     */
    @ExcelProperty( value = "操作类型",index = 1)
    private String edit_type;
    /**
     * 主端口
     */
    @ExcelProperty( value = "主端口",index = 2)
    private String smsPort;
    /**
     * 接入省
     */
    @ExcelProperty( value = "接入省",index = 3)
    private String provinceName;
    /**
     * 接入地市
     */
    @ExcelProperty( value = "接入地市",index = 4)
    private String cityName;
    /**
     * 子端口号
     */
    @ExcelProperty( value = "子端口号",index = 5)
    private String subSmsPort;
    /**
     * 端口实际使用单位名称
     */
    @ExcelProperty( value = "端口实际使用单位名称",index = 6)
    private String companyName;
    /**
     * 端口实际使用单位统一社会信用代码
     */
    @ExcelProperty( value = "端口实际使用单位统一社会信用代码",index = 7)
    private String companyNum;
    /**
     * 端口实际使用单位营业执照/组织机构代码证
     */
    @ExcelProperty( value = "端口实际使用单位营业执照/组织机构代码证",index = 8)
    private String invoice_code_jpg;
    /**
     * 企业签名
     */
    @ExcelProperty( value = "企业签名",index = 9)
    private String smsSignature;
    /**
     * APP名称
     */
    @ExcelProperty( value = "APP名称",index = 10)
    private String app_name;
    /**
     * 责任人（含法人）姓名
     */
    @ExcelProperty( value = "责任人（含法人）姓名",index = 11)
    private String registName;
    /**
     * 责任人（含法人）证件类型
     */
    @ExcelProperty( value = "责任人（含法人）证件类型",index = 12)
    private String legalCertType;
    /**
     * 责任人（含法人）证件号码
     */
    @ExcelProperty( value = "责任人（含法人）证件号码",index = 13)
    private String legalCertId;
    /**
     * 责任人（含法人）证件
     */
    @ExcelProperty( value = "责任人（含法人）证件",index = 14)
    private String card_jpg;
    /**
     * 经办人姓名
     */
    @ExcelProperty( value = "经办人姓名",index = 15)
    private String agencyName;
    /**
     * 经办人证件类型
     */
    @ExcelProperty( value = "经办人证件类型",index = 16)
    private String agencyCertType;
    /**
     * 经办人证件号码
     */
    @ExcelProperty( value = "经办人证件号码",index = 17)
    private String agencyCertId;
    /**
     * 经办人证件
     */
    @ExcelProperty( value = "经办人证件",index = 18)
    private String company_card_jpg;
    /**
     * 授权书
     */
    @ExcelProperty( value = "授权书",index = 19)
    private String company_book;
    /**
     * 授权开始时间
     */
    @ExcelProperty( value = "授权开始时间",index = 20)
    private String start_time;
    /**
     * 授权到期时间
     */
    @ExcelProperty( value = "授权到期时间",index = 21)
    private String end_time;
    /**
     * 短信端口服务类型
     */
    @ExcelProperty( value = "短信端口服务类型",index = 22)
    private String businessType;
    /**
     * 短信端口具体用途
     */
    @ExcelProperty( value = "短信端口具体用途",index = 23)
    private String subSmsPortUsage;
    /**
     * 运营商接入机房位置与设备位置
     */
    @ExcelProperty( value = "运营商接入机房位置与设备位置",index = 24)
    private String position;
    /**
     * 短信端口企业商接入机房位置与设备位置
     */
    @ExcelProperty( value = "短信端口企业商接入机房位置与设备位置",index = 25)
    private String locationServerRoom;
    /**
     * 现场拍摄留存经办人照片
     */
    @ExcelProperty( value = "现场拍摄留存经办人照片",index = 26)
    private String photo;
    /**
     * 端口类型
     */
    @ExcelProperty(value = "端口类型",index = 27)
    private String portType;
    /**
     * 用途类别
     */
    @ExcelProperty(value = "用途类别",index = 28)
    private String usageCategory;
    /**
     * 签名来源
     */
    @ExcelProperty(value = "签名来源",index = 29)
    private String signatureSource;

    /**
     * 短信模板
     */
    @ExcelProperty(value = "短信模板",index = 30)
    private String smsTemplates;

    /**
     * This is the only field without a doc comment, and index 31 makes it the last column. Keep
     * the indices unique and gapless when inserting a column: a new field placed before this one
     * needs its own index, and every later index must shift by one, otherwise two fields collide
     * on one column or an empty column appears.
     */
    @ExcelProperty(value = "错误信息",index = 31)
    private String errorType;

    /**
     * The smsTemplates accessors come first although the field is column 30, which shows that
     * accessor order has no effect on where a value lands in the sheet.
     */
    public String getSmsTemplates() {
        return smsTemplates;
    }

    public void setSmsTemplates(String smsTemplates) {
        this.smsTemplates = smsTemplates;
    }

    /**
     * The underscore in these method names mirrors the field name, so the bean property is
     * access_company; rename the field and both methods together, because bean introspection pairs
     * a get/set method with a property by this name.
     */
    public String getAccess_company() {
        return access_company;
    }

    public void setAccess_company(String access_company) {
        this.access_company = access_company;
    }

    public String getEdit_type() {
        return edit_type;
    }

    public void setEdit_type(String edit_type) {
        this.edit_type = edit_type;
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

    public String getSubSmsPort() {
        return subSmsPort;
    }

    public void setSubSmsPort(String subSmsPort) {
        this.subSmsPort = subSmsPort;
    }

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

    /**
     * invoice_code_jpg, like card_jpg, company_card_jpg and photo, is a plain String; the cell
     * receives the text as it is, because no converter is declared on the field.
     */
    public String getInvoice_code_jpg() {
        return invoice_code_jpg;
    }

    public void setInvoice_code_jpg(String invoice_code_jpg) {
        this.invoice_code_jpg = invoice_code_jpg;
    }

    public String getSmsSignature() {
        return smsSignature;
    }

    public void setSmsSignature(String smsSignature) {
        this.smsSignature = smsSignature;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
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

    public String getCard_jpg() {
        return card_jpg;
    }

    public void setCard_jpg(String card_jpg) {
        this.card_jpg = card_jpg;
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

    public String getCompany_card_jpg() {
        return company_card_jpg;
    }

    public void setCompany_card_jpg(String company_card_jpg) {
        this.company_card_jpg = company_card_jpg;
    }

    public String getCompany_book() {
        return company_book;
    }

    public void setCompany_book(String company_book) {
        this.company_book = company_book;
    }

    /**
     * start_time and end_time are Strings, so whatever format the caller sets is exactly what the
     * cell shows, and Excel treats the value as text rather than as a date.
     */
    public String getStart_time() {
        return start_time;
    }

    public void setStart_time(String start_time) {
        this.start_time = start_time;
    }

    public String getEnd_time() {
        return end_time;
    }

    public void setEnd_time(String end_time) {
        this.end_time = end_time;
    }

    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }

    public String getSubSmsPortUsage() {
        return subSmsPortUsage;
    }

    public void setSubSmsPortUsage(String subSmsPortUsage) {
        this.subSmsPortUsage = subSmsPortUsage;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    /**
     * A caller sets errorType like any other column; if it stays null, that row's cell in column
     * 31 is written empty.
     */
    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    /**
     * locationServerRoom (column 25) and position (column 24) are separate fields with separate
     * accessors, so setting one never fills the other.
     */
    public String getLocationServerRoom() {
        return locationServerRoom;
    }

    public void setLocationServerRoom(String locationServerRoom) {
        this.locationServerRoom = locationServerRoom;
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
}
