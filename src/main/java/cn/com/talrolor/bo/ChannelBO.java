/*
 * Plain mutable holder with no logic: the setters fill the two String fields, which stay null
 * until set, and the getters return them unchanged.
 */
package cn.com.talrolor.bo;

/**
 * A channel id with its protocol (ChannelInfoDAO.getChannelAllList).
 */
public class ChannelBO {
    private String channelId;
    private String protocol;

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

}
