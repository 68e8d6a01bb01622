/*
 * Field and accessor names follow the JSON keys, access_token included, so fastjson can bind them;
 * a key missing from the reply leaves its field null.
 */
package cn.com.talrolor.bo;

/**
 * Reply of the WeCom gettoken call (parsed by fastjson).
 */
public class WXWorkToken {
    private Integer errcode;
    private String access_token;

    public Integer getErrcode() {
        return errcode;
    }

    public void setErrcode(Integer errcode) {
        this.errcode = errcode;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

}
