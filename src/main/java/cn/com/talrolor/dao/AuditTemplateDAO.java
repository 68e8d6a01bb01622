/*
 * Loads SMS templates, keeps only those whose daily send window covers the current moment, and
 * rewrites each one into a line of the form spId,id,template. getAuditTemplate and
 * getPlatformAuditTemplate differ only in their row filter and in what they return when the query
 * fails. Both pass each row's window to validTemplateTime and turn every line break into a {x}
 * token, then into a %%,%%{n}%%,%% marker. hasAuditTemplate counts the templates with status 0.
 * Every method opens and closes its own connection.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

public class AuditTemplateDAO extends BaseDAO {

    private static Logger log = Logger.getLogger(AuditTemplateDAO.class);
    /**
     * FastDateFormat is thread-safe, so one shared instance serves concurrent callers of the
     * static methods.
     */
    private static FastDateFormat fdf = FastDateFormat.getInstance("yyyy-MM-dd");
    public static List<String> getAuditTemplate(){
        Connection conn = null;
        PreparedStatement stmt = null;
        List<String> list = new ArrayList<>();
        try {
            conn = DbUtil.getConnection();
            String hql = "select sp_id,content,id,starttime,endtime from sms_masterplate WHERE api_valid = 1";
            stmt = conn.prepareStatement(hql);
            ResultSet rs = stmt.executeQuery();
            while(rs.next()){
                Long sp_id = rs.getLong(1);
                String template = rs.getString(2);
                Long  id= rs.getLong(3);
                String  beginSendTime= rs.getString(4);
                String  endSendTime= rs.getString(5);
                try {
                    // A missing start or end time widens the window to the whole day, so the check
                    // that follows always runs, and a row without times passes it.
                    if (beginSendTime == null || "".equals(beginSendTime)){
                        beginSendTime = "00:00:00";
                    }
                    if (endSendTime == null || "".equals(endSendTime)){
                        endSendTime = "23:59:59";
                    }
                    if ((beginSendTime != null && !"".equals(beginSendTime)) || (endSendTime != null && !"".equals(endSendTime))){
                        // validTemplateTime returns 1 when the current time is outside the window,
                        // and the row is then left out. A time not in HH:mm:ss form, such as
                        // 08:00, throws ParseException, and the per-row catch drops the row as
                        // well.
                        int result = validTemplateTime(beginSendTime,endSendTime, id);
                        if (result == 1){
                            continue;
                        }
                    }

                    // The \r\n pair is replaced first, since replacing \n or \r first would turn
                    // one Windows line break into two tokens. A null content throws here, and the
                    // per-row catch logs it and skips the row.
                    template = template.replaceAll("\r\n", "{x}");//替换回车换行
                    template = template.replaceAll("\n", "{x}");//替换换行
                    template = template.replaceAll("\r", "{x}");//替换回车

                    if (template != null){
                        // The leading greedy .* makes group 1 the last {x...} token in the string.
                        // Its x's are counted, and every token with that exact spelling becomes
                        // %%,%%{n}%%,%% with n being ten per x, so {x} gives %%,%%{10}%%,%%. The
                        // matcher is rebuilt on the new string, and since the markers hold no x
                        // between braces, the loop ends once all tokens are gone.
                        Pattern pattern = Pattern.compile(".*(\\{x+\\}).*");
                        Matcher matcher = pattern.matcher(template);
                        while (matcher.find()) {
                            String tt = matcher.group(1);
                            String new_p = tt.replace("{", "\\{").replace("}", "\\}");
                            String x = tt.substring(tt.indexOf("{") + 1, tt.indexOf("}"));
                            String new_tt = "%%,%%{" + x.length() * 10 + "}%%,%%";
                            template = template.replaceAll(new_p, new_tt);
                            matcher = pattern.matcher(template);
                        }
                        // For example, a two-line template Hello / World with sp_id 12 and id 345
                        // is stored as 12,345,Hello%%,%%{10}%%,%%World.
                        list.add(sp_id + "," + id + "," + template);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage(),e);
            // Any failure outside the per-row try, including failing to get a connection or
            // prepare the query, makes this method return null rather than a partial list.
            return null;
        } finally{
            // Closing the statement also closes its ResultSet under JDBC. The connection close is
            // attempted even when the statement is null.
            try {
                if (stmt!=null)
                    stmt.close();
                if(conn!=null)
                    conn.close();
            }catch(SQLException e){
                e.printStackTrace();
            }
        }
        return list;
    }

	public static List<String> getPlatformAuditTemplate() {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<String> list = new ArrayList<>();
        try {
            conn = DbUtil.getConnection();
            // Unlike getAuditTemplate, this selects rows with status 1 and platform_valid 1.
            String hql = "select sp_id,content,id,starttime,endtime from sms_masterplate WHERE status = 1 and platform_valid = 1";
            stmt = conn.prepareStatement(hql);
            ResultSet rs = stmt.executeQuery();
            while(rs.next()){
                Long sp_id = rs.getLong(1);
                String template = rs.getString(2);
                Long  id= rs.getLong(3);
                String  beginSendTime= rs.getString(4);
                String  endSendTime= rs.getString(5);
                try {
                    if (beginSendTime == null || "".equals(beginSendTime)){
                        beginSendTime = "00:00:00";
                    }
                    if (endSendTime == null || "".equals(endSendTime)){
                        endSendTime = "23:59:59";
                    }
                    if ((beginSendTime != null && !"".equals(beginSendTime)) || (endSendTime != null && !"".equals(endSendTime))){
                        int result = validTemplateTime(beginSendTime,endSendTime, id);
                        if (result == 1){
                            continue;
                        }
                    }
                    template = template.replaceAll("\r\n", "{x}");//替换回车换行
                    template = template.replaceAll("\n", "{x}");//替换换行
                    template = template.replaceAll("\r", "{x}");//替换回车

                    if (template != null){
                        Pattern pattern = Pattern.compile(".*(\\{x+\\}).*");
                        Matcher matcher = pattern.matcher(template);
                        while (matcher.find()) {
                            String tt = matcher.group(1);
                            String new_p = tt.replace("{", "\\{").replace("}", "\\}");
                            String x = tt.substring(tt.indexOf("{") + 1, tt.indexOf("}"));
                            String new_tt = "%%,%%{" + x.length() * 10 + "}%%,%%";
                            template = template.replaceAll(new_p, new_tt);
                            matcher = pattern.matcher(template);
                        }
                        list.add(sp_id + "," + id + "," + template);
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        }catch(Exception e){
            // On failure this method returns the lines built so far, possibly none, instead of
            // null.
            log.error("get Platform audit template exception:" + e.getMessage(), e);
        }finally {
            try {
                if (stmt!=null)
                    stmt.close();
                if(conn!=null)
                    conn.close();
            }catch(SQLException e){
                e.printStackTrace();
            }
        }
        return list;
    }

	private static int validTemplateTime(String beginSendTime, String endSendTime, Long id) throws ParseException {
        // Both bounds are pinned to today's date and compared with the current millisecond,
        // inclusive at both ends. For example, with 08:00:00 to 20:00:00, a call at 21:15 returns
        // 1, and one at exactly 20:00:00.000 returns 0.
        String day = fdf.format(new Date());
        Date beginDate = DateUtils.parseDate(day + " " + beginSendTime, new String[]{"yyyy-MM-dd HH:mm:ss"});
        Date endDate = DateUtils.parseDate(day + " " + endSendTime, new String[]{"yyyy-MM-dd HH:mm:ss"});
        long nlongtime = System.currentTimeMillis();
        long blongtime = beginDate.getTime();
        long elongtime = endDate.getTime();
        if (nlongtime >= blongtime && nlongtime <= elongtime) {
            return 0;
        }

        log.info("timeErr audit template:"+id+",nlongtime:"+nlongtime+",");
        return 1;
	}



	public static int hasAuditTemplate() {
        PreparedStatement stmt = null;
        Connection conn = null;
        // Holds the count of templates with status 0. A query failure is only printed and also
        // leaves 0, so 0 alone does not mean there are none.
        int i =0;
        try{
            conn = DbUtil.getConnection();
            String sql ="select count(1) from sms_masterplate where status = 0";
            stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery();
            if(rs.next()){
                int alarm_count = rs.getInt(1);
                i = alarm_count;
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            try{
                if(stmt!=null){
                    stmt.close();
                }
                if(conn!=null){
                    conn.close();
                }
            }catch(SQLException e){
                e.printStackTrace();
            }

        }
        return i;
    }
}
