/*
 * Writes two text files of SMS arrival rows from SmsArriveDao for a day and an sp id set
 * beforehand through the setters. The "now" rows go to <sms_arrive path><day>.txt. The three-day
 * rows go to <day minus 3>_old.txt. An empty time means today. writeFile is called once for each
 * file and ends every row with CRLF.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.SmsArriveDao;
import cn.com.talrolor.util.SystemMessage;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class SmsArriveWriteFile implements SyncInterface{
	SmsArriveDao dao = new SmsArriveDao();
	/**
	 * Joined straight to the file name with no separator, so the configured value has to end with
	 * one.
	 */
	private String file_path = SystemMessage.getString("sms_arrive");
	private static Logger log = Logger.getLogger(SmsArriveWriteFile.class);
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	/**
	 * Day as yyyy-MM-dd, or empty for the current date; sync calls length() on it, so it has to be
	 * set before sync runs.
	 */
	private String time;
	private String sp_id;
	
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getSp_id() {
		return sp_id;
	}

	public void setSp_id(String sp_id) {
		this.sp_id = sp_id;
	}

	@Override
	public void sync() {
		// Both queries take the same time and sp_id values before any file name is built.
		List<String> now = dao.getSmsArriveNow(time, sp_id);
		List<String> old = dao.getSmsArriveThreeDay(time, sp_id);
		String name = "";
		String nameOld = "";
		if(time.length() > 0){
			name = file_path + time + ".txt";
			Date date = null;
			try {
				date = sdf.parse(time);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			Calendar calendar1 = Calendar.getInstance();
			calendar1.setTime(date);
			// The old file is named for three days before the given day.
			calendar1.add(Calendar.DATE, -3);
			nameOld = file_path + sdf.format(calendar1.getTime()) + "_old.txt";
		}else{
			// With no day given, both names come from the current date, and the old one is three
			// days back.
			Calendar calendar1 = Calendar.getInstance();
			calendar1.add(Calendar.DATE, -3);
			name = file_path + sdf.format(new Date()) + ".txt";
			nameOld = file_path + sdf.format(calendar1.getTime()) + "_old.txt";
		}
		writeFile(name,now);
		writeFile(nameOld,old);
	}
	
	public void writeFile(String file,List<String> contents){
		
		BufferedWriter out = null;
		try {
			// FileWriter replaces any existing file and uses the platform default charset.
			out = new BufferedWriter(new FileWriter(file));
			for (String content : contents) {
				out.write(content+"\r\n");
			}
			out.flush();
			out.close();
			log.info(file+"写入成功");
		}catch (Exception e) {
			e.printStackTrace();
		}finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}		
	}
	

}
