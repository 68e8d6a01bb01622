/*
 * Turns a file of KEY=value log lines into SQL insert statements for sms_api_audit_task, one
 * statement per output line. main reads each UTF-8 line and drops its first and last character.
 * parse then builds a values tuple in the fixed column order of the list. Each output line is the
 * insert header followed directly by that tuple and a CRLF. Missing columns are written as empty
 * quoted strings.
 */
package cn.com.talrolor.util;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class Test {
	protected static String parsePattern = "([^=\t]+)=([^\t]*)";
	protected static Pattern pattern = Pattern.compile(parsePattern);
	public static void main(String[] args) throws IOException {
		String sp_file = "/Users/example/Documents/jd-20230524-yd/c.txt";
		String file_tmp = "/Users/example/Documents/jd-20230524-yd/c_1.txt";
		LineNumberReader read = null;
		File file = new File(sp_file);
		BufferedWriter  writer = null;
		 
		try {
    	writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file_tmp),"utf-8"));
        if (file.exists()) {
	        read = new LineNumberReader(new InputStreamReader(new FileInputStream(file),"utf-8"));
	        String line = null;
	        while( (line=read.readLine())!=null) { //按行读取
	        	// Each line must have at least two characters, since one wrapping character is
	        	// removed from each end.
	        	line = line.substring(1, line.length()-1);
	        	List<String> list = Arrays.asList("SP_ID,TELCOMMDNS,CREATEID,TASK_TYPE,STATUS,OTYPE,CONTENT,UNICOMMDNS,ALLNUMBER,ID,AUDIT_REASON,CREATETIME,TOTAL,SN,SEND_TYPE,UNICOMNUMBER,MOBILEMDNS,TELECOMNUMBER,EXTENDACCESSNUM,MOBILENUMBER".split(","));
	        	String record = parse(line,list);
		        String header ="insert into mms_api_audit_task(SP_ID,TELCOMMDNS,CREATEID,TASK_TYPE,STATUS,OTYPE,CONTENT,UNICOMMDNS,ALLNUMBER,ID,AUDIT_REASON,CREATETIME,TOTAL,SN,SEND_TYPE,UNICOMNUMBER,UNICOM_VARS,TELCOM_VARS,MOBILEMDNS,TELECOMNUMBER,EXTENDACCESSNUM,MOBILE_VARS,MOBILENUMBER) values";
		        String header1 ="insert into sms_api_audit_task(SP_ID,TELCOMMDNS,CREATEID,TASK_TYPE,STATUS,OTYPE,CONTENT,UNICOMMDNS,ALLNUMBER,ID,AUDIT_REASON,CREATETIME,TOTAL,SN,SEND_TYPE,UNICOMNUMBER,MOBILEMDNS,TELECOMNUMBER,EXTENDACCESSNUM,MOBILENUMBER) values";
	        	// Header and record are written with no separator, giving "insert into
	        	// ...values(...);" on one line.
	        	writer.write(header1);
	        	String sqlv = "(";
	        	sqlv += ");";
	        	writer.write(record);
	        	writer.write("\r\n");
	        	writer.flush();
	        }
	        writer.close(); 
        }
		} finally {
			if (read != null) {
				read.close();
			}
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Splits on single spaces, so a value containing a space is cut at the first space. A token
	 * like "K=a=b" keeps only "a", and a token without '=' maps to "". OPT and TABLE tokens are
	 * ignored, and a repeated key keeps its last value.
	 */
	public static String parse(String line, List<String> list) {
		String sql = "(";
		JSONObject jsonObject = new JSONObject();
		Map<String, Object> map = new HashMap<String, Object>();
		System.out.println(line);
        String[] lines = line.split(" ");
		for(String l:lines) {
			if(l.endsWith(",")) {
				l = l.substring(0,l.length()-1);
			}
			String[]ls = l.split("=");
			if("OPT".equals(ls[0]) || "TABLE".equals(ls[0])) {
				continue;
			}
			String v = "";
			if(ls.length>1) {
				v = ls[1];
			} else {
				v = "";
			}
			jsonObject.put(ls[0], v);
		}
		// Values appear in the order of list, not the input order, so the tuple lines up with the
		// header's columns.
		for(String s:list) {
			String v = jsonObject.getString(s);
			if(!"(".equals(sql)) {
				sql+=",";
			}
			if(StringUtils.isBlank(v)) {
				sql+="\"\""; 
			} else {
				// Backslashes are doubled before quotes are escaped, so the added escape
				// backslashes are not doubled again. For example a"b becomes "a\"b".
				sql+="\""+v.replace("\\", "\\\\").replace("\"", "\\\"")+"\"";
			}
		}
		sql += ");";
		return sql;
	}

}
