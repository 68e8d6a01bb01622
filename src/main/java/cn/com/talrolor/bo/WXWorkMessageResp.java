package cn.com.talrolor.bo;

/**
 * Reply of the WeCom message/send call (parsed by fastjson).
 */
public class WXWorkMessageResp {
    private Integer errcode;

    public Integer getErrcode() {
        return errcode;
    }

    public void setErrcode(Integer errcode) {
        this.errcode = errcode;
    }

}
