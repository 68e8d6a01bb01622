/*
 * Base for the DAO classes, with helpers for closing JDBC resources and for multi-row inserts.
 * batchInsert appends one ? placeholder per value to a caller-given INSERT prefix, binds the
 * values in order through bindValue and returns the generated keys. batchInsertIs turns that key
 * list into a Boolean. extracted writes values into SQL as literals instead of placeholders.
 */
package cn.com.talrolor.dao;

import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseDAO {

	protected static final Logger logger = LoggerFactory.getLogger(BaseDAO.class);

	/**
	 * Equals 300, five times sixty.
	 */
	protected static int CACHE_FIVE_MIN = 5 * 60;

	/**
	 * Closes the statement first and then the connection. Each close is attempted even if the
	 * other argument is null or its close fails, and failures are only printed.
	 */
	void closeConnection(Connection connection, PreparedStatement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		if (connection != null){
			try {
				connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 批量保存
	 * @param batchInsert 保存sql
	 */
	public static <T> Boolean batchInsertIs(List<T> parameters,String batchInsert) {

		// An empty or null list skips the database call, which would otherwise cut the last
		// character off the statement. The result is FALSE when the insert returns no key.
		if (CollectionUtils.isNotEmpty(parameters)) {
			return Boolean.valueOf(!batchInsert(parameters, batchInsert).isEmpty());
		}
		return Boolean.TRUE;
	}

	/**
	 * @return 自增主键列表
	 */
	public static <T> List<Integer> batchInsert(List<T> parameters,String batchInsert) {
		PreparedStatement stmt = null;
		Connection conn = null;
		ResultSet rs = null;
		List<Integer> listId = new ArrayList<>();
		List<Object> batchValues = new ArrayList<>();
		List<Object> singleValues = new ArrayList<>();
		StringBuilder sql = new StringBuilder(batchInsert);
		StringBuilder singleBuilder = new StringBuilder();
		singleBuilder.append("(");
		// Each element has one of two shapes. A List is a whole row and adds a ( ?,?,? ), group to
		// the statement, while any other object is one column of a single row collected in
		// singleBuilder.
		for (T list : parameters) {
			if (list instanceof List) {
				StringBuilder batchBuilder = new StringBuilder();
				batchBuilder.append("( ");
				for (Object o : (List<?>) list) {
					bindValue(o, batchBuilder, batchValues);
				}
				// Dropping the last character removes the trailing comma of the final ?, so ( ?,?,
				// becomes ( ?,? ),.
				String batch = batchBuilder.substring(0, batchBuilder.length() -1)
						.concat(" ),");
				sql.append(batch);
			} else {
				bindValue(list, singleBuilder, singleValues);
			}
		}
		String single = singleBuilder.substring(0, singleBuilder.length() - 1);
		List<Object> values;
		// singleBuilder holds only ( when no scalar element was seen, so single is empty and the
		// row groups are used with their final comma cut off. For example, rows [1,a] and [2,b]
		// with the prefix insert into t(x,y) values give insert into t(x,y) values ( ?,? ),( ?,? )
		// bound to 1, a, 2, b. If any scalar is present, the single row is used and List elements
		// are not bound.
		if (StringUtils.isBlank(single)) {
			batchInsert = sql.substring(0, sql.length() - 1);
			values = batchValues;
		} else {
			batchInsert = batchInsert.concat(single.concat(")"));
			values = singleValues;
		}
		try {
			conn = DbUtil.getConnection();
			stmt = conn.prepareStatement(batchInsert, Statement.RETURN_GENERATED_KEYS);
			for (int i = 0; i < values.size(); i++) {
				stmt.setObject(i + 1, values.get(i));
			}
			stmt.execute();
			//获得自增主键值
			rs = stmt.getGeneratedKeys();
			// Every generated key is read, one per inserted row. It is empty
			// on failure.
			while(rs.next()) {
				listId.add(rs.getInt(1));
			}
		} catch (SQLException e) {
			// A failed insert is logged and not rethrown, so callers learn of it only through the
			// returned list.
			logger.error("CommonDAO|batchInsert|"+e.getMessage(), e);
		} finally{
			try {
				if (stmt!=null)
					stmt.close();
				if(conn!=null)
					conn.close();
			}catch(SQLException e){
				logger.info("CommonDAO|batchInsert|"+e.getMessage(), e);
			}
		}
		return listId;
	}

	//以占位符代替值写入sql，值按顺序收集用于绑定
	private static void bindValue(Object t, StringBuilder sqlBuilder, List<Object> values) {
		sqlBuilder.append("?,");
		if (t instanceof Date) {
			values.add(StringUtil.date2Str((Date) t));
		} else {
			values.add(t);
		}
	}

	/**
	 * Writes the value straight into the SQL text. String and Date values get single quotes and a
	 * trailing ' ,', with dates formatted by StringUtil.date2Str. Anything else is appended as its
	 * toString plus a comma, so a null becomes the word null.
	 */
	protected static void extracted(Object t, StringBuilder sqlBuilder) {
		if (t instanceof String) {
			sqlBuilder.append("'").append(t).append("' ,");
		} else if (t instanceof Date) {
			sqlBuilder.append("'").append(StringUtil.date2Str((Date) t)).append("' ,");
		} else {
			sqlBuilder.append(t).append(",");
		}
	}

}
