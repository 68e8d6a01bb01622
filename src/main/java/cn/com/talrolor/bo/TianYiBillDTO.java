/*
 * Serializable holder for one period's submit totals: an overall sum, per-key sums in two
 * String-keyed maps, and a set of full names. It only stores values and never checks that the map
 * totals match weekSubmitSum.
 */
package cn.com.talrolor.bo;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class TianYiBillDTO implements Serializable {

	private static final long serialVersionUID = -5809782578272943999L;

	//本周期转发mdn 数量
	private Long weekSubmitSum;
	
	//本周期所有供应商转发mdn 数量
	private Map<String,Long> spWeekSubmitSum;
	//本周期 每天建发mdn数量
	private  Map<String,Long> dayWeekSubmitSum;
    	//所有供应商
	private Set<String> fullNames;

	public Long getWeekSubmitSum() {
		return weekSubmitSum;
	}
	public void setWeekSubmitSum(Long weekSubmitSum) {
		this.weekSubmitSum = weekSubmitSum;
	}
	/**
	 * Returns the map itself, not a copy; edits by the caller change this object.
	 */
	public Map<String, Long> getSpWeekSubmitSum() {
		return spWeekSubmitSum;
	}
	public void setSpWeekSubmitSum(Map<String, Long> spWeekSubmitSum) {
		this.spWeekSubmitSum = spWeekSubmitSum;
	}
	public Map<String, Long> getDayWeekSubmitSum() {
		return dayWeekSubmitSum;
	}
	public void setDayWeekSubmitSum(Map<String, Long> dayWeekSubmitSum) {
		this.dayWeekSubmitSum = dayWeekSubmitSum;
	}
	public Set<String> getFullNames() {
		return fullNames;
	}
	public void setFullNames(Set<String> fullNames) {
		this.fullNames = fullNames;
	}



}
