/*
 * Writes every sp's signature list to a UTF-8 text file, one "spId=<id><tab>signs=<list>" line per
 * sp. sync reads the per-sp signatures and the sp-to-group map from SpSigntureDAO and appends each
 * group's signatures to the sp's own. It writes all lines to the .tmp file, closes it, then passes
 * the .tmp, final and .done files to CopyFileUtil.copyFile. Any exception is logged, and the
 * writer is closed again in finally.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SpSigntureDAO;
import cn.com.talrolor.util.CopyFileUtil;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SpSigntureSync implements SyncInterface {

	private static Logger log=Logger.getLogger(SpSigntureSync.class);
	/**
	 * All three files live in an sp_sign subfolder of the sync_file_path setting.
	 */
	private String file_path = SystemMessage.getString("sync_file_path")+File.separator+"sp_sign"+File.separator;
	private String sp_sign_file=file_path+"sp_sign_file";
	private String sp_sign_file_tmp=file_path+"sp_sign_file"+".tmp";
	private String sp_sign_file_done=file_path+"sp_sign_file"+".done";
	@Override
	public void sync() {
        Map<String, String> list;
        BufferedWriter writer=null;
		try {
			log.info("sync spSignture from db to file start");
           File file_tmp=new File(sp_sign_file_tmp);
           // Parent folders are created first because FileOutputStream cannot create a file inside
           // a folder that does not exist.
           if(!file_tmp.getParentFile().exists()){
               file_tmp.getParentFile().mkdirs();
           }
           int total=0;
           list =SpSigntureDAO.getAllSpSigntureInfo();
           Map<String, String> listGid =SpSigntureDAO.getSpInfoGid();//存放企业-组id
           //按照组和企业，进行签名的初始化
           if(listGid!=null&&listGid.size()>0){
               log.info("sp_sign_group list_spid size:"+listGid.size());
               Set<String> keySet = listGid.keySet();
               // Group signatures are merged into the per-sp map. If sp 100 already has "A,B" and
               // its group 5 resolves to "C", the entry becomes "A,B,C". An sp with no entry of
               // its own gets just "C". A blank gid or an empty group signature leaves the entry
               // unchanged.
               for (String key : keySet) {
                   String gid = listGid.get(key);
                   if(StringUtils.isNotBlank(gid)){
                       String sign = SpSigntureDAO.getSpSigntureInfoByGid(gid);
                       if(sign!=null&&!"".equals(sign)){
                           if(list.containsKey(key)){
                               //签名为逗号隔开的字符串，直接拼接
                               String spSign = list.get(key);
                               sign=spSign+","+sign;
                           }
                           list.put(key,sign);
                       }
                   }
               }
           }
           // The .tmp file is created or truncated even when the map is empty, so an empty result
           // still produces a file with no lines.
           writer =new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));
           if(list!=null&&list.size()>0){
               log.info("sp_sign list size:"+list.size());
               total+=list.size();
               Set<String> keySet = list.keySet();
               for (String key : keySet) {
                   StringBuilder sb=new StringBuilder();
                   String value = list.get(key);
                   //过滤value 回车 换行 制表符
                   if(value!=null){
                       // Tabs become spaces instead of being removed because the tab separates the
                       // spId and signs fields on each line.
                       value=value.replaceAll("\r\n", "").replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", " ");
                   }
                   // A null value is written as an empty signs= field.
                   sb.append("spId=").append(key).append("\t").append("signs=").append(value!=null?value:"");
                   sb.append("\n");
                   writer.write(sb.toString());
                   // Flushing after every line sends each sp's line to the file as it is produced.
                   writer.flush();
               }
           }
           if(writer!=null){
               // Closing here makes sure every buffered byte is in the .tmp file before it is
               // copied. Closing again in finally is harmless for a BufferedWriter.
               writer.close();
           }
           File file=new File(sp_sign_file);
           File file_done=new File(sp_sign_file_done);
           if(file_tmp.exists()){
               // copyFile receives the source .tmp file, the final file and the .done file.
               CopyFileUtil.copyFile(file_tmp,file,file_done);
           }
			log.info("sync spSignture from db to file end,sp size:"+total);
		} catch (Exception e) {
			e.printStackTrace();
			log.info("error:"+e);
		} finally {
			if(writer!=null){
				try {
					writer.close();
				} catch (Exception e) {
					log.info("error:"+e);
				}
			}
		}
	}
	/**
	 * Accepts plain files whose name contains .tmp anywhere, such as sp_sign_file.tmp, and rejects
	 * folders.
	 */
	class WorkFileFilter implements FileFilter {
		
	      @Override
	      public boolean accept(File path) {
	 
	          if (path.isDirectory()) {
	              return false;
	          }
	          String filename = path.getName();
	          if (filename != null && filename.contains(".tmp")) {
	              return true;
	          }
	          return false;
	      }
	
	  }
	
	public static void main(String[] args) {
	}

}
