/*
 * Checks that spinfo writes sp_file from sms_sp_info, listing the active sp 101 and leaving out sp
 * 102 with status 0. The file is deleted first so the read sees only this run's output.
 */
package cn.com.talrolor.main;

import cn.com.talrolor.JobTest;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertTrue;

public class SpInfoTaskTest extends JobTest {

    @Test
    public void spinfoWritesTheSpFiles() throws Exception {
        clear("sms_api_setting", "sms_sp_info", "sms_api_socket_sp");
        sql("insert into sms_sp_info(id, sp_name, status) values (101, 'sp-a', 1), (102, 'sp-off', 0)");
        File spFile = syncFile("sp/sp_file");
        spFile.delete();
        main("spinfo");
        String text = read(spFile);
        assertTrue(text, text.contains("spId=101\tspName=sp-a\t") && !text.contains("spId=102"));
    }
}
