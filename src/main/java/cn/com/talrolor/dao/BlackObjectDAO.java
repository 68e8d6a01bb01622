/*
 * Reads blacklist data from two tables. getIncludeGadeBlackObject pages through sms_black_object
 * by id, returning one page of spID,mdn,grade lines together with the last id read, so the caller
 * can ask for the next page. getBlackType joins every id of sms_black_phone_type into one
 * comma-separated string. Both return null when the query fails.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.bo.BlackPhoneList;
import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class BlackObjectDAO extends BaseDAO {


    /**
     * 获取黑名单列表
     */
    public static BlackPhoneList getIncludeGadeBlackObject(String grade_type,long startId,long getSize) {
        BlackPhoneList bList = new BlackPhoneList();
        List<String> list = new ArrayList<>();
        Connection conn = null;
        PreparedStatement stmt = null;
        long lastId = 0;
        try {
            conn = DbUtil.getConnection();
            // Rows come in id order after startId, and getSize is written into the LIMIT clause.
            // The whole grade_type string is bound as one value, so the IN list holds a single
            // grade.
            String hql = "select blo.spID,blo.mdn,blo.grade,id from sms_black_object blo where grade in (?) and blo.mdn is not null and id>? order by id limit " + getSize;
            stmt = conn.prepareStatement(hql);
            stmt.setString(1,grade_type);
            stmt.setLong(2,startId);
            stmt.setFetchSize(10000);
            ResultSet rs = stmt.executeQuery();
            while(rs.next()){
                String sp_id = rs.getString(1);
                String mdn = rs.getString(2);
                String grade = rs.getString(3);
                long id = rs.getLong(4);
                // Each line is spID,mdn,grade, and a null spID or grade is written as the text
                // null.
                list.add(sp_id + "," + mdn + "," + grade);
                // Because rows are sorted by id, lastId ends as the highest id on the page. An
                // empty page leaves it 0; for example, startId 500 with no later rows gives id 0,
                // not 500.
                lastId = id;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally{
            try {
                if (stmt!=null)
                    stmt.close();
                if(conn!=null)
                    conn.close();
            }catch(SQLException e){
                e.printStackTrace();
            }
        }
        bList.setBlist(list);
        bList.setId(lastId);
        return bList;
    }

    /**
     * 获取黑名单类型字符串
     * @return  逗号分隔的类型id
     */
    public static String getBlackType() {
        StringBuffer sb = new StringBuffer();
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = DbUtil.getConnection();
            String hql = "select id from sms_black_phone_type ";
            stmt = conn.prepareStatement(hql);
            ResultSet rs = stmt.executeQuery();
            while(rs.next()){
                String id = rs.getString(1);
                sb.append(id).append(",");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally{
            try {
                if (stmt!=null)
                    stmt.close();
                if(conn!=null)
                    conn.close();
            }catch(SQLException e){
                e.printStackTrace();
            }
        }
        String type = sb.toString();
		// Removes the one trailing comma, so ids 3, 5 and 8 give 3,5,8, and an empty table gives
		// an empty string.
		if( type != null && type.endsWith(",")){
            type = type.substring(0,type.length()-1);
		}
        return type;
    }
}
