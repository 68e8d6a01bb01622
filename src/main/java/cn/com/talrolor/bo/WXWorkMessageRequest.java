package cn.com.talrolor.bo;

/**
 * Body of the WeCom message/send call, serialized with fastjson.
 * No caller builds one, so it has no members yet.
 */
public class WXWorkMessageRequest {
}
