/*
 * Runs a monthly SMS top-up: sync checks whether today is the trigger day, and only then passes
 * each monthly-plan row to initializationMonth. That method asks a remote fee service over HTTP to
 * recharge the enterprise. Only after a returnCode of "0" does it update the plan row and insert a
 * charge record with price and amount. All posts share one pooled static HttpClient, and a failure
 * for one enterprise is logged without stopping the others.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.MonthPlanDao;
import cn.com.talrolor.dao.UpdatePriceDAO;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 包月计划充值
 *
 */
public class SmsMonthlyPlanSync implements SyncInterface {
	private static final Logger LOGGER = LoggerFactory.getLogger(SmsMonthlyPlanSync.class);

    private static String feeURL = SystemMessage.getString("feeURL","http://localhost:9004/CheckFee/initFee.do");

    private static HttpClient handler = null;
    static {
        // The per-host cap of 100 exceeds the total cap of 50, so at most 50 connections are open
        // at once; connects wait up to 10 s and reads up to 60 s.
        MultiThreadedHttpConnectionManager multiconn = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams params = multiconn.getParams();
        params.setDefaultMaxConnectionsPerHost(100);
        params.setMaxTotalConnections(50);
        params.setConnectionTimeout(10000);
        params.setSoTimeout(60000);
        handler = new HttpClient(multiconn);

    }

	@Override
	public void sync() {
		String monthlyPlanDate=SystemMessage.getString("monthly_plan_date",null);
		// The trigger day defaults to day 01 of the current month; a non-blank monthly_plan_date
		// setting replaces it.
		String nextMonthFirstDay=getFirstDayofNextMonth(StringUtil.date2Str(new Date(), "yyyy-MM-dd"));
		if(StringUtils.isNotBlank(monthlyPlanDate)) {
			nextMonthFirstDay=monthlyPlanDate;
		}
		//当前时间
		String today=StringUtil.date2Str(new Date(), "yyyy-MM-dd");
		// Both values are yyyy-MM-dd strings, so the top-up runs only when they match as text, and
		// it runs again on every sync call that day.
		if(nextMonthFirstDay.equals(today)) {
			List<Map<String,Object>> smsChargeList=MonthPlanDao.getSmsCharge();
			LOGGER.info("SmsMonthlyPlanSync|sync|初始化包月充值,包月用户数量:{}！",smsChargeList.size());
			for(Map<String,Object> smsCharge:smsChargeList) {
				initializationMonth(smsCharge);
			}
		}else {
			LOGGER.info("SmsMonthlyPlanSync|sync|未到月初第一天！today:{}", today);
		}
	}

    /**
     *
     * @param smsCharge
     *
     * 包月充值开始
     */
	public void initializationMonth(Map<String,Object> smsCharge) {
		Integer maxNum=(Integer)smsCharge.get("maxNum");
		Integer leftoverNum=(Integer)smsCharge.get("leftoverNum");
		String spId=(String)smsCharge.get("spId");
		LOGGER.info("SmsMonthlyPlanSync|InitializationMonth|包月充值开始,企业id:{},充值条数:{},企业剩余条数:{}", spId, maxNum,leftoverNum);
		try {
			Map<String, Integer> result_map = initOrRechargeSpFee(String.valueOf(spId), String.valueOf(maxNum));
			LOGGER.info("SmsMonthlyPlanSync|InitializationMonth|包月充值结果：{}", result_map);
			// Only 0 means the service accepted the recharge; 1 covers error replies and IO
			// failures.
			int chargeResult=result_map.get("result");
			if(chargeResult==0) {
				//进行充值
				MonthPlanDao.updateSmsCharge(maxNum, spId);
				//添加到sms_charge_record
				Map<String, String> spPriceById = UpdatePriceDAO.getSpPriceById(spId);
				// Amount is price times count, rounded half-up to 2 decimals: 0.03335 × 100 gives
				// 3.34.
				BigDecimal price=new  BigDecimal(spPriceById.get("sp_price"));
			    float amount =price.multiply(BigDecimal.valueOf(maxNum)).setScale(2, RoundingMode.HALF_UP).floatValue();
				// Values follow the eleven columns of the insert below. chargeafternum is the old
				// balance plus the count, e.g. 200 + 1000 = 1200, and both Integers must be
				// non-null to unbox.
				List<Object> param=new ArrayList<Object>(16);
				param.add(spId);
				param.add(maxNum);
				param.add(maxNum + leftoverNum);
				param.add("系统自动充值");
				//系统自动充值
				param.add("admin");
				param.add(price);
				param.add(amount);
				param.add(1);
				param.add(new Date());
				param.add(new Date());
				//付费类型
				param.add("3");
				String sql = "insert into sms_charge_record (sp_id,chargenum,chargeafternum,descption,chargeopeartor,price,amount,type,create_time,charge_time,pay_type) values";
				MonthPlanDao.batchInsertIs(param, sql);
				
		     }else {
				LOGGER.error("SmsMonthlyPlanSync|InitializationMonth|包月充值失败,企业ID：{},充值条数:{}", spId, maxNum);
			}
 		}catch(Exception e ) {
			LOGGER.error("SmsMonthlyPlanSync|InitializationMonth|包月充值失败",e);
 		   e.printStackTrace();
		}
	}
	/**
	 * 获取当月第一天
	 * @param datestr
	 * @return
	 */
	public static String getFirstDayofNextMonth(String datestr) {
		try
		{
			SimpleDateFormat sdf =new SimpleDateFormat("yyyy-MM-dd");
			Date date=sdf.parse(datestr);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			return sdf.format(calendar.getTime());
		}
		catch (ParseException e)
		{
			LOGGER.error("SmsMonthlyPlanSync|getFirstDayofNextMonth|获取当月时间失败！",e);
		}
		return null;
	}
	
    /**
     * result starts at 1 and becomes 0 only on returnCode "0". In that case remain is set to the
     * reply's leftover, or to 0 if that is blank or not an integer. An IOException leaves result
     * at 1; other exceptions, such as a non-JSON reply, reach the caller.
     */
    public Map<String, Integer> initOrRechargeSpFee(String spid, String leftover) throws Exception {
    	//result 0 success 1 error
        int result = 1;
        Map<String, Integer> map = new HashMap<>();
        map.put("result", result);
        PostMethod post = new PostMethod(feeURL);
        // Set on every call so the posted form parameters are encoded as UTF-8.
        handler.getParams().setParameter("http.protocol.content-charset", "UTF-8");
        post.addParameter("spid",spid);
        post.addParameter("allnumber", leftover);
        post.addParameter("opertor", "recharge");
        try {

            handler.executeMethod(post);
            String resultStr = post.getResponseBodyAsString();
            LOGGER.info("response:[" + resultStr + "]");
            JSONObject json = JSONObject.parseObject(resultStr);
            String returnCode = json.getString("returnCode");
            if ("0".equals(returnCode)) {
                result = 0;
                map.put("result", result);
                String remain = json.getString("leftover");
                int leftoverNum = 0;
                if (remain != null && !"".equals(remain)) {
                    try {
                        leftoverNum=Integer.valueOf(remain);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                map.put("remain",leftoverNum);
                LOGGER.info("spId:" + spid +",init or recharge:" + leftover + ",now remain:"+ remain + ",response:[" + resultStr + "]");                }
            else
            {
                LOGGER.info("init or recharge error:"+json.getString("description"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            // Returns the connection to the shared pool on every path.
            post.releaseConnection();
        }
        return map;
    }
	
	/**
	 * Runs one pass by hand after configuring database access.
	 */
	public static void main(String[] args) {
		DbUtil.configure();
		SmsMonthlyPlanSync smsMonthlyPlanSync=new SmsMonthlyPlanSync();
		smsMonthlyPlanSync.sync();
	}

}
