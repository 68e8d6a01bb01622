/*
 * Plain holder for a record's id, sign text, channel id and extension number, with no validation,
 * so any field may be null.
 */
package cn.com.talrolor.bo;

public class MonthValidSignBO {
    private Long id;
    private String sign;
    private String channelId;
    private String extendNum;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getExtendNum() {
        return extendNum;
    }

    public void setExtendNum(String extendNum) {
        this.extendNum = extendNum;
    }

    /**
     * Prints id unquoted and the three text fields quoted, so an empty string shows as '' and
     * stays distinct from null.
     */
    @Override
    public String toString() {
        return "MonthValidSignBO{" +
                "id=" + id +
                ", sign='" + sign + '\'' +
                ", channelId='" + channelId + '\'' +
                ", extendNum='" + extendNum + '\'' +
                '}';
    }
}
