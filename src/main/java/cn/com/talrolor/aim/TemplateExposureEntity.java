/*
 * Holds one day of exposure counters for a single localId, channelId and remoteId combination. The
 * parser fills it from the remote response and the base class's SQL helpers read it field by field
 * to insert or update a row.
 */
package cn.com.talrolor.aim;

public class TemplateExposureEntity {

    /**
     * localId, channelId and remoteId, together with summaryDate, form the key that the existence
     * and update queries match on.
     */
    private String localId;

    private String channelId;

    private String remoteId;

    /**
     * The counters are primitive ints, so a new entity starts at 0 and can never hold null.
     */
    private int showNum;

    private int msgExpNum;

    private int msgExpTimes;

    private int msgClickNum;

    private int msgClickTimes;

    public String getLocalId() {
        return localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    public int getShowNum() {
        return showNum;
    }

    public void setShowNum(int showNum) {
        this.showNum = showNum;
    }

    public int getMsgExpNum() {
        return msgExpNum;
    }

    public void setMsgExpNum(int msgExpNum) {
        this.msgExpNum = msgExpNum;
    }

    public int getMsgExpTimes() {
        return msgExpTimes;
    }

    public void setMsgExpTimes(int msgExpTimes) {
        this.msgExpTimes = msgExpTimes;
    }

    public int getMsgClickNum() {
        return msgClickNum;
    }

    public void setMsgClickNum(int msgClickNum) {
        this.msgClickNum = msgClickNum;
    }

    public int getMsgClickTimes() {
        return msgClickTimes;
    }

    public void setMsgClickTimes(int msgClickTimes) {
        this.msgClickTimes = msgClickTimes;
    }

    @Override
    public String toString() {
        // Used in log messages; summaryDate is not included, so those lines show no date.
        return "TemplateExposureEntity{" +
                "localId='" + localId + '\'' +
                ", channelId='" + channelId + '\'' +
                ", remoteId='" + remoteId + '\'' +
                ", showNum=" + showNum +
                ", msgExpNum=" + msgExpNum +
                ", msgExpTimes=" + msgExpTimes +
                ", msgClickNum=" + msgClickNum +
                ", msgClickTimes=" + msgClickTimes +
                '}';
    }

    public String getSummaryDate() {
        return summaryDate;
    }

    /**
     * Stored as given; the parser passes yyyy-MM-dd strings and the SQL helpers bind this as a
     * string.
     */
    public void setSummaryDate(String summaryDate) {
        this.summaryDate = summaryDate;
    }

    /**
     * 格式 yyyy-MM-dd
     */
    private String summaryDate;
}
