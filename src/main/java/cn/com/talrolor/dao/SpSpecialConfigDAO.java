/*
 * Loads per-channel deduction rules and their city and mobile-number lists as lists of string
 * maps. Each of the three static methods opens a connection, reads every row, and skips rows whose
 * channel id is null or empty. Each returns null rather than an empty list when anything fails, so
 * callers must check for null. The main config maps use the key sp_id, while the city and number
 * maps use spId.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpSpecialConfigDAO extends BaseDAO {
	
	 /**
	  * Only channels with at least one of deduct_flag, long_sms_success or deduct_black equal to 1
	  * appear. The raw Map type actually holds String keys and values.
	  */
	 public static List<Map> getSpSpecialConfigList(){
		 Connection conn = null;
	     PreparedStatement stmt = null;
	     try {
	    	 conn = DbUtil.getConnection();
	    	 List<Map> listMap = new ArrayList<Map>();
	    	 // start_cycle defaults to 2 when stored as NULL; every other NULL column becomes a
	    	 // null map value. Values are read by position, so the select order must match the
	    	 // indexes below.
	    	 String sql = "SELECT sp_id,unknown,arrive,deduct_city,deduct_mdn,is_valid_mdn,deduct_flag,mobile,unicom,telecom,delay_second,start_num,ifnull(start_cycle,2) start_cycle,null_mdn_flag,long_sms_success,nday,ntimes,keyword,no_keyword,is_null_mdn,deduct_black from sms_sp_special_config where deduct_flag=1 or long_sms_success=1 or deduct_black=1";
	    	 stmt = conn.prepareStatement(sql);
	    	 ResultSet resultSet = stmt.executeQuery();
	    	 Map<String, String> map = null;
	    	 if(resultSet != null) {
	    		 while(resultSet.next()){
	    			 map = new HashMap<String, String>();
	    			 // Rows with a null or empty sp_id are left out, and the map just created for
	    			 // them is discarded.
	    			 if(resultSet.getString(1)!=null && !"".equals(resultSet.getString(1))){
	    			 map.put("sp_id", resultSet.getString(1));
	    			 map.put("unknown", resultSet.getString(2));
	    			 map.put("arrive", resultSet.getString(3));
	    			 map.put("deduct_city", resultSet.getString(4));
	    			 map.put("deduct_mdn", resultSet.getString(5));
	    			 map.put("is_valid_mdn", resultSet.getString(6));
	    			 map.put("deduct_flag", resultSet.getString(7));
	    			 map.put("mobile", resultSet.getString(8));
	    			 map.put("unicom", resultSet.getString(9));
	    			 map.put("telecom", resultSet.getString(10));
	    			 map.put("delay_second", resultSet.getString(11));
	    			 map.put("start_num", resultSet.getString(12));
	    			 map.put("start_cycle", resultSet.getString(13));
	    			 map.put("null_mdn_flag", resultSet.getString(14));
	    			 map.put("long_sms_success", resultSet.getString(15));
	    			 map.put("nday", resultSet.getString(16));
	    			 map.put("ntimes", resultSet.getString(17));
	    			 map.put("keyword", resultSet.getString(18));
	    			 map.put("no_keyword", resultSet.getString(19));
		    		 map.put("is_null_mdn", resultSet.getString(20));
	    			 map.put("deduct_black", resultSet.getString(21));
	    			 listMap.add(map);
	    		 }
	    		 }
	    	 }
	    	
	         return listMap;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	 return null;
		} finally {
            try{
                if(stmt != null) stmt.close();
                if(conn!=null) conn.close();
            }catch(SQLException se){
            	se.printStackTrace();
            }
        } 
	}
	 
	 //获取有过滤城市的规则
	 public static List<Map<String, String>> getCityConfigList(){
		 Connection conn = null;
	     PreparedStatement stmt = null;
	     try {
	    	 conn = DbUtil.getConnection();
	    	 List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
	    	 // Reads the whole white-city table, one map per (spid, city) row. A channel with
	    	 // several cities yields several entries, and duplicate rows are kept as stored.
	    	 String sql = "select spid,city from sms_deduct_white_city ";
	    	 stmt = conn.prepareStatement(sql);
	    	 ResultSet resultSet = stmt.executeQuery();
	    	 Map<String, String> map = null;
	    	 if(resultSet != null) {
	    		 while(resultSet.next()){
	    			 map = new HashMap<String, String>();
	    			 if(resultSet.getString(1)!=null && !"".equals(resultSet.getString(1))){
	    				 String spId = resultSet.getString(1);
	    				 String city = resultSet.getString(2);
	    				 map.put("spId", spId);
	    				 map.put("city", city);
	    				 listMap.add(map);
	    			 }
	    		 }
	    	 }
	         return listMap;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	 return null;
		} finally {
            try{
                if(stmt != null) stmt.close();
                if(conn!=null) conn.close();
            }catch(SQLException se){
            	se.printStackTrace();
            }
        } 
	}
	 
	 //获取有过滤手机号的规则
	 public static List<Map<String, String>> getMdnConfigList(){
		 Connection conn = null;
	     PreparedStatement stmt = null;
	     try {
	    	 conn = DbUtil.getConnection();
	    	 List<Map<String, String>> listMap = new ArrayList<Map<String, String>>();
	    	 // Each (spid, mdn) row becomes its own map, with mdn as the second key, so callers
	    	 // group the numbers by spId themselves.
	    	 String sql = "select spid,mdn from sms_deduct_white_object ";
	    	 stmt = conn.prepareStatement(sql);
	    	 ResultSet resultSet = stmt.executeQuery();
	    	 Map<String, String> map = null;
	    	 if(resultSet != null) {
	    		 while(resultSet.next()){
	    			 map = new HashMap<String, String>();
	    			 if(resultSet.getString(1)!=null && !"".equals(resultSet.getString(1))){
	    				 String spId = resultSet.getString(1);
	    				 String mdn = resultSet.getString(2);
	    				 map.put("spId", spId);
	    				 map.put("mdn", mdn);
	    				 listMap.add(map);
	    			 }
	    		 }
	    	 }
	         return listMap;
	    } catch (Exception e) {
	    	e.printStackTrace();
	    	 return null;
		} finally {
           try{
               if(stmt != null) stmt.close();
               if(conn!=null) conn.close();
           }catch(SQLException se){
           	se.printStackTrace();
           }
       } 
	}
	 
}
