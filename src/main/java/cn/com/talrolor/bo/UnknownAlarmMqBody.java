/*
 * Holder of five String fields with getters and setters; alarmTime is text, not a Date, so its
 * format is whatever the sender sets.
 */
package cn.com.talrolor.bo;

/**
 * 未知状态告警 MQ消息体
 */
public class UnknownAlarmMqBody {
    /**
     * Every field starts null, and a field never set stays null in the body.
     */
    private String msgType;
    private String alarmType;
    private String alarmObjectType;
    private String alarmContent;
    private String alarmTime;

    public String getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

    public String getAlarmObjectType() {
        return alarmObjectType;
    }

    public void setAlarmObjectType(String alarmObjectType) {
        this.alarmObjectType = alarmObjectType;
    }

    public String getAlarmContent() {
        return alarmContent;
    }

    public void setAlarmContent(String alarmContent) {
        this.alarmContent = alarmContent;
    }
}
