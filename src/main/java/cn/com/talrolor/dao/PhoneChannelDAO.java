/*
 * Loads three lookup tables as in-memory lists: active SMS phone-channel bindings as
 * "spid;channel;mdn" strings, international dialing codes as "code,name" strings, and active MMS
 * phone-channel bindings as JSON objects. Each method opens and closes its own connection. Each
 * returns null if anything fails and otherwise a list, which may be empty.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PhoneChannelDAO extends BaseDAO{
	
	/**
	 * 获取sms_phone_channel表内容
	 * @return
	 */
	public static List<String> getPhoneChannel(){
		Connection conn = null;
		PreparedStatement stmt =null;
		List<String> list = new ArrayList<String>();
		try {
			conn = DbUtil.getConnection();
			// spid defaults to 0 when NULL. mdn!='' also excludes NULL MDNs, because a comparison
			// with NULL is never true.
			String hql = "select IFNULL(spid,0) spid,channel,mdn from sms_phone_channel where status=1 and mdn!=''";
			stmt = conn.prepareStatement(hql);
			// A fetch size of 5000 asks the driver to stream rows in batches instead of holding a
			// large table in one round trip.
			stmt.setFetchSize(5000);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				String channel = rs.getString(2) == null ? "" : rs.getString(2);
				// A channel of "-1" is treated the same as a missing channel and written as empty.
				// For example, spid 12, channel -1, mdn " 138 " becomes "12;;138".
				if("-1".equals(channel)){
					channel = "";
				}
				String mdn = rs.getString(3);
				if(mdn!=null){
					mdn = mdn.trim();
				}
				list.add(rs.getString(1)+";"+channel+";"+mdn);
			}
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
		return list;
	}
	
	/**
	 * 获取国际区号
	 * @return
	 */
	public static List<String> getCountry(){
		Connection conn = null;
		PreparedStatement stmt =null;
		List<String> list = new ArrayList<String>();
		try {
			conn = DbUtil.getConnection();
			// Rows come back sorted by code and then name, so entries for one code stay together.
			// A NULL part is written as "" and gives a line like ",name".
			String hql = "SELECT inter_code,chinese FROM inter_code ORDER BY inter_code,chinese";
			stmt = conn.prepareStatement(hql);
			stmt.setFetchSize(5000);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				String interCode = rs.getString(1) == null ? "" : rs.getString(1);
				String chinese = rs.getString(2) == null ? "" : rs.getString(2);
				list.add(interCode+","+chinese);
			}
		} catch (Exception e) {
			logger.error("getCountry"+e.getMessage(),e);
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
		return list;
	}
	
	/**
	 * 获取mms_phone_channel表内容
	 * @return
	 */
	public static List<JSONObject> getMmsPhoneChannel(){
		Connection conn = null;
		PreparedStatement stmt =null;
		List<JSONObject> list = new ArrayList<JSONObject>();
		try {
			conn = DbUtil.getConnection();
			String hql = "select IFNULL(spid,0) spid,channel,mdn from mms_phone_channel where status=1 and mdn!=''";
			stmt = conn.prepareStatement(hql);
			stmt.setFetchSize(5000);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				// The same cleanup rules as getPhoneChannel apply, but the fields go into JSON
				// keys spid, channel and mdn instead of a joined string.
				JSONObject obj = new JSONObject();
				String channel = rs.getString(2) == null ? "" : rs.getString(2);
				if("-1".equals(channel)){
					channel = "";
				}
				String mdn = rs.getString(3);
				if(mdn!=null){
					mdn = mdn.trim();
				}
				obj.put("spid", rs.getString(1));
				obj.put("channel", channel);
				obj.put("mdn", mdn);
				list.add(obj);
			}
		} catch (Exception e) {
			logger.error("getMmsPhoneChannel"+e.getMessage(),e);
			return null;
		}finally{
			try{
				if(stmt !=null)
					stmt.close();
				if(conn!=null)
					conn.close();
			}catch(SQLException e){
				logger.error("getMmsPhoneChannel"+e.getMessage(),e);
			}
		}
		return list;
	}
}
