/*
 * Holds per-channel delivery counts for one supplier id: submit and arrive successes and failures,
 * an unknown count and an unknown rate. The rate is stored as ready-made text and is never derived
 * from the counts here, so it can disagree with them if a caller sets one without the other.
 * Unlike SmsSpProvinceSummary, it is not Serializable, and spId is a String here rather than an
 * Integer.
 */
package cn.com.talrolor.bo;

public class SmsSpProvinceSummaryBO {
    private Integer channelId;
    private String spId;
    private Long submitSuccess;
    private Long submitFail;
    private Long arriveSuccess;
    private Long arriveFail;
    /**
     * Null by default, as with every count here, so it reads as unset rather than zero.
     */
    private Long unknownCount;
    /**
     * Text form of the rate; no number format or percent sign is applied or checked.
     */
    private String unknownRate;


    public Integer getChannelId() {
        return channelId;
    }

    public void setChannelId(Integer channelId) {
        this.channelId = channelId;
    }

    public String getSpId() {
        return spId;
    }

    public void setSpId(String spId) {
        this.spId = spId;
    }

    public Long getSubmitSuccess() {
        return submitSuccess;
    }

    public void setSubmitSuccess(Long submitSuccess) {
        this.submitSuccess = submitSuccess;
    }

    public Long getSubmitFail() {
        return submitFail;
    }

    public void setSubmitFail(Long submitFail) {
        this.submitFail = submitFail;
    }

    public Long getArriveSuccess() {
        return arriveSuccess;
    }

    public void setArriveSuccess(Long arriveSuccess) {
        this.arriveSuccess = arriveSuccess;
    }

    public Long getArriveFail() {
        return arriveFail;
    }

    public void setArriveFail(Long arriveFail) {
        this.arriveFail = arriveFail;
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


    /**
     * Prints all eight fields, and a null spId or unknownRate appears as 'null' in quotes.
     */
    @Override
    public String toString() {
        return "SmsSpProvinceSummaryBO{" +
                "channelId=" + channelId +
                ", spId='" + spId + '\'' +
                ", submitSuccess=" + submitSuccess +
                ", submitFail=" + submitFail +
                ", arriveSuccess=" + arriveSuccess +
                ", arriveFail=" + arriveFail +
                ", unknownCount=" + unknownCount +
                ", unknownRate='" + unknownRate + '\'' +
                '}';
    }
}
