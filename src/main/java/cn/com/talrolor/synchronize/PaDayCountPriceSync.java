/*
 * Fills in the price and network type of today's pa_day_count rows from channel price tables. sync
 * first loads domestic rows (intertype 1) and SMS channel prices. pirceHander then matches each
 * row to its channel and picks a carrier, province or flat price, falling back to MMS prices when
 * the channel has no SMS entry. sync next loads international rows (intertype 2) and prices keyed
 * by channel and country code for interPirceHander. Each resolved price is written back one row at
 * a time through updatePaDayCountById, and each call opens its own connection.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.util.DbUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class PaDayCountPriceSync implements SyncInterface{
	
	private static Logger log = Logger.getLogger(PaDayCountPriceSync.class);
		
	@Override
	public void sync() {
		
		JSONObject paDayCountAll = getPaDayCountAll();
		JSONObject smsChannelPrice = getSmsAllChannel();
		// A failed SMS price load returns here, so the international pass is skipped as well; an
		// empty count map only makes the handler loop do nothing.
		if (smsChannelPrice == null) {
			log.error("smsChannelPrice 获取价格异常！");
			return;
		}
		pirceHander(paDayCountAll, smsChannelPrice);

		JSONObject paDayInterCountAll = getPaDayInterCountAll();
		JSONObject interSmsChannelPrice = getInterSmsAllChannel();
		if (interSmsChannelPrice == null) {
			log.error("interSmsChannelPrice 获取价格异常！");
			return;
		}
		interPirceHander(paDayInterCountAll, interSmsChannelPrice);
		
	}
	
	private void interPirceHander(JSONObject paDayInterCountAll, JSONObject interSmsChannelPrice){
		// Rows whose channel and country have no price entry, or whose price is blank, are left
		// untouched; nettype is always written as "0" for these rows.
		for (String key : paDayInterCountAll.keySet()) {
			JSONObject json = paDayInterCountAll.getJSONObject(key);
			String id = json.getString("id");
			String channelid = json.getString("channelid");
			String country = json.getString("province");   //这里province存的是国家代码
			String price = "0";
			String currency = "¥";
			String nettype = "0";

			// The key must match the id_country format built by getInterSmsAllChannel, e.g.
			// channel 12 with country code 44 looks up "12_44".
			JSONObject object = interSmsChannelPrice.getJSONObject(channelid+"_"+country);
			if (object!=null && object.size()>0) {
				price = object.getString("price");
				currency = object.getString("currency");
				if (StringUtils.isNotBlank(price)) {
					// A blank currency from the price table makes the update leave the currency
					// column as it is.
					updatePaDayCountById(id, price, nettype,currency);
				}
			}
				
		}
	}
	
	private void pirceHander(JSONObject paDayCountAll, JSONObject smsChannelPrice){
		
		// otype selects the carrier price: "1" unicom, "2" mobile, "3" telecom; any other value
		// leaves price at "0" unless a province price applies.
		for (String key : paDayCountAll.keySet()) {
			JSONObject json = paDayCountAll.getJSONObject(key);
			String id = json.getString("id");
			String channelid = json.getString("channelid");
			String otype = json.getString("otype");
			String province = json.getString("province");
			String price = "0";
			String nettype = "0";
			
			// The MMS branch below runs only when channelid has no entry in the SMS map.
			JSONObject smsjson = smsChannelPrice.getJSONObject(channelid);
			if (smsjson!=null && smsjson.size()>=0) {
				JSONObject smsSanWangPrice = smsjson.getJSONObject("otype_price");
				if (smsSanWangPrice != null && smsSanWangPrice.size()>0) {
					if (StringUtils.isNotBlank(otype) && "1".equals(otype)) {
						price = smsSanWangPrice.getString("unicom_price");
					} else if (StringUtils.isNotBlank(otype) && "2".equals(otype)) {
						price = smsSanWangPrice.getString("mobile_price");
					} else if (StringUtils.isNotBlank(otype) && "3".equals(otype)) {
						price = smsSanWangPrice.getString("telecom_price");
					}
					// 判断是否为省网
					String pe2 = smsjson.getString("province");
					if (pe2 != null && !"".equals(pe2)) {
						// A matching province overrides the carrier price, e.g. otype "2" with
						// mobile_price "0.035" on a channel whose province equals the row's
						// province ends up with province_price (default "0") and nettype "1".
						if (pe2.equals(province)) {
							price = smsjson.getString("province_price");
							nettype = "1";
						}
					}
				} else {
					String provincePrice = "";
					String pe2 = smsjson.getString("province");
					if (pe2 != null && !"".equals(pe2) && pe2.equals(province)) {
						price = smsjson.getString("province_price");
						nettype = "1";
					}else {
						// Without a province match the flat channel price is used; if the channel
						// had no price value this is null and the row is not updated.
						price = smsjson.getString("price");
					}
				}
			}else {
				// The MMS price map is reloaded from the database for every row that reaches this
				// branch; a failed load skips only that row.
				JSONObject mmsChannelPrice = getMmsAllChannel();
				if (mmsChannelPrice == null) {
					log.error("mmsChannelPrice 获取价格异常！");
					continue;
				}
				JSONObject mmsjson = mmsChannelPrice.getJSONObject(channelid);
				if (mmsjson!=null && mmsjson.size()>0) {
					JSONObject mmsSanWangPrice = mmsjson.getJSONObject("otype_price");
					if (mmsSanWangPrice != null && mmsSanWangPrice.size()>0) {
						if (StringUtils.isNotBlank(otype) && "1".equals(otype)) {
							price = mmsSanWangPrice.getString("unicom_price");
						} else if (StringUtils.isNotBlank(otype) && "2".equals(otype)) {
							price = mmsSanWangPrice.getString("mobile_price");
						} else if (StringUtils.isNotBlank(otype) && "3".equals(otype)) {
							price = mmsSanWangPrice.getString("telecom_price");
						}
					} else {
						// MMS channels carry no province price, so nettype stays "0" on this path.
						price = mmsjson.getString("price");
					}
				}
			}
			
			// Blank or null prices skip the update; the empty currency keeps the currency column
			// unchanged for domestic rows.
			if (StringUtils.isNotBlank(price)) {
				updatePaDayCountById(id, price, nettype,"");
			}
		}
	}
	
	public static JSONObject getPaDayCountAll() {
		Connection conn = null;
		PreparedStatement stmt = null;
		JSONObject list = new JSONObject();
		try {
			conn = DbUtil.getConnection();
			// Only rows for the current database date are loaded, so a rerun on the same day
			// recomputes the same rows.
			StringBuilder sql = new StringBuilder("SELECT id,channelid,province,otype,nettype,SP_ID,price FROM pa_day_count WHERE total_time = CURDATE() and intertype = 1");
			stmt = conn.prepareStatement(sql.toString());
			ResultSet rs = stmt.executeQuery();
			while(rs.next()) {
				JSONObject result = new JSONObject();
				result.put("id", rs.getString(1));
				result.put("channelid", rs.getString(2));
				result.put("province", rs.getString(3));
				result.put("otype", rs.getString(4));
				result.put("nettype", rs.getString(5));
				result.put("spid", rs.getString(6));
				result.put("price", rs.getString(7));
			    // Rows sharing spid, channelid, otype, nettype and province overwrite each other
			    // in the map, so only the last such row read is priced.
			    String key = result.getString("spid") + "_" + result.getString("channelid") + "_" + result.getString("otype") + "_" + result.getString("nettype") + "_" + result.getString("province");
			    list.put(key, result);
			}
		} catch (Exception e) {
			// On failure the rows read so far are returned rather than null, so sync carries on
			// with a partial or empty map.
			log.error("getPaDayCountAll 获取价格异常！",e);
		} finally {
			try {
			    if (stmt != null){
			    	// Closing the statement also closes the ResultSet it produced.
			    	stmt.close();
			    }
			    if (conn != null){
			        conn.close();
			    }
			} catch (SQLException e) {
				log.error("close db connection error", e);
			}
		}
		return list;
	}
	
	public static JSONObject getPaDayInterCountAll() {
		Connection conn = null;
		PreparedStatement stmt = null;
		JSONObject list = new JSONObject();
		try {
			conn = DbUtil.getConnection();
			// Same query and key as getPaDayCountAll but for intertype 2, where province holds a
			// country code.
			StringBuilder sql = new StringBuilder("SELECT id,channelid,province,otype,nettype,SP_ID,price FROM pa_day_count WHERE total_time = CURDATE() and intertype = 2");
			stmt = conn.prepareStatement(sql.toString());
			ResultSet rs = stmt.executeQuery();
			while(rs.next()) {
				JSONObject result = new JSONObject();
				result.put("id", rs.getString(1));
				result.put("channelid", rs.getString(2));
				result.put("province", rs.getString(3));     //这里province存的是国家代码
				result.put("otype", rs.getString(4));
				result.put("nettype", rs.getString(5));
				result.put("spid", rs.getString(6));
				result.put("price", rs.getString(7));
			    String key = result.getString("spid") + "_" + result.getString("channelid") + "_" + result.getString("otype") + "_" + result.getString("nettype") + "_" + result.getString("province");
			    list.put(key, result);
			}
		} catch (Exception e) {
			log.error("getPaDayCountAll 获取价格异常！",e);
		} finally {
			try {
			    if (stmt != null){
			    	stmt.close();
			    }
			    if (conn != null){
			        conn.close();
			    }
			} catch (SQLException e) {
				log.error("close db connection error", e);
			}
		}
		return list;
	}
	
	/**
	 * 短信通道价格
	 * @return
	 */
	public JSONObject getSmsAllChannel()
	{
		JSONObject json = new JSONObject();
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			conn = DbUtil.getConnection();
			// Channels with protocol_type 20 are excluded; the left join keeps channels with no
			// channel_price row, whose carrier columns then read as 0.
			String sql = "select ssc.id,ssc.price,ssc.provinceNetPrice,ssc.province,unicom_price,mobile_price,telecom_price from sms_send_channel_info ssc left join channel_price cp on ssc.id = cp.channelid where ssc.protocol_type != 20";
			selectStatement = conn.prepareStatement(sql);
			ResultSet rs = selectStatement.executeQuery();
			// Carrier prices are stored as integers in ten-thousandths, so 350 becomes "0.035".
			double divisor = 10000.0;
			while (rs.next()) {
				Integer id = rs.getInt(1);
				String price = rs.getString(2);
				String provinceNetPrice = rs.getString(3);
				String province = rs.getString(4);
				
				// getInt returns 0 for SQL NULL, so these values are never null and 0 means no
				// carrier price.
				Integer unicom_price = rs.getInt(5);
				Integer mobile_price = rs.getInt(6);
				Integer telecom_price = rs.getInt(7);
				
				JSONObject channelJson = new JSONObject();
				channelJson.put("channelid", id);
				
				if(price != null && !"".equals(price)) {
					channelJson.put("price", price);
				}
				if(province != null && !"".equals(province)) {
					channelJson.put("province", province);
					// A province price is recorded whenever the channel has a province, defaulting
					// to "0" when provinceNetPrice is blank.
					channelJson.put("province_price", StringUtils.isNotBlank(provinceNetPrice) ? provinceNetPrice : "0");
				}
				
				// The carrier map is built only when at least one carrier price is nonzero; once
				// built, all three keys are written, with zero prices as "0.0".
				if((unicom_price != null && unicom_price != 0) || (mobile_price != null && mobile_price != 0) || (telecom_price != null && telecom_price != 0)){
					JSONObject jsonSW = new JSONObject();
					if(unicom_price != null && !"".equals(unicom_price)) {
						jsonSW.put("unicom_price", String.valueOf(unicom_price / divisor));
					}
					if(mobile_price != null && !"".equals(mobile_price)) {
						jsonSW.put("mobile_price", String.valueOf(mobile_price / divisor));
					}
					if(telecom_price != null && !"".equals(telecom_price)) {
						jsonSW.put("telecom_price", String.valueOf(telecom_price / divisor));
					}
					channelJson.put("otype_price", jsonSW);
				}
				// Several channel_price rows for one channel overwrite each other here; the last
				// one read wins.
				json.put(String.valueOf(id), channelJson);
			}
		} catch (Exception e) {
			log.error("获取短信通道价格异常",e);
			// null tells sync the load failed; the same happens if closing fails, since the return
			// in the finally block replaces the normal result.
			return null;
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				log.error("获取短信通道价格异常",e);
				return null;
			}
		}
		return json;
	}
	/**
	 * 获取国际短信通道价格 sms_send_channel_info inter_sms_price
	 * @return
	 */
	public JSONObject getInterSmsAllChannel() {
		JSONObject json = new JSONObject();
		Connection conn = null;
		PreparedStatement selectStatement = null;

		try {
			conn = DbUtil.getConnection();
			// sms_send_channel_info国际价格 inter_sms_price
			String sql = "SELECT sc.id,isp.country,isp.price,isp.currency FROM `sms_send_channel_info` sc RIGHT JOIN inter_sms_price isp ON sc.inter_price_group = isp.gid  WHERE  `inter_price_group` <> '' AND inter_price_group > '-1'";
			selectStatement = conn.prepareStatement(sql);
			ResultSet rs = selectStatement.executeQuery();

			while (rs.next()) {
				Integer id = rs.getInt(1);
				String country = rs.getString(2);
				// Prices and currencies are kept as stored, with no ten-thousandths scaling.
				String price = rs.getString(3);
				String currency = rs.getString(4);

				JSONObject channelJson = new JSONObject();
				channelJson.put("channelid", id);
				channelJson.put("country", country);
				channelJson.put("price", price);
				channelJson.put("currency", currency);
				// One channel priced for several countries yields one entry per country, matching
				// the channelid_country lookup in interPirceHander.
				json.put(id+"_"+country, channelJson);
			}
		} catch (Exception e) {
			log.error("获取短信通道价格异常", e);
			return null;
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				log.error("获取短信通道价格异常", e);
				return null;
			}
		}
		return json;
	}
	
	/**
	 * 彩信通道价格
	 * @return
	 */
	public JSONObject getMmsAllChannel() {
		JSONObject json = new JSONObject();
		Connection conn = null;
		PreparedStatement selectStatement = null;
		try {
			conn = DbUtil.getConnection();
			// Unlike the SMS query, columns are read by label and no province data is loaded.
			String sql = "select msc.id,msc.price,unicom_price,mobile_price,telecom_price from mms_send_channel_info msc left join channel_price cp on msc.id = cp.channelid";
			selectStatement = conn.prepareStatement(sql);
			ResultSet rs = selectStatement.executeQuery();
			double divisor = 10000.0;
			while (rs.next()) {
				Integer id = rs.getInt("id");
				String price = rs.getString("price");
				
				Integer unicom_price = rs.getInt("unicom_price");
				Integer mobile_price = rs.getInt("mobile_price");
				Integer telecom_price = rs.getInt("telecom_price");
				
				JSONObject channelJson = new JSONObject();
				channelJson.put("channelid", id);
				
				if(price != null && !"".equals(price)) {
					channelJson.put("price", price);
				}

				if((unicom_price != null && unicom_price != 0) || (mobile_price != null && mobile_price != 0) || (telecom_price != null && telecom_price != 0)){
					JSONObject jsonSW = new JSONObject();
					if(unicom_price != null && !"".equals(unicom_price)) {
						jsonSW.put("unicom_price", String.valueOf(unicom_price / divisor));
					}
					if(mobile_price != null && !"".equals(mobile_price)) {
						jsonSW.put("mobile_price", String.valueOf(mobile_price / divisor));
					}
					if(telecom_price != null && !"".equals(telecom_price)) {
						jsonSW.put("telecom_price", String.valueOf(telecom_price / divisor));
					}
					channelJson.put("otype_price", jsonSW);
				}
				// Keyed by the channel id string so pirceHander can look it up with the row's
				// channelid.
				json.put(String.valueOf(id), channelJson);
			}
		} catch (Exception e) {
			log.error("获取彩信通道价格异常",e);
			return null;
		} finally {
			try {
				if (selectStatement != null) {
					selectStatement.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e) {
				log.error("获取彩信通道价格异常",e);
				return null;
			}
		}
		return json;
	}
	
	/**
	 * Returns false when the update throws; the callers in this class ignore the result.
	 */
	public static boolean updatePaDayCountById(String id, String price, String nettype,String currency) {
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean b = true;
		
		try {
			conn = DbUtil.getConnection();
			StringBuilder sql = new StringBuilder();
			sql.append("update pa_day_count set price = ?");
			sql.append(", nettype = ?");
			// Currency is set only when non-empty, so placeholder positions shift: with a currency
			// the id binds to parameter 4, without it to parameter 3.
			boolean hasCurrency = currency != null && !"".equals(currency);
			if(hasCurrency){
			    sql.append(", currency = ?");
			}
			sql.append(" where ");
			sql.append(" id = ?");
			
			stmt = conn.prepareStatement(sql.toString());
			int index = 1;
			stmt.setString(index++, price);
			stmt.setString(index++, nettype);
			if(hasCurrency){
			    stmt.setString(index++, currency);
			}
			stmt.setString(index, id);
			// execute returns false for an update, so the logged result is normally false even on
			// success.
			boolean rs = stmt.execute();
			log.info("updatePaDayCountById sql:" + sql.toString() + " result:" + rs);
		} catch (Exception e) {
			e.printStackTrace();
			b = false;
		} finally {
			try {
			    if (stmt != null){
			    	stmt.close();
			    }
			    if (conn != null){
			        conn.close();
			    }
			} catch (SQLException e) {
			    // 处理数据库关闭异常
				e.printStackTrace();
			}
		}
		return b;
	}
}
