/*
 * Finds SMS submissions in sms_submit that have no matching arrival record in sms_arrive. Each one
 * becomes a tab-separated key=value line marked RESULT=1, DESC=unrep. getNoReportList() checks a
 * whole day four days back. The overload and getNoReportListBySpId check today up to a given
 * number of minutes ago, filtered by channel or by SP id. getDate and getDateByMinute build the
 * time bounds, and getSource adds a SOURCE value taken from the task id, channel and MDN. Every
 * query method opens its own connection and returns null on any error.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class NoReportDao extends BaseDAO{
	/**
	 * FastDateFormat is thread-safe, so this one shared instance can stamp ARRIVE_TIME from any
	 * thread.
	 */
	public static FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");

	
	public static void main(String args[]){
	}
	
	/**
	 * 获取4天前那一天内未回执的
	 * @return list<String>
	 */
	public static List<String> getNoReportList(){
		Connection conn = null;
		PreparedStatement stmt =null;
		try {	
			// The window is [start of day four days ago, start of day three days ago): one full
			// calendar day, compared as strings against CREATE_TIME.
			String date1 = getDate(new Date(),"yyyy-MM-dd",false,4);
			String date2 = getDate(new Date(),"yyyy-MM-dd",false,3);
			// The yyMMdd prefix of that same day limits the arrival subquery to task ids that
			// begin with it.
			String taskid = getDate(new Date(),"yyMMdd",false,4);
			conn = DbUtil.getConnection();
			List<String> listMap = new ArrayList<String>();
			// A submission counts as unreported when no sms_arrive row in the same window shares
			// its TASKID, mdn and num. The column order here fixes the getString indexes used
			// below.
			String sql = "select a.SP_ID,a.MESSAGEID,a.CHANNELID,a.CALLMDN,a.MDN,a.NUM,a.TASKID,a.SIZES,a.SEND_TIME,a.RES_CONTENT,a.SN,a.UID,a.PRICE " + 
					" from sms_submit a where CREATE_TIME>='"+date1+"' and  CREATE_TIME<'"+date2+"'and a.taskid not in " + 
					"(select b.taskid from sms_arrive b where CREATE_TIME>='"+date1+"' and  CREATE_TIME<'"+date2+"'and taskid like '"+taskid+"%' and a.TASKID=b.TASKID and a.mdn=b.mdn and a.num=b.num)";
			
			
			stmt = conn.prepareStatement(sql);
			ResultSet resultSet = stmt.executeQuery();
			if(resultSet!=null){
				while(resultSet.next()){
					StringBuffer buff = new StringBuffer();
					buff.append("SPID=");
					buff.append(resultSet.getString(1));
					buff.append("\t");
					buff.append("MESSAGEID=");
					buff.append(resultSet.getString(2));
					buff.append("\t");
					buff.append("CHANNELID=");
					buff.append(resultSet.getString(3));
					buff.append("\t");
					buff.append("CALLMDN=");
					buff.append(resultSet.getString(4));
					buff.append("\t");
					buff.append("MDN=");
					buff.append(resultSet.getString(5));
					buff.append("\t");
					buff.append("NUM=");
					buff.append(resultSet.getString(6));
					buff.append("\t");
					// RESULT and DESC are constants, and ARRIVE_TIME is the moment the line is
					// built, not a real arrival time.
					buff.append("RESULT=1");
					buff.append("\t");
					buff.append("DESC=unrep");
					buff.append("\t");
					buff.append("ARRIVE_TIME=");
				    buff.append(fast.format(new Date()));
					buff.append("\t");
					buff.append("TASKID=");
					buff.append(resultSet.getString(7));
					buff.append("\t");
					buff.append("SIZES=");
					buff.append(resultSet.getString(8));
					buff.append("\t");
					buff.append("SENDTIME=");
					buff.append(resultSet.getString(9));
					buff.append("\t");
					buff.append("CONTENT=");
					buff.append(resultSet.getString(10));
					buff.append("\t");
					String sn = resultSet.getString(11);
					// SN is added only when it is non-empty and carries its own trailing tab. UID
					// and PRICE below put the tab before themselves instead, so the line never
					// ends with a tab.
					if(sn!=null&&!"".equals(sn)){
						buff.append("SN=");
						buff.append(sn);
						buff.append("\t");
					}
					buff.append("SOURCE=");
					// SOURCE is always written, even as an empty value when getSource can't
					// classify the task id.
					buff.append(getSource(resultSet.getString(7),resultSet.getString(3),resultSet.getString(5)));
					String uid = resultSet.getString(12);
					if(uid!=null&&!"".equals(uid)){
						buff.append("\t");
						buff.append("UID=");
						buff.append(uid);
					}
					String price = resultSet.getString(13);
					if(price!=null&&!"".equals(price)){
						buff.append("\t");
						buff.append("PRICE=");
						buff.append(price);
					}
					// Each CR or LF becomes one form feed, so content with line breaks still gives
					// a single-line record. For example, "a\r\nb" becomes "a\f\fb".
					listMap.add(buff.toString().replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f"));
				}
			}
			return listMap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			try{
				if(stmt !=null)
					stmt.close();
				if(conn!=null)
					conn.close();
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 获取当前时间段之内未回执的  按通道
	 * @param noReportTime 丢包时间
	 * @param noReportChannel 丢包通道
	 * @return
	 */
	public static List<String> getNoReportList(String noReportTime,String noReportChannel){
		Connection conn = null;
		PreparedStatement stmt =null;
		try {	
			// date1 is today's midnight. date2 is now minus noReportTime minutes, so only
			// submissions that have had that long to get a receipt are checked. At 00:10 with
			// noReportTime 30, date2 falls on the previous day, before date1, and no rows are
			// returned. A non-numeric or null noReportTime throws, and the method then returns
			// null.
			String date1 = getDate(new Date(),"yyyy-MM-dd",false,0);
			String date2 = getDateByMinute(new Date(),"yyyy-MM-dd HH:mm:ss",false,Integer.valueOf(noReportTime));
			String taskid = getDate(new Date(),"yyMMdd",false,0);
			conn = DbUtil.getConnection();
			List<String> listMap = new ArrayList<String>();
			// Arrivals are searched from midnight up to now(), not up to date2, so a receipt that
			// arrives after the submission cutoff still counts as reported.
			String sql = "select a.SP_ID,a.MESSAGEID,a.CHANNELID,a.CALLMDN,a.MDN,a.NUM,a.TASKID,a.SIZES,a.SEND_TIME,a.RES_CONTENT,a.SN,a.UID,a.PRICE " + 
					" from sms_submit a where CREATE_TIME>='"+date1+"' and  CREATE_TIME<'"+date2+"' and a.CHANNELID=? and a.taskid not in " + 
					"(select b.taskid from sms_arrive b where CREATE_TIME>='"+date1+"' and  CREATE_TIME<now() and taskid like '"+taskid+"%' and b.CHANNELID=? and a.TASKID=b.TASKID and a.mdn=b.mdn and a.num=b.num)";
			
			
			stmt = conn.prepareStatement(sql);
			// Both placeholders take the same channel, once for the submissions and once for the
			// arrivals subquery.
			stmt.setString(1, noReportChannel);
			stmt.setString(2, noReportChannel);
			ResultSet resultSet = stmt.executeQuery();
			if(resultSet!=null){
				while(resultSet.next()){
					StringBuffer buff = new StringBuffer();
					buff.append("SPID=");
					buff.append(resultSet.getString(1));
					buff.append("\t");
					buff.append("MESSAGEID=");
					buff.append(resultSet.getString(2));
					buff.append("\t");
					buff.append("CHANNELID=");
					buff.append(resultSet.getString(3));
					buff.append("\t");
					buff.append("CALLMDN=");
					buff.append(resultSet.getString(4));
					buff.append("\t");
					buff.append("MDN=");
					buff.append(resultSet.getString(5));
					buff.append("\t");
					buff.append("NUM=");
					buff.append(resultSet.getString(6));
					buff.append("\t");
					buff.append("RESULT=1");
					buff.append("\t");
					buff.append("DESC=unrep");
					buff.append("\t");
					buff.append("ARRIVE_TIME=");
				    buff.append(fast.format(new Date()));
					buff.append("\t");
					buff.append("TASKID=");
					buff.append(resultSet.getString(7));
					buff.append("\t");
					buff.append("SIZES=");
					buff.append(resultSet.getString(8));
					buff.append("\t");
					buff.append("SENDTIME=");
					buff.append(resultSet.getString(9));
					buff.append("\t");
					buff.append("CONTENT=");
					buff.append(resultSet.getString(10));
					buff.append("\t");
					String sn = resultSet.getString(11);
					if(sn!=null&&!"".equals(sn)){
						buff.append("SN=");
						buff.append(sn);
						buff.append("\t");
					}
					buff.append("SOURCE=");
					buff.append(getSource(resultSet.getString(7),resultSet.getString(3),resultSet.getString(5)));
					String uid = resultSet.getString(12);
					if(uid!=null&&!"".equals(uid)){
						buff.append("\t");
						buff.append("UID=");
						buff.append(uid);
					}
					String price = resultSet.getString(13);
					if(price!=null&&!"".equals(price)){
						buff.append("\t");
						buff.append("PRICE=");
						buff.append(price);
					}
					listMap.add(buff.toString().replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f"));
				}
			}
			return listMap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			try{
				if(stmt !=null)
					stmt.close();
				if(conn!=null)
					conn.close();
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
	}


	/**
	 * 获取当前时间段之内未回执的  按spId
	 * @param noReportTime 丢包时间
	 * @param noReprotSpId 丢包spId
	 * @return
	 */
	public static List<String> getNoReportListBySpId(String noReportTime,String noReprotSpId){
		Connection conn = null;
		PreparedStatement stmt =null;
		try {	
			String date1 = getDate(new Date(),"yyyy-MM-dd",false,0);
			// This uses the same time bounds as the channel overload, but filters by SP id instead
			// of channel.
			String date2 = getDateByMinute(new Date(),"yyyy-MM-dd HH:mm:ss",false,Integer.valueOf(noReportTime));
			String taskid = getDate(new Date(),"yyMMdd",false,0);
			conn = DbUtil.getConnection();
			List<String> listMap = new ArrayList<String>();
			String sql = "select a.SP_ID,a.MESSAGEID,a.CHANNELID,a.CALLMDN,a.MDN,a.NUM,a.TASKID,a.SIZES,a.SEND_TIME,a.RES_CONTENT,a.SN,a.UID,a.PRICE " + 
					" from sms_submit a where CREATE_TIME>='"+date1+"' and  CREATE_TIME<'"+date2+"' and a.SP_ID=? and a.taskid not in " + 
					"(select b.taskid from sms_arrive b where CREATE_TIME>='"+date1+"' and  CREATE_TIME<now() and taskid like '"+taskid+"%' and b.SP_ID=? and a.TASKID=b.TASKID and a.mdn=b.mdn and a.num=b.num)";
			
			
			stmt = conn.prepareStatement(sql);
			// Placeholder 1 filters submissions and placeholder 2 filters arrivals, both by the
			// given SP id.
			stmt.setString(1, noReprotSpId);
			stmt.setString(2, noReprotSpId);
			ResultSet resultSet = stmt.executeQuery();
			if(resultSet!=null){
				while(resultSet.next()){
					StringBuffer buff = new StringBuffer();
					buff.append("SPID=");
					buff.append(resultSet.getString(1));
					buff.append("\t");
					buff.append("MESSAGEID=");
					buff.append(resultSet.getString(2));
					buff.append("\t");
					buff.append("CHANNELID=");
					buff.append(resultSet.getString(3));
					buff.append("\t");
					buff.append("CALLMDN=");
					buff.append(resultSet.getString(4));
					buff.append("\t");
					buff.append("MDN=");
					buff.append(resultSet.getString(5));
					buff.append("\t");
					buff.append("NUM=");
					buff.append(resultSet.getString(6));
					buff.append("\t");
					buff.append("RESULT=1");
					buff.append("\t");
					buff.append("DESC=unrep");
					buff.append("\t");
					buff.append("ARRIVE_TIME=");
				    buff.append(fast.format(new Date()));
					buff.append("\t");
					buff.append("TASKID=");
					buff.append(resultSet.getString(7));
					buff.append("\t");
					buff.append("SIZES=");
					buff.append(resultSet.getString(8));
					buff.append("\t");
					buff.append("SENDTIME=");
					buff.append(resultSet.getString(9));
					buff.append("\t");
					buff.append("CONTENT=");
					buff.append(resultSet.getString(10));
					buff.append("\t");
					String sn = resultSet.getString(11);
					if(sn!=null&&!"".equals(sn)){
						buff.append("SN=");
						buff.append(sn);
						buff.append("\t");
					}
					buff.append("SOURCE=");
					buff.append(getSource(resultSet.getString(7),resultSet.getString(3),resultSet.getString(5)));
					String uid = resultSet.getString(12);
					if(uid!=null&&!"".equals(uid)){
						buff.append("\t");
						buff.append("UID=");
						buff.append(uid);
					}
					String price = resultSet.getString(13);
					if(price!=null&&!"".equals(price)){
						buff.append("\t");
						buff.append("PRICE=");
						buff.append(price);
					}
					listMap.add(buff.toString().replaceAll("\r\n", "\f\f").replaceAll("\n", "\f").replaceAll("\r", "\f"));
				}
			}
			return listMap;
		} catch (Exception e) {
			logger.error("getNoReportListBySpId:",e);
			return null;
		}finally{
			try{
				if(stmt !=null)
					stmt.close();
				if(conn!=null)
					conn.close();
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
	}
	/**
	 * 获取时间 推移day天
	 * @param date 时间
	 * @param format 时间格式
	 * @param flag true往后加，false往前减
	 * @param day 天数
	 * @return
	 */
	public static String  getDate(Date date,String format,boolean flag,int day){
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int day1 = c.get(Calendar.DATE);
		if(flag)
			c.set(Calendar.DATE, day1+day);
		else
			c.set(Calendar.DATE, day1-day);
		return new SimpleDateFormat(format).format(c.getTime());
	}
	
	/**
	 * 获取时间 推移minute分钟
	 * @param date 时间
	 * @param format 时间格式
	 * @param flag true往后加，false往前减
	 * @param minute 分钟
	 * @return
	 */
	public static String  getDateByMinute(Date date,String format,boolean flag,int minute){
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int day1 = c.get(Calendar.MINUTE);
		if(flag)
			c.set(Calendar.MINUTE, day1+minute);
		else
			c.set(Calendar.MINUTE, day1-minute);
		return new SimpleDateFormat(format).format(c.getTime());
	}
	
	/**
	 * Classifies the record by the character at index 12 of a task id that is at least 18 long. If
	 * it is "2", channels 5000 or above give mmsweb, and otherwise the MDN prefix "00" picks inter
	 * over web. For any other character, the "00" prefix comes first (interapi), then channel 5000
	 * or above (mmsapi), else api. So task id char "2", channel "5001" gives mmsweb, and char "1",
	 * MDN "0044…" gives interapi. Shorter or null task ids give "". channelId must be numeric and
	 * mdn non-null on the branches that read them, or the exception makes the caller return null.
	 */
	private static String getSource(String taskid,String channelId, String mdn) {
		String source = "";
		if(taskid!=null && taskid.length()>=18){
			String serverId = taskid.substring(12,13);
			if ("2".equals(serverId)){
				if(channelId!=null&&Integer.valueOf(channelId)>=5000){
					source = "mmsweb";
				} else {
					if(mdn.startsWith("00"))
						source = "inter";	
					else
						source = "web";
				}
			} else {
				if(mdn.startsWith("00"))
					source = "interapi";	
				else {
					if(channelId!=null&&Integer.valueOf(channelId)>=5000)
						source = "mmsapi";
					else
						source = "api";
				}
			}
		}
		return source;
	}
}
