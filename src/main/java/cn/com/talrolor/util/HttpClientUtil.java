/*
 * Sends one local file as a multipart/form-data POST using commons-httpclient 3. It returns the
 * reply text, or null after logging when anything fails, and never throws. Each call builds its
 * own HttpClient and always releases the connection at the end. The nested Utf8NameFilePart
 * rewrites the part header so that non-ASCII file names arrive as UTF-8 bytes.
 */
package cn.com.talrolor.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.util.EncodingUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientUtil {
    private static final Logger logger = LoggerFactory.getLogger(HttpClientUtil.class);

    /**
     * Uploads the file as multipart/form-data (part "media") to a WeCom upload_media URL.
     * Returns the reply body, or null when the file is missing, the status is not 200 or the
     * request fails.
     */
    public static String postWeComFile(String uploadUrl, String filePath) {
        File file = new File(filePath);
        // Checking up front turns a missing file or a folder into a logged null, before any
        // connection is made.
        if (!file.isFile()) {
            logger.error("upload file not found: " + filePath);
            return null;
        }
        // Created outside the try so the finally block can always release it.
        PostMethod post = new PostMethod(uploadUrl);
        try {
            HttpClient client = new HttpClient();
            // 30 s to connect and 60 s of read inactivity; HttpClient 3 otherwise waits without
            // limit.
            client.getHttpConnectionManager().getParams().setConnectionTimeout(30 * 1000);
            client.getHttpConnectionManager().getParams().setSoTimeout(60 * 1000);
            FilePart part = new Utf8NameFilePart("media", file);
            post.setRequestEntity(new MultipartRequestEntity(new Part[] { part }, post.getParams()));
            int status = client.executeMethod(post);
            // The body is read before the status check so that a non-200 reply can be logged with
            // its text; it is decoded as UTF-8 whatever charset the reply declares.
            String body = new String(post.getResponseBody(), StandardCharsets.UTF_8);
            if (status != HttpStatus.SC_OK) {
                logger.error("upload to " + uploadUrl + " answered " + status + ": " + body);
                return null;
            }
            return body;
        } catch (Exception e) {
            logger.error("upload of " + filePath + " to " + uploadUrl + " failed", e);
            return null;
        } finally {
            // Runs on every return path, including the early returns inside the try.
            post.releaseConnection();
        }
    }

    /** A file part whose file name goes out as UTF-8 (FilePart writes it as ASCII). */
    private static class Utf8NameFilePart extends FilePart {
        Utf8NameFilePart(String name, File file) throws FileNotFoundException {
            super(name, file.getName(), file);
        }

        /**
         * Writes the same header layout as FilePart, for example Content-Disposition: form-data;
         * name="media"; filename="报表.xlsx". Only the file name takes UTF-8 bytes, three per such
         * character, instead of ASCII, where they would become '?'.
         */
        @Override
        protected void sendDispositionHeader(OutputStream out) throws IOException {
            out.write(CONTENT_DISPOSITION_BYTES);
            out.write(QUOTE_BYTES);
            out.write(EncodingUtil.getAsciiBytes(getName()));
            out.write(QUOTE_BYTES);
            out.write(EncodingUtil.getAsciiBytes("; filename="));
            out.write(QUOTE_BYTES);
            out.write(getSource().getFileName().getBytes(StandardCharsets.UTF_8));
            out.write(QUOTE_BYTES);
        }
    }
}
