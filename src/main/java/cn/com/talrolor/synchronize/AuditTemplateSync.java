/*
 * Exports API and platform review templates from the database into two pattern files under
 * sync_file_path/audit_template. Each export writes one template per line to a .tmp file and
 * closes it. It then hands the tmp, target and .done paths to CopyFileUtil.copyFile. The two
 * exports run in sequence and catch their own exceptions, so a failure in the API export still
 * lets the platform export run.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.AuditTemplateDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.log4j.Logger;

public class AuditTemplateSync implements SyncInterface {
	private static final Logger log = Logger.getLogger(AuditTemplateSync.class);
	/**
	 * Built once per instance. Every path below shares this directory, which already ends with a
	 * separator.
	 */
	private final String file_path = SystemMessage.getString("sync_file_path") + File.separator + "audit_template"
			+ File.separator;

	private final String auditTemplate_file = file_path + "audit_template";
	private final String auditTemplate_file_tmp = file_path + "audit_template.tmp";
	private final String auditTemplate_file_done = file_path + "audit_template.done";

	private final String platformAuditTemplateFile = file_path + "platform_template";
	private final String platformAuditTemplateFileTmp = file_path + "platform_template.tmp";
	private final String platformAuditTemplateFileDone = file_path + "platform_template.done";

	@Override
	public void sync() {
		syncApiTemplates();
		syncPlatformTemplates();

	}

	private void syncApiTemplates() {
		BufferedWriter writer = null;

		try {
			log.info("sync api audit template from db to memcached start");

			File file_tmp = new File(auditTemplate_file_tmp);

			// Creating the directory first lets FileOutputStream open the temp file on a first
			// run.
			if (!file_tmp.getParentFile().exists()) {
				file_tmp.getParentFile().mkdirs();
			}

			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file_tmp), StandardCharsets.UTF_8));

			// A null list throws at size(), which the catch logs. The temp file has then already
			// been truncated, but no copy happens.
			List<String> list = AuditTemplateDAO.getAuditTemplate();

			log.info("audit api template list size:" + list.size());

			for (int j = 0; j < list.size(); j++) {
				String sp_template = list.get(j);
				// Line breaks and tabs become regex fragments, so each multi-line template stays
				// on one line and matches text where those characters vary. CRLF is replaced first
				// so the pair becomes one .{0,2} instead of two .{0,1}. For example,
				// "Hi\r\nCode\tok" becomes "Hi.{0,2}Code.{0,1}ok".
				sp_template = sp_template.replaceAll("\r\n", ".{0,2}").replaceAll("\n", ".{0,1}").replaceAll("\r", ".{0,1}").replaceAll("\t", ".{0,1}");

				writer.write(sp_template);
				writer.write("\n");
			}

			list.clear();

			// Closing here flushes the buffer before the copy reads the temp file. The second
			// close in finally then does nothing on the normal path.
			writer.close();

			File file = new File(auditTemplate_file);
			File file_done = new File(auditTemplate_file_done);

			CopyFileUtil.copyFile(file_tmp, file, file_done);

			log.info("sync api audit template from db to memcached end");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void syncPlatformTemplates() {
		BufferedWriter writer = null;

		try {
			log.info("sync platform audit template from db to memcached start");

			File fileTmp = new File(platformAuditTemplateFileTmp);

			if (!fileTmp.getParentFile().exists()) {
				fileTmp.getParentFile().mkdirs();
			}

			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(fileTmp), StandardCharsets.UTF_8));

			List<String> list = AuditTemplateDAO.getPlatformAuditTemplate();

			log.info("audit platform template list size:" + list.size());

			for (String sp_template : list) {
				// Same escaping as the API export, so both files hold patterns in the same form.
				sp_template = sp_template.replaceAll("\r\n", ".{0,2}").replaceAll("\n", ".{0,1}").replaceAll("\r", ".{0,1}").replaceAll("\t", ".{0,1}");

				writer.write(sp_template);
				writer.write("\n");
			}

			list.clear();

			writer.close();

			File file = new File(platformAuditTemplateFile);
			File file_done = new File(platformAuditTemplateFileDone);

			CopyFileUtil.copyFile(fileTmp, file, file_done);

			log.info("sync platform audit template from db to memcached end");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
