/*
 * Compresses filePath through CompressFile into excelFilePath plus zipfilename and reports the
 * archive size as text. The source path is deleted afterwards. The result is "" if the archive is
 * missing or an IOException occurs.
 */
package cn.com.talrolor.util;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;

import org.apache.log4j.Logger;

public class ZipUtil {
	
	private static Logger log = Logger.getLogger(ZipUtil.class);

	/**
	 * Concatenated directly with the file name, so the configured path needs a trailing separator.
	 */
	public static String excelFilePath = SystemMessage.getString("excelFilePath", "/data/excel/");

	
	/**
	 * 压缩
	 * @param filePath
	 * @return 压缩包大小
	 */
	 public static String zip(String filePath,String zipfilename){
		
		 String sizess = "";
		 try {
			 String zipFile = excelFilePath + zipfilename;
			 File file = new File(filePath);
			 CompressFile cf = CompressFile.getInstance();
			 cf.zip(filePath,zipFile);
			 
			 File zipFile1 = new File(zipFile);
			 if (zipFile1.isFile() && zipFile1.exists()){  

				 long size = zipFile1.length();
				 //转化压缩包大小
				 if(size >= 1024 && size < 1024*1024 ){
					 long size1 = size/1024;
					 sizess = size1 +" KB";
				 }else if(size >= 1024*1024 && size < 1024*1024*1024){
					 DecimalFormat format = new DecimalFormat("0.0");
					 String str = String.valueOf(size);
					 Double dd = Double.valueOf(str).doubleValue()/(1024)/(1024);
					 sizess = format.format(dd)+" MB";
				 }else if(size >= 1024*1024*1024){
					 DecimalFormat format = new DecimalFormat("0.00");
					 String str = String.valueOf(size);
					 Double dd = Double.valueOf(str).doubleValue()/(1024)/(1024)/(1024);
					 sizess = format.format(dd)+" GB";
						 }else{
					 sizess = size+" 字节";
				 }
			 }
			 // File.delete removes a directory only if it is empty.
			 if (file.exists())
				file.delete();
		} catch (IOException e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
		} 
		 return sizess;
	 }
	
	
	
}
