/*
 * Deletes exported Excel files that ExcelStatusDao lists as expired under the downLoadFileExpire
 * setting, then deletes the matching records through the same DAO and logs the returned count.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ExcelStatusDao;
import cn.com.talrolor.util.SystemMessage;

import java.io.File;
import java.util.List;

import org.apache.log4j.Logger;

public class ClearExpireDownLoadFile {

	private static Logger log = Logger.getLogger(ClearExpireDownLoadFile.class);

	private String file_path = SystemMessage.getString("excelFilePath");

	private String downLoadFileExpire = SystemMessage.getString("downLoadFileExpire");

	public void clearData() {
		ExcelStatusDao dao = new ExcelStatusDao();
		List<String> list = dao.getExcele(downLoadFileExpire);
		if(list!=null && list.size() > 0){
			for(int i=0;i<list.size();i++)
			{
				String fileName = (String) (list.get(i));
				// The file name is appended directly to excelFilePath, so that setting must
				// already end with a path separator.
				File file  = new File(file_path+fileName);
				if(file.exists())
				{
					// Files already missing are skipped, and the records are deleted below either
					// way.
					file.delete();
				}
			}
		}
		int num =dao.deleteExcele(downLoadFileExpire);
		log.info("delete download excel file  size:"+num);
	}

}
