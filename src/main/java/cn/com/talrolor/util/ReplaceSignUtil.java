/*
 * Extracts a signature written in full-width brackets 【…】 from message text. getSignList takes the
 * first bracketed group when the text starts with 【, or the last when it ends with 】, and
 * getContainsSign reduces that list to one string. getSignListFirst returns the first bracketed
 * group anywhere in the text, and main prints the signatures found in two sample texts with the
 * brackets stripped.
 */
package cn.com.talrolor.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class ReplaceSignUtil {
    // 【】方括号正则
    public static Pattern regex1 = Pattern.compile("【([^】]*)】");

    public static void main(String[] args) {
        String content = "【示例公司|测试项目】尊敬的用户，您的验证码是6707，30分钟内有效。为保障账户安全，请勿泄露。";
        String content1 = "【文件评审流程（管理模块）>>20230101TEST0001】，等待您的办理。请登录EPM系统 处理.【示例|单位】";
        String sign = getContainsSign(content).replace("【", "").replace("】", "");
        System.out.println(sign);
        System.out.println(getContainsSign(content1).replace("【", "").replace("】", ""));
    }

    public static List<String> getSignList(String content) {
        List<String> sign = new ArrayList<>(16);
        String single;
        Matcher matcher = regex1.matcher(content);
        // Examples: "【A】text【B】" starts with 【 and gives [【A】]; "text【A】x【B】" ends with 】 and
        // gives [【B】]; "x【A】y" gives an empty list. Each branch adds at most one element.
        if (content.startsWith("【")) {
            if (matcher.find()) {
                sign.add(matcher.group());
            }
        } else if (content.endsWith("】")) {
            // The loop keeps only the last match; text ending in 】 with no opening bracket finds
            // no match and adds nothing.
            single = "";
            while (matcher.find()) {
                single = matcher.group();
            }
            if (StringUtils.isNotBlank(single)) {
                sign.add(single);
            }
        }

        return sign;
    }

    public static String getContainsSign(String content) {
        // Null or blank content returns "" before getSignList is called.
        if (StringUtils.isBlank(content)) {
            return "";
        }
        String signName = "";
        List<String> signList = getSignList(content);
        // With more than one entry, the first is the starting point for the scan below and ties
        // keep the earlier entry; otherwise the single entry or "" is returned.
        if (signList != null && signList.size() > 1) {
            signName = StringUtils.isNotBlank(signList.get(0)) ? signList.get(0) : "";
            // 取最短的非空签名，跳过空括号
            for (String sign : signList) {
                if (sign.length() == 2) {
                    continue;
                }

                if (StringUtils.isNotBlank(sign) && sign.length() < signName.length()) {
                    signName = sign;
                }
            }
            return signName;
        } else {
            if (signList != null && signList.size() > 0) {
                signName = signList.get(0);
                return signName;
            }
            return signName;
        }
    }

    public static String getSignListFirst(String content) {
        String sign = "";
        // Position in the text does not matter here; the group keeps its brackets, and "" means no
        // group was found.
        Matcher matcher = regex1.matcher(content);
        if (matcher.find()) {
            sign = matcher.group();
        }
        return sign;
    }
}
