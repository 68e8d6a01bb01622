package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * MMS channel templates (mms_sign_http_channel_template) and the sign taken from their content.
 * A row's content is the template id at its channel: for channels below 5000 the channel's
 * remote template id (template_remote), otherwise the local template id (template_local).
 */
public class MmsSignHttpChannelTemplateDAO {
	private static Logger log = Logger.getLogger(MmsSignHttpChannelTemplateDAO.class);

	/**
	 * 获取未设置签名的彩信通道模板
	 * One map per template without a sign: id and channelid as Integer (null when NULL), content
	 * as String.
	 */
	public static List<Map<String, Object>> getMmsTemplateSignList() throws Exception {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select id,channelid,content from mms_sign_http_channel_template where sign is null or sign = '' order by id";
			stmt = conn.prepareStatement(sql);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				Map<String, Object> map = new HashMap<String, Object>();
				int id = rs.getInt(1);
				map.put("id", rs.wasNull() ? null : Integer.valueOf(id));
				int channelid = rs.getInt(2);
				map.put("channelid", rs.wasNull() ? null : Integer.valueOf(channelid));
				map.put("content", rs.getString(3));
				list.add(map);
			}
			log.info("getMmsTemplateSignList size:" + list.size());
		} catch (Exception e) {
			log.error("getMmsTemplateSignList error:" + e.getMessage(), e);
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}

	/**
	 * 查找本地模板
	 * Local template ids that the channel's remote template id content maps to, newest first.
	 */
	public static List<String> getLocalTemplate(Integer channelId, String content) throws Exception {
		List<String> list = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select local_template from template_remote where channelid = ? and remote_templateid = ? order by createtime desc";
			stmt = conn.prepareStatement(sql);
			stmt.setInt(1, channelId);
			stmt.setString(2, content);
			ResultSet rs = stmt.executeQuery();
			while (rs.next()) {
				String localTemplate = rs.getString(1);
				if (localTemplate != null) {
					list.add(localTemplate);
				}
			}
		} catch (Exception e) {
			log.error("getLocalTemplate error,channelId:" + channelId + ",content:" + content + ", error:" + e.getMessage(), e);
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return list;
	}

	/**
	 * 查询模板内容
	 * The content (mmsbody JSON) of local template id, or null when there is none.
	 */
	public static String getLocalTemplateContent(String id) throws Exception {
		String content = null;
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "select content from template_local where id = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, id);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				content = rs.getString(1);
			}
		} catch (Exception e) {
			log.error("getLocalTemplateContent error,id:" + id + ", error:" + e.getMessage(), e);
			throw e;
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return content;
	}

	/**
	 * 更新彩信通道模板签名
	 * True when the template row was updated.
	 */
	public static boolean updateMmsTemplateSign(Integer id, String sign) {
		Connection conn = null;
		PreparedStatement stmt = null;
		try {
			conn = DbUtil.getConnection();
			String sql = "update mms_sign_http_channel_template set sign = ? where id = ?";
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, sign);
			stmt.setObject(2, id);
			int count = stmt.executeUpdate();
			log.info("updateMmsTemplateSign id:" + id + ",sign:" + sign + ",count:" + count);
			return count > 0;
		} catch (Exception e) {
			log.error("updateMmsTemplateSign error,id:" + id + ",sign:" + sign + ", error:" + e.getMessage(), e);
		} finally {
			DbUtil.closeDbConnection(conn, stmt);
		}
		return false;
	}
}
