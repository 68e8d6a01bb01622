/*
 * Brings summary and MMS summary prices in line with the sp and channel price tables in one
 * ordered run. It first fills summary rows that have no price, choosing each row's sp and channel
 * price from an otype price row, a group's province price, the row's own province price or the
 * base price. It then stores pending unit prices, divided by 10000, into the price, province or
 * otype tables, and pushes a "sync_balance" message when a plain sp price changes. After the
 * history updates it rereads all prices and rewrites the summaries: per-otype or base prices
 * first, then province and group prices, then profit for sps listed at the start. One outer catch
 * logs any exception and ends the run.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.UpdatePriceDAO;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SummaryPriceSync implements SyncInterface
{
	private static Logger log = Logger.getLogger(SummaryPriceSync.class);
	
	@Override
	public void sync() 
	{
		try
		{
			log.info("sync SummaryPriceSync from db start");
			// The pending, no-price and no-profit lists are read before any update, so later loops
			// see those rows as they were at the start of the run. The full price lists are read
			// after the unit price updates.
			List<Map<String, String>> spList = UpdatePriceDAO.getSpPrice();
			List<Map<String, String>> channelList = UpdatePriceDAO.getChannelPrice();
			
			List<Map<String, String>> nullPrice = UpdatePriceDAO.getSpSummaryNullPrice();
			List<Map<String, String>> noProfit = UpdatePriceDAO.getAllSpNoProfit();
			
			if (nullPrice.size() > 0){
				for(Map<String, String> map : nullPrice){
					// isInt becomes 1 when an otype price row exists or a group province price is
					// used, and is passed as the last DAO argument.
					int isInt = 0;
					String id = map.get("id");
					String spid = map.get("spid");
					String otype = map.get("otype");
					Map<String,String> param =  new HashMap<>();
					param.put("id", id);
					// sp_price starts as the sp's base price. When an otype row exists, summary
					// otype "1", "2" or "3" replaces it with unicom_price, mobile_price or
					// telecom_price; any other otype keeps the base price while isInt still
					// becomes 1.
					Map<String, String> sp = UpdatePriceDAO.getSpPriceById(spid);
					Map<String, String> spOtype = UpdatePriceDAO.getSpPriceOtypeById(spid);
					String sp_price = sp.get("sp_price");
					if(!spOtype.isEmpty()){
						isInt = 1;
						if("1".equals(otype)){
							sp_price = spOtype.get("unicom_price");
						}else if("2".equals(otype)){
							sp_price = spOtype.get("mobile_price");
						}else if("3".equals(otype)){
							sp_price = spOtype.get("telecom_price");
						}
					}
					
					// 判断这个对应通道是否有省份网价
					String province = sp.get("province");
					// 判断是否有分组id
					String gid = sp.get("gid");
					// 拿到这个通道对应的省份网价。
					String provinceNetPrice = sp.get("provinceNetPrice");
					// 如果有组id,将这个组id里面的省份网价以map的形式拿出来
					if(StringUtils.isNotBlank(gid)){
						// The group lookup returns province-to-price pairs. If the summary row's
						// province is a key, that province and its price are used; if not,
						// province is set to null so the check below falls back to the otype or
						// base price. Example: group {"A":"0.05"} with row province "A" gives
						// sp_price "0.05".
						Map<String, String> gmap = UpdatePriceDAO.getPriceProvinceByIdMap(gid);
						if(gmap.containsKey(map.get("province"))){
							 province = map.get("province");
							 provinceNetPrice = gmap.get(province);
							 isInt = 1;
						}else{
							province = null;
						}
					}
					
					// A province price applies only when it matches the summary row's province; a
					// blank province price is written as "0", as is a blank fallback price.
					if(StringUtils.isNotBlank(province)&&province.equals(map.get("province"))){
						param.put("province", province);
						if(StringUtils.isNotBlank(provinceNetPrice)){
							param.put("sp_price", provinceNetPrice);
						}else{
							param.put("sp_price", "0");
						}
					}else{
						if (StringUtils.isNotBlank(sp_price)){
							param.put("sp_price", sp_price);
						}else{
							param.put("sp_price", "0");
						}
					}
					
					// The same param goes to both summary tables with flags (0, 0, isInt); the
					// third argument is 0 for sp prices and 1 for channel prices.
					UpdatePriceDAO.updateSummaryPrice(param,0,0,isInt);
					UpdatePriceDAO.updateMmsSummaryPrice(param,0,0,isInt);
					// 更新完通道的单价
					
					isInt = 0;
					String channelid = map.get("channelid");
					Map<String,String> channelParam =  new HashMap<>();
					channelParam.put("id", id);
					Map<String, String> channel = UpdatePriceDAO.getChannelPriceById(channelid);
					Map<String, String> channelOtype = UpdatePriceDAO.getChannelPriceOtypeById(channelid);
					province = channel.get("province");
					String channel_price = channel.get("channel_price");
					provinceNetPrice = channel.get("provinceNetPrice");
					gid = channel.get("gid");
					if(!channelOtype.isEmpty()){
						isInt = 1;
						if("1".equals(otype)){
							channel_price = channelOtype.get("unicom_price");
						}else if("2".equals(otype)){
							channel_price = channelOtype.get("mobile_price");
						}else if("3".equals(otype)){
							channel_price = channelOtype.get("telecom_price");
						}
					}
					if(StringUtils.isNotBlank(gid)){
						Map<String, String> gmap = UpdatePriceDAO.getPriceProvinceByIdMap(gid);
						if(gmap.containsKey(map.get("province"))){
							 isInt = 1;
							 province = map.get("province");
							 provinceNetPrice = gmap.get(province);
						}else{
							province = null;
						}
					}
					
					if(StringUtils.isNotBlank(province)&&province.equals(map.get("province"))){
						channelParam.put("province", province);
						if(StringUtils.isNotBlank(provinceNetPrice)){
							channelParam.put("channel_price", provinceNetPrice);
						}else{
							channelParam.put("channel_price", "0");
						}
					}else{
						if (StringUtils.isNotBlank(channel_price)){
							channelParam.put("channel_price", channel_price);
						}else{
							channelParam.put("channel_price", "0");
						}
					}
					
					// Flags (0, 1, isInt) mark this as a channel update of a pending row.
					UpdatePriceDAO.updateSummaryPrice(channelParam,0,1,isInt);    // 行业
					
					//更新行业彩信
					Map<String, String> channelMms = UpdatePriceDAO.getMmsChannelPriceById(channelid);
					// The MMS update reuses channelParam, so id, province and isInt carry over
					// from the channel choice above; only channel_price is replaced, by the MMS
					// channel price or "0", with no otype or group lookup.
					channel_price = channelMms.get("channel_price");
					if (StringUtils.isNotBlank(channel_price))
					{
						channelParam.put("channel_price", channel_price);
					}
					else
					{
						channelParam.put("channel_price", "0");
					}
					//更新行业彩信的网价
					UpdatePriceDAO.updateMmsSummaryPrice(channelParam,0,1,isInt);
				}
			}
			
			
			///****************************************更新有符单价以及有符标识****************************************/////////
			if (spList.size() > 0)
			{
				for (Map<String, String> map : spList)
				{
					// A blank pending price becomes "0", also in the row map, so the new-price
					// comparison below always has a non-null value.
					String sp_price = map.get("sp_price");
					if (StringUtils.isBlank(sp_price))
					{
						sp_price = "0";
						map.put("sp_price", "0");
					}			
					
					String spid = map.get("spid");
					// Dividing by 10000 always ends in a finite decimal, so BigDecimal.divide
					// without a scale cannot throw here; for example "12345" becomes 1.2345.
					BigDecimal p = new BigDecimal(sp_price).divide(new BigDecimal(10000));
					
					// A blank or non-numeric otype makes Integer.valueOf throw, and the outer
					// catch then ends the whole run.
					Integer otype = Integer.valueOf(map.get("otype"));
					String province = map.get("province");
					// Three cases: a province writes the divided price for that province; a
					// nonzero otype makes sure an otype row exists (inserting one when empty) and
					// then writes the undivided sp_price for that otype; otherwise the plain price
					// is updated only on change.
					if(StringUtils.isNotBlank(province)){
						sp_price = p.toString();
						UpdatePriceDAO.updateSpPrice(sp_price, spid, province);
					}else if(StringUtils.isNotBlank(otype+"") && !"0".equals(otype+"") ){
						Map<String,String> spOtype = UpdatePriceDAO.getSpPriceOtypeById(spid);
						if(spOtype.isEmpty()){
							UpdatePriceDAO.insertSpPriceOtype(spid);
						}
						UpdatePriceDAO.updateSpPriceOtype(sp_price, spid, otype);
					}else{
						sp_price = p.toString();
						String oldPrice = map.get("old_price");
						String newPrice = map.get("sp_price");
						log.info("spId:" + spid + " oldPrice:" + oldPrice + " newPrice:" + newPrice);
						// A blank old price counts as 0. With old price 0, or a new price string
						// equal to the old one, nothing is written and no message is sent.
						// Example: old "100", new "200" writes 0.02 and pushes {"id":…, "spId":…}.
						double oldPriceDouble = Double.parseDouble( StringUtils.isBlank(oldPrice) ? "0" : oldPrice);
						if(oldPriceDouble != 0 && !(newPrice.equals(oldPrice))) {
							// This inner try keeps a failed update or push from stopping the loop;
							// the failure is logged under its spid.
							try
							{
								UpdatePriceDAO.updateSpPrice(sp_price, spid, province);
								JSONObject messageObj =  new JSONObject();
								messageObj.put("id", map.get("id"));
								messageObj.put("spId", spid);
								String message = messageObj.toJSONString();
								JedisUtil.lpush("sync_balance", message);
								log.info("spId:" + spid + " put message[sync_balance]:" + message);
							}
							catch (Exception e)
							{
								log.error("spId:" + spid + " put message[sync_balance]:" + e.getMessage(), e);
							}
						}
					}
					
				}
			}
			
			if (channelList.size() > 0){
				for (Map<String, String> map : channelList)
				{
					String channel_price = map.get("channel_price");
					if (StringUtils.isBlank(channel_price))
					{
						channel_price = "0";
						map.put("channel_price", "0");
					}
					
					String channelid = map.get("channelid");
					BigDecimal p = new BigDecimal(channel_price).divide(new BigDecimal(10000));
					
					Integer otype = Integer.valueOf(map.get("otype"));
					String province = map.get("province");
					
					// A channel that has an MMS price row is handled first: its price goes to the
					// otype table or, divided, to the MMS channel price, and the plain province
					// branch is not taken.
					Map<String, String> channelMms = UpdatePriceDAO.getMmsChannelPriceById(channelid);
					if(channelMms != null && channelMms.size()>0){
						if(StringUtils.isNotBlank(otype+"") && !"0".equals(otype+"") ){
							Map<String,String> channelOtype = UpdatePriceDAO.getChannelPriceOtypeById(channelid);
							if(channelOtype.isEmpty()){
								UpdatePriceDAO.insertChannelPriceOtype(channelid);
							}
							UpdatePriceDAO.updateChannelPriceOtype(channel_price, channelid, otype);
						}else{
							channel_price = p.toString();
							UpdatePriceDAO.updateMmsChannelPrice(channel_price, channelid, province);
						}
					}else if(StringUtils.isNotBlank(province)){
						channel_price = p.toString();
						UpdatePriceDAO.updateChannelPrice(channel_price, channelid, province);
					}else if(StringUtils.isNotBlank(otype+"") && !"0".equals(otype+"") ){
						Map<String,String> channelOtype = UpdatePriceDAO.getChannelPriceOtypeById(channelid);
						if(channelOtype.isEmpty()){
							UpdatePriceDAO.insertChannelPriceOtype(channelid);
						}
						UpdatePriceDAO.updateChannelPriceOtype(channel_price, channelid, otype);
					}else{
						channel_price = p.toString();
						UpdatePriceDAO.updateChannelPrice(channel_price, channelid, province);
					}
					
				}
			}
			// Runs after every pending unit price is stored and before the full price lists are
			// read again.
			UpdatePriceDAO.updateSpHisPrice();
			UpdatePriceDAO.updateChannelHisPrice();
			
			// Read after the updates above, so these lists hold the prices just stored.
			List<Map<String, String>> spAllList = UpdatePriceDAO.getAllSpPrice();
			
			List<Map<String, String>> channeAlllList = UpdatePriceDAO.getAllChannelPrice();
			
			List<Map<String, String>> channeMmslList = UpdatePriceDAO.getAllMmsChannelPrice();
			
			
		///////更新汇总 summaryprice
			//更新SP的网价
			for (Map<String, String> map : spAllList)
			{
				String spid = map.get("spid");

				String sp_price = map.get("sp_price");

				Map<String,String> param =  new HashMap<>();
				param.put("spid", spid);
				Map<String,String> spOtype = UpdatePriceDAO.getSpPriceOtypeById(spid);
				// With an otype row, three updates follow from one reused param, with otype "1",
				// "2" and "3" and the matching unicom, mobile or telecom price (blank becomes
				// "0"), each sent to both summary tables with flags (1, 0, 1).
				if(!spOtype.isEmpty()){
					sp_price = spOtype.get("unicom_price");
					if (StringUtils.isBlank(sp_price)){
						sp_price = "0";
					}
					param.put("sp_price", sp_price);
					param.put("otype", "1");
					UpdatePriceDAO.updateSummaryPrice(param,1,0,1);
					UpdatePriceDAO.updateMmsSummaryPrice(param,1,0,1);
					sp_price = spOtype.get("mobile_price");
					if (StringUtils.isBlank(sp_price)){
						sp_price = "0";
					}
					param.put("sp_price", sp_price);
					param.put("otype", "2");
					UpdatePriceDAO.updateSummaryPrice(param,1,0,1);
					UpdatePriceDAO.updateMmsSummaryPrice(param,1,0,1);
					sp_price = spOtype.get("telecom_price");
					if (StringUtils.isBlank(sp_price)){
						sp_price = "0";
					}
					param.put("sp_price", sp_price);
					param.put("otype", "3");
					UpdatePriceDAO.updateSummaryPrice(param,1,0,1);
					UpdatePriceDAO.updateMmsSummaryPrice(param,1,0,1);
				}else{
					if (StringUtils.isBlank(sp_price)){
						sp_price = "0";
						// Writing "0" back into the row means the province pass further down reads
						// "0" for this sp.
						map.put("sp_price", "0");
					}
					param.put("sp_price", sp_price);
					UpdatePriceDAO.updateSummaryPrice(param,1,0,0);
					UpdatePriceDAO.updateMmsSummaryPrice(param,1,0,0);
				}
			}
			
			// 更新行业通道网价
			for (Map<String, String> map : channeAlllList)
			{
				String channelid = map.get("channelid");
				String channel_price = map.get("channel_price");
				Map<String,String> param =  new HashMap<>();
				param.put("channelid", channelid);
				Map<String,String> channelOtype = UpdatePriceDAO.getChannelPriceOtypeById(channelid);
				// Same per-otype split for channels, but only the summary table is updated here;
				// MMS channel prices get their own loop below.
				if(!channelOtype.isEmpty()){
					channel_price = channelOtype.get("unicom_price");
					if (StringUtils.isBlank(channel_price)){
						channel_price = "0";
					}
					param.put("channel_price", channel_price);
					param.put("otype", "1");
					UpdatePriceDAO.updateSummaryPrice(param,1,1,1);
					channel_price = channelOtype.get("mobile_price");
					if (StringUtils.isBlank(channel_price)){
						channel_price = "0";
					}
					param.put("channel_price", channel_price);
					param.put("otype", "2");
					UpdatePriceDAO.updateSummaryPrice(param,1,1,1);
					channel_price = channelOtype.get("telecom_price");
					if (StringUtils.isBlank(channel_price)){
						channel_price = "0";
					}
					param.put("channel_price", channel_price);
					param.put("otype", "3");
					UpdatePriceDAO.updateSummaryPrice(param,1,1,1);
				}else{
					if (StringUtils.isBlank(channel_price))
					{
						channel_price = "0";
						map.put("channel_price", "0");
					}
					param.put("channel_price", channel_price);
					UpdatePriceDAO.updateSummaryPrice(param,1,1,0);
				}			
			}
			
			//更新行业彩信的网价
			for (Map<String, String> map : channeMmslList)
			{
				String channelid = map.get("channelid");
				String channel_price = map.get("channel_price");
				Map<String,String> param =  new HashMap<>();
				param.put("channelid", channelid);
				Map<String,String> channelOtype = UpdatePriceDAO.getChannelPriceOtypeById(channelid);
				if(!channelOtype.isEmpty()){
					channel_price = channelOtype.get("unicom_price");
					if (StringUtils.isBlank(channel_price)){
						channel_price = "0";
					}
					param.put("channel_price", channel_price);
					param.put("otype", "1");
					UpdatePriceDAO.updateMmsSummaryPrice(param,1,1,1);
					channel_price = channelOtype.get("mobile_price");
					if (StringUtils.isBlank(channel_price)){
						channel_price = "0";
					}
					param.put("channel_price", channel_price);
					param.put("otype", "2");
					UpdatePriceDAO.updateMmsSummaryPrice(param,1,1,1);
					channel_price = channelOtype.get("telecom_price");
					if (StringUtils.isBlank(channel_price)){
						channel_price = "0";
					}
					param.put("channel_price", channel_price);
					param.put("otype", "3");
					UpdatePriceDAO.updateMmsSummaryPrice(param,1,1,1);
				}else{
					if (StringUtils.isNotBlank(channel_price))
					{
						map.put("channel_price", channel_price);
					}
					else
					{
						map.put("channel_price", "0");
					}
					// Unlike the other loops, the row map itself is passed, so every column it
					// carries reaches the DAO, with channel_price normalized to "0" when blank.
					UpdatePriceDAO.updateMmsSummaryPrice(map,1,1,0);
				}			
			}
			
			
			
			// 更新通道网价
			for (Map<String, String> map : spAllList)
			{
				String gid = map.get("gid");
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
				if(StringUtils.isNotBlank(map.get("province"))||StringUtils.isNotBlank(gid)){
					Map<String, String> param = new HashMap<>();
					param.put("spid", spid);
					if(StringUtils.isNotBlank(gid)){
						List<Map<String, String>> list =  UpdatePriceDAO.getPriceProvinceById(gid);
						for(Map<String, String> gmap : list){
							param.put("province", gmap.get("province"));
							param.put("sp_price", gmap.get("price"));
							UpdatePriceDAO.updateSummaryPrice(param,1,0,1);
							UpdatePriceDAO.updateMmsSummaryPrice(param,1,0,1);
						}
					}else{
						param.put("province", province);
						param.put("sp_price", provinceNetPrice);
						UpdatePriceDAO.updateSummaryPrice(param,1,0,0);
						UpdatePriceDAO.updateMmsSummaryPrice(param,1,0,0);
					}
					
					
				}
				
			}
			
			// Same province and group pass for channels, writing only the summary table with the
			// channel flag set.
			for (Map<String, String> map : channeAlllList)
			{
				String gid = map.get("gid");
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
				if(StringUtils.isNotBlank(map.get("province"))||StringUtils.isNotBlank(gid)){
					Map<String, String> param = new HashMap<>();
					param.put("channelid", channelid);
					if(StringUtils.isNotBlank(gid)){
						List<Map<String, String>> list =  UpdatePriceDAO.getPriceProvinceById(gid);
						for(Map<String, String> gmap : list){
							param.put("province", gmap.get("province"));
							param.put("channel_price", gmap.get("price"));
							UpdatePriceDAO.updateSummaryPrice(param,1,1,1);
						}
					}else{
						param.put("channel_price", provinceNetPrice);
						param.put("province", province);
						UpdatePriceDAO.updateSummaryPrice(param,1,1,0);
					}
					
				}
				
			}
			
			// noProfit was read before any update in this run; each listed spid gets a profit
			// price update in both summary tables.
			if(noProfit!=null && noProfit.size()>0){
				for(Map<String, String> map : noProfit){
					String spid = map.get("spid");
					UpdatePriceDAO.updateSummaryProfitPrice(spid);
					UpdatePriceDAO.updateMmsSummaryProfitPrice(spid);
				}
			}
			
		}catch (Exception e){
			// Logged and not rethrown: any failure skips every later step, and updates already
			// made are not undone here.
			log.error(e.getMessage(), e);
		}
	}
}
