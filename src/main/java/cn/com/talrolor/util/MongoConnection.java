/*
 * Holds one process-wide MongoClient, created lazily on the first getDB call from settings in
 * SystemMessage, and hands out the database named by dbName. init builds the pool options, then
 * connects with SCRAM-SHA-1 credentials checked against the admin database when both a username
 * and a password are set. Otherwise it connects without credentials.
 */
package cn.com.talrolor.util;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

/**
 * 类说明：
 * MONGO客户端连接
 */
public class MongoConnection {
	private static MongoClient mongo = null;
	/**
	 * Read once at class load; every getDB call returns this same database.
	 */
	private static final String dbName = SystemMessage.getString("dbName");

	private MongoConnection() {
	}



	public static DB getDB() {
		// The null check is the only guard: the client is made on the first call and reused
		// afterwards.
		if(mongo==null) {
			init();
		}
		return mongo.getDB(dbName);
	}

	private static void init() {
		//从配置文件里获取mongdb_host
		String host = SystemMessage.getString("mongdb_host");
		//从配置文件里获取mongdb_port
		int port = new Integer(SystemMessage.getString("mongdb_port"));
		// Username and password default to empty strings, and an empty value selects the
		// unauthenticated branch below.
		String mongdb_username = SystemMessage.getString("mongdb_username","");
		String mongdb_password = SystemMessage.getString("mongdb_password","");;
		// Pool size defaults to at most 1000 and at least 100 connections per host.
		Integer mongdb_maxTotal = Integer.valueOf(SystemMessage.getString("mongdb_maxTotal", "1000"));
		Integer mongdb_minTotal = Integer.valueOf(SystemMessage.getString("mongdb_minTotal", "100"));





		try {
			//构造连接池参数类，具体查看mongoDB java API
			MongoClientOptions.Builder build = new MongoClientOptions.Builder();
			// Waits up to 30000 ms for a free pooled connection; with the multiplier of 5, up to
			// five times connectionsPerHost threads may queue, 5000 with the defaults.
			build.maxWaitTime(30000);
			build.connectionsPerHost(mongdb_maxTotal);
			build.minConnectionsPerHost(mongdb_minTotal);
			build.threadsAllowedToBlockForConnectionMultiplier(5);
			build.socketKeepAlive(false);
			//建立mongoDB地址
			ServerAddress serverAddress = new ServerAddress(host, port);
			if((mongdb_username !=null && mongdb_password !=null) && ("".equals(mongdb_username) == false && "".equals(mongdb_password)  == false)){
				//建立mongoDB秘钥
				List<ServerAddress> seeds = new ArrayList<ServerAddress>();
				seeds.add(serverAddress);
				MongoCredential credentials  = MongoCredential.createScramSha1Credential(mongdb_username, "admin", mongdb_password.toCharArray());
				List<MongoCredential> credentialsList = new ArrayList<MongoCredential>();
				credentialsList.add(credentials);
				//创建mongoDB客户端连接，检查用户名密码
				mongo = new MongoClient(seeds,credentialsList,build.build());
			}else{
				//创建mongoDB客户端连接，不检查用户名密码
				mongo = new MongoClient(serverAddress,build.build());
			}
		} catch (Exception e) {
			// Failures are printed and rethrown with their cause; mongo stays null so a later call retries.
			e.printStackTrace();
			throw new IllegalStateException("Failed to create MongoClient for " + host + ":" + port, e);
		}
	}

}
