/*
 * Holds the parsed reply fields; isSuccess folds them into one test, and toString prints all four
 * for logging.
 */
package cn.com.talrolor.bo;

/**
 * Reply of the WeCom webhook upload_media call (parsed by fastjson).
 */
public class WeComUploadResponse {
    private Integer errcode;
    private String errmsg;
    private String type;
    private String media_id;

    public Integer getErrcode() {
        return errcode;
    }

    public void setErrcode(Integer errcode) {
        this.errcode = errcode;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMedia_id() {
        return media_id;
    }

    public void setMedia_id(String media_id) {
        this.media_id = media_id;
    }

    /** True when WeCom answered errcode 0 with a media id. */
    public boolean isSuccess() {
        // errcode is checked for null first, so the comparison never unboxes null; for example
        // errcode 0 with media_id "" gives false, as does errcode 1 with any id.
        return errcode != null && errcode == 0 && media_id != null && !media_id.isEmpty();
    }

    @Override
    public String toString() {
        // Null fields print as the text null, so an absent key still shows up in the log line.
        return "WeComUploadResponse{errcode=" + errcode + ", errmsg=" + errmsg + ", type=" + type
                + ", media_id=" + media_id + "}";
    }
}
