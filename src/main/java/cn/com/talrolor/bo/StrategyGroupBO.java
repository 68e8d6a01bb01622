/*
 * Holds one strategy group: a channel and a suffix for each of unicom, mobile and telecom, plus a
 * suffix type and a length. Every value, including id and length, is a String, and no setter
 * checks or converts its input. The three networks are kept as parallel field pairs, so adding one
 * means a new channel and suffix field, their accessors and a toString entry.
 */
package cn.com.talrolor.bo;

public class StrategyGroupBO {
    private String id;
    private String unicomChannel;
    private String mobileChannel;
    private String telecomChannel;
    private String unicomSuffix;
    private String mobileSuffix;
    private String telecomSuffix;
    /**
     * Kept apart from the three suffix values; nothing here ties the type to them or checks that
     * they match it.
     */
    private String suffixType;
    /**
     * Stored as text and never parsed here, so a non-numeric length is accepted.
     */
    private String length;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUnicomChannel() {
        return unicomChannel;
    }

    public void setUnicomChannel(String unicomChannel) {
        this.unicomChannel = unicomChannel;
    }

    public String getMobileChannel() {
        return mobileChannel;
    }

    public void setMobileChannel(String mobileChannel) {
        this.mobileChannel = mobileChannel;
    }

    public String getTelecomChannel() {
        return telecomChannel;
    }

    public void setTelecomChannel(String telecomChannel) {
        this.telecomChannel = telecomChannel;
    }

    public String getUnicomSuffix() {
        return unicomSuffix;
    }

    public void setUnicomSuffix(String unicomSuffix) {
        this.unicomSuffix = unicomSuffix;
    }

    public String getMobileSuffix() {
        return mobileSuffix;
    }

    public void setMobileSuffix(String mobileSuffix) {
        this.mobileSuffix = mobileSuffix;
    }

    public String getTelecomSuffix() {
        return telecomSuffix;
    }

    public void setTelecomSuffix(String telecomSuffix) {
        this.telecomSuffix = telecomSuffix;
    }

    public String getSuffixType() {
        return suffixType;
    }

    public void setSuffixType(String suffixType) {
        this.suffixType = suffixType;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String length) {
        this.length = length;
    }

    /**
     * Quotes every value, so a null field prints as 'null', which looks the same as the text null.
     */
    @Override
    public String toString() {
        return "StrategyGroupBO{" +
                "id='" + id + '\'' +
                ", unicomChannel='" + unicomChannel + '\'' +
                ", mobileChannel='" + mobileChannel + '\'' +
                ", telecomChannel='" + telecomChannel + '\'' +
                ", unicomSuffix='" + unicomSuffix + '\'' +
                ", mobileSuffix='" + mobileSuffix + '\'' +
                ", telecomSuffix='" + telecomSuffix + '\'' +
                ", suffixType='" + suffixType + '\'' +
                ", length='" + length + '\'' +
                '}';
    }
}
