/*
 * Holds one outbound SMS send request as a serializable value object: sender and receiver numbers,
 * the message body as text or as raw bytes, its position within a split message, and routing,
 * billing and retry attributes. Two twenty-argument constructors fill the same fields and differ
 * only in whether the body is kept as a String or copied into a byte array. The send-time state
 * (submit time, retry count, sequence id, result, message id) is left to the setters. Many String
 * fields start as empty strings rather than null.
 */
package cn.com.talrolor.sms.channel.bo;

import java.io.Serializable;
import java.util.Arrays;

public class SendRequest implements Serializable {

    /**
     * Fixed so that serialized instances stay readable while the field layout stays compatible;
     * changing it makes previously serialized requests fail to deserialize.
     */
    private static final long serialVersionUID = 2282851745621062057L;
    private String spId = "";          //企业id

    private String taskId = "";        //消息数据跟踪Id
    private String callMdn = "";       //发送方号码
    private String mdn = "";           //接收方号码
    private String content = "";       //短信文本内容

    /**
     * Stays null unless the byte[] constructor or setContentByte fills it, so code reading the
     * body has to check which of content and contentByte is in use.
     */
    private byte[] contentByte = null;  //短信二进制内容

    /**
     * Defaults to 1, so a request built with the no-argument constructor counts as a single-part
     * message; both full constructors overwrite it.
     */
    private int size = 1;                //消息总数
    /**
     * Left at the int default 0 by the no-argument constructor; the full constructors set it
     * together with size.
     */
    private int num;                //当前第几条分割包
    /**
     * Not set by any constructor; stays 0 until setSendTime is called.
     */
    private long sendTime = 0;         //发送提交时间
    /**
     * Starts at 0 and changes only through setReNum; no constructor touches it.
     */
    private int reNum = 0;             //重试次数
    private String channelId = "";         //通道ID
    /**
     * Not a constructor parameter, so it remains empty until setSequenceId is called.
     */
    private String sequenceId = "";
    private String source = "";          //数据来源
    private String sign = "";         //挂通道短信签名

    /**
     * These ten fields have no initializer and are null after the no-argument constructor; result
     * and msgId are also not set by either full constructor.
     */
    private String sn;
    private String msgFmt;
    private String result;
    private String msgId;
    private String again_send;
    private String userId;
    private String price;
    private String gid;
    private String fcid;
    private String extend;

    private String cmppCall = "";

    private String apiType = "";

    private String arriveTimeOut = "";

    /**
     * Leaves every field at its initializer, so callers fill the request through the setters.
     */
    public SendRequest() {
    }

    /**
     * Text-body form: stores content as given and leaves contentByte null; null arguments are
     * stored as null and replace the empty-string defaults.
     */
    public SendRequest(String spId, String mdn, String content, String taskId, String callMdn, String channelId, String source, int size, int num, String sn, String msgFmt, String again_send, String sign, String userId, String price, String gid, String fcid, String extend, String cmppCall,String apiType) {
        this.spId = spId;
        this.mdn = mdn;
        this.content = content;
        this.taskId = taskId;
        this.callMdn = callMdn;
        this.channelId = channelId;
        this.source = source;
        this.size = size;
        this.num = num;
        this.sn = sn;
        this.msgFmt = msgFmt;
        this.again_send = again_send;
        this.sign = sign;
        this.userId = userId;
        this.price = price;
        this.gid = gid;
        this.fcid = fcid;
        this.extend = extend;
        this.cmppCall = cmppCall;
        this.apiType = apiType;
    }

    /**
     * Binary-body form: copies content into a new array so later changes to the caller's array do
     * not alter this request, and leaves the content string at its empty default. A null content
     * throws NullPointerException on content.length after only spId and mdn have been set.
     */
    public SendRequest(String spId, String mdn, byte[] content, String taskId, String callMdn, String channelId, String source, int size, int num, String sn, String msgFmt, String again_send, String sign, String userId, String price, String gid, String fcid, String extend, String cmppCall,String apiType) {
        this.spId = spId;
        this.mdn = mdn;
        this.contentByte = new byte[content.length];
        System.arraycopy(content, 0, this.contentByte, 0, content.length);
        this.taskId = taskId;
        this.callMdn = callMdn;
        this.channelId = channelId;
        this.source = source;
        this.size = size;
        this.num = num;
        this.sn = sn;
        this.msgFmt = msgFmt;
        this.again_send = again_send;
        this.sign = sign;
        this.userId = userId;
        this.price = price;
        this.gid = gid;
        this.fcid = fcid;
        this.extend = extend;
        this.cmppCall = cmppCall;
        this.apiType = apiType;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this request's
     * body.
     */
    public byte[] getContentByte() {
        return contentByte;
    }

    /**
     * Stores the given array reference without copying, unlike the byte[] constructor.
     */
    public void setContentByte(byte[] contentByte) {
        this.contentByte = contentByte;
    }

    public String getCallMdn() {
        return callMdn;
    }

    public void setCallMdn(String callMdn) {
        this.callMdn = callMdn;
    }

    public String getMdn() {
        return mdn;
    }

    public void setMdn(String mdn) {
        this.mdn = mdn;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public String getSn() {
        return sn;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getMsgFmt() {
        return msgFmt;
    }

    public void setMsgFmt(String msgFmt) {
        this.msgFmt = msgFmt;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public int getReNum() {
        return reNum;
    }

    public void setReNum(int reNum) {
        this.reNum = reNum;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getAgain_send() {
        return again_send;
    }

    public void setAgain_send(String again_send) {
        this.again_send = again_send;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getGid() {
        return gid;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public String getFcid() {
        return fcid;
    }

    public void setFcid(String fcid) {
        this.fcid = fcid;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }

    public String getCmppCall() {
        return cmppCall;
    }

    public void setCmppCall(String cmppCall) {
        this.cmppCall = cmppCall;
    }

    public String getApiType() {
        return apiType;
    }

    public void setApiType(String apiType) {
        this.apiType = apiType;
    }

    @Override
    public String toString() {
        // Arrays.toString renders contentByte as a bracketed list of signed byte values, or "null"
        // when no binary body was set; the output contains the phone numbers and message content.
        return "SendRequest{" +
                "spId='" + spId + '\'' +
                ", taskId='" + taskId + '\'' +
                ", callMdn='" + callMdn + '\'' +
                ", mdn='" + mdn + '\'' +
                ", content='" + content + '\'' +
                ", contentByte=" + Arrays.toString(contentByte) +
                ", size=" + size +
                ", num=" + num +
                ", sendTime=" + sendTime +
                ", reNum=" + reNum +
                ", channelId='" + channelId + '\'' +
                ", sequenceId='" + sequenceId + '\'' +
                ", source='" + source + '\'' +
                ", sign='" + sign + '\'' +
                ", sn='" + sn + '\'' +
                ", msgFmt='" + msgFmt + '\'' +
                ", result='" + result + '\'' +
                ", msgId='" + msgId + '\'' +
                ", again_send='" + again_send + '\'' +
                ", userId='" + userId + '\'' +
                ", price='" + price + '\'' +
                ", gid='" + gid + '\'' +
                ", fcid='" + fcid + '\'' +
                ", extend='" + extend + '\'' +
                '}';
    }


}
