/*
 * Plain holder of six nullable fields with getters and setters only; unlike the other holders it
 * does not implement Serializable, so Java serialization of it throws NotSerializableException.
 */
package cn.com.talrolor.bo;

import java.math.BigDecimal;

/**
 * 未知状态告警各渠道，服务商参数
 */
public class UnknownAlarmChannelAndSpBO {
    private Integer id;
    private Long channelId;
    /**
     * spId holds one Long id while spIds holds a String; nothing here parses spIds or keeps it
     * consistent with spId.
     */
    private Long spId;
    private Long unknownCount;
    /**
     * BigDecimal keeps the rate's decimal digits exact, unlike float or double.
     */
    private BigDecimal unknownRate;
    private String spIds;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Long getChannelId() {
        return channelId;
    }

    public void setChannelId(Long channelId) {
        this.channelId = channelId;
    }

    public Long getSpId() {
        return spId;
    }

    public void setSpId(Long spId) {
        this.spId = spId;
    }

    public Long getUnknownCount() {
        return unknownCount;
    }

    public void setUnknownCount(Long unknownCount) {
        this.unknownCount = unknownCount;
    }

    public BigDecimal getUnknownRate() {
        return unknownRate;
    }

    public void setUnknownRate(BigDecimal unknownRate) {
        this.unknownRate = unknownRate;
    }

    public String getSpIds() {
        return spIds;
    }

    public void setSpIds(String spIds) {
        this.spIds = spIds;
    }
}
