/*
 * Mutable, serializable holder for a task record: text content, timestamps, per-carrier and
 * overall counts, success and failure counts, audit fields, supplier and price fields, and paging,
 * month and time values. Every method is a plain getter or setter on one field, and none computes,
 * checks or links values, so counts, rates and totals stay exactly as callers set them. Several
 * near-duplicate names (createid and createId; sp_id, spId and spIds) are separate fields. Two
 * accessor pairs share the one book-task flag.
 */
package cn.com.talrolor.bo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class SubAccountTaskInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable after fields are added or
	 * removed; changing this value makes Java deserialization of older data fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 5848339831410560886L;
	
	/**
	 * The Long, Integer, Boolean, Float and BigDecimal fields start as null, while the int
	 * counters start at 0 and cannot express an unset value apart from a real zero.
	 */
	private Long task_id;
	private String content;
	/**
	 * createTime and createTime1 are two independent String fields; nothing here parses them or
	 * relates one to the other, unlike endTime, which is a Date.
	 */
	private String createTime;
	private String createTime1;
	/**
	 * total, allnumber, the carrier counts and interNumber are unrelated ints here; nothing keeps
	 * total equal to any sum, so a caller that needs that must set it itself.
	 */
	private int total ;
	private int allnumber;
	private int unicomnumber;
	private int mobilenumber;
	private int telecomnumber;
	private int interNumber;
	/**
	 * succ, fail, arrive_succ and arrive_fail are set independently; for example succ 90 and fail
	 * 10 alongside total 50 are all accepted as given.
	 */
	private int succ;  
	private int fail;
	private int arrive_succ;
	private int arrive_fail;
	private int status;
	/**
	 * endTime and book_time keep the java.util.Date reference passed in; Date is mutable, so
	 * changing the caller's object after setting also changes what this bean returns.
	 */
	private Date endTime;
	private String send_type;
	private int task_type;
	private int unRecMsgnum;//待接收的数量
	/**
	 * Serializing an instance whose page is non-null requires Page to be serializable too,
	 * otherwise Java throws NotSerializableException.
	 */
	private Page  page ;
	private String month;
	private String time;
	private Integer book_id;
	private Date  book_time;
	private String descption;
	private String dynamicdata;
	/**
	 * createid is a separate field from createId below; getCreateid and getCreateId return
	 * different values unless both setters are called.
	 */
	private Integer createid;
	private String  createUsername;
	private String  dynamicTask;
	/**
	 * sp_id, spId and spIds are three unrelated fields: setting one leaves the other two
	 * unchanged.
	 */
	private Integer sp_id;
	private String sp_name;
	private String sp_audit_type;
	private String platform;
	private Integer user_audit_status;
    private Integer audit_user_id;  //审核人ID
    private String audit_user_name; //审核人用户名
	private Integer report_result;
	private Integer res_result;
	private String sign;
	/**
	 * Carrier sale prices use Float, which stores binary approximations, whereas sp_price below
	 * uses BigDecimal and keeps exact decimal values; mixing them in arithmetic loses that
	 * exactness.
	 */
	private Float    mobile_saleprice;
	private Float    unicom_saleprice;
	private Float    telecom_saleprice;
	private String     username;
	private Integer     uid; //客服
	private String sp_saler;
	
	private String tmid;
	private String country;
	private String msgType;
	
	private Integer otype;// 0 国内 1国际
	private Integer length;// 长短信
	
	/**
	 * isBookTask is read and written by two accessor pairs, getBookTask/setBookTask and
	 * getIsBookTask/setIsBookTask; because it is a Boolean wrapper, bean introspection sees two
	 * properties, bookTask and isBookTask, both backed by this field.
	 */
	private Boolean isBookTask;
	
	private Integer createId;
	
	private String aimUnActiveMdn;
	private Long aimActiveCount ;
	private Long aimUnActiveCount;
	private String aimUnActiveFile;
	private String aimActiveFile;
	
	private String  taskName ;
	
	private String taskSubPort;
	
	private String userId;
	private Integer roleId;
	private Integer byDay;
	private String auditReason;
	private Integer groupId;
	private Integer spId ;
	private String groupName;
	
	/**
	 * successRate is text supplied by a caller, not derived from succ and total; succ 90 of total
	 * 100 leaves this null until some caller sets a string.
	 */
	private String successRate;
	
	private String companyName;//供应商名称
	private BigDecimal sp_price;//供应商价格
	
	private String is_day;//是否按天
	private String subAccountName;
	/**
	 * countryList is one String while spIds is a List, so any splitting of countryList into
	 * entries happens outside this class.
	 */
	private String countryList;
	public String getSubAccountName() {
		return subAccountName;
	}
	public void setSubAccountName(String subAccountName) {
		this.subAccountName = subAccountName;
	}
	/**
	 * Returns the stored list itself, not a copy, so callers that add or remove ids change this
	 * object's list; null until setSpIds is called.
	 */
	public List<Integer> getSpIds() {
		return spIds;
	}
	public void setSpIds(List<Integer> spIds) {
		this.spIds = spIds;
	}
	/**
	 * Declared after its accessors; field order in Java does not affect access, so the accessors
	 * above work regardless.
	 */
	private List<Integer> spIds;
	
	

	
	public String getCountryList() {
		return countryList;
	}
	public void setCountryList(String countryList) {
		this.countryList = countryList;
	}








	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public BigDecimal getSp_price() {
		return sp_price;
	}
	public void setSp_price(BigDecimal sp_price) {
		this.sp_price = sp_price;
	}
	public String getIs_day() {
		return is_day;
	}
	public void setIs_day(String is_day) {
		this.is_day = is_day;
	}
	public String getTaskSubPort() {
		return taskSubPort;
	}
	public void setTaskSubPort(String taskSubPort) {
		this.taskSubPort = taskSubPort;
	}
	public String getAimUnActiveFile() {
		return aimUnActiveFile;
	}
	public void setAimUnActiveFile(String aimUnActiveFile) {
		this.aimUnActiveFile = aimUnActiveFile;
	}
	/**
	 * Reads the same field as getIsBookTask; returns null when never set, so unboxing the result
	 * to boolean throws NullPointerException.
	 */
	public Boolean getBookTask() {
		return isBookTask;
	}
	public void setBookTask(Boolean bookTask) {
		isBookTask = bookTask;
	}
	public String getAimUnActiveMdn() {
		return aimUnActiveMdn;
	}
	public void setAimUnActiveMdn(String aimUnActiveMdn) {
		this.aimUnActiveMdn = aimUnActiveMdn;
	}
	public Long getAimActiveCount() {
		return aimActiveCount;
	}
	public void setAimActiveCount(Long aimActiveCount) {
		this.aimActiveCount = aimActiveCount;
	}
	public Long getAimUnActiveCount() {
		return aimUnActiveCount;
	}
	public void setAimUnActiveCount(Long aimUnActiveCount) {
		this.aimUnActiveCount = aimUnActiveCount;
	}
	public String getAimActiveFile() {
		return aimActiveFile;
	}
	public void setAimActiveFile(String aimActiveFile) {
		this.aimActiveFile = aimActiveFile;
	}
	public Integer getCreateId() {
		return createId;
	}
	public void setCreateId(Integer createId) {
		this.createId = createId;
	}
	/**
	 * Alias of getBookTask on the same field; a value set through either setter is visible through
	 * both getters.
	 */
	public Boolean getIsBookTask() {
		return isBookTask;
	}
	public void setIsBookTask(Boolean bookTask) {
		isBookTask = bookTask;
	}
	public Integer getLength() {
		return length;
	}
	public void setLength(Integer length) {
		this.length = length;
	}
	public Integer getOtype() {
		return otype;
	}
	public void setOtype(Integer otype) {
		this.otype = otype;
	}
	public String getCountry() {
		return country;
	}
	public void setCountry(String country) {
		this.country = country;
	}
	public String getMsgType() {
		return msgType;
	}
	public void setMsgType(String msgType) {
		this.msgType = msgType;
	}
	public Integer getRes_result() {
		return res_result;
	}
	public void setRes_result(Integer res_result) {
		this.res_result = res_result;
	}
	public Integer getReport_result() {
		return report_result;
	}
	public void setReport_result(Integer report_result) {
		this.report_result = report_result;
	}
	public String getPlatform() {
		return platform;
	}
	public void setPlatform(String platform) {
		this.platform = platform;
	}
	public String getDynamicTask() {
		return dynamicTask;
	}
	public void setDynamicTask(String dynamicTask) {
		this.dynamicTask = dynamicTask;
	}
	public Integer getCreateid() {
		return createid;
	}
	public void setCreateid(Integer createid) {
		this.createid = createid;
	}
	public String getCreateUsername() {
		return createUsername;
	}
	public void setCreateUsername(String createUsername) {
		this.createUsername = createUsername;
	}
	public String getDynamicdata() {
		return dynamicdata;
	}
	public void setDynamicdata(String dynamicdata) {
		this.dynamicdata = dynamicdata;
	}
	public String getDescption() {
		return descption;
	}
	public void setDescption(String descption) {
		this.descption = descption;
	}
	public Date getBook_time() {
		return book_time;
	}
	public void setBook_time(Date book_time) {
		this.book_time = book_time;
	}
	public Integer getBook_id() {
		return book_id;
	}
	public void setBook_id(Integer book_id) {
		this.book_id = book_id;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}

	public String getMonth() {
		return month;
	}
	public void setMonth(String month) {
		this.month = month;
	}
	public int getUnRecMsgnum() {
		return unRecMsgnum;
	}
	public void setUnRecMsgnum(int unRecMsgnum) {
		this.unRecMsgnum = unRecMsgnum;
	}
	
	/**
	 * Underscore accessors such as getTask_id give bean property names like task_id, so any
	 * mapping by property name must use these names as written.
	 */
	public Long getTask_id() {
		return task_id;
	}
	public void setTask_id(Long task_id) {
		this.task_id = task_id;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public int getAllnumber() {
		return allnumber;
	}
	public void setAllnumber(int allnumber) {
		this.allnumber = allnumber;
	}
	public int getUnicomnumber() {
		return unicomnumber;
	}
	public void setUnicomnumber(int unicomnumber) {
		this.unicomnumber = unicomnumber;
	}
	public int getMobilenumber() {
		return mobilenumber;
	}
	public void setMobilenumber(int mobilenumber) {
		this.mobilenumber = mobilenumber;
	}
	public int getTelecomnumber() {
		return telecomnumber;
	}
	public void setTelecomnumber(int telecomnumber) {
		this.telecomnumber = telecomnumber;
	}
	public int getSucc() {
		return succ;
	}
	public void setSucc(int succ) {
		this.succ = succ;
	}
	public int getFail() {
		return fail;
	}
	public void setFail(int fail) {
		this.fail = fail;
	}
	public int getArrive_succ() {
		return arrive_succ;
	}
	public void setArrive_succ(int arrive_succ) {
		this.arrive_succ = arrive_succ;
	}
	public int getArrive_fail() {
		return arrive_fail;
	}
	public void setArrive_fail(int arrive_fail) {
		this.arrive_fail = arrive_fail;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public Date getEndTime() {
		return endTime;
	}
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	public String getSend_type() {
		return send_type;
	}
	public void setSend_type(String send_type) {
		this.send_type = send_type;
	}
	public int getTask_type() {
		return task_type;
	}
	public void setTask_type(int task_type) {
		this.task_type = task_type;
	}
	/**
	 * Returns the held Page reference directly; changes the caller makes to it affect this bean.
	 */
	public Page getPage() {
		return page;
	}
	public void setPage(Page page) {
		this.page = page;
	}
	public String getCreateTime1() {
		return createTime1;
	}
	public void setCreateTime1(String createTime1) {
		this.createTime1 = createTime1;
	}
	public Integer getSp_id() {
		return sp_id;
	}
	public void setSp_id(Integer sp_id) {
		this.sp_id = sp_id;
	}
	public String getSp_name() {
		return sp_name;
	}
	public void setSp_name(String sp_name) {
		this.sp_name = sp_name;
	}
	public String getSp_audit_type() {
		return sp_audit_type;
	}
	public void setSp_audit_type(String sp_audit_type) {
		this.sp_audit_type = sp_audit_type;
	}
	public Integer getUser_audit_status() {
		return user_audit_status;
	}
	public void setUser_audit_status(Integer user_audit_status) {
		this.user_audit_status = user_audit_status;
	}
	public Integer getAudit_user_id() {
		return audit_user_id;
	}
	public void setAudit_user_id(Integer audit_user_id) {
		this.audit_user_id = audit_user_id;
	}
	public String getAudit_user_name() {
		return audit_user_name;
	}
	public void setAudit_user_name(String audit_user_name) {
		this.audit_user_name = audit_user_name;
	}
	public String getSign() {
		return sign;
	}
	public void setSign(String sign) {
		this.sign = sign;
	}
	public Float getMobile_saleprice() {
		return mobile_saleprice;
	}
	public void setMobile_saleprice(Float mobile_saleprice) {
		this.mobile_saleprice = mobile_saleprice;
	}
	public Float getUnicom_saleprice() {
		return unicom_saleprice;
	}
	public void setUnicom_saleprice(Float unicom_saleprice) {
		this.unicom_saleprice = unicom_saleprice;
	}
	public Float getTelecom_saleprice() {
		return telecom_saleprice;
	}
	public void setTelecom_saleprice(Float telecom_saleprice) {
		this.telecom_saleprice = telecom_saleprice;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public Integer getUid() {
		return uid;
	}
	public void setUid(Integer uid) {
		this.uid = uid;
	}
	public String getSp_saler() {
		return sp_saler;
	}
	public void setSp_saler(String sp_saler) {
		this.sp_saler = sp_saler;
	}
	public String getTmid() {
		return tmid;
	}
	public void setTmid(String tmid) {
		this.tmid = tmid;
	}
	public int getInterNumber() {
		return interNumber;
	}
	public void setInterNumber(int interNumber) {
		this.interNumber = interNumber;
	}
	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}
	public String getTaskName() {
		return taskName;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getUserId() {
		return userId;
	}
	public void setRoleId(Integer roleId) {
		this.roleId = roleId;
	}
	public Integer getRoleId() {
		return roleId;
	}
	public void setByDay(Integer byDay) {
		this.byDay = byDay;
	}
	public Integer getByDay() {
		return byDay;
	}
	public void setAuditReason(String auditReason) {
		this.auditReason = auditReason;
	}
	public String getAuditReason() {
		return auditReason;
	}
	public Integer getGroupId() {
		return groupId;
	}
	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}
	public Integer getSpId() {
		return spId;
	}
	public void setSpId(Integer spId) {
		this.spId = spId;
	}
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * Returns the string exactly as set; null or empty stays that way.
	 */
	public String getSuccessRate() {
		return successRate;
	}

	public void setSuccessRate(String successRate) {
		this.successRate = successRate;
	}
	
}
