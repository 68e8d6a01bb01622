/*
 * Supplies the aim_account export settings to BaseSyncImpl: the main, .tmp and .done file paths
 * under sync_file_path and the name "AimAccountSync", with the rows coming from
 * AimAccountDAO.getAimAccountList. How those rows are turned into files is decided by the base
 * class.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.AimAccountDAO;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.List;

public class AimAccountSync extends BaseSyncImpl {


    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator + "aim_account" + File.separator;

    private final String aimAccountFile = BasePath + "aim_account";

    private final String aimAccountTmp = BasePath + "aim_account.tmp";

    private final String aimAccountDone = BasePath + "aim_account.done";

    @Override
    protected BaseSyncImpl.SyncParams init() {
        return new BaseSyncImpl.SyncParams(aimAccountFile, aimAccountTmp, aimAccountDone,"AimAccountSync");
    }


    @Override
    protected List<JSONObject> queryDate() {
        // A new DAO is created on every query call.
        AimAccountDAO aimAccountDAO = new AimAccountDAO();
        return aimAccountDAO.getAimAccountList();
    }

    @Override
    protected void writeLine(BufferedWriter writer, List<JSONObject> list) throws IOException {
        // Keeps the base class line format unchanged.
        super.writeLine(writer, list);
    }

}
