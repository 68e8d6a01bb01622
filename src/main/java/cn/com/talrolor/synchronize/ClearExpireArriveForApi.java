/*
 * Deletes rows through SmsArriveDao's API-arrive delete, then its socket-arrive delete, logging
 * the count each returns.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SmsArriveDao;

import org.apache.log4j.Logger;

public class ClearExpireArriveForApi {	
	private static Logger log = Logger.getLogger(ClearExpireArriveForApi.class);
	public void clearData()
	{
		int num =SmsArriveDao.deleteApiArrive();
		log.info("delete sms_arrive_api size:"+num);
		num=SmsArriveDao.deleteSocketArrive();
		log.info("delete sms_arrive_socket size:"+num);
	}

}
