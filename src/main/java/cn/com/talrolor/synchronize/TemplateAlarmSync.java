/*
 * Runs template review checks on a throttled schedule and sends alarm text when templates are
 * waiting. A Redis counter in database 0 is bumped on each call. The checks only run once it
 * reaches the interval stored in sms_system_config, and then the counter is lowered by that
 * interval. Each check combines three SQL counts for one template family into a message: mms uses
 * template_local/template_remote, aim uses aim_template_local/kp_template_remote. Any non-empty
 * message goes to AlarmUtil.sendWeCatAlarm with code "18". Every count query opens and closes its
 * own connection.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.AlarmUtil;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class TemplateAlarmSync implements SyncInterface {

	private static final Logger log = Logger.getLogger(TemplateAlarmSync.class);

	/**
	 * With interval 3, the counter reads 1 and 2 on the next runs and is only incremented. On the
	 * run where it reads 3 it drops to 0 and the checks fire. With interval 0 the checks fire on
	 * every run that finds a value.
	 */
	public void sync() {
		String incrKey="temp_alarm_incr";
		String interval=getInterval();
		// No configured interval, including a failed lookup, disables the checks entirely, and the
		// counter is left untouched.
		if(StringUtil.isNullOrEmpty(interval)){
			return;
		}
		String num=JedisUtil.get(0,"temp_alarm_incr");
		// A missing counter is only started here, so the first run never checks.
		if(StringUtil.isNullOrEmpty(num)){
			JedisUtil.incr(0,incrKey);
			return;
		}else{
			// Both values must be numeric strings; parseInt throws otherwise, and sync has no
			// catch around it.
			int i_interval=Integer.parseInt(interval);
			int i_num=Integer.parseInt(num);
			log.info("TemplateAlarmSync i_interval:"+i_interval+",i_num:"+i_num);
			if(i_num>=i_interval){
				// Subtracting the interval instead of resetting to zero keeps any surplus count
				// when the counter is above the interval.
				JedisUtil.incrBy(0,incrKey, -i_interval);
			}else{
				JedisUtil.incr(0,incrKey);
				return;
			}
		}
		// Each family is checked and alarmed separately, so one can alert while the other stays
		// silent.
		String mmsContent=checkMms();
		String aimContent=checkAim();
		if(!StringUtil.isNullOrEmpty(mmsContent)){
			AlarmUtil.sendWeCatAlarm(mmsContent, "18");
		}
		if(!StringUtil.isNullOrEmpty(aimContent)){
			AlarmUtil.sendWeCatAlarm(aimContent, "18");
		}
	}
	
	/**
	 * Returns the first row's value, or "" when there is no row or the query fails, and the caller
	 * treats both as disabled.
	 */
	private String getInterval(){
		Connection conn=null;
		PreparedStatement stmt=null;
		try {
			conn=DbUtil.getConnection();
			String sql="select `value` from sms_system_config where config_key = 'template_alarm_interval'";
			stmt=conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			String interval="";
			if(rs.next()){
				interval=rs.getString(1);
			}
			return interval;
		} catch (Exception e) {
			log.error("check template_local data error!"+e.getMessage(),e);
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
		return "";
	}

	/**
	 * Returns "" when all three counts are zero, which sync reads as nothing to send. The three
	 * get methods swallow their own errors and return 0, so a database failure looks like an empty
	 * queue.
	 */
	private String checkMms(){
		String content="";
		try{
			int num_45=getMms45();
			int num_20=getMms20();
			int num_all=getMmsAll();
			if(num_45>0||num_20>0||num_all>0){
				content="视信目前待审核模板数:"+num_all+",请尽快处理！！！！\n"+
						"超过20分钟未推审模板数:"+num_20+"\n"+
						"超过45分钟审核未通过模板数:"+num_45;
			}
		}catch(Exception e){
			log.error("checkMms error!"+e.getMessage(),e);
		}
		return content;
	}
	
	/**
	 * Counts distinct local templates with local status 0 that have a remote row with status 1
	 * created more than 45 minutes ago. DISTINCT stops one template with several such remote rows
	 * from being counted twice.
	 */
	private int getMms45(){
		Connection conn=null;
		PreparedStatement stmt=null;
		int num_45=0;
		try {
			conn=DbUtil.getConnection();
			String sql = "select count(distinct local_template) as num from `template_remote` "
					+ "where `status` = 1 and TIMESTAMPDIFF(MINUTE, createtime, NOW()) > 45 "
					+ "and local_template in (select id from  `template_local` where status = 0);";
			stmt=conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			if(rs.next()){
				num_45=rs.getInt("num");
			}
			log.info("getMms45 sql:"+sql+",num_45:"+num_45);
		} catch (Exception e) {
			log.error("check template_remote of 45 data error!"+e.getMessage(),e);
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
		return num_45;
	}
	
	/**
	 * Counts local templates with status 0, older than 20 minutes, that have no template_remote
	 * row at all.
	 */
	private int getMms20(){
		Connection conn=null;
		PreparedStatement stmt=null;
		int num_20=0;
		try {
			conn=DbUtil.getConnection();
			String sql="SELECT count(1) as num FROM `template_local` where status = 0 and TIMESTAMPDIFF(MINUTE, createtime, NOW()) > 20 "
					+ "and id not in(select local_template from template_remote);";
			stmt=conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			if(rs.next()){
				num_20=rs.getInt("num");
			}
			log.info("getMms20 sql:"+sql+",num_20:"+num_20);
		} catch (Exception e) {
			log.error("check template_local of 20 data error!"+e.getMessage(),e);
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
		return num_20;
	}
	
	/**
	 * Same filter as getMms20 without the age limit, so its result is never below getMms20's for
	 * the same data.
	 */
	private int getMmsAll(){
		Connection conn=null;
		PreparedStatement stmt=null;
		int num_all=0;
		try {
			conn=DbUtil.getConnection();
			String sql="SELECT count(1) as num FROM `template_local` where status = 0 "
					+ "and id not in (select local_template from template_remote);";
			stmt=conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			if(rs.next()){
				num_all=rs.getInt("num");
			}
			log.info("getMmsAll sql:"+sql+",num_all:"+num_all);
		} catch (Exception e) {
			log.error("check template_local data error!"+e.getMessage(),e);
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
		return num_all;
	}
	
	/**
	 * Same shape as checkMms, with the aim tables and the aim label in the text.
	 */
	private String checkAim(){
		String content="";
		try{
			int num_45=getAim45();
			int num_20=getAim20();
			int num_all=getAimAll();
			if(num_45>0||num_20>0||num_all>0){
				content="阅信目前待审核模板数:"+num_all+",请尽快处理！！！！\n"+
						"超过20分钟未推审模板数:"+num_20+"\n"+
						"超过45分钟审核未通过模板数:"+num_45;
			}
		}catch(Exception e){
			log.error("checkAim error!"+e.getMessage(),e);
		}
		return content;
	}
	
	/**
	 * For the aim tables the statuses differ from mms: remote `audit` = 0 and local `status` = 1,
	 * and the remote time column is create_time.
	 */
	private int getAim45(){
		Connection conn=null;
		PreparedStatement stmt=null;
		int num_45=0;
		try {
			conn=DbUtil.getConnection();
			String sql="select count(distinct local_id) as num from `kp_template_remote` where `audit` = 0 and TIMESTAMPDIFF(MINUTE, create_time, NOW()) > 45 "
					+ "and local_id in (select id from  `aim_template_local` where status = 1);";
			stmt=conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			if(rs.next()){
				num_45=rs.getInt("num");
			}
			log.info("getAim45 sql:"+sql+",num_45:"+num_45);
		} catch (Exception e) {
			log.error("check kp_template_remote of 45 min data error!"+e.getMessage(),e);
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
		return num_45;
	}
	
	/**
	 * Local status 1, older than 20 minutes, and no kp_template_remote row with its id.
	 */
	private int getAim20(){
		Connection conn=null;
		PreparedStatement stmt=null;
		int num_20=0;
		try {
			conn=DbUtil.getConnection();
			String sql="SELECT count(1) as num FROM `aim_template_local` where `status` = 1 and TIMESTAMPDIFF(MINUTE, createtime, NOW()) > 20 "
					+ "and id not in(select local_id from kp_template_remote);";
			stmt=conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			if(rs.next()){
				num_20=rs.getInt("num");
			}
			log.info("getAim20 sql:"+sql+",num_20:"+num_20);
		} catch (Exception e) {
			log.error("check aim_template_local of 20 min data error!"+e.getMessage(),e);
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
		return num_20;
	}
	
	/**
	 * The age-free total matching getAim20, so getAimAll is at least getAim20.
	 */
	private int getAimAll(){
		Connection conn=null;
		PreparedStatement stmt=null;
		int num_All=0;
		try {
			conn=DbUtil.getConnection();
			String sql="SELECT count(1) as num FROM `aim_template_local` where `status` = 1 "
					+ "and id not in (select local_id from kp_template_remote);";
			stmt=conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			if(rs.next()){
				num_All=rs.getInt("num");
			}
			log.info("getAimAll sql:"+sql+",num_All:"+num_All);
		} catch (Exception e) {
			log.error("check aim_template_local data error!"+e.getMessage(),e);
		}finally{
			DbUtil.closeDbConnection(conn, stmt);
		}
		return num_All;
	}
}
