/*
 * Fetches one template's daily exposure totals from a remote endpoint and stores them, using
 * connection details held as nested JSON inside the task config. The config's channelTemplateVar
 * is parsed for the URL, account and password, then two signed POST requests are made in turn:
 * yesterday's totals are always inserted as a new row, and the day before's totals are re-fetched
 * to update that day's row, or inserted if no row is found. Both requests go through
 * commonPullData, which signs nonce, timestamp and account headers with the password and returns
 * the first entry of data.tplList, or null on any failure. Rows are written through the base
 * class's database helpers.
 */
package cn.com.talrolor.aim;

import cn.com.talrolor.util.ChuangLanSignUtil;
import cn.com.talrolor.util.HttpUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChuangLanTemplateExposureParser extends TemplateExposureParser {

    private final Logger logger = LoggerFactory.getLogger(ChuangLanTemplateExposureParser.class);

    @Override
    public void parser(JSONObject config) {
        String channelTemplateVar = config.getString("channelTemplateVar");
        String localId = config.getString("localId");
        String factory = config.getString("factory");
        String remoteId = config.getString("remoteId");
        String channelId = config.getString("channelId");
        // channelTemplateVar 含账号密码，不写入日志
        logger.info("localId:" + localId + ",remoteId:" + remoteId + ",channelId:" + channelId);

        JSONObject channelConfig;
        try {
            // A blank value is turned into an exception so that blank and unparsable input share
            // one log-and-return path.
            if (StrUtil.isBlank(channelTemplateVar)) {
                throw new RuntimeException("channelTemplateVar is null");
            }
            channelConfig = JSONObject.parseObject(channelTemplateVar);
        } catch (Exception e) {
            logger.error("channelTemplateVar json body parse error:" + e.getMessage(), e);
            return;
        }
        String exposureUrl = channelConfig.getString("exposure_url");
        String account = channelConfig.getString("acc");
        String password = channelConfig.getString("pwd");
        // Without all three values no request can be built or signed, so the run stops before any
        // network call.
        if (StringUtils.isBlank(exposureUrl) || StringUtils.isBlank(account) || StringUtils.isBlank(password)) {
            logger.error("exposure_url or acc or pwd is null");
            return;
        }

        // 拉取并保存昨日汇总数据
        pullLastDaySummaryData(remoteId, account, password, exposureUrl, localId, channelId);

        // 重新拉取并修正前天的数据
        replaceThisRemoteIdLastSummaryData(remoteId, account, password, exposureUrl, localId, channelId);
    }

    /**
     * 重新拉取前天的汇总数据，已存在则更新，否则保存
     */
    private void replaceThisRemoteIdLastSummaryData(String remoteId, String account, String password, String exposureUrl, String localId, String channelId) {
        long start = System.currentTimeMillis();
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("tplId", Collections.singletonList(remoteId));
        // Going one day back from yesterday gives the day two days before the run; run on day D,
        // this fetches D-2.
        Date replaceDateTime = DateUtil.offsetDay(DateUtil.yesterday(), -1);
        // 获取昨天的昨天的数据
        String startTime = DateUtil.beginOfDay(replaceDateTime).toString("yyyy-MM-dd HH:mm:ss");
        jsonBody.put("startTime", startTime);
        String endTime = DateUtil.endOfDay(replaceDateTime).toString("yyyy-MM-dd HH:mm:ss");
        jsonBody.put("endTime", endTime);
        JSONObject summaryData = commonPullData(account, password, jsonBody, exposureUrl, localId, channelId, remoteId);
        if (summaryData == null) {
            return;
        }
        // The yyyy-MM-dd form is the key under which the row is looked up and stored.
        String lastSummaryDate = DateUtil.format(replaceDateTime, "yyyy-MM-dd");
        // A null result comes both from "no row" and from a failed lookup, so a lookup failure
        // also leads to an insert.
        String result = getThisRemoteIdHasLastData(localId, channelId, remoteId, lastSummaryDate);
        TemplateExposureEntity templateExposureEntity = buildTemplateExposureSummaryData(summaryData, localId, channelId, remoteId, lastSummaryDate);
        if (StringUtils.isNotBlank(result)) {
            // 已存在记录，更新为重新拉取的数据
            replaceUpdateTemplateExposure(templateExposureEntity);
        } else {
            // 不存在记录，直接保存
            saveTemplateExposure(templateExposureEntity);
        }
        logger.info("localId:" + localId + ",remoteId:" + remoteId + " parser template exposure data end,cost" + (System.currentTimeMillis() - start) + "ms");
    }


    /**
     * 拉取并保存昨天的汇总数据
     */
    private void pullLastDaySummaryData(String remoteId, String account, String password, String exposureUrl, String localId, String channelId) {
        // Unlike the correction path, this one does not check for an existing row before
        // inserting.
        long start = System.currentTimeMillis();
        JSONObject jsonBody = new JSONObject();
        jsonBody.put("tplId", Collections.singletonList(remoteId));
        // 获取昨天的数据
        String startTime = DateUtil.beginOfDay(DateUtil.yesterday()).toString("yyyy-MM-dd HH:mm:ss");
        jsonBody.put("startTime", startTime);
        String endTime = DateUtil.endOfDay(DateUtil.yesterday()).toString("yyyy-MM-dd HH:mm:ss");
        jsonBody.put("endTime", endTime);
        JSONObject item = commonPullData(account, password, jsonBody, exposureUrl, localId, channelId, remoteId);
        if (item == null) {
            return;
        }
        String summaryDate = DateUtil.yesterday().toString("yyyy-MM-dd");
        TemplateExposureEntity templateExposureEntity = buildTemplateExposureSummaryData(item, localId, channelId, remoteId, summaryDate);

        saveTemplateExposure(templateExposureEntity);
        logger.info("localId:" + localId + ",remoteId:" + remoteId + " parser template exposure data end,cost" + (System.currentTimeMillis() - start) + "ms");
    }

    /**
     * 构建曝光记录
     */
    private TemplateExposureEntity buildTemplateExposureSummaryData(JSONObject item, String localId, String channelId, String remoteId, String summaryDate) {
        // Counters missing from the response come back null and are turned into 0 by
        // getIntegerValue below.
        Integer showNum = item.getInteger("showNum");
        Integer msgExpNum = item.getInteger("msgExpNum");
        Integer msgExpTimes = item.getInteger("msgExpTimes");
        Integer msgClickNum = item.getInteger("msgClickNum");
        Integer msgClickTimes = item.getInteger("msgClickTimes");
        TemplateExposureEntity templateExposureEntity = new TemplateExposureEntity();
        templateExposureEntity.setLocalId(localId);
        templateExposureEntity.setRemoteId(remoteId);
        templateExposureEntity.setChannelId(channelId);
        templateExposureEntity.setShowNum(getIntegerValue(showNum));
        templateExposureEntity.setMsgExpNum(getIntegerValue(msgExpNum));
        templateExposureEntity.setMsgExpTimes(getIntegerValue(msgExpTimes));
        templateExposureEntity.setMsgClickNum(getIntegerValue(msgClickNum));
        templateExposureEntity.setMsgClickTimes(getIntegerValue(msgClickTimes));
        templateExposureEntity.setSummaryDate(summaryDate);
        return templateExposureEntity;
    }

    /**
     * Returns the first template entry of a successful response, or null when signing, the HTTP
     * call, JSON parsing, the subCode check or the tplList check fails.
     */
    private JSONObject commonPullData(String account, String password, JSONObject jsonBody, String exposureUrl, String localId, String channelId, String remoteId) {
        // A TreeMap keeps the header keys in sorted order (appId, nonce, timestamp), which fixes
        // the order in which they are handed to the signer.
        Map<String, String> headerMap = new TreeMap<>();
        // Removing the four hyphens from a 36-character UUID leaves a 32-character hex nonce, so
        // each request carries a new value.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        headerMap.put("nonce", nonce);
        // Integer division turns milliseconds into whole seconds; for example 12345678 ms gives
        // "12345".
        String timestamp = String.valueOf((System.currentTimeMillis() / 1000));
        headerMap.put("timestamp", timestamp);
        headerMap.put("appId", account);

        String sign;
        try {
            sign = ChuangLanSignUtil.getSignature(headerMap, password);
        } catch (Exception e) {
            logger.error("sign error", e);
            return null;
        }
        // The signature is added only after signing, so it is never part of its own input.
        headerMap.put("signature", sign);
        String requestBody = jsonBody.toJSONString();
        String result = HttpUtil.postHttpJsonData(exposureUrl, requestBody, "UTF-8", headerMap);
        logger.info("execute request, url:" + exposureUrl + ",params:" + requestBody + ",header:" + headerMap + "result:" + result);
        if (StrUtil.isBlank(result)) {
            logger.error("exposure_url result is null, localId:" + localId + ",remoteId:" + remoteId + ",channelId:" + channelId);
            return null;
        }
        JSONObject resultJson;
        try {
            resultJson = JSONObject.parseObject(result);
        } catch (Exception e) {
            logger.error("exposure_url result json body parse error, localId:" + localId + ",remoteId:" + remoteId + ",channelId:" + channelId, e);
            return null;
        }
        // A missing subCode reads as null and fails this check just like a non-zero code.
        if (!Integer.valueOf(0).equals(resultJson.getInteger("subCode"))) {
            logger.error("exposure_url result subCode is not 0, localId:" + localId + ",remoteId:" + remoteId + ",channelId:" + channelId + ",resultJson:" + resultJson);
            return null;
        }
        JSONObject data = resultJson.getJSONObject("data");
        JSONArray tplList = data.getJSONArray("tplList");
        if (tplList == null || tplList.isEmpty()) {
            logger.error("exposure_url result tplList is null, localId:" + localId + ",remoteId:" + remoteId + ",channelId:" + channelId);
            return null;
        }
        // The request names a single tplId, so only the first entry is used.
        return tplList.getJSONObject(0);
    }

}
