/*
 * Runs exposure parsing for remote templates in parallel. queryRemoteTemplateConfigs joins
 * kp_template_remote with the local template library and the channel template config. It keeps
 * audited, active rows that have a local template, a channel template variable and a channel id,
 * packing each into a JSONObject. sync hands every config whose factory is "chuanglan" to its own
 * ChuangLanTemplateExposureParser on a ten-thread pool, waits for all of them, then shuts the pool
 * down and logs the elapsed time. Each call creates a new pool.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.aim.ChuangLanTemplateExposureParser;
import cn.com.talrolor.util.DbUtil;
import cn.hutool.core.thread.ThreadFactoryBuilder;

import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 模板汇聚渲染同步
 *
 */
public class AimTemplateExposureSummarySync implements SyncInterface {

	private final Logger logger = LoggerFactory.getLogger(AimTemplateExposureSummarySync.class);

	private static final String AIM_FACTORY_CHUANG_LAN = "chuanglan";

	@Override
	public void sync() {
		try {
			long start = System.currentTimeMillis();
			logger.info("start sync aim template render summary data");
			// On a query failure or a null connection this list is empty, so no tasks are
			// submitted and allOf completes at once.
			List<JSONObject> templateConfigs = queryRemoteTemplateConfigs();
			ThreadFactory threadFactory = new ThreadFactoryBuilder().setNamePrefix("aim-exposure-summary-").build();
			// Ten core and ten maximum threads with an unbounded queue, so tasks beyond ten wait
			// in the queue; CallerRunsPolicy applies only when the pool rejects a task.
			ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(10, 10, 0L, TimeUnit.SECONDS,
					new LinkedBlockingQueue<>(),threadFactory,new ThreadPoolExecutor.CallerRunsPolicy());
			List<CompletableFuture<?>> futures = new LinkedList<>();
			for (JSONObject jsonObject : templateConfigs){
				String factory = jsonObject.getString("factory");
				// Configs from any other factory are skipped without a log entry.
				if (AIM_FACTORY_CHUANG_LAN.equals(factory)){
					// A new parser per task means tasks share no parser instance; each lambda
					// captures that iteration's jsonObject.
					futures.add(CompletableFuture.runAsync(() -> new ChuangLanTemplateExposureParser().parser(jsonObject), poolExecutor));
				}
			}
			try {
				// If any parser throws, join throws a CompletionException; the finally still shuts
				// the pool down, and the outer catch logs the error.
				CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
			} finally {
				// The pool's threads are not daemons, so it is shut down on every path.
				poolExecutor.shutdown();
			}
			//等待线程池执行结束
			while (!poolExecutor.isTerminated()) {
				try {
					TimeUnit.SECONDS.sleep(1L);
				} catch (InterruptedException e) {
					logger.error("sync aim template render summary data error:" + e.getMessage(),e);
				}
			}
			logger.info("end sync aim template render summary data,const" + (System.currentTimeMillis()-start) + "ms");
		} catch (Exception e) {
			logger.error("sync aim template render summary data error:" + e.getMessage(), e);
		}
	}

	/**
	 * 查询已审核且存在于 aim_template_local 模板库中的远程模板，
	 * 只保留通道模板映射关系和通道id不为空的记录
	 * @return
	 */
	private List<JSONObject> queryRemoteTemplateConfigs(){
		Connection connection = null;
		PreparedStatement ps = null;
		// Testing tl.id IS NOT NULL makes the first LEFT JOIN act as an inner join. The channel
		// config join stays optional: a missing match gives a null channelTemplatevar, which is
		// filtered below.
		String sql = "SELECT rm.factory,rm.local_id, rm.remote_id,ch.channelTemplatevar,rm.channel_id FROM kp_template_remote rm " +
				"LEFT JOIN aim_template_local tl ON rm.local_id = tl.id " +
				"left join aim_http_channel_template_config ch on rm.channel_id = ch.channelid " +
				"WHERE rm.state = 0 AND rm.audit = 1 AND tl.id IS NOT NULL";
		try {
			connection = DbUtil.getConnection();
			if (connection == null) {
				logger.error("queryRemoteTemplateConfigs error: connection is null");
				return Collections.emptyList();
			}
			ps = connection.prepareStatement(sql);
			ResultSet resultSet = ps.executeQuery();
			List<JSONObject> list = new LinkedList<>();
			while (resultSet.next()) {
				JSONObject jsonObject = new JSONObject();
				String factory = resultSet.getString("factory");
				String localId = resultSet.getString("local_id");
				String remoteId = resultSet.getString("remote_id");
				String channelTemplateVar = resultSet.getString("channelTemplatevar");
				String channelId = resultSet.getString("channel_id");
				// Drops rows with a blank channel template variable or channel id, including rows
				// that have no matching channel config.
				if (StringUtils.isBlank(channelTemplateVar) || StringUtils.isBlank(channelId)) {
					continue;
				}

				jsonObject.put("factory", factory);
				jsonObject.put("localId", localId);
				jsonObject.put("remoteId", remoteId);
				jsonObject.put("channelTemplateVar", channelTemplateVar);
				jsonObject.put("channelId", channelId);
				list.add(jsonObject);
			}
			return list;
		} catch (Exception e) {
			logger.error("queryRemoteTemplateConfigs error:" + e.getMessage(), e);
		}finally {
			DbUtil.closeDbConnection(connection,ps);
		}
		// Reached only after an exception, because the try block returns on success.
		return Collections.emptyList();
	}
}
