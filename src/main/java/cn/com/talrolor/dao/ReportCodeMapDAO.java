/*
 * Loads the report-code mapping table as a list of "sourceCode;destCode;spId;channelId" strings.
 * Rows without both codes are skipped. The method returns null if the query fails.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ReportCodeMapDAO extends BaseDAO{

	/**
	 * 获取报告码映射表内容
	 * @return
	 */
	
	public static List<String> getAllReportCodeMap(){
		
		List<String> list = new ArrayList<String>();
		Connection conn = null;
		PreparedStatement stmt =null;
		try {
			conn = DbUtil.getConnection();
			String hql = "select  sourceCode,destCode,spId,channelId from sms_report_code_map ";
			
			stmt = conn.prepareStatement(hql);
			// Every row is read, because the query has no WHERE clause. The fetch size of 5000
			// lets the driver fetch them in batches.
			stmt.setFetchSize(5000);
			ResultSet rs = stmt.executeQuery();
			while(rs.next()){
				String sourceCode = rs.getString(1);
				String destCode = rs.getString(2);
				String spId =rs.getString(3);
				String channelId =rs.getString(4);
				// spId and channelId are optional and become empty fields rather than "null". For
				// example, source A, dest B, spId NULL and channel 7 give "A;B;;7".
				if(spId==null)
					spId ="";
				if(channelId ==null)
					channelId="";
				StringBuffer sb = new StringBuffer();
				// A mapping is kept only when both sourceCode and destCode are non-empty. Rows
				// missing either one are dropped silently.
				if(sourceCode!=null&&!"".equals(sourceCode)){
					if(destCode!=null&&!"".equals(destCode)){
						sb.append(sourceCode).append(";").append(destCode).append(";").append(spId).append(";").append(channelId);
						list.add(sb.toString());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}finally{
			try{
				if(stmt !=null)
					stmt.close();
				if(conn!=null)
					conn.close();
			}catch(SQLException e){
				e.printStackTrace();
			}
		}
		return list;
	}
}
