/*
 * Supplies BaseSyncImpl with the final, tmp and done paths under
 * <sync_file_path>/channelSendBlackLimit/ and with the list returned by ChannelSendBlackLimitDAO.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.ChannelSendBlackLimitDAO;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class ChannelSendBlackLimitSync extends BaseSyncImpl{
    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "channelSendBlackLimit" + File.separator;
    private final String channelSendBlackLimitFile = BasePath + "channelSendBlackLimit";

    private final String channelSendBlackLimitTmp = BasePath + "channelSendBlackLimit.tmp";
    private final String channelSendBlackLimitDone = BasePath + "channelSendBlackLimit.done";

    @Override
    protected SyncParams init() {
        return new SyncParams(channelSendBlackLimitFile, channelSendBlackLimitTmp, channelSendBlackLimitDone, "ChannelSendBlackLimitSync");
    }

    @Override
    protected List<JSONObject> queryDate() {

        // A new DAO is built on every call, and the list it returns is passed on unchanged, null
        // included.
        ChannelSendBlackLimitDAO channelSendBlackLimitDAO = new ChannelSendBlackLimitDAO();
        return channelSendBlackLimitDAO.getChannelSendBlackLimitList();

    }


    /**
     * Delegates straight to the base implementation, so lines are written exactly as BaseSyncImpl
     * writes them.
     */
    @Override
    protected void writeLine(BufferedWriter writer, List<JSONObject> list) throws IOException {
        super.writeLine(writer, list);
    }
}
