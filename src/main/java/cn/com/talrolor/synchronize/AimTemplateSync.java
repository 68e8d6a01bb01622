/*
 * Supplies the paths and rows for one template export run by BaseSyncImpl. init names the final,
 * .tmp and .done files under the aim_template directory and gives the label "AimTemplateSync".
 * queryDate returns the rows from AimAccountDAO.getAimTemplateList. Writing and copying the files
 * is left to BaseSyncImpl.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.dao.AimAccountDAO;
import cn.com.talrolor.util.SystemMessage;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.List;

/**
 * @ClassName AimTemplateSync 同步模板到文件
 **/
public class AimTemplateSync extends BaseSyncImpl{

    private final String BasePath = SystemMessage.getString("sync_file_path") + File.separator +"aim_template"+File.separator;
    private final String aimTemplateFile =BasePath+"aim_template";
    private final String aimTemplateTmp =BasePath+"aim_template.tmp";
    private final String aimTemplateDone = BasePath+"aim_template.done";

    @Override
    protected SyncParams init() {
        return new SyncParams(aimTemplateFile,aimTemplateTmp,aimTemplateDone,"AimTemplateSync");
    }

    @Override
    protected List<JSONObject> queryDate() {
        AimAccountDAO aimAccountDAO = new AimAccountDAO();
        return aimAccountDAO.getAimTemplateList();
    }
}
