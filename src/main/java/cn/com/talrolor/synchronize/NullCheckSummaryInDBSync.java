/*
 * Aggregates one day's null-number check counters, kept in Redis hashes, into rows in two database
 * tables: one row per sp id, and one row per sp id and supplier pair. sync works out the target
 * day from the configured offset and starts one asynchronous sp summary for each source. It also
 * starts a supplier summary for every source except type 3, plus an sp summary for the "black"
 * source with type 2, then waits for all of them. Each summary task reads its hashes with hgetAll,
 * merges the counts by field name into a local map, and inserts one row per entry. Only after
 * every insert succeeds does it delete the hashes it read. The tasks share no mutable state, and
 * each catches and logs its own errors, so one failing source does not stop the others.
 */
package cn.com.talrolor.synchronize;

import cn.com.talrolor.bo.NullCheckSpSummaryBO;
import cn.com.talrolor.bo.NullCheckSupplierSummaryBO;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;
import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.util.StrUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 账号空号检查情况结果汇总任务，统计前一天的数据，将记录保存在数据库中。
 *
 */
public class NullCheckSummaryInDBSync implements SyncInterface {

    private final Logger logger = LoggerFactory.getLogger(NullCheckSummaryInDBSync.class);

    /**
     * The same yyyyMMdd string is used twice: as the suffix of every Redis key read and as the
     * monitorTime value stored in each row. Writers of the hashes must use this format for the
     * keys to match.
     */
    private static final DateTimeFormatter DEFAULT_SUMMARY_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Read once when the object is built, with a default of 1. An offset of 1 summarizes the day
     * before the run day; an offset of 2 summarizes the day before that.
     */
    private final Integer summaryDay = SystemMessage.getInteger("null_check_summary_day", 1);

    @Override
    public void sync() {
        try {
            // LocalDate.now() uses the JVM's default time zone, so the day chosen depends on the
            // server's zone setting.
            LocalDate lastLocalDay = LocalDate.now().minusDays(summaryDay);
            // Despite its name, this holds whichever day summaryDay selects, not always yesterday.
            String yesterday = DEFAULT_SUMMARY_FORMATTER.format(lastLocalDay);

            logger.info("NullCheckSummaryInDBSync start, summary date:" + yesterday);
            long start = System.currentTimeMillis();

            // Collects every task so the single join below can wait for all of them.
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            // Maps source prefix to the summary_type value written in each row. HashMap iteration
            // order is unspecified, so tasks start in no fixed order, which is harmless because
            // they touch disjoint Redis keys.
            Map<String, Integer> summarySourceMap = new HashMap<>();
            //空号检查功能空库数据
            summarySourceMap.put("kong", 0);
            summarySourceMap.put("transfer", 1);    // 空号检查中转平台空库数据
            // 号码检测标准接口空库数据
            summarySourceMap.put("shihao", 3);

            // For the three sources here this starts five tasks: three sp summaries and two
            // supplier summaries. The black source is added after the loop with type 2 and gets
            // only an sp summary.
            for (Map.Entry<String, Integer> entry : summarySourceMap.entrySet()) {
                // Copied into effectively final locals so the lambdas below can capture them.
                int summaryType = entry.getValue();
                String summarySource = entry.getKey();

                logger.info("summary null check sp start, summary source:" + summarySource + ", summary type:" + summaryType);

                // sp维度统计数据获取存储
                futures.add(CompletableFuture.runAsync(() -> summarySp(yesterday, summarySource, summaryType)));
                if (summaryType != 3) {// 号码检测标准接口空库数据不做供应商维度统计
                    // 账号维度统计数据获取存储
                    futures.add(CompletableFuture.runAsync(() -> summarySupplier(yesterday, summarySource, summaryType)));
                }
            }
            //黑库统计
            futures.add(CompletableFuture.runAsync(()->summarySp( yesterday, "black",2)));


            // runAsync without an executor runs the tasks on the common ForkJoinPool. Both summary
            // methods catch Exception, so a failed source normally still completes its future, and
            // the end log below does not show whether any source failed.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();

            long duration = System.currentTimeMillis() - start;
            logger.info("NullCheckSummaryInDBSync end, cost:" + duration + "ms");
        } catch (Exception e) {
            logger.error("NullCheckSummaryInDBSync error", e);
        }
    }

    private void summarySp(String yesterday, String summarySource, int summaryType) {
        // Keys are the source prefix, a marker such as _succ_ and the yyyyMMdd date. For source
        // kong the success hash is kong_succ_ followed by the date. In each hash the field is the
        // sp id and the value is a count string.
        String nullCheckSpSuccessKey = summarySource + "_succ_" + yesterday;// sp下发成功率监控
        String nullCheckSpFallKey = summarySource + "_fail_" + yesterday;
        String nullCheckSpHitKey = summarySource + "_hit_" + yesterday;
        String nullCheckSpMissKey = summarySource + "_unhit_" + yesterday;

        try {
            // Merges the four hashes by sp id. An sp that appears in only one hash, for example
            // only in the fail hash, still gets a row, with 0 for the other counters.
            Map<String, NullCheckSpSummaryBO> spSummaryMap = new HashMap<>();

            // sp下发成功率监控 空号检查接口
            Map<String, String> spSuccessMap = JedisUtil.hgetAll(nullCheckSpSuccessKey);
            if (CollUtil.isNotEmpty(spSuccessMap)) {
                for (Map.Entry<String, String> entry : spSuccessMap.entrySet()) {
                    String spId = entry.getKey();
                    String count = entry.getValue();
                    // Blank counts become 0. A non-numeric count makes Long.parseLong throw, which
                    // jumps to the catch before any insert, so that source writes no rows and its
                    // hashes are not deleted.
                    if (StrUtil.isBlank(count)) {
                        count = "0";
                    }

                    NullCheckSpSummaryBO spSummary = spSummaryMap.get(spId);
                    if (spSummary == null) {
                        // The default object starts every counter at 0, so the additions below
                        // never read a null Long.
                        spSummary = defaultNullCheckSpSummaryObj(spId);
                    }

                    // Adds rather than sets, although each field appears once per hash. For
                    // example, a field with value "5" on a fresh object gives success 0 + 5 = 5.
                    spSummary.setSuccess(spSummary.getSuccess() + Long.parseLong(count));
                    // Putting the object back is needed only for a new sp id; for an existing one
                    // it replaces the entry with the same object.
                    spSummaryMap.put(spId, spSummary);
                }
            }

            // sp下发成功率监控 失败
            Map<String, String> spFailMap = JedisUtil.hgetAll(nullCheckSpFallKey);
            if (CollUtil.isNotEmpty(spFailMap)) {
                for (Map.Entry<String, String> entry : spFailMap.entrySet()) {
                    String spId = entry.getKey();
                    String count = entry.getValue();
                    if (StrUtil.isBlank(count)) {
                        count = "0";
                    }

                    NullCheckSpSummaryBO spSummary = spSummaryMap.get(spId);
                    if (spSummary == null) {
                        spSummary = defaultNullCheckSpSummaryObj(spId);
                    }

                    spSummary.setFail(spSummary.getFail() + Long.parseLong(count));
                    spSummaryMap.put(spId, spSummary);
                }
            }

            // sp空号检查命中数
            Map<String, String> spHitMap = JedisUtil.hgetAll(nullCheckSpHitKey);
            if (CollUtil.isNotEmpty(spHitMap)) {
                for (Map.Entry<String, String> entry : spHitMap.entrySet()) {
                    String spId = entry.getKey();
                    String count = entry.getValue();
                    if (StrUtil.isBlank(count)) {
                        count = "0";
                    }

                    NullCheckSpSummaryBO spSummary = spSummaryMap.get(spId);
                    if (spSummary == null) {
                        spSummary = defaultNullCheckSpSummaryObj(spId);
                    }

                    // Hit and miss counts come from the _hit_ and _unhit_ hashes and go to the
                    // hitNum and unHitNum columns.
                    spSummary.setHitNum(spSummary.getHitNum() + Long.parseLong(count));
                    spSummaryMap.put(spId, spSummary);
                }
            }

            // sp空号检查未命中数
            Map<String, String> spMissKey = JedisUtil.hgetAll(nullCheckSpMissKey);
            if (CollUtil.isNotEmpty(spMissKey)) {
                for (Map.Entry<String, String> entry : spMissKey.entrySet()) {
                    String spId = entry.getKey();
                    String count = entry.getValue();
                    if (StrUtil.isBlank(count)) {
                        count = "0";
                    }

                    NullCheckSpSummaryBO spSummary = spSummaryMap.get(spId);
                    if (spSummary == null) {
                        spSummary = defaultNullCheckSpSummaryObj(spId);
                    }

                    spSummary.setMissNum(spSummary.getMissNum() + Long.parseLong(count));
                    spSummaryMap.put(spId, spSummary);
                }
            }

            // Inserts run one row at a time, each on its own connection. A failed insert throws,
            // which stops the rest and skips the delete below, so the hashes are kept.
            spSummaryMap.forEach((key, value) -> {
                logger.info("null check sp summary map item,key:" + key + ",value:" + value);
                // Rows inserted before a failing row stay in the table, because each insert uses
                // its own connection and nothing rolls them back here.
                insertNullCheckSpSummary(key, value, yesterday, summaryType);
            });

            // 删除统计完成的记录
            JedisUtil.del(new String[]{nullCheckSpSuccessKey, nullCheckSpFallKey, nullCheckSpHitKey, nullCheckSpMissKey});
        } catch (Exception e) {
            // Swallowing the exception lets this task's future complete normally, so the other
            // sources' tasks and the join in sync are unaffected.
            logger.error("summary null check sp error:" + e.getMessage(), e);
        }
    }

    private void summarySupplier(String yesterday, String summarySource, int summaryType) {
        // Fields in these five hashes are composite keys of the form spId_supplier, and the whole
        // field is the merge key. The parts are split apart only when the default object is built.
        String supplierHitKey = summarySource + "_supp_hit_" + yesterday;// 供应商空号检查命中数
        String supplierMissKey = summarySource + "_supp_miss_" + yesterday;
        String remoteSuccessKey = summarySource + "_remote_succ_" + yesterday;
        String remoteFailKey = summarySource + "_remote_fail_" + yesterday;
        String cacheNumKey = summarySource + "_cache_" + yesterday;

        try {
            Map<String, NullCheckSupplierSummaryBO> supplierSummaryMap = new HashMap<>();

            // 供应商空号检查命中数
            Map<String, String> supplierHitMap = JedisUtil.hgetAll(supplierHitKey);
            if (CollectionUtil.isNotEmpty(supplierHitMap)) {
                supplierHitMap.forEach((key, value) -> {
                    // Fields that are blank or contain no underscore cannot be split into sp id
                    // and supplier, so they are logged and left out of the summary.
                    if (StrUtil.isBlank(key) || !key.contains("_")) {
                        logger.error("key:" + key + ",is blank or error,discard it");
                        // This return leaves only the lambda for the current entry; forEach goes
                        // on to the next field.
                        return;
                    } else {
                        NullCheckSupplierSummaryBO supplierSummary = supplierSummaryMap.get(key);
                        if (supplierSummary == null) {
                            supplierSummary = defaultNullCheckSupplierSummaryObj(key);
                        }

                        // Unlike the sp path, the value is parsed without a blank check. A blank
                        // or non-numeric value throws out of forEach into the catch, and no
                        // supplier rows are written for this source.
                        supplierSummary.setHitNum(supplierSummary.getHitNum() + Long.parseLong(value));
                        supplierSummaryMap.put(key, supplierSummary);
                    }
                });
            }

            // 供应商空号检查未命中数
            Map<String, String> supplierMissMap = JedisUtil.hgetAll(supplierMissKey);
            if (CollectionUtil.isNotEmpty(supplierMissMap)) {
                supplierMissMap.forEach((key, value) -> {
                    if (StrUtil.isBlank(key) || !key.contains("_")) {
                        logger.error("key:" + key + ",is blank or error,discard it");
                        return;
                    } else {
                        NullCheckSupplierSummaryBO supplierSummary = supplierSummaryMap.get(key);
                        if (supplierSummary == null) {
                            supplierSummary = defaultNullCheckSupplierSummaryObj(key);
                        }

                        supplierSummary.setMissNum(supplierSummary.getMissNum() + Long.parseLong(value));
                        supplierSummaryMap.put(key, supplierSummary);
                    }
                });
            }

            // 供应商请求成功数
            Map<String, String> remoteSuccessMap = JedisUtil.hgetAll(remoteSuccessKey);
            if (CollectionUtil.isNotEmpty(remoteSuccessMap)) {
                remoteSuccessMap.forEach((key, value) -> {
                    if (StrUtil.isBlank(key) || !key.contains("_")) {
                        logger.error("key:" + key + ",is blank or error,discard it");
                        return;
                    } else {
                        NullCheckSupplierSummaryBO supplierSummary = supplierSummaryMap.get(key);
                        if (supplierSummary == null) {
                            supplierSummary = defaultNullCheckSupplierSummaryObj(key);
                        }

                        // The _remote_succ_ and _remote_fail_ hashes feed the success and fail
                        // columns of the supplier table, not the _succ_ and _fail_ hashes used for
                        // sp rows.
                        supplierSummary.setSuccess(supplierSummary.getSuccess() + Long.parseLong(value));
                        supplierSummaryMap.put(key, supplierSummary);
                    }
                });
            }

            // 供应商请求失败数
            Map<String, String> remoteFailMap = JedisUtil.hgetAll(remoteFailKey);
            if (CollectionUtil.isNotEmpty(remoteFailMap)) {
                remoteFailMap.forEach((key, value) -> {
                    if (StrUtil.isBlank(key) || !key.contains("_")) {
                        logger.error("key:" + key + ",is blank or error,discard it");
                        return;
                    } else {
                        NullCheckSupplierSummaryBO supplierSummary = supplierSummaryMap.get(key);
                        if (supplierSummary == null) {
                            supplierSummary = defaultNullCheckSupplierSummaryObj(key);
                        }

                        supplierSummary.setFail(supplierSummary.getFail() + Long.parseLong(value));
                        supplierSummaryMap.put(key, supplierSummary);
                    }
                });
            }

            // 供应商缓存命中记录次数
            Map<String, String> cacheNumMap = JedisUtil.hgetAll(cacheNumKey);
            if (CollectionUtil.isNotEmpty(cacheNumMap)) {
                cacheNumMap.forEach((key, value) -> {
                    if (StrUtil.isBlank(key) || !key.contains("_")) {
                        logger.error("key:" + key + ",is blank or error,discard it");
                        return;
                    } else {
                        NullCheckSupplierSummaryBO supplierSummary = supplierSummaryMap.get(key);
                        if (supplierSummary == null) {
                            supplierSummary = defaultNullCheckSupplierSummaryObj(key);
                        }

                        // Cache counts exist only in the supplier summary; the sp table has no
                        // cacheNum column.
                        supplierSummary.setCacheNum(supplierSummary.getCacheNum() + Long.parseLong(value));
                        supplierSummaryMap.put(key, supplierSummary);
                    }
                });
            }

            // Insertion order follows HashMap iteration, so which rows are already written when
            // one insert fails is not predictable.
            supplierSummaryMap.forEach((key, supplierSummary) -> {
                logger.info("null check supplier map item,key:" + key + ",value:" + supplierSummary);
                insertNullCheckSupplierSummary(key, supplierSummary, yesterday, summaryType);
            });

            // 删除已经统计的记录
            JedisUtil.del(new String[]{supplierHitKey, supplierMissKey, remoteSuccessKey, remoteFailKey, cacheNumKey});
        } catch (Exception e) {
            logger.error("insertNullCheckSpSummary error", e);
        }
    }

    // 存储空号检查供应商统计数据
    private void insertNullCheckSupplierSummary(String key,
                                                NullCheckSupplierSummaryBO supplierSummary,
                                                String summaryDate,
                                                int summaryType) {
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            // Each call opens its own connection. The finally block closes it even when the
            // method throws below.
            connection = DbUtil.getConnection();
            // With no connection the row is not written and no retry is made. The method throws,
            // so the caller keeps the Redis hashes.
            if (connection == null) {
                logger.error("insertNullCheckSupplierSummary error: connection is null,key:"
                        + key + ",value:" + supplierSummary + ",summaryDate:" + summaryDate);
                // Throwing here, rather than returning, is what makes the caller's forEach stop
                // before it deletes the hashes.
                throw new IllegalStateException("connection is null");
            }

            // Column order in the statement must match the parameter indexes below. The yyyyMMdd
            // date string goes to monitorTime and summaryType to summary_type.
            String sql = "insert into sms_null_mobile_check_summary " +
                    "(spId, supplier, success, fail, monitorTime, summary_type, hitNum, unHitNum, cacheNum) " +
                    "VALUES (?,?,?,?,?,?,?,?,?)";
            ps = connection.prepareStatement(sql);

            ps.setString(1, supplierSummary.getSpId());
            ps.setString(2, supplierSummary.getSupplier());

            // The default object sets every counter to 0, but a null still becomes 0 here, so
            // setLong never unboxes null.
            Long success = Optional.ofNullable(supplierSummary.getSuccess()).orElse(0L);
            ps.setLong(3, success);

            Long fail = Optional.ofNullable(supplierSummary.getFail()).orElse(0L);
            ps.setLong(4, fail);

            ps.setString(5, summaryDate);
            ps.setInt(6, summaryType);

            Long hitNum = Optional.ofNullable(supplierSummary.getHitNum()).orElse(0L);
            ps.setLong(7, hitNum);

            Long missNum = Optional.ofNullable(supplierSummary.getMissNum()).orElse(0L);
            ps.setLong(8, missNum);

            Long cacheNum = Optional.ofNullable(supplierSummary.getCacheNum()).orElse(0L);
            ps.setLong(9, cacheNum);

            // What this prints depends on the JDBC driver's toString for PreparedStatement.
            logger.info("insertNullCheckSupplierSummary sql:{}", ps);

            // executeUpdate returns the affected row count. A result of 0 is only logged and does
            // not throw, so the caller still goes on to delete the hashes.
            int state = ps.executeUpdate();
            if (state > 0) {
                logger.info("insertNullCheckSupplierSummary success,key:" + key);
            } else {
                logger.info("insertNullCheckSupplierSummary fail:" + supplierSummary);
            }
        } catch (Exception e) {
            logger.error("insertNullCheckSupplierSummary error,params:" + supplierSummary
                    + "summaryDate:" + summaryDate, e);
            // Wraps every failure, including the null-connection case above, so the caller sees
            // one exception type and stops.
            throw new IllegalStateException("insertNullCheckSupplierSummary error", e);
        } finally {
            // 注意：关闭连接
            DbUtil.closeDbConnection(connection, ps);
        }
    }

    // 存储空号检查sp统计数据
    private void insertNullCheckSpSummary(String key,
                                          NullCheckSpSummaryBO spSummary,
                                          String summaryDate,
                                          int summaryType) {
        Connection connection = null;
        PreparedStatement ps = null;

        try {
            // Same connection handling as the supplier insert: a null connection makes the method
            // throw, and finally still runs.
            connection = DbUtil.getConnection();
            if (connection == null) {
                logger.error("insertNullCheckSpSummary error: connection is null,key:" + key + " summaryDate:" + summaryDate + " value:" + spSummary);
                throw new IllegalStateException("connection is null");
            }

            // Seven columns and no supplier column; parameter indexes run 1 to 7 in this order.
            String sql = "insert into sp_null_mobile_check_summary(spId, success, fail, monitorTime, summary_type, hitNum, unHitNum) " +
                    "VALUES (?,?,?,?,?,?,?)";
            ps = connection.prepareStatement(sql);

            ps.setString(1, spSummary.getSpId());

            Long success = Optional.ofNullable(spSummary.getSuccess()).orElse(0L);
            ps.setLong(2, success);

            Long fail = Optional.ofNullable(spSummary.getFail()).orElse(0L);
            ps.setLong(3, fail);

            ps.setString(4, summaryDate);
            // The summary type is the value from the map in sync, or 2 for the black source.
            ps.setInt(5, summaryType);

            Long hitNum = Optional.ofNullable(spSummary.getHitNum()).orElse(0L);
            ps.setLong(6, hitNum);

            Long missNum = Optional.ofNullable(spSummary.getMissNum()).orElse(0L);
            ps.setLong(7, missNum);

            logger.info("insert sp_null_mobile_check_summary:" + ps);

            // As with the supplier insert, zero affected rows is logged as a failure but not
            // thrown.
            int state = ps.executeUpdate();
            if (state > 0) {
                logger.info("insert sp_null_mobile_check_summary success,key:" + key + ",value:" + spSummary + ",summary date:" + summaryDate);
            } else {
                logger.info("insert sp_null_mobile_check_summary fail,key" + key + ",value:" + spSummary + ",summary date:" + summaryDate);
            }
        } catch (Exception e) {
            logger.error("insert null check sp summary error,key:" + key + ",value:" + spSummary + ",summary date:" + summaryDate, e);
            throw new IllegalStateException("insert null check sp summary error", e);
        } finally {
            // 一定要注意关闭连接
            DbUtil.closeDbConnection(connection, ps);
        }
    }

    /**
     * Builds a zeroed sp row so the first count added for an sp id starts from 0 instead of null.
     */
    private NullCheckSpSummaryBO defaultNullCheckSpSummaryObj(String spId) {
        logger.info("create default sp obj,key:" + spId);
        NullCheckSpSummaryBO nullCheckSpSummary = new NullCheckSpSummaryBO();
        nullCheckSpSummary.setSpId(spId);
        nullCheckSpSummary.setSuccess(0L);
        nullCheckSpSummary.setFail(0L);
        nullCheckSpSummary.setHitNum(0L);
        nullCheckSpSummary.setMissNum(0L);

        return nullCheckSpSummary;
    }

    private NullCheckSupplierSummaryBO defaultNullCheckSupplierSummaryObj(String supplier) {
        logger.info("create default supplier obj,key:" + supplier);
        NullCheckSupplierSummaryBO nullCheckSupplierSummary = new NullCheckSupplierSummaryBO();
        // The limit of 2 splits only at the first underscore. For example, "1001_ab_c" gives sp id
        // "1001" and supplier "ab_c". Because callers require an underscore, arr always has two
        // elements: "1001_" gives an empty supplier and "_ab" gives an empty sp id.
        String[] arr = supplier.split("_", 2);

        nullCheckSupplierSummary.setSpId(arr[0]);
        nullCheckSupplierSummary.setSupplier(arr[1]);
        nullCheckSupplierSummary.setSuccess(0L);
        nullCheckSupplierSummary.setFail(0L);
        nullCheckSupplierSummary.setHitNum(0L);
        nullCheckSupplierSummary.setMissNum(0L);
        nullCheckSupplierSummary.setCacheNum(0L);

        return nullCheckSupplierSummary;
    }

}
