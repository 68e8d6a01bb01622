/*
 * Appends text lines to files in one directory and starts a new file whenever the formatted
 * current time changes. With the default pattern yyyyMMddHHmm, each minute gets its own file named
 * prefix + time stamp + suffix. Every public writeRecord call is synchronized and runs init, which
 * keeps or rotates the open writer, then process, which appends one line and flushes it. The
 * fields file, writer and datePostfix describe the currently open file and change only inside
 * those synchronized calls.
 */
package cn.com.talrolor.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.Logger;

/**
 * 文件写入类
 *
 */
public class FileIntervalWriter {

    protected static final Logger log = Logger.getLogger(FileIntervalWriter.class);

    private String destDir = null;

    /**
     * The pattern sets how often files rotate: a new file starts whenever its formatted text
     * differs from datePostfix.
     */
    private FastDateFormat DATE_FORMAT = null;

    private BufferedWriter writer;
    private String datePostfix;
    private java.io.File file = null;
    private String prefix = "";
    private String suffix = "";

    /**
     * Defaults to the fail_file folder in the user's home, created here, with files named "tmp_" +
     * stamp + ".txt".
     */
    public FileIntervalWriter() {
        DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmm");
        destDir = System.getProperty("user.home") + java.io.File.separator + "fail_file";
        java.io.File path = new java.io.File(destDir);
        if (!path.exists()) {
            path.mkdirs();
        }
        this.prefix = "tmp_";
        this.suffix = ".txt";
    }


    /**
     * The directory is not created here; init creates the parent directory when the first file is
     * opened.
     */
    public FileIntervalWriter(String dir, String prefix, String suffix, String format) {
        DATE_FORMAT = FastDateFormat.getInstance(format);
        destDir = dir;
        this.prefix = prefix;
        this.suffix = suffix;
    }

    /**
     * The suffix becomes "_" + local host name. If the lookup fails, the suffix keeps its initial
     * "".
     */
    public FileIntervalWriter(String dir, String prefix) {
        DATE_FORMAT = FastDateFormat.getInstance("yyyyMMddHHmm");
        destDir = dir;
        this.prefix = prefix;
        try {
            InetAddress addr = InetAddress.getLocalHost();
            this.suffix = "_" + addr.getHostName();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    public synchronized void writeRecord(String s) {
        init();
        process(s);
    }

    public synchronized void writeRecord(Map<String, String> map) {
        init();
        process(map);
    }


    private void init() {
        Date date = new Date();
        String datefix = DATE_FORMAT.format(date);
        // This branch reuses the open writer while the stamp is unchanged. It reopens only if the
        // current file has disappeared from disk.
        if (file != null && datePostfix != null && writer != null && datefix.equals(datePostfix)) {
            String filename = destDir + File.separator + prefix + datePostfix + suffix;
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // If the file was deleted within the same period, a file with the same name is
            // recreated and appended to.
            if (!file.exists()) {
                close();
                try {
                    file = new File(filename);
                    writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
                    log.debug("New File " + filename);
                } catch (IOException e) {
                    log.error("New File Error : " + filename);
                    e.printStackTrace();
                    return;
                }
            }
        } else {
            // This branch covers the first call, a failed earlier open (writer is null) and a new
            // time stamp: the old writer is closed before the new file is opened.
            close();
            datePostfix = datefix;
            String filename = destDir + File.separator + prefix + datefix + suffix;
            log.debug("New Next File : " + filename);
            file = new File(filename);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // Append mode lets a restart within the same period continue the existing file
                // instead of truncating it.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8"));
            } catch (IOException e) {
                log.error("New File Error : " + filename);
                e.printStackTrace();
                // Nulling the writer makes the next call take this branch again and retry the
                // open, while the exception tells the current caller that the open failed.
                writer = null;
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * Writes one line of tab-separated KEY=value pairs, with keys upper-cased and null values
     * written as empty text, in the map's iteration order. For example, {a=1, b=null} becomes
     * "A=1\tB=\n". A null map writes nothing.
     */
    private void process(Map<String, String> map) {
        StringBuffer buffer = new StringBuffer();
        if (map != null) {
            Iterator it = map.keySet().iterator();
            int n = 0;
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = map.get(key);
                value = value == null ? "" : value;
                if (n > 0) {
                    buffer.append("\t");
                }
                buffer.append(key.toUpperCase()).append("=").append(value);
                n++;
            }
            buffer.append("\n");
            try {
                writer.write(buffer.toString());
                writer.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }


    /**
     * A null string writes nothing. Otherwise the text plus a newline is written and flushed at
     * once, so each record is on disk before the call returns.
     */
    private void process(String s) {
        StringBuffer buffer = new StringBuffer();
        if (s != null) {
            buffer.append(s);
            buffer.append("\n");
            try {
                writer.write(buffer.toString());
                writer.flush();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Close failures are only logged, so rotation still goes on to open the next file.
     */
    private void close() {
        try {
            if (writer != null) {
                writer.close();
            }
            log.debug("writer is closed.");
        } catch (Exception e) {
            log.warn("Failed to closed writer", e);
        }
    }

    public String getDestDir() {
        return destDir;
    }

    /**
     * Besides storing the path, this creates the directory. The new directory is used the next
     * time init builds a file name, which happens at rotation or when the current file is missing.
     */
    public void setDestDir(String destDir) {
        this.destDir = destDir;
        java.io.File path = new java.io.File(destDir);
        if (!path.exists()) {
            path.mkdirs();
        }
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
