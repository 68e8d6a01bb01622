/*
 * Sends messages through the WeChat Work (WeCom) API using credentials read from SystemMessage.
 * getAccessToken performs a GET with corpid and corpsecret and returns the token. sendWXMessage
 * POSTs the request as JSON with that token in the query string. Both treat an errcode of 0 as
 * success and log the raw reply otherwise.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.bo.WXWorkMessageRequest;
import cn.com.talrolor.bo.WXWorkMessageResp;
import cn.com.talrolor.bo.WXWorkToken;

import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 发送企业微信消息
 */
public class WXWorkMessageUtil {

    private static Logger log = LoggerFactory.getLogger(WXWorkMessageUtil.class);

    /**
     * 获取tokenURL
     */
    private static final String tokenUrl = "https://qyapi.weixin.qq.com/cgi-bin/gettoken";

    /**
     * 发送消息URL
     */
    private static final String messageUrl = "https://qyapi.weixin.qq.com/cgi-bin/message/send";

    /**
     * 获取accessToken
     */
    public static String getAccessToken(){
        String corpid = SystemMessage.getString("corpid");
        String corpsecret = SystemMessage.getString("corpsecret");
        StringBuffer getTokenUrl = new StringBuffer();
        // The credentials are appended without URL encoding, so they are sent exactly as
        // configured.
        getTokenUrl.append(tokenUrl).append("?corpid=").append(corpid).append("&corpsecret=").append(corpsecret);
        HttpUtil.getInstance();
        String result = HttpUtil.getHttpData(getTokenUrl.toString());
        //请求成功，返回accessToken，否则返回null
        WXWorkToken accessToken = JSONObject.parseObject(result, WXWorkToken.class);
        // A null return signals failure, and callers should not pass it on to sendWXMessage.
        if(accessToken != null && accessToken.getErrcode().intValue() == 0){
            return  accessToken.getAccess_token();
        }else{
            log.error("企业微信获取token信息失败，回执信息如下：" + result);
            return null;
        }
    }

    /**
     * 发送企业微信消息
     */
    public static Boolean sendWXMessage(String accessToken, WXWorkMessageRequest request){
        StringBuffer sendMessage = new StringBuffer();
        sendMessage.append(messageUrl).append("?access_token=").append(accessToken);
        // The request object is serialized by fastjson, so its getter names become the JSON field
        // names.
        String result = HttpUtil.postHttpJsonData(sendMessage.toString(), JSONObject.toJSON(request).toString(),"UTF-8");
        //请求成功返回true，否则返回false
        WXWorkMessageResp msgResp = JSONObject.parseObject(result, WXWorkMessageResp.class);
        if(msgResp != null && msgResp.getErrcode().intValue() == 0){
            return true;
        }else{
            log.error("企业微信发送message信息失败，回执信息如下：" + result);
            return false;
        }
    }



}
