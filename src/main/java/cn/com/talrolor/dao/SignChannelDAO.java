/*
 * Reads sign-routing configuration from the database and returns each row as one semicolon-joined
 * string, or looks up a channel's number prefix or a group's channel ids. Each static method gets
 * its own connection from DbUtil, runs one query and closes the statement and connection in
 * finally, so the methods share no state and can be called in any order. The field order in each
 * joined string is set only by its concatenation, so reordering it shifts every later position.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SignChannelDAO extends BaseDAO {

	/**
	 * Returns one string per row with status 1 and a non-empty sign. Null columns become "", a
	 * channel of "-1" becomes "", and a blank sign_flag or extend_type becomes "0". Errors are
	 * printed and rethrown.
	 */
	public static List<String> getSignChannel() throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<String> list = new ArrayList<String>();
		try {
			conn = DbUtil.getConnection();
			String hql = "select sign,unicomchannel,mobilechannel,telecomchannel,user_suffix,mobile_suffix,telecom_suffix,fixed_unicom_suffix,fixed_mobile_suffix,fixed_telecom_suffix,sign_flag,extend_type,domain,phones,sms_template from sms_sign_bypass where status=1 and sign!=''";
			stmt = conn.prepareStatement(hql);
			// Asks the driver to fetch up to 5000 rows per round trip.
			stmt.setFetchSize(5000);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String unicomchannel = rs.getString(2) == null ? "" : rs.getString(2);
				String mobilechannel = rs.getString(3) == null ? "" : rs.getString(3);
				String telecomchannel = rs.getString(4) == null ? "" : rs.getString(4);
				//通道为-1的时候,代表没有指定该通道
				if ("-1".equals(unicomchannel))
					unicomchannel = "";
				if ("-1".equals(mobilechannel))
					mobilechannel = "";
				if ("-1".equals(telecomchannel))
					telecomchannel = "";
				String user_suffix = rs.getString(5) == null ? "" : rs.getString(5);
				String mobile_suffix = rs.getString(6) == null ? "" : rs.getString(6);
				String telecom_suffix = rs.getString(7) == null ? "" : rs.getString(7);
				// Unlike the other fields, a null sign is not replaced by "", but the sign!=''
				// filter already excludes NULL rows.
				String sign = rs.getString(1);
				if (sign != null)
					sign = sign.trim();
				String fixed_unicom_suffix = rs.getString(8) == null ? "" : rs.getString(8);//固话区号后缀
				String fixed_mobile_suffix = rs.getString(9) == null ? "" : rs.getString(9);
				String fixed_telecom_suffix = rs.getString(10) == null ? "" : rs.getString(10);
				// StringUtils.isBlank counts null, empty and whitespace-only values as blank, so
				// each of these gives "0".
				String sign_flag = StringUtils.isBlank(rs.getString(11))?"0":rs.getString(11);//签名类型
				String extend_type=StringUtils.isBlank(rs.getString(12))?"0":rs.getString(12);//根据通道属性确定是否需要添加签名,0不需要添加，1添加动态，2添加静态
				String domain=rs.getString(13)==null?"":rs.getString(13);//域名
				String phones=rs.getString(14)==null?"":rs.getString(14);//群发号码
				String sms_template=rs.getString(15)==null?"":rs.getString(15);//内容模板
				// Fifteen fields in this order. Example: unicom 12, mobile -1, telecom null, all
				// suffixes empty and sign abc give "12;;;;;;;;;abc;0;0;;;". A semicolon inside any
				// value would shift the later fields.
				list.add(unicomchannel + ";" + mobilechannel + ";" + telecomchannel + ";" + user_suffix + ";" + mobile_suffix + ";" + telecom_suffix + ";" + fixed_unicom_suffix + ";" + fixed_mobile_suffix + ";" + fixed_telecom_suffix + ";"
						+ sign + ";" + sign_flag + ";"+extend_type+";"+domain +";"+phones+";"+sms_template);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing still runs the finally block, so the statement and connection are closed
			// on failure too.
			throw e;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	/**
	 * Returns "spid;oldchannel;newchannel" for each usable mapping row. For example, (5,3,8) gives
	 * "5;3;8", while (5,-1,8) is dropped.
	 */
	public static List<String> getSignNotRegisterChannel() throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<String> list = new ArrayList<String>();
		try {
			conn = DbUtil.getConnection();
			String hql = "select spid,oldchannel,newchannel from sms_sign_not_register_channel ";
			stmt = conn.prepareStatement(hql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String spid=rs.getString(1);
				if(spid==null || "".equals(spid)){
					continue;
				}
				
				String oldchannel = rs.getString(2) == null ? "" : rs.getString(2);
				String newchannel = rs.getString(3) == null ? "" : rs.getString(3);
				if ("-1".equals(oldchannel))
					oldchannel = "";
				if ("-1".equals(newchannel))
					newchannel = "";
				// A mapping needs both channels, so a row where either channel is null, empty or
				// -1 is skipped rather than stored half-filled.
				if("".equals(oldchannel) || "".equals(newchannel)){
					continue;
				}
				list.add(spid + ";" + oldchannel + ";" + newchannel);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Type 1 selects the unicom prefix, 2 the mobile prefix and 3 the telecom prefix, with a null
	 * prefix returned as "". The result is null for any other type, when no row matches, or on any
	 * exception, including a null or non-numeric channelId rejected by Integer.valueOf.
	 */
	public static String getChannelPrefix(String channelId,int type) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String hql = "select MOBILE_PREFIX,UNICOM_PREFIX,TELECOM_PREFIX from sms_send_channel_info where id=? limit 1";
			stmt = conn.prepareStatement(hql);
			stmt.setInt(1, Integer.valueOf(channelId));
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				// 列顺序: MOBILE_PREFIX, UNICOM_PREFIX, TELECOM_PREFIX
				String unicom_prefix = rs.getString(2) == null ? "" : rs.getString(2);
				String mobile_prefix = rs.getString(1) == null ? "" : rs.getString(1);
				String telecom_prefix = rs.getString(3) == null ? "" : rs.getString(3);
				// Type 1 reads the second column, not the first.
				if(type==1){
					return unicom_prefix;
				}else if(type==2){
					return mobile_prefix;
				}else if(type==3){
					return telecom_prefix;
				}else{
					return null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Reached only when no channel has this id.
		return null;
	}
	
	/**
	 * Splits the group's comma-separated channels column into ids and drops empty entries: "3,,7,"
	 * gives [3, 7]. Entries are not trimmed, so "3, 7" yields " 7".
	 */
	public static List<String> getGroupChannels(String groupId) {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<String> list=new ArrayList<>();
		try {
			conn = DbUtil.getConnection();
			String hql = "select channels from sms_channel_group where id=?";
			stmt = conn.prepareStatement(hql);
			stmt.setInt(1, Integer.valueOf(groupId));
			ResultSet rs = stmt.executeQuery();
			while(rs.next()) {
				String channels=rs.getString(1);
				if(channels!=null) {
					String[] channelIds=channels.split(",");
					if(channelIds!=null&&channelIds.length>0) {
						for(int j=0;j<channelIds.length;j++) {
							String channelId=channelIds[j];
							if(channelId!=null&&!"".equals(channelId)) {
								list.add(channelId);
							}
						}
						
					}
					
				}
				
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including a non-numeric groupId, gives null. A missing group or a null
			// channels value instead gives an empty list.
			return null;
		} finally {
			try {
				if (stmt != null)
					stmt.close();
				if (conn != null)
					conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
}
