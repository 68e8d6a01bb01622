/*
 * Loads channel configuration from the SMS, MMS and aim channel tables over JDBC. It covers full
 * connection parameters for enabled carrier channels, protocol types, per-carrier access prefixes,
 * phone-pool and HTTP channel ids, and channels of protocol type 20. Every method opens its own
 * connection through DbUtil, walks the result set into a fresh list, and closes the statement and
 * then the connection in finally. Methods declared to throw Exception print the stack trace and
 * rethrow. getChannelInfoByIdFromDB and getMMSCMPPChannel log the error and return null instead,
 * so callers of those two must handle null.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.bo.ChannelBO;
import cn.com.talrolor.util.ChannelConnectionParameter;
import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelInfoDAO {
	private static final Logger logger = LoggerFactory.getLogger(ChannelInfoDAO.class);
	
	/**
	 * 获取启用通道的连接参数
	 * 
	 * @return
	 * @throws Exception
	 */
	public static List<ChannelConnectionParameter> getChannelList()
			throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<ChannelConnectionParameter> list = new ArrayList<ChannelConnectionParameter>();
		try {
			conn = DbUtil.getConnection();
			// Joins each channel's status row (t1) with its carrier settings (t2) on the shared
			// id, so only channels with status 1 that also have a carrier row come back; the
			// rs.getString indexes below follow this column order exactly, so adding or moving a
			// column means renumbering them.
			String sql = "select t2.ip,t2.port,t2.loginname,t2.password,t2.accessnumber,t2.service_id,t2.carrier_sp_id,t2.fee_type,t2.fee_code,carrier_speed,carrier_sp_sign,socket_conn,version,t2.id,t2.carrier,t1.pa_url,t2.local_listen_port,t2.signflag,t1.is_only_expand,t2.fee_usertype,t2.fee_terminal_id,t2.overspeed_resend,t1.server_id,t2.conn_speed,t2.src_note_id,t2.windowSizeFlag,t2.windowSize,t1.inter_mdn_0,t2.gsm7Code from sms_send_channel_info t1,sms_carrier_channel_info t2 where t1.id=t2.id and t1.status=1";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String ip = rs.getString(1);
				String port = rs.getString(2);
				String login = rs.getString(3);
				String password = rs.getString(4);
				String accNumber = rs.getString(5);
				String serviceType = rs.getString(6);
				String corpId = rs.getString(7);
				String feeType = rs.getString(8);
				String fee = rs.getString(9);
				String sendSpeed = rs.getString(10);
				String sign = rs.getString(11);
				String socketNum = rs.getString(12);
				String version = rs.getString(13);
				String channelId = rs.getString(14);
				String protocol = rs.getString(15);
				String channelUrl = rs.getString(16);
				String serverPort = rs.getString(17);
				String signflag=rs.getString(18);
				String is_only_expand=rs.getString(19);
				String fee_usertype=rs.getString(20);
				String fee_terminal_id=rs.getString(21);
				String overspeed_resend=rs.getString(22);
				String server_id=rs.getString(23);
				String conn_speed=rs.getString(24);
				String src_note_id=rs.getString(25);
				String windowSizeFlag=rs.getString(26);
				String windowSize=rs.getString(27);
				String inter_mdn_0=rs.getString(28);
				//是否支持GSM7解码
				String gsm7Code=rs.getString(29);
				
				ChannelConnectionParameter param = new ChannelConnectionParameter();
				// Most text fields are turned from null into empty strings so later string work
				// does not meet null; serverPort, serverId and gsm7Code are passed through
				// unchanged and may be null.
				param.setChannelId(channelId == null ? "" : channelId);
				param.setAccessNumber(accNumber == null ? "" : accNumber);
				param.setIp(ip == null ? "" : ip);
				// Integer.valueOf throws NumberFormatException for a null or non-numeric port; the
				// catch below prints and rethrows it, so one bad row fails the whole load rather
				// than being skipped.
				param.setPort(Integer.valueOf(port));
				param.setLogin(login == null ? "" : login);
				param.setPassword(password == null ? "" : password);
				param.setCorpId(corpId == null ? "" : corpId);
				param.setServiceType(serviceType == null ? "" : serviceType);
				param.setFeeType(feeType == null ? "" : feeType);
				param.setFee(fee == null ? "" : fee);
				param.setSendSpeed(sendSpeed == null ? "" : sendSpeed);
				param.setSign(sign == null ? "" : sign);
				param.setSocketNum(socketNum == null ? "" : socketNum);
				param.setVersion(version == null ? "" : version);
				param.setProtocol(protocol == null ? "" : protocol);
				param.setChannelUrl(channelUrl == null ? "" : channelUrl);
				param.setServerPort(serverPort);
				param.setSignflag(signflag == null ? "" : signflag);
				// Flags fall back to fixed defaults rather than to empty strings: is_only_expand,
				// overspeed_resend and inter_mdn_0 default to "0", src_note_id to "1".
				param.setIs_only_expand(is_only_expand==null?"0":is_only_expand);
				param.setFeeUserType(fee_usertype == null ? "" : fee_usertype);
				param.setFeeTerminalId(fee_terminal_id == null ? "" : fee_terminal_id);
				param.setOverspeed_resend(overspeed_resend==null?"0":overspeed_resend);
				param.setConn_speed(conn_speed==null?"":conn_speed);
				param.setServerId(server_id);
				param.setSrc_note_id(src_note_id==null?"1":src_note_id);
				// isBlank also treats whitespace-only values as missing, so a flag of "  " becomes
				// "1" and a blank window size becomes 5000; a non-blank, non-numeric size makes
				// parseInt throw and aborts the load.
				param.setWindowSizeFlag(StringUtils.isBlank(windowSizeFlag)?"1":windowSizeFlag);
				param.setWindowSize(StringUtils.isBlank(windowSize)?5000:Integer.parseInt(windowSize));
				param.setInter_mdn_0(inter_mdn_0==null?"0":inter_mdn_0);
				param.setGsm7Code(gsm7Code);
				list.add(param);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrowing after printing means a partly filled list never reaches the caller.
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	
	/**
	 * 查询获取协议类型
	 * @return
	 * @throws Exception
	 */
	public static List<ChannelBO> getChannelAllList()
			throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<ChannelBO> list = new ArrayList<ChannelBO>();
		try {
			conn = DbUtil.getConnection();
			// UNION ALL keeps duplicates, so an id present in both the SMS and MMS tables yields
			// two ChannelBO entries; MMS channels of protocol type 20 are left out, while SMS ones
			// of that type stay in.
			String sql = "SELECT id,protocol_type FROM sms_send_channel_info st where  st.status=1 union all SELECT id,protocol_type FROM mms_send_channel_info st where  st.status=1 and protocol_type != 20";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String id = rs.getString(1);
				String protocol = rs.getString(2);
				ChannelBO channelBO = new ChannelBO();
				channelBO.setChannelId(id);
				channelBO.setProtocol(protocol);
				list.add(channelBO);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	
	/**
	 * 查询获取接入号
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public static List<String> getChannelAccessNum(String type)
			throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<String> list = new ArrayList<String>();
		try {
			conn = DbUtil.getConnection();
			// Any type other than "1", "2" or "3" leaves the statement text empty.
			String sql = "";
			// Each carrier type reads its own prefix column from the channels that support that
			// carrier, longest prefix first, so a six-character prefix comes before a
			// four-character one.
			if("1".equals(type)){
				//联通
				sql="SELECT UNICOM_PREFIX FROM sms_send_channel_info where IS_SUPPORT_UNICOM=1 ORDER BY  LENGTH(UNICOM_PREFIX)  desc";
			}else if("2".equals(type)){
				//移动
				sql="SELECT MOBILE_PREFIX FROM sms_send_channel_info where IS_SUPPORT_MOBILE=1 ORDER BY  LENGTH(MOBILE_PREFIX)  desc";
			}else if("3".equals(type)){
				//电信
				sql="SELECT TELECOM_PREFIX FROM sms_send_channel_info where IS_SUPPORT_TELECOM=1  ORDER BY  LENGTH(TELECOM_PREFIX)  desc";
			}
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String accessNum = rs.getString(1);
				// Null prefixes are added as null, not as empty strings.
				list.add(accessNum);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}


	public static List<String> getChannelInfoByIdFromDB() {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<String> list=new ArrayList<String>();
		try {
			conn = DbUtil.getConnection();
			// Reads every SMS channel joined to its pm row by pm_id, with no status filter; values
			// are put into the JSON object as read, and fastjson leaves null values out of
			// toJSONString by default.
			String sql = "SELECT c.ID, c.PM_ID, s. NAME, s.VERSION,c.UNICOM_PREFIX,c.MOBILE_PREFIX,c.TELECOM_PREFIX,c.MAX_EXPAND,c.BATCHSIZE,c.SIGN_PORT,c.ATTRACT_LIMIT,c.sign_template_limit,c.sign_channel_enable FROM sms_send_channel_info c ,  sms_send_pm_info s WHERE  s.id = c.pm_id";
			Map<String,String> result = new HashMap<String,String>();
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				String id = rs.getString(1);
				String name = rs.getString(3);
				String version = rs.getString(4);
				String unicomPrefix = rs.getString(5);
				String mobilePrefix = rs.getString(6);
				String telecomPrefix = rs.getString(7);
				String maxExpand = rs.getString(8);
				String batchSize = rs.getString(9);
				String signPort = rs.getString(10);
				String attractLimit = rs.getString(11);
				String signTemplateLimit = rs.getString(12);
				String signChannelEnable = rs.getString(13);
				JSONObject param = new JSONObject();
				param.put("id", id);
				param.put("name", name);
				param.put("version", version);
				param.put("unicomPrefix", unicomPrefix);
				param.put("mobilePrefix", mobilePrefix);
				param.put("telecomPrefix", telecomPrefix);
				param.put("maxExpand", maxExpand);
				param.put("batchSize", batchSize);
				param.put("signPort", signPort);
				param.put("attractLimit", attractLimit);
				param.put("signTemplateLimit", signTemplateLimit);
				param.put("signChannelEnable", signChannelEnable);
				list.add(param.toJSONString());
			}
			// Returning inside try still runs the finally block, so the statement and connection
			// are closed before the list reaches the caller.
			return list;
		} catch (Exception e) {
			logger.error("getChannelInfoByIdFromDB_"+e.getMessage(),e);
			// On failure the caller gets null rather than a partial list.
			return null;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			}
		}
	}



	/**
	 * 获取号码池所用通道信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public static List<Map<String, String>> getPhoenPoolChannelList()
			throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			conn = DbUtil.getConnection();
			// Selects enabled channels flagged for the phone pool with a non-negative id; each id
			// is wrapped in its own one-entry map under the key "id".
			String sql = "select id from sms_send_channel_info where status=1 and is_only_phonePool=1 and id>=0";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String id=rs.getString(1);
				Map<String, String> param = new HashMap<String, String>();
				param.put("id", id);
				list.add(param);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	
	/**
	 * 获取Ｈttp接口通道信息
	 * 
	 * @return
	 * @throws Exception
	 */
	public static List<Map<String, String>> getHttpChannelList()
			throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			conn = DbUtil.getConnection();
			// Protocol type 4 channels with status 1; id >= 0 lets id 0 through, unlike the MMS
			// and aim queries below, which require id > 0.
			String sql = "select id,access_key,batchsize,http_response from sms_send_channel_info where status=1 and protocol_type=4 and id>=0";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String id = rs.getString(1);
				String access_key = rs.getString(2);
				String batchsize=rs.getString(3);
				String http_response=rs.getString(4);
				Map<String, String> param = new HashMap<String, String>();
				param.put("id", id);
				param.put("access_key", access_key);
				// Values are stored as read, so a null access_key or batchsize becomes a null map
				// value.
				param.put("batchsize", batchsize);
				param.put("http_response", http_response);
				list.add(param);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	
	
	/**
	 * 获取Ｈttp接口通道信息-彩信
	 * 
	 * @return
	 * @throws Exception
	 */
	public static List<Map<String, String>> getMmsHttpChannelList()
			throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			conn = DbUtil.getConnection();
			// Same shape as the SMS HTTP query, but http_response is column 3 and batchsize column
			// 4; the reads below follow that order while keeping the same map keys.
			String sql = "select id,access_key,http_response,batchsize from mms_send_channel_info where status=1 and protocol_type=4 and id>0";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String id = rs.getString(1);
				String access_key = rs.getString(2);
				String http_response=rs.getString(3);
				String batchsize=rs.getString(4);
				Map<String, String> param = new HashMap<String, String>();
				param.put("id", id);
				param.put("access_key", access_key);
				param.put("batchsize", batchsize);
				param.put("http_response", http_response);
				list.add(param);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	
	
	/**
	 * 获取Ｈttp接口通道信息-aim通道
	 * 
	 * @return
	 * @throws Exception
	 */
	public static List<Map<String, String>> getAimHttpChannelList()
			throws Exception {
		Connection conn = null;
		PreparedStatement stmt = null;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			conn = DbUtil.getConnection();
			// Reads the aim channel table with the same columns, order, filters and keys as the
			// MMS HTTP query.
			String sql = "select id,access_key,http_response,batchsize from aim_send_channel_info where status=1 and protocol_type=4 and id>0";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String id = rs.getString(1);
				String access_key = rs.getString(2);
				String http_response=rs.getString(3);
				String batchsize=rs.getString(4);
				Map<String, String> param = new HashMap<String, String>();
				param.put("id", id);
				param.put("access_key", access_key);
				param.put("batchsize", batchsize);
				param.put("http_response", http_response);
				list.add(param);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}
	
	
	/**
	 *查询CMPP2.1协议通道是否支持彩信协议，是则彩信协议处理为cmpp2.1协议，否则为文字的
	 * 
	 * @return
	 */
	public static List<JSONObject> getMMSCMPPChannel() {
		Connection conn = null;
		PreparedStatement selectStatement = null;
		List<JSONObject> channelIds = new ArrayList<>();
		try {
			conn = DbUtil.getConnection();
			// Selects enabled SMS channels of protocol type 20 with their mmsContentFormat, stored
			// in each JSON object under "channelid" (lower case) and "mmsContentFormat".
			selectStatement = conn.prepareStatement("select id,mmsContentFormat from sms_send_channel_info where status=1 and protocol_type = 20");
			ResultSet rs = selectStatement.executeQuery();
			while(rs.next()){
				JSONObject channelBO = new JSONObject();
				String id = rs.getString(1);
				String mmsContentFormat = rs.getString(2);
				channelBO.put("channelid", id);
				channelBO.put("mmsContentFormat", mmsContentFormat);
				channelIds.add(channelBO);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			// Returning null here still runs finally; an empty list instead means the query ran
			// but found no such channel.
			return null;
		}finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				logger.error(e.getMessage(), e);
			}
		}
		return channelIds ;
	}
}
