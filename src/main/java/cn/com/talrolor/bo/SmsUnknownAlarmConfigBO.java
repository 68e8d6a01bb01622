/*
 * Mutable holder for one alarm configuration with no logic; all fields are nullable wrappers or
 * Strings, set and read through plain accessors.
 */
package cn.com.talrolor.bo;

/**
 * One channel unknown-status alarm configuration.
 */
public class SmsUnknownAlarmConfigBO {
    private Integer id;
    private String name;
    /**
     * Long so that a missing count threshold stays null instead of 0.
     */
    private Long unknownCount;
    /**
     * The rate is kept as text, so comparing it with a computed rate means parsing it first and
     * handling a null or non-numeric value.
     */
    private String unknownRate;
    /**
     * Integer here, while ChannelBO keeps its channel id as a String, so matching the two needs a
     * conversion.
     */
    private Integer channelId;
    private String alarmContent;
    private String alarmType;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getUnknownCount() {
        return unknownCount;
    }

    public void setUnknownCount(Long unknownCount) {
        this.unknownCount = unknownCount;
    }

    public String getUnknownRate() {
        return unknownRate;
    }

    public void setUnknownRate(String unknownRate) {
        this.unknownRate = unknownRate;
    }

    public Integer getChannelId() {
        return channelId;
    }

    public void setChannelId(Integer channelId) {
        this.channelId = channelId;
    }

    public String getAlarmContent() {
        return alarmContent;
    }

    public void setAlarmContent(String alarmContent) {
        this.alarmContent = alarmContent;
    }

    public String getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(String alarmType) {
        this.alarmType = alarmType;
    }

}
