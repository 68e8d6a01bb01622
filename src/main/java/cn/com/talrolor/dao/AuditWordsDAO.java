/*
 * Builds the sensitive-word list as JSON strings, keeping only words whose dictionary category is
 * active at the current time of day. getSmsDataDictionary first collects the ids of active
 * senstiveWord categories, using checkTimePeriod on each category's begin and end time.
 * getAuditWords then reads the enabled words joined to their categories, filters them by those ids
 * and adds a space-separated pinyin reading where the category's isTongyin is 1. The two queries
 * run on separate connections, one after the other.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;
import cn.hutool.extra.pinyin.PinyinEngine;
import cn.hutool.extra.pinyin.PinyinUtil;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class AuditWordsDAO extends BaseDAO {


    /**
     * A single pinyin engine is created once and shared by all calls.
     */
    private static PinyinEngine engine = PinyinUtil.getEngine();

    public static List<String> getAuditWords() {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<String> list = new ArrayList<>();
        // The category filter is loaded before the word query opens its connection. A null result,
        // which getSmsDataDictionary returns on any failure, disables the filter and every word is
        // kept; an empty list instead keeps no word at all.
        List<String> smsDataDictionary = getSmsDataDictionary();
        try {
            conn = DbUtil.getConnection();
            String hql = "select distinct c.spid,c.type,c.strategy,c.content,d.isTongyin from sms_sensitive_word c ,sms_data_dictionary  d where c.type = d.id AND c.status=1 order by c.strategy asc";
            stmt = conn.prepareStatement(hql);
            // The fetch size is only a hint to the driver for how many rows to pull per round
            // trip.
            stmt.setFetchSize(5000);
            ResultSet rs = stmt.executeQuery();
            while(rs.next()){
                String spid = rs.getString(1);
                String type = rs.getString(2);
                String strategy = rs.getString(3);
                String content = rs.getString(4);
                String tongYi = rs.getString(5);
                // pingyi stays the empty string unless the category's isTongyin is exactly 1.
                String pingyi = StringUtils.EMPTY;
                if (smsDataDictionary != null) {
                    if (smsDataDictionary.size() > 0 && smsDataDictionary.contains(rs.getString(2))) {
                        // Pinyin is computed only when isTongyin is the string 1 and the word is
                        // not blank, with the syllables joined by single spaces.
                        if (StringUtils.isNotBlank(content) && StringUtils.isNotBlank(tongYi) && "1".equals(tongYi)) {
                            pingyi = engine.getPinyin(content, " ");
                        }
                        JSONObject json = new JSONObject();
                        json.put("spid", spid);
                        json.put("type", type);
                        json.put("strategy", strategy);
                        json.put("content", content);
                        json.put("pingyi", pingyi);
                        // Each entry is a JSON object string with keys spid, type, strategy,
                        // content and pingyi, in ascending strategy order.
                        list.add(json.toJSONString());
                    }
                } else {
                    if (StringUtils.isNotBlank(content) && StringUtils.isNotBlank(tongYi) && "1".equals(tongYi)) {
                        pingyi = engine.getPinyin(content, " ");
                    }
                    JSONObject json = new JSONObject();
                    json.put("spid", spid);
                    json.put("type", type);
                    json.put("strategy", strategy);
                    json.put("content", content);
                    json.put("pingyi", pingyi);
                    list.add(json.toJSONString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in the word query returns null, not the rows read so far.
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
        return list;
    }

    public static List<String> getSmsDataDictionary() {
        Connection conn = null;
        PreparedStatement stmt = null;
        List<String> list = new ArrayList<>();
        try {
            conn = DbUtil.getConnection();
            // Only categories of type senstiveWord with status 1 are candidates. The id is kept as
            // a string so that getAuditWords can compare it with the word's type column read by
            // getString.
            String hql = "select c.id, c.beginTime,c.endTime from sms_data_dictionary  c where c.status=1 and c.type='senstiveWord' ";
            stmt = conn.prepareStatement(hql);
            stmt.setFetchSize(100);

            ResultSet rs = stmt.executeQuery();
            while(rs.next()){
                String id = rs.getString(1);
                String beginTime = rs.getString(2);
                String endTime = rs.getString(3);
                if (checkTimePeriod(beginTime, endTime)) {
                    list.add(id);
                }
            }
        } catch (Exception e) {
            // Besides database errors, a malformed category time such as a non-numeric hour ends
            // up here. The whole filter then becomes null, and getAuditWords keeps every word.
            logger.error(e.getMessage(),e);
            return null;
        } finally{
            try {
                if (stmt!=null)
                    stmt.close();
                if(conn!=null)
                    conn.close();
            }catch(SQLException e){
                logger.error(e.getMessage(),e);
            }
        }
        return list;
    }

    public static Boolean checkTimePeriod(String beginTime,String endTime) {
        // Returns true, meaning no restriction, when either time is blank or has no colon. Only
        // hours and minutes are read, and seconds are always 0.
        if (StringUtils.isNotBlank(beginTime) && beginTime.contains(":")
                && StringUtils.isNotBlank(endTime) && endTime.contains(":")) {
            LocalDateTime now = LocalDateTime.now();
            int hour = 0;
            int minute = 0;
            int second = 0;
            LocalDateTime begin;
            LocalDateTime end;
            String[] beginList = beginTime.split(":");
            // A value such as 08: splits to a single element because Java drops trailing empty
            // strings, so it also counts as unrestricted.
            if (beginList.length < 2) {
                return true;
            }
            if (StringUtils.isNotBlank(beginList[0])) {
                hour = Integer.parseInt(beginList[0]);
            }
            if (StringUtils.isNotBlank(beginList[1])) {
                minute = Integer.parseInt(beginList[1]);
            }
            begin = now.withHour(hour).withMinute(minute).withSecond(second);
            String[] endList = endTime.split(":");
            if (endList.length < 2) {
                return true;
            }
            // When an end hour or minute is blank, the value parsed from the begin time is kept:
            // an end of " :45" with a begin of 09:10 gives 09:45.
            if (StringUtils.isNotBlank(endList[0])) {
                hour = Integer.parseInt(endList[0]);
            }
            if (StringUtils.isNotBlank(endList[1])) {
                minute = Integer.parseInt(endList[1]);
            }

            end = now.withHour(hour).withMinute(minute).withSecond(second);
            // Equal bounds mean the category is active all day.
            if (end.isEqual(begin)) {
                return true;
            } else {
                // An end earlier than begin is a window past midnight. With 22:00 to 06:00, the
                // times 23:30 and 05:00 give true and 12:00 gives false.
                if (end.isBefore(begin)) {
                    if (now.isAfter(begin) || now.isBefore(end)) {
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // In a same-day window both bounds are exclusive; with 09:00 to 18:00, 12:00
                    // gives true and 18:30 gives false.
                    if (end.isAfter(now) && begin.isBefore(now)) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } else {
            return true;
        }
    }
}
