package cn.com.talrolor.synchronize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description:
 * 子端口二维表上报（流量分配）
 * The twin of SubExtendedChannelReportingSync over the upload_file_info rows of otype 3, under its
 * own lock key; the rows are read and sent as in SubExtendedChannelReportingSync2.
 */
public class SubExtendedChannelReportingSync3 implements SyncInterface {

    private static final Logger LOG = LoggerFactory.getLogger(SubExtendedChannelReportingSync3.class);
    private final static int OTYPE = 3;

    @Override
    public void sync() {
        SubExtendedChannelReportingSync2.report("SubExtendedChannelReportingSync3", OTYPE, LOG);
    }
}
