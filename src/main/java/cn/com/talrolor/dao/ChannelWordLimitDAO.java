/*
 * Returns each row of sms_channel_word whose channelid is not an empty string as one
 * "channelId,content" string.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ChannelWordLimitDAO {
	
	/**
	 * A NULL content becomes "", so channel 12 with no content yields "12,". Any exception is
	 * printed and the method returns null, not an empty list.
	 */
	public static List<String> getChannelList()
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		try
		{
			conn =  DbUtil.getConnection();

			List<String> listMap = new ArrayList<String>();

			String sql = "select channelid,content from sms_channel_word where channelid !=''";
				stmt = conn.prepareStatement(sql);
				ResultSet resultSet = stmt.executeQuery();
				if(resultSet!=null){
					while(resultSet.next()){
						StringBuffer sb = new StringBuffer();
						String channelId =resultSet.getString(1);
						String content = resultSet.getString(2)==null?"":resultSet.getString(2);
						sb.append(channelId).append(",").append(content);
						listMap.add(sb.toString());
					}
				}
			return listMap;
		}catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}finally
		{
			// The statement is closed before the connection, and a failure while closing is only
			// printed, so it does not replace the returned value.
			try
			{
				if(stmt!=null)
					stmt.close();
				if(conn!=null)
					conn.close();
			}catch (SQLException e)
			{
				e.printStackTrace();
			}
		}
	}
}
