/*
 * Reduces text lines to deduplicated summary keys made of a sign, the last domain and the last
 * phone number found in each line. main configures the database and syncs the
 * SmsContentExtractUtil cache, then reads every file in a directory and prints the collected set.
 * Each line has one pair of surrounding quotes removed and full-width characters turned to
 * half-width. The line is then matched against the domain, tel and mobile patterns taken from that
 * cache. Because the keys go into a HashSet, lines with the same sign, domain and number collapse
 * into one printed key.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.synchronize.SmsContentExtractUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpSignAutoExtractSummaryHandler {

    private final Logger logger = LoggerFactory.getLogger(SpSignAutoExtractSummaryHandler.class);
    private static final SpSignAutoExtractSummaryHandler INSTANCE = new SpSignAutoExtractSummaryHandler();

    public static SpSignAutoExtractSummaryHandler getInstance() {
        return INSTANCE;
    }

    public static void main(String[] args) {
        DbUtil.configure();
        SmsContentExtractUtil.getInstance().syncCache();
        // If the directory is missing it is created, and the empty listing then ends the run.
        File dir = new File("/Users/example/Library/Containers/com.tencent.xinWeChat/Data/Documents/xwechat_files/wxid_example/msg/file/2025-11/sms_exportMessage_197");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        Set<String> signContentKeys = new HashSet<>();
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            // Zero-length files are deleted rather than parsed.
            if(file.length() == 0L) {
                file.delete();
                continue;
            }
            processFiles1(file, signContentKeys);
        }
        for (String signContentKey : signContentKeys) {
            System.out.println(signContentKey);
        }
    }


    /**
     * Reads with the platform default charset; any exception is printed and the remaining lines of
     * that file are skipped.
     */
    private static void processFiles1(File file, Set<String> signContentKeys) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line = null;
            while ((line = reader.readLine()) != null) {
                doProcess(removeQuotes(line), signContentKeys);
            }
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Strips only when both ends are quotes and the string has at least two characters. For
     * example "\"abc\"" becomes "abc", while a lone quote is returned unchanged.
     */
    public static String removeQuotes(String str) {
        if (str != null && str.length() > 1 && str.charAt(0) == '"' && str.charAt(str.length() - 1) == '"') {
            return str.substring(1, str.length() - 1);
        }
        return str;
    }

    /**
     * Example key: sign "X", domains [a.com, b.cn] and numbers [0101234] produce "X,b.cn,0101234".
     * Tel matches are added before mobile matches, so any mobile match becomes the last element
     * and wins. A missing pattern simply contributes nothing. An exception drops only this line.
     */
    public static void doProcess(String sourceContent, Set<String> signContentKeys) {
        long start = System.currentTimeMillis();
        try {
            String content = toHalfWidth(sourceContent);
            String sign = ReplaceSignUtil.getContainsSign(content);
            LinkedList<String> domainList = new LinkedList<>();
            Pattern domainPattern = SmsContentExtractUtil.getInstance().getPatternMap("extract_domain_pattern");
            Optional.ofNullable(domainPattern).ifPresent(pattern -> {
                Matcher matcher = pattern.matcher(content);
                while (matcher.find()) {
                    String domain = matcher.group();
                    domainList.add(domain);
                }
            });
            LinkedList<String> phoneNumberList = new LinkedList<>();
            Pattern telPattern = SmsContentExtractUtil.getInstance().getPatternMap("extract_tel_pattern");
            Optional.ofNullable(telPattern).ifPresent((pattern -> {
                Matcher telMatcher = pattern.matcher(content);
                while (telMatcher.find()) {
                    String phoneNumber = telMatcher.group();
                    phoneNumberList.add(phoneNumber);
                }
            }));
            Pattern mobilePattern = SmsContentExtractUtil.getInstance().getPatternMap("extract_mobile_pattern");
            Optional.ofNullable(mobilePattern).ifPresent((pattern -> {
                Matcher mobileMatcher = pattern.matcher(content);
                while (mobileMatcher.find()) {
                    String phoneNumber = mobileMatcher.group();
                    phoneNumberList.add(phoneNumber);
                }
            }));

            List<String> typeValues = new ArrayList<>();
            typeValues.add(sign);
            if(!domainList.isEmpty()) {
                typeValues.add(domainList.getLast());
            }
            if(!phoneNumberList.isEmpty()) {
                typeValues.add(phoneNumberList.getLast());
            }
            String typeValue = StringUtils.join(typeValues, ",");
            signContentKeys.add(typeValue);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Characters U+FF01 to U+FF5E sit exactly 65248 (0xFEE0) above ASCII '!' to '~'. For example
     * 'Ａ' (U+FF21) maps to 'A' (U+0041), so patterns written for ASCII also match full-width text.
     */
    private static String toHalfWidth(String input) {
        StringBuilder out = new StringBuilder();
        for (char c : input.toCharArray()) { // 遍历输入字符串的每个字符
            // 全角字符的 Unicode 范围是 `0xFF01` 到 `0xFF5E`
            if (c >= '！' && c <= '～') {
                out.append((char) (c - 65248)); // 减去偏移量，得到半角字符
            } else if (c == '　') { // 全角空格的特殊处理
                out.append(' ');
            } else {
                out.append(c); // 非全角字符直接添加到输出
            }
        }
        return out.toString();
    }



}
