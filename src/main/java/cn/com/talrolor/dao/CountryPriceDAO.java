/*
 * Loads every international price row as a "gid,country,scaledPrice" string and rethrows any query
 * failure to the caller.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class CountryPriceDAO
{	
		
	public static List<String> getCountryPrice() throws Exception
	{
		Connection conn = null;
		PreparedStatement stmt = null;
		List<String> list = new ArrayList<String>();
		try
		{
			conn =  DbUtil.getConnection();

			// MySQL multiplies the price by 10000, casts the result to text, then adds 0 to turn
			// it back into a number without trailing zeros, so 0.0500 becomes 500; if any part is
			// NULL, concat yields NULL.
			String sql="select concat(gid,\",\",country,\",\",0+cast(price*10000 as char)) country_price from inter_sms_price";
			
			stmt = conn.prepareStatement(sql);
			
			ResultSet rs = stmt.executeQuery();
			
			while(rs.next())
			{
				String count_price = rs.getString(1);
				// This drops the NULL and blank strings that concat produces for incomplete rows.
				if(StringUtils.isNotBlank(count_price)){
					list.add(count_price);
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			// The exception is printed and then rethrown, so the list is returned only when the
			// whole query succeeds.
			throw e;
		}finally
		{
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

		return list;
	}
	

}
