/*
 * Exports sign-to-channel entries from SignChannelDAO as one UTF-8 line each into
 * sync_file_path/sign_channel/. A Redis lock from JedisUtil, keyed by this node's internal ID,
 * lets only one run per node proceed at a time. Lines go to a .tmp file first, and
 * CopyFileUtil.copyFile then receives the .tmp, the final file and a .done file. The lock is
 * released in finally on every path after it is taken.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SignChannelDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.GetInternalIP;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class SignChannelSync implements SyncInterface {
	private static Logger log = Logger.getLogger(SignChannelSync.class);
	private String file_path = SystemMessage.getString("sync_file_path") + File.separator + "sign_channel" + File.separator;
	private String s_file = file_path + "sign_channel";//签名对应通道
	private String s_file_tmp = file_path + "sign_channel" + ".tmp";
	private String s_file_done = file_path + "sign_channel" + ".done";

	@Override
	public void sync() {
		String gInternalID = GetInternalIP.getGInternalID();
		// The key includes the node ID, so nodes with different IDs never block each other.
		String key = "SignChannel" + "_" + gInternalID;
		// A run already holding the lock makes this one return at once instead of waiting.
		if(JedisUtil.existlock(key)){
			log.info("SignChannelSync 正在运行 ");
			return;
		}
		String lockid = JedisUtil.lock(key, 360000);
		// A null id means the lock was not acquired; returning here skips the finally block, so no
		// unlock is tried.
		if(lockid == null){
			log.info("SignChannelSync 加锁失败 ");
			return;
		}
		BufferedWriter writer = null;
		try {
			log.info("sync sign_channel from db to file start");
			File file_tmp = new File(s_file_tmp);
			if (!file_tmp.getParentFile().exists()) {
				file_tmp.getParentFile().mkdirs();
			}
			List<String> list = SignChannelDAO.getSignChannel();	
			// A null list writes and copies nothing, but the lock is still released.
			if(list != null){
				writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));
				log.info("sign_channel list size:" + list.size());
				for (int j = 0; j < list.size(); j++) {
					String sp_template = list.get(j);
					// Line breaks are removed and tabs become spaces, so each entry takes exactly
					// one line of the output.
					sp_template = sp_template.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", " ");
					writer.write(sp_template);
					writer.write("\n");
					writer.flush();
				}
				// Closed before copying so the .tmp file is complete; the later close in finally
				// does nothing on an already closed writer.
				writer.close();
				File file = new File(s_file);
				File file_done = new File(s_file_done);
				if(file_tmp != null){
					CopyFileUtil.copyFile(file_tmp, file, file_done);
				}
			}
			log.info("sync sign_channel from db to file end");
		} catch (Exception e) {
			log.info(e.getMessage(),e );
		} finally {
			if(writer != null){
				try {
					writer.close();
				} catch (IOException e) {
					log.info(e.getMessage(),e );
				}
			}
			// The stored lockid is passed back with the key to release the lock.
			JedisUtil.unlock(key, lockid);// 删除Key
		}
	}
}
