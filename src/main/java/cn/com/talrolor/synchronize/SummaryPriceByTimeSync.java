/*
 * Rewrites summary prices from the current sp and channel price lists, taking one of two update
 * paths chosen by type. With "priceRecordOld" it reads the old price lists and passes each row, or
 * a map built from it, to updateSummaryPriceByTimeOld, using each channel row's own stat_time;
 * start_time and end_time are not read on this path. Otherwise it sends start_time and end_time
 * with every updateSummaryPriceByTime call: first base sp prices, then base channel prices, then
 * province net prices for rows that have a province. The second DAO argument is 0 for sp rows and
 * 1 for channel rows.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.UpdatePriceDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SummaryPriceByTimeSync
{
	private static Logger log = Logger.getLogger(SummaryPriceByTimeSync.class);
	
	public  void sync(String type,String start_time,String end_time) 
	{
		try
		{
			log.info("sync SummaryPriceByTimeSync from db start");
			// Any other type, including null, takes the time-window branch; calling equals on the
			// literal keeps a null type from throwing.
			if("priceRecordOld".equals(type)){
				List<Map<String, String>> spAllList = UpdatePriceDAO.getAllSpPriceOld();
				List<Map<String, String>> channeAlllList = UpdatePriceDAO.getAllChannelPriceOld();
				for (Map<String, String> map : spAllList)
				{
					String spid = map.get("spid");

					String sp_price = map.get("price");
					// A blank price is written back as "0" into the row map, and that row map is
					// what the DAO receives below.
					if (StringUtils.isBlank(sp_price))
					{
						sp_price = "0";
						map.put("price", "0");
					}
					
					UpdatePriceDAO.updateSummaryPriceByTimeOld(map,0);
				}
				
				for (Map<String, String> map : channeAlllList)
				{
					String channelid = map.get("channelid");
					String channel_price = map.get("channel_price");
					String province = map.get("province");
					String provinceNetPrice = map.get("provinceNetPrice");
					String stat_time = map.get("stat_time");
					if (StringUtils.isBlank(channel_price))
					{
						channel_price = "0";
						map.put("channel_price", "0");
					}
					if (StringUtils.isBlank(provinceNetPrice))
					{
						provinceNetPrice = "0";
						map.put("provinceNetPrice", "0");
					}
					
					// A channel row with a province yields two updates from one param map: first
					// the base channel_price without a province, then the same map with
					// channel_price overwritten by provinceNetPrice (blank becomes "0") and
					// province added. A row without a province passes the whole row map instead.
					if(StringUtils.isNotBlank(map.get("province"))){
						Map<String, String> param = new HashMap<>();
						param.put("channelid", channelid);
						param.put("stat_time", stat_time);
						param.put("channel_price", channel_price);
						UpdatePriceDAO.updateSummaryPriceByTimeOld(param,1);
						
						param.put("channel_price", provinceNetPrice);
						param.put("province", province);
						UpdatePriceDAO.updateSummaryPriceByTimeOld(param,1);						
					}else{
						UpdatePriceDAO.updateSummaryPriceByTimeOld(map,1);
					}
				}				
				
			}else{
				List<Map<String, String>> spAllList = UpdatePriceDAO.getAllSpPrice();
				
				List<Map<String, String>> channeAlllList = UpdatePriceDAO.getAllChannelPrice();
				
				for (Map<String, String> map : spAllList)
				{
					String spid = map.get("spid");

					String sp_price = map.get("sp_price");
					if (StringUtils.isBlank(sp_price))
					{
						sp_price = "0";
						map.put("sp_price", "0");
					}
					
					// Only spid, sp_price and the time window are sent, not the rest of the row.
					Map<String, String> param = new HashMap<>();
					param.put("spid", spid);
					param.put("sp_price", sp_price);
					param.put("start_time", start_time);
					param.put("end_time", end_time);
					UpdatePriceDAO.updateSummaryPriceByTime(param,0);
				}
				
				for (Map<String, String> map : channeAlllList)
				{
					String channelid = map.get("channelid");
					String channel_price = map.get("channel_price");
					if (StringUtils.isBlank(channel_price))
					{
						channel_price = "0";
						map.put("channel_price", "0");
					}
					
					Map<String, String> param = new HashMap<>();
					param.put("channelid", channelid);
					param.put("channel_price", channel_price);
					param.put("start_time", start_time);
					param.put("end_time", end_time);
					UpdatePriceDAO.updateSummaryPriceByTime(param,1);
				}
				
				
				// Second pass over the same sp rows, run after both base-price loops, so the "0"
				// written into sp_price above is already there. Only rows with a non-blank
				// province send an update, carrying provinceNetPrice as sp_price; for example a
				// blank provinceNetPrice with province "A" sends sp_price "0" and province "A".
				for (Map<String, String> map : spAllList)
				{
					String spid = map.get("spid");

					String sp_price = map.get("sp_price");
					String province = map.get("province");
					String provinceNetPrice = map.get("provinceNetPrice");
					if (StringUtils.isBlank(sp_price))
					{
						sp_price = "0";
						map.put("sp_price", "0");
					}
					if (StringUtils.isBlank(provinceNetPrice))
					{
						provinceNetPrice = "0";
						map.put("provinceNetPrice", "0");
					}
					map.put("start_time", start_time);
					map.put("end_time", end_time);
					
					if(StringUtils.isNotBlank(map.get("province"))){
						Map<String, String> param = new HashMap<>();
						param.put("spid", spid);
						param.put("start_time", start_time);
						param.put("end_time", end_time);
						param.put("sp_price", provinceNetPrice);
						param.put("province", province);
						UpdatePriceDAO.updateSummaryPriceByTime(param,0);
					}
					
				}
				// Same province pass for channel rows, sending provinceNetPrice as channel_price
				// with flag 1.
				for (Map<String, String> map : channeAlllList)
				{
					String channelid = map.get("channelid");
					String channel_price = map.get("channel_price");
					String province = map.get("province");
					String provinceNetPrice = map.get("provinceNetPrice");
					if (StringUtils.isBlank(channel_price))
					{
						channel_price = "0";
						map.put("channel_price", "0");
					}
					if (StringUtils.isBlank(provinceNetPrice))
					{
						provinceNetPrice = "0";
						map.put("provinceNetPrice", "0");
					}
					
					map.put("start_time", start_time);
					map.put("end_time", end_time);
					if(StringUtils.isNotBlank(map.get("province"))){
						Map<String, String> param = new HashMap<>();
						param.put("channelid", channelid);
						param.put("start_time", start_time);
						param.put("end_time", end_time);
						param.put("channel_price", provinceNetPrice);
						param.put("province", province);
						UpdatePriceDAO.updateSummaryPriceByTime(param,1);
					}
				}
			}
			
		}catch (Exception e){
			// The error is logged, not rethrown, so the caller cannot tell a failed run from a
			// finished one, and updates sent before the failure are not undone here.
			log.error("sync SummaryPriceByTimeSync from db failed", e);
		}
	}
}
