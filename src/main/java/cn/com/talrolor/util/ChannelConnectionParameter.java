/*
 * Serializable holder for one channel's connection settings, such as address, login, credentials,
 * fee, speed, signature and protocol options. It only stores values through paired getters and
 * setters. Most settings are kept as Strings, and nothing here parses, validates or cross-checks
 * them, so that work falls to whoever reads the object.
 */
package cn.com.talrolor.util;

import java.io.Serializable;

public class ChannelConnectionParameter implements Serializable {

    /**
     * Fixed, so that serialized instances can still be read after compatible changes to the class;
     * changing it makes previously serialized objects unreadable.
     */
    private static final long serialVersionUID = 2137005991158950676L;
    private String channelId;
    private String accessNumber;
    private String ip;
    private String login;
    /**
     * Held as an int, so an unset port reads 0; serverPort below is a separate String field.
     */
    private int port;
    private String serviceType;
    /**
     * feeUserType and feeTerminalId start as empty strings, so their getters return "" rather than
     * null when never set.
     */
    private String feeUserType = "";
    private String feeTerminalId = "";
    private String corpId;
    private String feeType;
    /**
     * Stored as given; getPassword returns it unchanged.
     */
    private String password;
    private String fee;
    private String version;
    private String sendSpeed;
    private String socketNum;
    private String sign;
    private String protocol;
    /**
     * channelUrl, serverPort and protocol are kept apart from ip and port, and this class does
     * nothing to keep them consistent.
     */
    private String channelUrl;
    private String serverPort;
    private String signflag;
    /**
     * Accessor names keep the underscores, e.g. getIs_only_expand and setConn_speed, so any code
     * matching properties by name must use these exact forms.
     */
    private String is_only_expand;
    private String overspeed_resend;
    private String serverId;
    private String conn_speed;
    private String src_note_id;
    /**
     * An unset windowSize reads 0.
     */
    private int windowSize;
    /**
     * Defaults to "1" unless a setter overrides it.
     */
    private String windowSizeFlag = "1";
    private String inter_mdn_0;
    private String gsm7Code;

    public String getGsm7Code() {
        return gsm7Code;
    }

    /**
     * The parameter name differs from the field, but the value is stored in gsm7Code.
     */
    public void setGsm7Code(String setGsm7Code) {
        this.gsm7Code = setGsm7Code;
    }

    public int getWindowSize() {
        return windowSize;
    }

    /**
     * No range check; any int, including zero or a negative, is stored.
     */
    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    public String getWindowSizeFlag() {
        return windowSizeFlag;
    }

    public void setWindowSizeFlag(String windowSizeFlag) {
        this.windowSizeFlag = windowSizeFlag;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getAccessNumber() {
        return accessNumber;
    }

    public void setAccessNumber(String accessNumber) {
        this.accessNumber = accessNumber;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public int getPort() {
        return port;
    }

    /**
     * No range check on the port number either.
     */
    public void setPort(int port) {
        this.port = port;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getCorpId() {
        return corpId;
    }

    public void setCorpId(String corpId) {
        this.corpId = corpId;
    }

    public String getFeeType() {
        return feeType;
    }

    public void setFeeType(String feeType) {
        this.feeType = feeType;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFee() {
        return fee;
    }

    public void setFee(String fee) {
        this.fee = fee;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getSendSpeed() {
        return sendSpeed;
    }

    public void setSendSpeed(String sendSpeed) {
        this.sendSpeed = sendSpeed;
    }

    public String getSocketNum() {
        return socketNum;
    }

    public void setSocketNum(String socketNum) {
        this.socketNum = socketNum;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public void setChannelUrl(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    public String getServerPort() {
        return serverPort;
    }

    public void setServerPort(String serverPort) {
        this.serverPort = serverPort;
    }

    public String getSignflag() {
        return signflag;
    }

    public void setSignflag(String signflag) {
        this.signflag = signflag;
    }

    public String getIs_only_expand() {
        return is_only_expand;
    }

    public void setIs_only_expand(String is_only_expand) {
        this.is_only_expand = is_only_expand;
    }

    public String getFeeUserType() {
        return feeUserType;
    }

    public void setFeeUserType(String feeUserType) {
        this.feeUserType = feeUserType;
    }

    public String getFeeTerminalId() {
        return feeTerminalId;
    }

    public void setFeeTerminalId(String feeTerminalId) {
        this.feeTerminalId = feeTerminalId;
    }

    public String getServerId() {

        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getOverspeed_resend() {
        return overspeed_resend;
    }

    public void setOverspeed_resend(String overspeed_resend) {
        this.overspeed_resend = overspeed_resend;
    }

    public String getConn_speed() {
        return conn_speed;
    }

    public void setConn_speed(String conn_speed) {
        this.conn_speed = conn_speed;
    }

    public String getSrc_note_id() {
        return src_note_id;
    }

    public void setSrc_note_id(String src_note_id) {
        this.src_note_id = src_note_id;
    }

    public void setInter_mdn_0(String inter_mdn_0) {
        this.inter_mdn_0 = inter_mdn_0;
    }

    public String getInter_mdn_0() {
        return inter_mdn_0;
    }


}
