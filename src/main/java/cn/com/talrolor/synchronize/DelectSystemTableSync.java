/*
 * Drops tables named in the DAO's pending list when the name starts with one of the
 * comma-separated prefixes from s_tmp_table, then marks each dropped table as handled. An empty or
 * null pending list ends the run after one log line.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.TmpDeleteTableDAO;
import cn.com.talrolor.util.SystemMessage;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DelectSystemTableSync implements SyncInterface {

	private static final Logger log = LoggerFactory.getLogger(DelectSystemTableSync.class);

	private final static String s_tmp_table = SystemMessage.getString("s_tmp_table", "sms_arrive_,sms_submit_,sms_arrive_resend_");

	@Override
	public void sync() {
		deleteSystemTable();
	}

	private void deleteSystemTable() {
		List<String> tableNames = Arrays.asList(s_tmp_table.split(","));
		TmpDeleteTableDAO tmpDeleteTableDAO = new TmpDeleteTableDAO();
		List<String> tmpDeleteTableInfo = tmpDeleteTableDAO.getTmpDeleteTableInfo();
		if (tmpDeleteTableInfo == null || tmpDeleteTableInfo.isEmpty()) {
			log.info("no need to delete table");
			return;
		}
		for (String tableName : tmpDeleteTableInfo) {
			// Each prefix that matches triggers a separate drop and status update. With the
			// default prefixes, a name like sms_arrive_resend_1 matches both "sms_arrive_" and
			// "sms_arrive_resend_" and is handled twice.
			for (String tableNameProfix : tableNames) {
				if (StringUtils.isNotBlank(tableName) && tableName.startsWith(tableNameProfix)) {
					log.info("delete table:{}", tableName);
					tmpDeleteTableDAO.deleteTable(tableName);
					tmpDeleteTableDAO.updateTmpDeleteTableStatus(tableName);
				}
			}
		}
	}

}
