package cn.com.talrolor.bo;

import java.util.List;

/**
 * One page of black-list lines, with the id of its last row for the next page.
 */
public class BlackPhoneList {
    private List<String> blist;
    private long id;

    public List<String> getBlist() {
        return blist;
    }

    public void setBlist(List<String> blist) {
        this.blist = blist;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

}
