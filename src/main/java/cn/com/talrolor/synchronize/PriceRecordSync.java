/*
 * Adds a price record for each enterprise and each channel that has none yet. It loads all
 * enterprises and channels with their comma-separated price strings, along with the ids that
 * already have price records. It inserts a record only for keys absent from those existing maps.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SmsPriceDAO;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 企业和通道的单价记录
 * 将所有通道和企业在表中做一次判断，当天没有出现就往表里插入一条记录
 * */
public class PriceRecordSync implements SyncInterface{
	private SmsPriceDAO dao =new SmsPriceDAO();
	private static Logger log = Logger.getLogger(PriceRecordSync.class);
	@Override
	public void sync() {
		try {
			Map<String,String> spList = SmsPriceDAO.getAllSp();
			Map<String,String> channelList = SmsPriceDAO.getAllChannel();
			Map<String, String> spids = SmsPriceDAO.getSpPrice();
			Map<String, String> channelids = SmsPriceDAO.getChannelPrice();
			for(String key : spList.keySet()){
				if(!spids.containsKey(key)){
					// For example, "0.05,0.04" gives price 0.05 and province-net price 0.04;
					// "0.05" alone leaves the province-net price null.
					String[] prices = spList.get(key).split(",");
					String provinceNetPrice=null;
					if(prices!=null&&prices.length>=2){
						provinceNetPrice=prices[1];
					}
					boolean c = SmsPriceDAO.insertIntoSmsSpPriceNow(key,prices[0],provinceNetPrice);
					if(c){
						log.info("当天企业单价添加成功:"+ key);
					}
				}
			}
			for(String key : channelList.keySet()){
				if(!channelids.containsKey(key)){
					// A channel string needs at least two fields because prices[1] is always read.
					// For example, "0.03,0.02,null" gives a null province, just as a blank third
					// field does.
					String[] prices = channelList.get(key).split(",");
					String province = null;
					if(prices!=null&&prices.length>=3){
						if(StringUtils.isNotBlank(prices[2])&&!"null".equals(prices[2])) {
							province = prices[2];
						}
					}
					boolean c = SmsPriceDAO.insertIntoSmsChannelPriceNow(key,prices[0],prices[1],province);
					if(c){
						log.info("当天通道单价添加成功:"+ key);
					}
				}
			}
		} catch (Exception e) {
			log.error("单价记录添加失败"+e.getMessage(),e);
			e.printStackTrace();
		}
		
	}

}
