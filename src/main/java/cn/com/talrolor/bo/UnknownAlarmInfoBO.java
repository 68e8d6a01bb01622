/*
 * Adds three String fields to what UnknownAlarmChannelAndSpBO holds; each stays null until its
 * setter is called and is returned unchanged.
 */
package cn.com.talrolor.bo;

/**
 * An unknown-status alarm strategy row with its channel and SP.
 */
public class UnknownAlarmInfoBO extends UnknownAlarmChannelAndSpBO {
    private String alarmContent;
    /**
     * Same names as in SmsUnknownAlarmConfigBO, but no conversion between the two classes is
     * defined here.
     */
    private String name;
    private String channelName;

    public String getAlarmContent() {
        return alarmContent;
    }

    public void setAlarmContent(String alarmContent) {
        this.alarmContent = alarmContent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

}
