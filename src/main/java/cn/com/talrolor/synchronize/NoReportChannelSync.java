/*
 * Exports records that have no status report to a timestamped text file, one record per line. The
 * export uses a time setting combined with either a channel or an SP id, all read from
 * SystemMessage when the instance is built. When both the channel and the SP id are set, the
 * channel query is used. main configures DbUtil and runs one export.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.NoReportDao;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONArray;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * 未收到状态报告导出文件 (通道或sp以及时间段)
 */
public class NoReportChannelSync implements SyncInterface {
	private static Logger log = Logger.getLogger(NoReportChannelSync.class);
	private String path = SystemMessage.getString("arrive_fail_path");
	private String noReprotTime = SystemMessage.getString("noReprotTime");
	private String noReprotChannel = SystemMessage.getString("noReprotChannel");
	private String noReprotSpId = SystemMessage.getString("noReprotSpId");
	public FastDateFormat fast = FastDateFormat.getInstance("yyyyMMddHHmmss");

	@Override
	public void sync() {
		log.info("sync NoReportChannelSync from db start");
		// && binds tighter than ||, so this needs noReprotTime plus at least one of the two
		// filters; otherwise nothing is done.
		if (StringUtils.isNotBlank(noReprotTime) && StringUtils.isNotBlank(noReprotChannel)
				|| StringUtils.isNotBlank(noReprotTime) && StringUtils.isNotBlank(noReprotSpId)) {
			BufferedWriter writer = null;
			try {
				new NoReportDao();
				List<String> list = null;
				if (StringUtils.isNotBlank(noReprotTime) && StringUtils.isNotBlank(noReprotChannel)) {
					list = NoReportDao.getNoReportList(noReprotTime, noReprotChannel);
				} else {
					list = NoReportDao.getNoReportListBySpId(noReprotTime, noReprotSpId);
				}
				log.info("本次执行未知生成的数据："+JSONArray.toJSONString(list));
				File file_tmp = new File(path);
				if (!file_tmp.exists()) {
					file_tmp.mkdirs();
				}
				// The name carries the time to the second. A second run within the same second
				// writes over the same file, because FileOutputStream truncates it.
				String file = path + "/arrive_fail_noreport_" + fast.format(new Date()) + ".txt";
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "utf-8"));
				// An empty list still leaves an empty file. Each line is flushed as it is written.
				for (String sms : list) {
					writer.write(sms);
					writer.write("\n");
					writer.flush();
				}
			} catch (Exception e) {
				log.info(e.getMessage(), e);
			} finally {
				if (writer != null) {
					try {
						writer.close();
					} catch (IOException e) {
						log.error(e.getMessage(), e);
					}
				}
			}
		}
	}
	public static void main(String[] args) {
		DbUtil.configure();
		NoReportChannelSync  noreportchannel = new NoReportChannelSync();
		noreportchannel.sync();
	}
    

}
