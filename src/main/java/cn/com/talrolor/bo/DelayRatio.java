/*
 * Serializable holder for delay-band counts, delivery counts and rates, alongside identifying
 * fields such as sp, channel, saler, batch and time. Each field has a getter and setter with no
 * logic. Delay bands appear twice, as String fields with underscore names and as Long counters
 * with camelCase names, and the class never converts between the two forms, so whichever one a
 * caller fills is the only one set.
 */
package cn.com.talrolor.bo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public class DelayRatio  implements Serializable{
	
	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable after recompiling;
	 * changing it makes them fail to deserialize.
	 */
	private static final long serialVersionUID = 5848339831410560886L;
	private Integer sp_id;
	/**
	 * createTime and createTime1 are separate strings; no order between them is checked, and
	 * beginTime below holds a Date instead.
	 */
	private String createTime;
	private String createTime1;
	private Date beginTime;
	private String sp_name;
	/**
	 * allnumber and all_number are distinct fields; setting one does not change the other.
	 */
	private String allnumber;
	private String all_number;
	/**
	 * These String bands are not parsed or summed here; for example ten_less is never derived from
	 * five_less or zeroToTenSecTotal.
	 */
	private String ten_less;
	private String zeroToTenSecTotal;
	private String ten_to_twenty;
	private String twenty_to_thirty;
	private String thirty_to_sisty;
	
	private String five_min;
	private String ten_min;
	private String sisty_more;
	private String sp_saler;
	/**
	 * getSalerList returns the stored list itself and setSalerList keeps the caller's reference,
	 * so later changes to that list are visible through this object.
	 */
	private List<String> salerList;
	/**
	 * When non-null, this and salerList are written along with the object, so their actual types
	 * must be serializable for serialization to succeed.
	 */
	private Page page;
	private String channel_name;
	private Integer channelid;
	private String five_less;
	
	private String submit_fail;
	private String arrive_succ;
	private String arrive_fail;
	
	/**
	 * Long counterparts of the String bands above; they are kept separately and nothing keeps the
	 * two forms in agreement.
	 */
	private Long arriveTotal;
	private Long fiveLess;
	private Long tenLess;
	private Long tenToTwenty;
	private Long twentyToThirty;
	private Long thirtyToSisty;
	private Long sistyMore;
	/**
	 * typeName and sumField are free strings with no accepted values defined here.
	 */
	private String typeName;
	private  String sumField;
	
	/**
	 * sum_number is a Long total independent of arriveTotal and the String count fields.
	 */
	private Long sum_number;
	
	/**
	 * Rates are BigDecimal with no scale or rounding imposed here, so a rate keeps whatever scale
	 * the setter received.
	 */
	private BigDecimal report_rate;
	private String time;
	
	
	
	/**
	 * batch_id and time are plain strings with no format enforced.
	 */
	private String batch_id;
	
	/**
	 * saleprice is kept as text, unlike the BigDecimal rates.
	 */
	private String saleprice;
	
	private BigDecimal sucess_rate;
	private BigDecimal less_sucess_rate;
	/**
	 * tenSecReportRate, sucess_rate and less_sucess_rate are independent of report_rate; none is
	 * computed from the counts.
	 */
	private BigDecimal tenSecReportRate;
	
	public String getSaleprice() {
		return saleprice;
	}

	public void setSaleprice(String saleprice) {
		this.saleprice = saleprice;
	}

	public List<String> getSalerList() {
		return salerList;
	}

	public void setSalerList(List<String> salerList) {
		this.salerList = salerList;
	}

	public String getBatch_id() {
		return batch_id;
	}

	public void setBatch_id(String batch_id) {
		this.batch_id = batch_id;
	}

	public BigDecimal getReport_rate() {
		return report_rate;
	}

	public void setReport_rate(BigDecimal report_rate) {
		this.report_rate = report_rate;
	}

	public Long getSum_number() {
		return sum_number;
	}

	public void setSum_number(Long sum_number) {
		this.sum_number = sum_number;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getSumField() {
		return sumField;
	}

	public void setSumField(String sumField) {
		this.sumField = sumField;
	}

	public BigDecimal getTenSecReportRate() {
		return tenSecReportRate;
	}

	public void setTenSecReportRate(BigDecimal tenSecReportRate) {
		this.tenSecReportRate = tenSecReportRate;
	}

	public BigDecimal getLess_sucess_rate() {
		return less_sucess_rate;
	}

	public void setLess_sucess_rate(BigDecimal less_sucess_rate) {
		this.less_sucess_rate = less_sucess_rate;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public BigDecimal getSucess_rate() {
		return sucess_rate;
	}

	public void setSucess_rate(BigDecimal sucess_rate) {
		this.sucess_rate = sucess_rate;
	}

	public Long getArriveTotal() {
		return arriveTotal;
	}

	public void setArriveTotal(Long arriveTotal) {
		this.arriveTotal = arriveTotal;
	}

	public Long getFiveLess() {
		return fiveLess;
	}

	public void setFiveLess(Long fiveLess) {
		this.fiveLess = fiveLess;
	}

	public Long getTenLess() {
		return tenLess;
	}

	public void setTenLess(Long tenLess) {
		this.tenLess = tenLess;
	}

	public String getZeroToTenSecTotal() {
		return zeroToTenSecTotal;
	}

	public void setZeroToTenSecTotal(String zeroToTenSecTotal) {
		this.zeroToTenSecTotal = zeroToTenSecTotal;
	}

	public Long getTenToTwenty() {
		return tenToTwenty;
	}

	public void setTenToTwenty(Long tenToTwenty) {
		this.tenToTwenty = tenToTwenty;
	}

	public Long getTwentyToThirty() {
		return twentyToThirty;
	}

	public void setTwentyToThirty(Long twentyToThirty) {
		this.twentyToThirty = twentyToThirty;
	}

	public Long getThirtyToSisty() {
		return thirtyToSisty;
	}

	public void setThirtyToSisty(Long thirtyToSisty) {
		this.thirtyToSisty = thirtyToSisty;
	}

	public Long getSistyMore() {
		return sistyMore;
	}

	public void setSistyMore(Long sistyMore) {
		this.sistyMore = sistyMore;
	}

	public String getAll_number() {
		return all_number;
	}

	public void setAll_number(String all_number) {
		this.all_number = all_number;
	}

	public String getSubmit_fail() {
		return submit_fail;
	}

	public void setSubmit_fail(String submit_fail) {
		this.submit_fail = submit_fail;
	}

	public String getArrive_succ() {
		return arrive_succ;
	}

	public void setArrive_succ(String arrive_succ) {
		this.arrive_succ = arrive_succ;
	}

	public String getArrive_fail() {
		return arrive_fail;
	}

	public void setArrive_fail(String arrive_fail) {
		this.arrive_fail = arrive_fail;
	}

	public Integer getChannelid() {
		return channelid;
	}

	public void setChannelid(Integer channelid) {
		this.channelid = channelid;
	}

	public String getAllnumber() {
		return allnumber;
	}

	public void setAllnumber(String allnumber) {
		this.allnumber = allnumber;
	}

	/**
	 * Static, so the id can be read without an instance.
	 */
	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public Integer getSp_id() {
		return sp_id;
	}

	public void setSp_id(Integer sp_id) {
		this.sp_id = sp_id;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getCreateTime1() {
		return createTime1;
	}

	public void setCreateTime1(String createTime1) {
		this.createTime1 = createTime1;
	}

	public Date getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(Date beginTime) {
		this.beginTime = beginTime;
	}

	public String getSp_name() {
		return sp_name;
	}

	public void setSp_name(String sp_name) {
		this.sp_name = sp_name;
	}

	public String getTen_less() {
		return ten_less;
	}

	public void setTen_less(String ten_less) {
		this.ten_less = ten_less;
	}

	public String getTen_to_twenty() {
		return ten_to_twenty;
	}

	public void setTen_to_twenty(String ten_to_twenty) {
		this.ten_to_twenty = ten_to_twenty;
	}

	public String getTwenty_to_thirty() {
		return twenty_to_thirty;
	}

	public void setTwenty_to_thirty(String twenty_to_thirty) {
		this.twenty_to_thirty = twenty_to_thirty;
	}

	public String getThirty_to_sisty() {
		return thirty_to_sisty;
	}

	public void setThirty_to_sisty(String thirty_to_sisty) {
		this.thirty_to_sisty = thirty_to_sisty;
	}

	public String getSisty_more() {
		return sisty_more;
	}

	public void setSisty_more(String sisty_more) {
		this.sisty_more = sisty_more;
	}

	public String getSp_saler() {
		return sp_saler;
	}

	public void setSp_saler(String sp_saler) {
		this.sp_saler = sp_saler;
	}

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public String getChannel_name() {
		return channel_name;
	}

	public void setChannel_name(String channel_name) {
		this.channel_name = channel_name;
	}

	public String getFive_less() {
		return five_less;
	}

	public void setFive_less(String five_less) {
		this.five_less = five_less;
	}

	public String getFive_min() {
		return five_min;
	}

	public void setFive_min(String five_min) {
		this.five_min = five_min;
	}

	public String getTen_min() {
		return ten_min;
	}

	public void setTen_min(String ten_min) {
		this.ten_min = ten_min;
	}
}
