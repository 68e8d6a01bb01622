/*
 * Builds string IDs from a 12-digit yyMMddHHmmss timestamp, this host's server id and the last
 * five digits of a shared counter. When the class loads, the server id is read from Redis under
 * "db_sync_" plus this host's IPv4 address. If that key is empty, getServerId claims the first
 * free slot among "0" to "9" and records it for later starts. nextId stamps the current time,
 * nextCronId stamps a given day at hour 03, and nextId2 stamps a supplied date-time. All three
 * draw from the same AtomicLong counter.
 */
package cn.com.talrolor.util;

import cn.hutool.core.util.StrUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SequeuesHandler {

	private final static Logger logger = LoggerFactory.getLogger(SequeuesHandler.class);
	/**
	 * FastDateFormat is thread-safe, so one shared instance serves concurrent nextId calls.
	 */
	private static FastDateFormat fdf = FastDateFormat.getInstance("yyMMddHHmmss");
	/**
	 * Counter shared by every ID method; only its last five digits appear in an ID, so values
	 * repeat every 100000 calls.
	 */
	private static AtomicLong atint = new AtomicLong();
	private static String serverId = SystemMessage.getString("serverId");
	private static String[] serverIds = new String[] { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
	private static String redis_key_prefix = "db_sync_";

	static {
		// The host key is derived from getIpAddress, so a host that resolves to the same address
		// on restart reuses the server id it stored earlier.
		String key = redis_key_prefix + getIpAddress();
		String value = JedisUtil.get(key);
		logger.info(key + ":" + value);
		if (value == null || "".equals(value)) {
			value = getServerId();
		}
		serverId = value;
	}

	/**
	 * Example: at 2023-08-15 03:00:46 with server id "3" and counter 42, the result is
	 * "230815030046" + "3" + "00042".
	 */
	public static String nextId() {
		long v = atint.getAndIncrement();
		StringBuffer sb = new StringBuffer();
		String date = fdf.format(new Date());
		sb.append(date).append(serverId);
		String value = String.valueOf(v);
		// The loop bound is computed from the unchanged value, so a 2-digit counter gets exactly
		// three leading zeros.
		if (value.length() < 5) {
			for (int i = 0; i < 5 - value.length(); i++) {
				sb.append("0");
			}
		} else if (value.length() > 5) {
			// Keeps only the low five digits, e.g. 123456 becomes "23456".
			value = value.substring(value.length() - 5, value.length());
		}
		sb.append(value);
		return sb.toString();
	}


	private static final DateTimeFormatter CURRENT_DAY_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");
	/**
	 * Example: "2025-05-07 12:00:00" loses its dashes to "20250507 12:00:00" and is cut to
	 * "20250507". If that is not today it yields "250507" + "03" + current minute and second +
	 * server id + five counter digits.
	 */
	public static String nextCronId(String cronDays) {

		if (StrUtil.isBlank(cronDays)){
			return nextId();
		}
		// Accepts both "2025-05-07" and "20250507"; anything longer than eight characters after
		// this is truncated to the date part.
		cronDays = cronDays.replace("-", "");
		if (cronDays.length() > 8) {
			cronDays = cronDays.substring(0, 8);
		}
		LocalDate paramDate = null;
		try {
			paramDate = LocalDate.parse(cronDays, CURRENT_DAY_FORMATTER);
		}catch (Exception e) {
			logger.error("解析传入定时任务时间异常:" + cronDays, e);
		}
		if (paramDate == null) {
			return nextId();
		}
		// A blank, unparsable or same-day date falls back to the current-time ID, so only other
		// days get the fixed 03 hour.
		if(LocalDate.now().equals(paramDate)) {
			return nextId();
		}
		//使用LocalTime获取时分秒
		LocalTime localTime = LocalTime.now();
		/**
		 * 	yyMMddHHmmss
		 * 	2023-08-15 	=> 230815030046
		 */
		StringBuilder taskIdBuilder = new StringBuilder();
		// substring(2) drops the century so the prefix matches the yyMMdd part of nextId's format.
		taskIdBuilder.append(cronDays.substring(2))
				.append("03").append(addZero(localTime.getMinute())).append(addZero(localTime.getSecond()))
				.append(serverId);
		long v = atint.getAndIncrement();
		String value = String.valueOf(v);
		if (value.length() < 5) {
			for (int i = 0; i < 5 - value.length(); i++) {
				taskIdBuilder.append("0");
			}
		} else if (value.length() > 5) {
			value = value.substring(value.length() - 5);
		}
		taskIdBuilder.append(value);
		return taskIdBuilder.toString();
	}

	/**
	 * Pads to two digits, e.g. 7 becomes "07", so the timestamp part stays twelve characters.
	 */
	private static String addZero(int num) {
		if (num < 10){
			return  "0" + num;
		}
		return String.valueOf(num);
	}

	/**
	 * The input must match "yy-MM-dd HH:mm:ss", e.g. "23-08-15 10:20:30"; otherwise parseObject
	 * throws ParseException to the caller. The counter has already advanced by then.
	 */
	public static String nextId2(String reserveDate) throws ParseException {
		long v = atint.getAndIncrement();
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
		StringBuffer sb = new StringBuffer();
		String date = fdf.format(sdf.parseObject(reserveDate));
		sb.append(date).append(serverId);
		String value = String.valueOf(v);
		if (value.length() < 5) {
			for (int i = 0; i < 5 - value.length(); i++) {
				sb.append("0");
			}
		} else if (value.length() > 5) {
			value = value.substring(value.length() - 5, value.length());
		}
		sb.append(value);
		return sb.toString();
	}

	/**
	 * Walks "0" to "9" and takes the first slot whose "taskid_prefix_" key is absent. It writes
	 * that key pointing at this host's key, and the host key pointing at the slot. If all ten keys
	 * exist, nothing is written and sid is left at "9".
	 */
	public static String getServerId() {
		String sid = "1";
		for (int i = 0; i < serverIds.length; i++) {
			sid = serverIds[i];
			boolean iporName = JedisUtil.exists("taskid_prefix_" + sid);
			if (iporName == false) {
				String key = redis_key_prefix + getIpAddress();
				JedisUtil.set("taskid_prefix_" + sid, key);
				JedisUtil.set(key, sid);
				break;
			}
		}
		logger.info("ServerId:" + sid);
		return sid;
	}

	/**
	 * Returns the first IPv4 address on an interface that is up, not loopback and not virtual.
	 * Otherwise it returns the local host name, or "" if that lookup fails too.
	 */
	public static String getIpAddress() {
		try {
			Enumeration<NetworkInterface> allNetInterfaces = NetworkInterface.getNetworkInterfaces();
			InetAddress ip = null;
			while (allNetInterfaces.hasMoreElements()) {
				NetworkInterface netInterface = allNetInterfaces.nextElement();
				if (netInterface.isLoopback() || netInterface.isVirtual() || !netInterface.isUp()) {
					continue;
				} else {
					Enumeration<InetAddress> addresses = netInterface.getInetAddresses();
					while (addresses.hasMoreElements()) {
						ip = addresses.nextElement();
						if (ip != null && ip instanceof Inet4Address) {
							return ip.getHostAddress();
						}
					}
				}
			}
		} catch (Exception e) {
			logger.warn("IP地址获取失败" + e.toString());
		}
		String host = "";
		try {
			InetAddress addr = InetAddress.getLocalHost();
			host = addr.getHostName();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return host;
	}

	public static void main(String[] args) {
		for (int i = 0; i <=1; i++) {
			System.out.println(nextCronId("2025-05-07 12:00:00"));
		}

	}

}
