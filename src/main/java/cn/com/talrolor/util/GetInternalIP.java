/*
 * Finds identifiers for the running machine: an ID read from a file, a LAN address taken from the
 * network interfaces, and an outside address fetched over HTTP through HttpUtil. main prints the
 * LAN and outside addresses.
 */
package cn.com.talrolor.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetInternalIP {
    private final static Logger logging = LoggerFactory.getLogger(GetInternalIP.class);
    /**
     * The base comes from the sync_file_path setting, with a fixed default, and the ID file sits
     * in its getInternalId subdirectory.
     */
    private final static String file_path = SystemMessage.getString("sync_file_path", "/data/public_send/sync_file") + File.separator + "getInternalId" + File.separator;
    private final static String s_file = file_path + "getInternalID";
    public static void main(String[] args) {
        String localHostLANAddress = getLocalHostLANAddress();
        if (localHostLANAddress != null){
            System.out.println(localHostLANAddress);
        }
        System.out.println(getOutIP());
    }

    /**
     * 通过读取文件信息来获取当前机器唯一标识（取文件最后一行）
     * @return
     */
    public static String getGInternalID() {
        // Stays empty when the file is absent or empty, or when reading fails before the first
        // line.
        String internalID = "";
        File file = new File(s_file);
        if (!file.exists()) {
            logging.info("getInternalID file exist");
            return internalID;
        }
        LineNumberReader read = null;
        try {
            read = new LineNumberReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
            String line = null;
            // Each line overwrites the previous one, so the last line read becomes the result.
            // Every line is logged.
            while ((line = read.readLine()) != null) {
                logging.info("getInternalID:" + line);
                internalID = line;
            }
        } catch (IOException e) {
            logging.error("获取本机唯一标识失败", e);
        } finally {
            try {
                if (read != null) {
                    read.close();
                }
            } catch (IOException e) {
                logging.error("关闭文件失败", e);
            }
        }
        return internalID;
    }
    /**
     * 获取内网IP
     * @return
     */
    public static String getLocalHostLANAddress() {
        // Order of preference: the first non-loopback site-local address (private ranges such as
        // 10.x or 192.168.x), then the first other non-loopback address seen, then
        // InetAddress.getLocalHost.
        try {
            InetAddress candidateAddress = null;
            // 遍历所有的网络接口
            for (Enumeration ifaces = NetworkInterface.getNetworkInterfaces(); ifaces.hasMoreElements(); ) {
                NetworkInterface iface = (NetworkInterface) ifaces.nextElement();
                // 在所有的接口下再遍历IP
                for (Enumeration inetAddrs = iface.getInetAddresses(); inetAddrs.hasMoreElements(); ) {
                    InetAddress inetAddr = (InetAddress) inetAddrs.nextElement();
                    if (!inetAddr.isLoopbackAddress()) {// 排除loopback类型地址
                        if (inetAddr.isSiteLocalAddress()) {
                            // 如果是site-local地址，就是它了
                            return inetAddr.getHostAddress();
                        } else if (candidateAddress == null) {
                            // site-local类型的地址未被发现，先记录候选地址
                            candidateAddress = inetAddr;
                        }
                    }
                }
            }
            if (candidateAddress != null) {
                return candidateAddress.getHostAddress();
            }
            // 如果没有发现 non-loopback地址.只能用最次选的方案
            InetAddress jdkSuppliedAddress = InetAddress.getLocalHost();

            if (jdkSuppliedAddress == null) {
                logging.error("获取内网IP失败");
                return getOutIP();
            }
            return jdkSuppliedAddress.getHostAddress();
        } catch (Exception e) {
            logging.error("获取内网IP失败", e);
        }
        return "";
    }
    /**
     * getHttpData(String) catches IOException itself and returns null; a null from the first
     * service is treated as a failure and the second service is tried.
     */
    public static String getOutIP(){
        try {
            String ip = HttpUtil.getHttpData("http://203.0.113.10:8513/sms/ip.do");
            if (ip == null) {
                throw new IOException("no reply from first address service");
            }
            return ip;
        } catch (Exception e) {
            logging.error("获取内网IP失败",e);
            // The fallback service's reply is returned untrimmed. A null or blank reply both
            // become "".
            String ip = HttpUtil.getHttpData("http://ifconfig.me/ip");
            if (StringUtils.isBlank(ip)){
                return "";
            }
            return ip;
        }
    }
}
