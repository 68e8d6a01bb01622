/*
 * Pushes per-sp special settings from SpSpecialConfigDAO into Redis through JedisUtil in three
 * passes that share only the key prefix spspecial_. The first pass stores one JSON string of 20
 * fields per sp. The second stores a marker key per sp and city, and the third a marker key per sp
 * and mdn value. Each key is set and then given an expiry, so entries lapse unless a later sync
 * writes them again.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SpSpecialConfigDAO;
import cn.com.talrolor.util.JedisUtil;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 配置信息直接放到redis
 */
public class SpSpecialConfigSync implements SyncInterface {
    private static Logger log = Logger.getLogger(SpSpecialConfigSync.class);
    @Override
    public void sync() {
        log.info("start sync SpSpecialConfig ");
        List<Map> listMap = SpSpecialConfigDAO.getSpSpecialConfigList();
        if(listMap != null && !listMap.isEmpty()){
            for (Map m : listMap) {
                // Concatenating with "" turns each value into a string. A missing column is
                // therefore stored as the text null rather than left out, and a number such as 5
                // becomes "5".
                String spid = m.get("sp_id")+"";
                String unknown = m.get("unknown")+"" ;
                String arrive = m.get("arrive")+"" ;
                String deduct_city = m.get("deduct_city")+"" ;
                String deduct_mdn = m.get("deduct_mdn")+"" ;
                String is_valid_mdn = m.get("is_valid_mdn")+"" ;
                String deduct_flag = m.get("deduct_flag")+"" ;
                String mobile = m.get("mobile")+"" ;
                String unicom = m.get("unicom")+"" ;
                String telecom = m.get("telecom")+"" ;
                String delay_second = m.get("delay_second")+"" ;
                String start_num = m.get("start_num")+"" ;
                String start_cycle = m.get("start_cycle")+"" ;
                String null_mdn_flag = m.get("null_mdn_flag")+"" ;
                String long_sms_success = m.get("long_sms_success")+"" ;
                String nday = m.get("nday")+"" ;
                String ntimes = m.get("ntimes")+"" ;
                String keyword = m.get("keyword")+"" ;
                String no_keyword = m.get("no_keyword")+"" ;
                String is_null_mdn = m.get("is_null_mdn")+"" ;
                String deduct_black = m.get("deduct_black")+"" ;

                // Each sp gets one key; for example, sp_id 1001 gives spspecial_1001. A later row
                // with the same sp_id overwrites the earlier value.
                String key = "spspecial_" +spid;
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("unknown", unknown);
                jsonObject.put("arrive", arrive);
                jsonObject.put("deduct_city", deduct_city);
                jsonObject.put("deduct_mdn", deduct_mdn);
                jsonObject.put("is_valid_mdn", is_valid_mdn);
                jsonObject.put("deduct_flag", deduct_flag);
                jsonObject.put("mobile", mobile);
                jsonObject.put("unicom", unicom);
                jsonObject.put("telecom", telecom);
                jsonObject.put("delay_second", delay_second);
                jsonObject.put("start_num", start_num);
                jsonObject.put("start_cycle", start_cycle);
                jsonObject.put("null_mdn_flag", null_mdn_flag);
                jsonObject.put("long_sms_success", long_sms_success);
                jsonObject.put("nday", nday);
                jsonObject.put("ntimes", ntimes);
                jsonObject.put("keyword", keyword);
                jsonObject.put("no_keyword", no_keyword);
                jsonObject.put("is_null_mdn",is_null_mdn);
                jsonObject.put("deduct_black",deduct_black);
                // The result of set is only logged, so a failed write does not stop the loop.
                boolean b = JedisUtil.set(key, jsonObject.toString());
                // 24*60*60 = 86400, which is one day when read as seconds, the unit Redis uses for
                // expiry.
                JedisUtil.expire(key,24*60*60);
                // The remaining lifetime is read back only for the log line.
                long ttl = JedisUtil.ttl(key);
                log.info("ttl:"+ttl+",企业id："+spid+",放入redis："+b +",key="+key +",value="+jsonObject.toString());
            }
        }
        List<Map<String, String>> citylistMap = SpSpecialConfigDAO.getCityConfigList();
        if(citylistMap != null && !citylistMap.isEmpty()){
            for (Map<String, String> m : citylistMap) {
                // City rows are read as strings. For example, spId 1001 and city 0755 give the key
                // spspecial_city_1001_0755 with value 1.
                String spId = m.get("spId") ;
                String city = m.get("city") ;
                String key = "spspecial_city_" +spId +"_"+city;
                boolean b = JedisUtil.set(key, "1");
                // 10*60 = 600, ten minutes in seconds, much shorter than the one day used for the
                // main config keys. These markers therefore stay present only if the sync runs at
                // least that often.
                JedisUtil.expire(key,10*60);
                log.info("企业id："+spId+",放入redis："+b +",key="+key+",city="+city);
            }
        }

        List<Map<String, String>> mdnlistMap = SpSpecialConfigDAO.getMdnConfigList();
        if(mdnlistMap != null && !mdnlistMap.isEmpty()){
            for (Map<String, String> m : mdnlistMap) {
                String spId = m.get("spId") ;
                String mdn = m.get("mdn") ;
                String key = "spspecial_mdn_" +spId +"_"+mdn;
                // This pass uses the same marker scheme as cities, with keys
                // spspecial_mdn_<spId>_<mdn> and the same 600 expiry. Unlike the other two passes,
                // it logs nothing per key.
                JedisUtil.set(key, "1");
                JedisUtil.expire(key,10*60);
            }
        }
    }
}
