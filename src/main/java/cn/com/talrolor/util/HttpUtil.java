/*
 * Sends HTTP GET and POST requests through one shared Commons HttpClient that is backed by a
 * multi-threaded connection manager set up in the static block. The form-post methods are instance
 * methods reached through getInstance; they add each map entry as a request parameter plus
 * optional headers. The JSON post and GET methods are static. Every method releases its connection
 * in finally. On an I/O failure the form posts, the JSON posts and GET return null.
 */
package cn.com.talrolor.util;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpUtil {
    private static final Logger logger = LoggerFactory.getLogger(HttpUtil.class);
    /**
     * One client and connection pool is shared by every call in this class, across all threads.
     */
    private static HttpClient httpclient = null;
    private static HttpUtil api = null;
    static {
        MultiThreadedHttpConnectionManager multiThreadedHttpConnectionManager = new MultiThreadedHttpConnectionManager();
        HttpConnectionManagerParams connectionManagerParams = multiThreadedHttpConnectionManager.getParams();
        // The pool allows 500 connections per host and 500 in total, with a 120 s connect timeout
        // and a 30 s read timeout.
        connectionManagerParams.setDefaultMaxConnectionsPerHost(500);
        connectionManagerParams.setMaxTotalConnections(500);
        connectionManagerParams.setConnectionTimeout(120 * 1000);
        connectionManagerParams.setSoTimeout(30 * 1000);
        httpclient = new HttpClient(multiThreadedHttpConnectionManager);
    }
    /**
     * A lazily created single instance. It holds no state of its own, since the client is static.
     */
    public synchronized static HttpUtil getInstance() {
        if (api == null) {
            api = new HttpUtil();
        }
        return api;
    }

    /**
     * A null or empty URL returns null without sending a request. A null map posts no parameters.
     * Any exception is logged and leaves the response null.
     */
    public String getHttpData(String url, Map<String, String> map) {
        long begin = System.currentTimeMillis();
        String key = null;
        String value = null;
        String response = null;
        if (url != null && !"".equals(url)) {
            PostMethod post = new PostMethod(url);
            try {
                post.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "utf-8");
                if (map != null) {
                    for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); ) {
                        key = it.next();
                        value = map.get(key);
                        post.addParameter(key, value);
                    }
                }
                // The returned status code is not checked, so the body of an error response is
                // returned like any other.
                httpclient.executeMethod(post);
                response = post.getResponseBodyAsString();
                long end = System.currentTimeMillis();
                if (logger.isDebugEnabled()) {
                    logger.debug(map + " response string:" + response + "(" + (end - begin) + "ms)");
                }
            } catch (Exception e) {
                logger.error(map + "_" + e.getMessage(), e);
            } finally {
                // Releasing the connection returns it to the shared pool. Without this,
                // connections would stay taken and later calls would wait for a free one.
                post.releaseConnection();
            }
        } else {
            return null;
        }
        return response;
    }

    /**
     * Works like the two-argument form. Headers are set first, and setRequestHeader replaces any
     * earlier header with the same name.
     */
    public String getHttpData(String url, Map<String, String> map, Map<String, String> head) {
        long begin = System.currentTimeMillis();
        String key = null;
        String value = null;
        String response = null;
        if (url != null && !"".equals(url)) {
            PostMethod post = new PostMethod(url);
            try {
                post.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "utf-8");
                if (head != null){
                    for (Map.Entry<String, String> map1 : head.entrySet()) {
                        post.setRequestHeader(map1.getKey(), map1.getValue());
                    }
                }
                if (map != null) {
                    for (Iterator<String> it = map.keySet().iterator(); it.hasNext(); ) {
                        key = it.next();
                        value = map.get(key);
                        post.addParameter(key, value);
                    }
                }
                httpclient.executeMethod(post);
                response = post.getResponseBodyAsString();
                long end = System.currentTimeMillis();
                if (logger.isDebugEnabled()) {
                    logger.debug(map + " response string:" + response + "(" + (end - begin) + "ms)");
                }
            } catch (Exception e) {
                logger.error(map + "_" + e.getMessage(), e);
            } finally {
                post.releaseConnection();
            }
        } else {
            return null;
        }
        return response;
    }


    public static String postHttpJsonData(String postUrl, String requestStr, String charsetType) {
        // The charset is set on the shared client's parameters, where it stays for later requests.
        httpclient.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, charsetType);
        PostMethod postMethod = new PostMethod(postUrl);
        String result = "";
        try {
            // The request body is always encoded as UTF-8. charsetType is used only to decode the
            // response.
            RequestEntity entity = new StringRequestEntity(requestStr, "application/json", "UTF-8");
            postMethod.setRequestEntity(entity);
            postMethod.setRequestHeader("Content-Type", "application/json;charset=UTF-8");
            httpclient.executeMethod(postMethod);
            result = new String(postMethod.getResponseBody(), charsetType);
        } catch (IOException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            // An I/O failure returns null. On success, the decoded body is returned.
            return null;
        } finally {
            postMethod.releaseConnection();
        }
        return result;
    }

    public static String postHttpJsonData(String postUrl, String requestStr, String charsetType,Map<String,String> head) {
        httpclient.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, charsetType);
        PostMethod postMethod = new PostMethod(postUrl);
        String result = "";
        try {
            RequestEntity entity = new StringRequestEntity(requestStr, "application/json", "UTF-8");
            postMethod.setRequestEntity(entity);
            postMethod.setRequestHeader("Content-Type", "application/json;charset=UTF-8");
            // Custom headers are applied after Content-Type, so a head entry with that name
            // replaces the JSON content type.
            if (head != null){
                for (Map.Entry<String, String> map : head.entrySet()) {
                    postMethod.setRequestHeader(map.getKey(),map.getValue());
                }
            }
            httpclient.executeMethod(postMethod);
            result = new String(postMethod.getResponseBody(), charsetType);
            // Waits 500 ms after every successful call, before the connection is released. If
            // interrupted, the body already read is still returned.
            Thread.sleep(500);
        } catch (IOException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            return null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            postMethod.releaseConnection();
        }
        return result;
    }

    /**
     * Fetches the URL and decodes the body as UTF-8. It returns null on an I/O error, and a blank
     * body comes back as "".
     */
    public static String getHttpData(String getUrl) {
        httpclient.getParams().setParameter(HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");
        GetMethod getMethod = new GetMethod(getUrl);
        String result = "";
        try {
            httpclient.executeMethod(getMethod);
            result = new String(getMethod.getResponseBody(), "UTF-8");
            Thread.sleep(500);
        } catch (IOException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
            return null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so callers can still see the interruption. The body
            // already read is returned.
            Thread.currentThread().interrupt();
        } finally {
            getMethod.releaseConnection();
        }
        return result;
    }
}
