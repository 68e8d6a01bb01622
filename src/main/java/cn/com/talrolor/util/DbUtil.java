/*
 * Wraps a Proxool connection pool. configure() loads pool definitions from ProxoolConf.xml, after
 * which getConnection hands out pooled connections by alias and shutdownDB stops the pools.
 * configure() must run first. Failures are printed or logged rather than thrown, and callers see
 * them as null connections.
 */
package cn.com.talrolor.util;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.logicalcobwebs.proxool.ProxoolException;
import org.logicalcobwebs.proxool.ProxoolFacade;
import org.logicalcobwebs.proxool.configuration.JAXPConfigurator;

public class DbUtil {
    private static Logger log = Logger.getLogger(DbUtil.class);


    public static void configure(){
        try{
            // The XML is looked up in the directory that getResource("") resolves to on the class
            // loader.
            String appDir=DbUtil.class.getClassLoader().getResource("").getPath();
            log.info("proxool.dbpool appDir:"+appDir);
            String path =appDir + File.separator +"ProxoolConf.xml";
            JAXPConfigurator.configure(path, false);
            log.info("proxool.dbpool init succ!");
        }catch(ProxoolException e){
            e.printStackTrace();
        }
    }

    /**
     * Uses the default alias proxool.db_appuser and returns null on any failure, so callers must
     * check the result before use.
     */
    public static Connection getConnection(){
        Connection conn=null;
        try{

            Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
            conn=DriverManager.getConnection("proxool.db_appuser");
            return conn;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A blank db falls back to db_appuser; otherwise the alias is "proxool." plus db, e.g. "x"
     * gives "proxool.x".
     */
    public static Connection getConnection(String db){
        Connection conn=null;
        try{

            String dbName = getDbName(db);

            Class.forName("org.logicalcobwebs.proxool.ProxoolDriver");
            conn=DriverManager.getConnection("proxool."+dbName);
            return conn;
        }catch(Exception e){
            e.printStackTrace();
            return null;
        }
    }

    public static String getDbName(String db){
        if(StringUtils.isBlank(db)){
            db = "db_appuser";
        }

        return db;
    }

    public static void shutdownDB(){
        // Passes 20 as the shutdown delay argument.
        ProxoolFacade.shutdown(20);
    }

    /**
     * Closes the statement first, then the connection, each in its own try so that a failed
     * statement close still closes the connection; null arguments are skipped.
     */
    public static void closeDbConnection(Connection connection, PreparedStatement preparedStatement) {
        try {
            if (preparedStatement != null) {
                preparedStatement.close();
            }
        } catch (Exception e) {
            log.error("closeDbConnection error:" + e.getMessage(), e);
        }

        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception e) {
            log.error("closeDbConnection error:" + e.getMessage(), e);
        }
    }


}
