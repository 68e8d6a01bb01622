package cn.com.talrolor.bo;

import java.io.Serializable;

/**
 * Paging of a query. Serializable: it is a field of Serializable beans. No caller uses a member yet.
 */
public class Page implements Serializable {
    private static final long serialVersionUID = 1L;
}
