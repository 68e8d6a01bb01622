/*
 * Command-line entry point for a batch process: each run performs one group of synchronisation,
 * backup, cleanup or report jobs, chosen by the first argument, and then exits. Every run first
 * configures the database utility and runs GetInternalIDSync. The run ends by shutting down the
 * Proxool connection pools and the Redis pool. With no arguments, main runs sync_all and then a
 * fixed list of housekeeping and configuration jobs. The "slave" argument runs sync_all alone.
 * sync_all ends with a Redis counter check (exceTimes) that runs the signature jobs in
 * excethreeMin only on every Nth call per machine per day.
 */
package cn.com.talrolor.main;

import cn.com.talrolor.dao.BlackObjectDAO;
import cn.com.talrolor.synchronize.AimAccountInfoSync;
import cn.com.talrolor.synchronize.AimAccountSync;
import cn.com.talrolor.synchronize.AimHttpChannelSync;
import cn.com.talrolor.synchronize.AimLocalTemplateMapRemoteSync;
import cn.com.talrolor.synchronize.AimLocalTemplateSync;
import cn.com.talrolor.synchronize.AimRemoteTemplateSync;
import cn.com.talrolor.synchronize.AimTemplateExposureSummarySync;
import cn.com.talrolor.synchronize.AimTemplateResourceFileUrlSync;
import cn.com.talrolor.synchronize.AimTemplateResourceSync;
import cn.com.talrolor.synchronize.AimTemplateSync;
import cn.com.talrolor.synchronize.ApiSpInfoSync;
import cn.com.talrolor.synchronize.AuditTaskAlarm;
import cn.com.talrolor.synchronize.AuditTemplateAlarm;
import cn.com.talrolor.synchronize.AuditTemplateSync;
import cn.com.talrolor.synchronize.AuditWordsSync;
import cn.com.talrolor.synchronize.BackCodeSync;
import cn.com.talrolor.synchronize.BeautifulPhoneSync;
import cn.com.talrolor.synchronize.BillSendSync;
import cn.com.talrolor.synchronize.BlackObjectSync;
import cn.com.talrolor.synchronize.ChannelAccesInfoSync;
import cn.com.talrolor.synchronize.ChannelAccesNumSync;
import cn.com.talrolor.synchronize.ChannelAimIdSync;
import cn.com.talrolor.synchronize.ChannelCallMdnLimitSync;
import cn.com.talrolor.synchronize.ChannelHuiluoConfigSync;
import cn.com.talrolor.synchronize.ChannelInfoSync;
import cn.com.talrolor.synchronize.ChannelMdnLimitSync;
import cn.com.talrolor.synchronize.ChannelReduceErrorSync;
import cn.com.talrolor.synchronize.ChannelReturnBlackAutoCacheSync;
import cn.com.talrolor.synchronize.ChannelSendBlackLimitSync;
import cn.com.talrolor.synchronize.ChannelTemplateSync;
import cn.com.talrolor.synchronize.ChannelUnknownAlarmStrategyHandlerSync;
import cn.com.talrolor.synchronize.ChannelWordLimitSync;
import cn.com.talrolor.synchronize.ChatbotLongSmsResentSync;
import cn.com.talrolor.synchronize.ClearExpireArriveForApi;
import cn.com.talrolor.synchronize.ClearExpireBlackPhoneSendMonitor;
import cn.com.talrolor.synchronize.ClearExpireChannelSpeedMonitor;
import cn.com.talrolor.synchronize.ClearExpireCmppReportRecord;
import cn.com.talrolor.synchronize.ClearExpireDownLoadFile;
import cn.com.talrolor.synchronize.ClearExpireHttpSendMonitor;
import cn.com.talrolor.synchronize.ClearOfflineChannelQueue;
import cn.com.talrolor.synchronize.ClearSubmitNoReportSync;
import cn.com.talrolor.synchronize.ClientBillDayTransferSync;
import cn.com.talrolor.synchronize.ClientBillTransferSync;
import cn.com.talrolor.synchronize.CountryCodeSync;
import cn.com.talrolor.synchronize.CountrypriceSync;
import cn.com.talrolor.synchronize.CrontabValidSignSendSync;
import cn.com.talrolor.synchronize.DelectSystemTableSync;
import cn.com.talrolor.synchronize.GetInternalIDSync;
import cn.com.talrolor.synchronize.HttpChannelSync;
import cn.com.talrolor.synchronize.HttpChannelTemplateSync;
import cn.com.talrolor.synchronize.HttpChannelTemplateSyncAim;
import cn.com.talrolor.synchronize.HttpChannelTemplateSyncMms;
import cn.com.talrolor.synchronize.InterSpCostMoneyConvertSync;
import cn.com.talrolor.synchronize.IpTypeSync;
import cn.com.talrolor.synchronize.KeyWordGroupSync;
import cn.com.talrolor.synchronize.MdnNumberSync;
import cn.com.talrolor.synchronize.MdnSegmentInterceptConfigSync;
import cn.com.talrolor.synchronize.MmsCMPPChannelIdSync;
import cn.com.talrolor.synchronize.MmsChatbotSync;
import cn.com.talrolor.synchronize.MmsChatbotTemplateSync;
import cn.com.talrolor.synchronize.MmsHttpChannelSync;
import cn.com.talrolor.synchronize.MmsPhoneChannelSync;
import cn.com.talrolor.synchronize.MmsSignHttpChannelSync;
import cn.com.talrolor.synchronize.MmsTelecomUnicomChatbotSync;
import cn.com.talrolor.synchronize.MmsTemplateContentSignSync;
import cn.com.talrolor.synchronize.NetworkAlarmSync;
import cn.com.talrolor.synchronize.NoReportChannelSync;
import cn.com.talrolor.synchronize.NoReportSync;
import cn.com.talrolor.synchronize.NullCheckSummaryInDBSync;
import cn.com.talrolor.synchronize.PaDayCountPriceSync;
import cn.com.talrolor.synchronize.PddReportFileParser;
import cn.com.talrolor.synchronize.PhoneChannelSync;
import cn.com.talrolor.synchronize.PhonePoolChannelSync;
import cn.com.talrolor.synchronize.PhonePoolSync;
import cn.com.talrolor.synchronize.PmInfoSync;
import cn.com.talrolor.synchronize.PriceRecordSync;
import cn.com.talrolor.synchronize.PushDailyBillSync;
import cn.com.talrolor.synchronize.PushDailyCostSync;
import cn.com.talrolor.synchronize.PushDateBillSync;
import cn.com.talrolor.synchronize.PushDateCostSync;
import cn.com.talrolor.synchronize.QueueAlarmSync;
import cn.com.talrolor.synchronize.ReadConnectFileSync;
import cn.com.talrolor.synchronize.ReportCodeMapSync;
import cn.com.talrolor.synchronize.SendArriveBackupSync;
import cn.com.talrolor.synchronize.SendCountStrategyConfigSync;
import cn.com.talrolor.synchronize.SendDeductBackupSync;
import cn.com.talrolor.synchronize.SendRuleConfigSync;
import cn.com.talrolor.synchronize.SendSubmitBackupSync;
import cn.com.talrolor.synchronize.SendSubmitNoReportBackupSync;
import cn.com.talrolor.synchronize.SendTaskBackupSync;
import cn.com.talrolor.synchronize.SignChannelSync;
import cn.com.talrolor.synchronize.SignExtendSync;
import cn.com.talrolor.synchronize.SignIdSync;
import cn.com.talrolor.synchronize.SignNotRegisterChannelSync;
import cn.com.talrolor.synchronize.SmsArriveWriteFile;
import cn.com.talrolor.synchronize.SmsChannelReplySpMapSync;
import cn.com.talrolor.synchronize.SmsChatbotSync;
import cn.com.talrolor.synchronize.SmsCleanUseNumberPlanSync;
import cn.com.talrolor.synchronize.SmsDelayTotalFileSync;
import cn.com.talrolor.synchronize.SmsIpStrategySync;
import cn.com.talrolor.synchronize.SmsLengthStrategySync;
import cn.com.talrolor.synchronize.SmsLogisticsPreventFraudSync;
import cn.com.talrolor.synchronize.SmsMonthlyPlanSync;
import cn.com.talrolor.synchronize.SmsNoReportTimeOutSync;
import cn.com.talrolor.synchronize.SmsReplyKeywordSync;
import cn.com.talrolor.synchronize.SmsSendContentTemplateSync;
import cn.com.talrolor.synchronize.SmsSignIdSync;
import cn.com.talrolor.synchronize.SmsSocketSnBackupSync;
import cn.com.talrolor.synchronize.SmsSpWhiteWordCacheSync;
import cn.com.talrolor.synchronize.SmsSubmitTimeOutSync;
import cn.com.talrolor.synchronize.SmsTelecomUnicomChatbotSync;
import cn.com.talrolor.synchronize.SocketSpSync;
import cn.com.talrolor.synchronize.SpBeautySync;
import cn.com.talrolor.synchronize.SpChannelFaultIverSync;
import cn.com.talrolor.synchronize.SpCodeMonthProfitSendSync;
import cn.com.talrolor.synchronize.SpCodeProfitSendSync;
import cn.com.talrolor.synchronize.SpDirectChannelMappingSync;
import cn.com.talrolor.synchronize.SpDomainSync;
import cn.com.talrolor.synchronize.SpInfoSync;
import cn.com.talrolor.synchronize.SpSignExtendNewSubSync;
import cn.com.talrolor.synchronize.SpSignExtendNewSync;
import cn.com.talrolor.synchronize.SpSigntureSync;
import cn.com.talrolor.synchronize.SpSpecialConfigSync;
import cn.com.talrolor.synchronize.SubExtendedChannelReportingSync;
import cn.com.talrolor.synchronize.SubExtendedChannelReportingSync2;
import cn.com.talrolor.synchronize.SubExtendedChannelReportingSync3;
import cn.com.talrolor.synchronize.SummaryPriceByTimeSync;
import cn.com.talrolor.synchronize.SummaryPriceSync;
import cn.com.talrolor.synchronize.SystemSendSummarySync;
import cn.com.talrolor.synchronize.TemplateAlarmSync;
import cn.com.talrolor.synchronize.TemplateChannelSync;
import cn.com.talrolor.synchronize.TianYiDayReportSync;
import cn.com.talrolor.synchronize.TianYiMonthReportSync;
import cn.com.talrolor.synchronize.TianYiWeekReportSync;
import cn.com.talrolor.synchronize.TimePeriodStrategySync;
import cn.com.talrolor.synchronize.TimeSameContentSync;
import cn.com.talrolor.synchronize.TimesLimitSync;
import cn.com.talrolor.synchronize.UnicomSignSubPortUpload;
import cn.com.talrolor.synchronize.WeekClientBillTransferSync;
import cn.com.talrolor.synchronize.WhiteObjectSync;
import cn.com.talrolor.synchronize.WordsChannelAccessNumSync;
import cn.com.talrolor.synchronize.WordsChannelSync;
import cn.com.talrolor.synchronize.XuniSendRuleConfigSync;
import cn.com.talrolor.synchronize.aliyunProfitSendSync;
import cn.com.talrolor.util.DbUtil;
import cn.com.talrolor.util.GetInternalIP;
import cn.com.talrolor.util.JedisUtil;
import cn.com.talrolor.util.SystemMessage;

import java.time.LocalDate;

import org.apache.log4j.Logger;
import org.logicalcobwebs.proxool.ProxoolFacade;

public class Main {

	private static Logger log = Logger.getLogger(Main.class);
	/**
	 * Read once when the class loads. Only the exact string "1" enables the extra NoReportSync
	 * pass in the "backupDB" branch; the default "0" and any other value skip it.
	 */
	private static String noReport = SystemMessage.getString("noReport", "0");
	/**
	 * Divisor used by exceTimes to decide how often sync_all also runs the signature jobs. The
	 * default is 3, so they run on every third call. A null, zero or negative value makes
	 * exceTimes always return false, so those jobs never run.
	 */
	private static Integer sign_times = SystemMessage.getInteger("sign_times", 3);

	/**
	 * Dispatches on args[0] by exact, case-sensitive string match. An unrecognised value matches
	 * no branch, so the run only configures the database, runs the internal-ID sync and shuts
	 * down. Extra arguments are read only by the blackObj, smsArrive and
	 * priceRecordNew/priceRecordOld branches.
	 */
	public static void main(String[] args) {
		// Runs before any job in both branches, ahead of the internal-ID sync.
		DbUtil.configure();
		GetInternalIDSync getInternalIDSync = new GetInternalIDSync();
		// Runs on every invocation, including unrecognised arguments, before any branch is chosen.
		getInternalIDSync.sync();
		// The else-if below tests args.length > 0, which always holds here, so every call takes
		// one of the two branches.
		if (args.length == 0) {
			log.info("sync all");
			// The full configuration sync runs before the housekeeping jobs below. The "slave"
			// argument runs this same call without anything that follows it here.
			sync_all();

			// 删除系统所用的临时表
			DelectSystemTableSync delectSystemTableSync = new DelectSystemTableSync();
			delectSystemTableSync.sync();

			// 处理提交超时
			SmsSubmitTimeOutSync sync = new SmsSubmitTimeOutSync();
			// The method on this class is named Sync with a capital S, unlike most jobs. The
			// "submit_timeout" argument runs this same job on its own.
			sync.Sync();

			// 清理队列的数据
			ClearOfflineChannelQueue clearOfflineChannelQueue = new ClearOfflineChannelQueue();
			clearOfflineChannelQueue.clearData();
			// 同步网络加速数据
			sync_connect();

			ClearExpireArriveForApi clear = new ClearExpireArriveForApi();
			clear.clearData();
            // sp 特有的参数的同步
			SpSpecialConfigSync spSpecialConfigSync=new SpSpecialConfigSync();
			spSpecialConfigSync.sync();
			
			// 同步队列配置数据（队列的断路器）
			sync_queueConfig();

			// 同步链接报警配置数据（下游网络的断路器）
			sync_networkConfig();

			// 同步状态码返回配置数据（状态码返回的处理方式）
			sync_backcode();

			// 把任务的报警数据同步到数据库
			AuditTaskAlarm auditTaskAlarm = new AuditTaskAlarm();
			auditTaskAlarm.sync();

			// 把模板的报警数据同步到数据库
			AuditTemplateAlarm auditTemplateAlarm = new AuditTemplateAlarm();
			auditTemplateAlarm.sync();

			// 缓存发送总条数
			SystemSendSummarySync systemSendSummarySync = new SystemSendSummarySync();
			// This and every job down to the end of this branch run only when there are no
			// arguments. They are not part of sync_all, so "slave" runs skip them.
			systemSendSummarySync.sync();
			
			//通道的扣量配置信息同步
			ChannelReduceErrorSync  channelReduceError=new ChannelReduceErrorSync ();
			channelReduceError.sync();
			
			// 价格配置同步
			SummaryPriceSync summaryPriceSync = new SummaryPriceSync();
			summaryPriceSync.sync();
			
			MmsSignHttpChannelSync mmsSign=new MmsSignHttpChannelSync();
			mmsSign.sync();
			
			SmsNoReportTimeOutSync smsNoReportTimeOutSync =new SmsNoReportTimeOutSync();
			smsNoReportTimeOutSync.sync();
			
			PaDayCountPriceSync pa=new PaDayCountPriceSync ();
			pa.sync();
			
			MmsTemplateContentSignSync mmsTemplateContentSignSync = new MmsTemplateContentSignSync();
			mmsTemplateContentSignSync.sync();
			
			TemplateAlarmSync  templateAlarmSync=new  TemplateAlarmSync();
			templateAlarmSync.sync();
			
			ChannelUnknownAlarmStrategyHandlerSync channelUnknownAlarmStrategyHandlerSync=new ChannelUnknownAlarmStrategyHandlerSync();
			channelUnknownAlarmStrategyHandlerSync.sync();
			

		} else if (args.length > 0) {
			// args[0] selects exactly one branch of the chain below. The first match wins and the
			// others are not tested.
			String type = args[0];
			log.info(type);
			if ("spinfo".equals(type)) {
				// 同步sp的配置文件
				sync_sp();
			} else if ("backupDB".equals(type)) {
				// 备份数据
				sync_smsBackUp();
				// 清理过期的CMPP回执记录
				ClearExpireCmppReportRecord clearExpireCmppReportRecord = new ClearExpireCmppReportRecord();
				// In the "backupDB" branch this cleanup runs after the four backups in
				// sync_smsBackUp, and before the channel-speed cleanup.
				clearExpireCmppReportRecord.clearData();
			
				//清理过期的通道速度监控数据
				ClearExpireChannelSpeedMonitor clearSpeed =new ClearExpireChannelSpeedMonitor();
				clearSpeed.clearData();
				// The same NoReportSync can also be run on its own, regardless of this flag, with
				// the "noReport" argument.
				if ("1".equals(noReport)) {
					NoReportSync noReportSync = new NoReportSync();
					noReportSync.sync();
				}

			} else if ("backupDB_task".equals(type)) {// 备份任务
				SendTaskBackupSync sendTaskBackupSync = new SendTaskBackupSync();
				// The separate backupDB_* commands each run one backup job. backupDB_submit and
				// backupDB_arrive repeat jobs that "backupDB" already runs as part of
				// sync_smsBackUp.
				sendTaskBackupSync.sync();
			} else if ("backupDB_submit".equals(type)) {// 备份提交
				SendSubmitBackupSync sendSubmitBackupSync = new SendSubmitBackupSync();
				sendSubmitBackupSync.sync();
			} else if ("backupDB_arrive".equals(type)) {// 备份上行短信
				SendArriveBackupSync sendArriveBackupSync = new SendArriveBackupSync();
				sendArriveBackupSync.sync();
			} else if ("backupDB_socketsn".equals(type)) {// 备份socketsn
				SmsSocketSnBackupSync smsSocketSnBackupSync = new SmsSocketSnBackupSync();
				smsSocketSnBackupSync.sync();
			} else if ("submit_timeout".equals(type)) {// 提交超时
				SmsSubmitTimeOutSync sync = new SmsSubmitTimeOutSync();
				sync.Sync();
			} else if ("clear_submitNoReport".equals(type)) {// 清理提交未回执
				ClearSubmitNoReportSync clearSubmitNoReportSync = new ClearSubmitNoReportSync();
				clearSubmitNoReportSync.sync();
			} else if ("slave".equals(type)) {// 从库同步
				log.info("sync slave");
				// Runs only the configuration sync. The housekeeping and alarm jobs of the
				// no-argument path are skipped.
				sync_all();
			} else if ("blackObj".equals(type)) {
				// The grade list comes from the DAO by default, and a second argument replaces it.
				// For example, "blackObj 1,3" calls sync_black_object("1") and then
				// sync_black_object("3").
				String grade = BlackObjectDAO.getBlackType();
				if (args.length > 1) {
					grade = args[1];
				}
				// A null or empty grade list syncs nothing, and the run goes straight to shutdown.
				if (grade == null || "".equals(grade)) {

				} else {
					log.info("sync black:" + grade);
					// String.split drops trailing empty pieces but keeps inner ones. So "1,3,"
					// yields two grades, while "1,,3" passes an empty grade in the middle call.
					String[] g = grade.split(",");
					for (int i = 0; i < g.length; i++) {
						String gg = g[i];
						sync_black_object(gg);
					}
				}
			} else if ("pdd".equals(type)) {
				sync_pdd();
			} else if ("connect".equals(type)) {
				// 网络加速配置同步
				sync_connect();
			} else if ("priceRecord".equals(type)) {
				price_record();
			}else if ("smsArrive".equals(type)) {
				String time="";
				// args[1] (the sp id) is read without a length check, so this command needs at
				// least two arguments. Without it an ArrayIndexOutOfBoundsException ends the run
				// before the shutdown calls.
				String sp_id=args[1];
				if (args.length > 2) {
					// The time argument is optional. When it is absent, time stays the empty
					// string and is passed on unchanged.
					time = args[2];
				}
				smsArriveWrite(time,sp_id);
			}  else if ("priceRecordNew".equals(type) || "priceRecordOld".equals(type)) {
				// Both bounds are required: args[1] and args[2] are read without a length check.
				// The command name itself is forwarded so that one summariser can serve both the
				// New and the Old variant.
				String start_time = args[1];
				String end_time = args[2];
				sync_pro_price(type, start_time, end_time);
			}else if ("smsMonthlyPlanTask".equals(type)){//同步短信月计划数据
				smsMonthlyPlan();
			}else if ("smsCleanUseNumberTask".equals(type)){//同步短信清理8段以后的日期（使用到的计划批次号）
				smsCleanUseNumberPlan();
			}else if ("phonePoolChannelSyncTask".equals(type)) {//通道号池数据
				phonePoolChannelSync();
			}else if ("noReport".equals(type)){
				NoReportSync noReportSync = new NoReportSync();
				noReportSync.sync();
			}else if ("billSyncTask".equals(type)){
				billSync();
			}else if ("billTransferTask".equals(type)){
				billTransferSync();
			}else if ("spCodeMonthTask".equals(type)){
				spCodeMonthTransferSync();
			}else if ("weekBillTransferTask".equals(type)){//转移周账单
				weekBillTransferSync();
			}else if ("signExtend".equals(type)){//期望签名和实际签名都相同且回执状态为0的验证码例签名进行第二次回执预返，
				SignExtendSync();
			}else if ("signExtend_today".equals(type)){//期望签名和实际签名都相同的，提交明细修改状态为24的，签名为期望签名  same_day 当天提交的提交明细
				SignExtendSync("today");
			}else if ("subExtendedChannel".equals(type)){//定时钟 出流量
				SubExtendedChannelReportingSync subExtendedChannelReportingSync = new SubExtendedChannelReportingSync();
				subExtendedChannelReportingSync.sync();
			}else if ("subExtendedChannel2".equals(type)){//流量回落
				SubExtendedChannelReportingSync2 subExtendedChannelReportingSync2 = new SubExtendedChannelReportingSync2();
				// TransFileId is called before sync on the same instance. Any state it sets on
				// that object is therefore in place when sync runs.
				subExtendedChannelReportingSync2.TransFileId();
				subExtendedChannelReportingSync2.sync();
			}else if ("subExtendedChannel3".equals(type)){//流量分配 定时钟 出流量
				SubExtendedChannelReportingSync3 subExtendedChannelReportingSync3 = new SubExtendedChannelReportingSync3();
				subExtendedChannelReportingSync3.sync();
			}else if ("subExtendedChannel2_TransFileId".equals(type)){//流量回落 回落文件为0
				//弃用
			}else if("tianyiMonth".equals(type)){//天翼月报存证
				TianYiMonthReportSync tianYiMonthReportSync = new TianYiMonthReportSync();
				tianYiMonthReportSync.sync();
			}else if("tianyiWeek".equals(type)){//天翼周报存证
				TianYiWeekReportSync tianYiWeekReportSync = new TianYiWeekReportSync();
				tianYiWeekReportSync.sync();
			}else if ("tianyiDay".equals(type)){//天翼日报存证
				// The day report runs first, then the daily client bill transfer, in the same run.
				TianYiDayReportSync();
				ClientBillDayTransferSync  clientBillDayTransferSync=new ClientBillDayTransferSync ();
				clientBillDayTransferSync.sync();
			}else if ("aimTemplateExposure".equals(type)){//AIM 模版曝光量统计
				AimTemplateExposureSummarySync aimTemplateExposureSummarySync = new AimTemplateExposureSummarySync();
				aimTemplateExposureSummarySync.sync();
			}else if("auto_test_sign_all".equals(type)){//验证码自动化测试，模版和签名都处于待提交状态的数据
				CrontabValidSignSendSync validSignSendSync = new CrontabValidSignSendSync("all");
				validSignSendSync.sync();
			}else if("auto_test_sign_mark".equals(type)){//验证码自动化测试，只有签名是待提交的数据
				CrontabValidSignSendSync validSignSendSync = new CrontabValidSignSendSync("mark");
				validSignSendSync.sync();
			}else if("null_check_summary".equals(type)){//检测短信流水表数据中是否有字段为null的情况
				NullCheckSummaryInDBSync nullCheckSummaryInDBSync = new NullCheckSummaryInDBSync();
				nullCheckSummaryInDBSync.sync();
			}else if("PushDailyBillSync".equals(type)){
				PushDailyBillSync();
			}else if("PushDateBill".equals(type)){
				PushDateBillSync sync = new PushDateBillSync();
				// The bill push runs before the cost push, each on its own instance.
				sync.sync();
				PushDateCostSync sync1 = new PushDateCostSync();
				sync1.sync();
			}else if("PushDailyCostSync".equals(type)){
				PushDailyCostSync();
			}else if("signSubPortUpload".equals(type)){
				UnicomSignSubPortUpload unicomSignSubPortUpload=new UnicomSignSubPortUpload();
				unicomSignSubPortUpload.sync();
			}else if("smsDelayTotalFileSync".equals(type)){
				SmsDelayTotalFileSync smsDelayTotalFileSync=new SmsDelayTotalFileSync();
				smsDelayTotalFileSync.sync();
			}
		}

		// The shutdowns are reached only if no job throws. There is no finally block, so an
		// uncaught exception from any job skips both pool shutdowns.
		ProxoolFacade.shutdown(0);
		// 关闭redis线程池
		JedisUtil.closePool();
	}

	/**
	 * Shared by the no-argument run and the "slave" command. The steps run strictly in sequence,
	 * each on a fresh instance, and a failing step that throws stops all later ones. The last step
	 * is the per-machine counter check that can add the signature jobs.
	 */
	public static void sync_all() {
		// 同步sp的配置文件
		sync_sp();
		// 同步通道的配置文件
		sync_channel();
		// 同步白名单
		sync_white_object();
		// 同步国家代码
		CountryCodeSync();
		// 匹配短信上行关键字，用于本地的自身处理
		sync_smsReplyKeyword();
		// 同步短信自定义尾号
		sync_beautifulPhone();
		// 客户次数配置（同模板）
		sync_timesLimit();
        // IP类型
		IpTypeSync ipTypeSync=new IpTypeSync();
		// IpTypeSync and the jobs below are called directly rather than through a helper method,
		// unlike the first six steps.
		ipTypeSync.sync();
		// 清理文件
		ClearExpireDownLoadFile clearExpire = new ClearExpireDownLoadFile();
		// A file cleanup runs in the middle of the configuration syncs, so it runs on both the
		// no-argument and the "slave" paths.
		clearExpire.clearData();

		// 通道异常的时候，短信网关的队列处理
		ChannelAccesNumSync channelAccesNumSync = new ChannelAccesNumSync();
		// The channel access-number sync runs before the access-info sync.
		channelAccesNumSync.sync();

		ChannelAccesInfoSync channelAccesInfoSync = new ChannelAccesInfoSync();
		channelAccesInfoSync.sync();

		// 回执的状态码同步
		ReportCodeMapSync reportCodeMapSync = new ReportCodeMapSync();
		reportCodeMapSync.sync();

		// 同步敏感词到Redis中
		AuditWordsSync auditWordsSync = new AuditWordsSync();
		auditWordsSync.sync();

		// 模板到Redis中
		AuditTemplateSync auditTemplateSync = new AuditTemplateSync();
		auditTemplateSync.sync();

		// 敏感词和通道的映射
		WordsChannelSync wordsChannelSync = new WordsChannelSync();
		wordsChannelSync.sync();

		// 模板和通道的映射（通道的分组）
		TemplateChannelSync templateChannelSync = new TemplateChannelSync();
		templateChannelSync.sync();

		PhoneChannelSync phoneChannelSync = new PhoneChannelSync();
		// Both the SMS and the MMS phone-channel mappings are refreshed, one after the other.
		phoneChannelSync.sync();
		
		MmsPhoneChannelSync mmsPhoneChannelSync = new MmsPhoneChannelSync();
		mmsPhoneChannelSync.sync();

		SignNotRegisterChannelSync signNotRegisterChannelSync = new SignNotRegisterChannelSync();
		signNotRegisterChannelSync.sync();

		WordsChannelAccessNumSync wordsChannelAccessNumSync = new WordsChannelAccessNumSync();
		wordsChannelAccessNumSync.sync();

		// 手机号的发送控制
		ChannelMdnLimitSync channelMdnLimitSync = new ChannelMdnLimitSync();
		channelMdnLimitSync.sync();
		
		//同步模板和Channelid信息
		ChannelTemplateSync channelTemplateSync= new ChannelTemplateSync ();
		channelTemplateSync.sync();
		
		SignIdSync signIdSync= new SignIdSync ();
		signIdSync.sync();
		
		SmsSignIdSync smsSignIdSync=new SmsSignIdSync();
		smsSignIdSync.sync();
		
		SmsChatbotSync smsChatbotSync=new SmsChatbotSync();
		smsChatbotSync.sync();
		
		MmsChatbotSync mmsChatbotSync=new MmsChatbotSync();
		mmsChatbotSync.sync();

		ChannelAimIdSync aimIdSync=new ChannelAimIdSync();
		aimIdSync.sync();
		
		// 通道回落配置
		ChannelHuiluoConfigSync huiluoConfigSync=new ChannelHuiluoConfigSync();
		huiluoConfigSync.sync();

		MmsChatbotTemplateSync mmsChatbotTemplateSync=new MmsChatbotTemplateSync();
		mmsChatbotTemplateSync.sync();
		
		//通道发送信息过滤字数限制
		ChannelWordLimitSync channelWordLimitSync= new ChannelWordLimitSync();
		channelWordLimitSync.sync();
		
		//通道发送信息号码限制（类似号码黑名单）
		ChannelCallMdnLimitSync channelCallMdnLimitSync=new ChannelCallMdnLimitSync();
		channelCallMdnLimitSync.sync();
		
		//同步直连通道和SP的映射
		SpDirectChannelMappingSync spDirectChannelMappingSync= new SpDirectChannelMappingSync();
		spDirectChannelMappingSync.sync();
        //同步HttpSp转发到HttpChannel的模版内容
		HttpChannelTemplateSync httpChannelTemplateSync= new HttpChannelTemplateSync();
		// The HTTP channel template sync runs for the plain and MMS variants here. The AIM variant
		// runs later, after the SP domain sync.
		httpChannelTemplateSync.sync();
		HttpChannelTemplateSyncMms httpChannelTemplateSyncMms=new HttpChannelTemplateSyncMms();
		httpChannelTemplateSyncMms.sync();
		
		
		//同步即时的故障路由
		SpChannelFaultIverSync spChannelFaultIverSync= new SpChannelFaultIverSync();
		spChannelFaultIverSync.sync();
		
		CountrypriceSync countrypriceSync=new CountrypriceSync();
		countrypriceSync.sync();
		
		KeyWordGroupSync keyword=new KeyWordGroupSync();
		keyword.sync();
		
		SmsLengthStrategySync smsLengthStrategySync=new SmsLengthStrategySync();
		smsLengthStrategySync.sync();
		
		PhonePoolSync phonePoolSync=new PhonePoolSync();
		phonePoolSync.sync();
		
		AimAccountSync aimAccountSync=new AimAccountSync();
		aimAccountSync.sync();
		
		AimTemplateSync aimTemplateSync=new AimTemplateSync();
		aimTemplateSync.sync();
		
		MdnNumberSync mdnNumberSync=new MdnNumberSync();
		mdnNumberSync.sync();
		
		NoReportChannelSync noReportChannelSync=new NoReportChannelSync();
		noReportChannelSync.sync();
		
		ClearExpireHttpSendMonitor clearExpireHttpSendMonitor=new ClearExpireHttpSendMonitor();
		// Two expiry cleanups sit between the number/report syncs and the send-rule syncs; their
		// order relative to the syncs is fixed by this sequence.
		clearExpireHttpSendMonitor.clearData();
		
		ClearExpireBlackPhoneSendMonitor clearExpireBlackPhoneSendMonitor=new ClearExpireBlackPhoneSendMonitor();
		clearExpireBlackPhoneSendMonitor.clearData();
		
		SendRuleConfigSync sendRuleConfigSync=new SendRuleConfigSync();
		sendRuleConfigSync.sync();
		ChannelSendBlackLimitSync channelSendBlackLimitSync = new ChannelSendBlackLimitSync();
		channelSendBlackLimitSync.sync();
		
		SmsSendContentTemplateSync   smsSendContentTemplateSync= new SmsSendContentTemplateSync();
		smsSendContentTemplateSync.sync();
		
		SpBeautySync spBeautySync = new SpBeautySync();
		spBeautySync.sync();
		
		XuniSendRuleConfigSync xuniSendRuleConfigSync = new XuniSendRuleConfigSync();
		xuniSendRuleConfigSync.sync();

		MdnSegmentInterceptConfigSync mdnSegmentInterceptConfigSync = new MdnSegmentInterceptConfigSync();
		mdnSegmentInterceptConfigSync.sync();

		//通道发送划分时间段策略
		TimePeriodStrategySync timePeriodStrategySync = new TimePeriodStrategySync();
		timePeriodStrategySync.sync();
		
		//同步CMPP回执判断通道配置
		MmsCMPPChannelIdSync mmsCMPPChannelIdSync= new MmsCMPPChannelIdSync();
		mmsCMPPChannelIdSync.sync();
		
		//同步SpId隐号映射数据
		SmsChannelReplySpMapSync smsChannelReplySpMapSync = new SmsChannelReplySpMapSync();
		smsChannelReplySpMapSync.sync();
		
		ChatbotLongSmsResentSync chatbotLongSmsResentSync=new ChatbotLongSmsResentSync();
		chatbotLongSmsResentSync.sync();
		//同步AIM模板映射
		AimLocalTemplateMapRemoteSync aimLocalTemplateMapRemoteSync = new AimLocalTemplateMapRemoteSync();
		// The AIM template mapping, resources and resource URLs are refreshed in that order,
		// before the AIM account and template syncs further down.
		aimLocalTemplateMapRemoteSync.sync();
		
		//同步AIM模板资源文件
		AimTemplateResourceSync aimTemplateResourceSync = new AimTemplateResourceSync();
		aimTemplateResourceSync.sync();
		
		//同步AIM模板资源文件url
		AimTemplateResourceFileUrlSync aimTemplateResourceFileUrlSync = new AimTemplateResourceFileUrlSync();
		aimTemplateResourceFileUrlSync.sync();
		
		//同步SP域名数据
		SpDomainSync spDomainSync = new SpDomainSync();
		spDomainSync.sync();



		HttpChannelTemplateSyncAim httpChannelTemplateSyncAim=new HttpChannelTemplateSyncAim();
		httpChannelTemplateSyncAim.sync();
		//同步AIM账户信息
		AimAccountInfoSync aimAccountInfoSync = new AimAccountInfoSync();
		aimAccountInfoSync.sync();

		//同步AIM远程模版数据
		AimRemoteTemplateSync aimRemoteTemplateSync =new AimRemoteTemplateSync();
		aimRemoteTemplateSync.sync();

		//同步AIM本地模版数据(映射到模版表里面)
		AimLocalTemplateSync aimLocalTemplateSync=new AimLocalTemplateSync();
		aimLocalTemplateSync.sync();

		//同步时间段相同内容数据
		TimeSameContentSync timeSameContentSync=new TimeSameContentSync();
		timeSameContentSync.sync();

		//同步Sp白名单
		SmsSpWhiteWordCacheSync smsSpWhiteWordCacheSync = new SmsSpWhiteWordCacheSync();
		smsSpWhiteWordCacheSync.sync();

		//同步SP IP白名单
		SmsIpStrategySync smsIpStrategySync=new SmsIpStrategySync();
		smsIpStrategySync.sync();

		// 同步自刷黑名单设置
		ChannelReturnBlackAutoCacheSync channelReturnBlackAutoCacheSync=new ChannelReturnBlackAutoCacheSync();
		channelReturnBlackAutoCacheSync.sync();
		//同步短信转语音事件通道
		SmsTelecomUnicomChatbotSync smsTelecomUnicomChatbotSync=new SmsTelecomUnicomChatbotSync();
		smsTelecomUnicomChatbotSync.sync();

		//同步过滤转语音通道
		MmsTelecomUnicomChatbotSync mmsTelecomUnicomChatbotSync=new MmsTelecomUnicomChatbotSync();
		mmsTelecomUnicomChatbotSync.sync();


		//同步SP最大统计条数
		SendCountStrategyConfigSync sendCountStrategyConfigSync = new SendCountStrategyConfigSync();
		sendCountStrategyConfigSync.sync();
		//同步物流反诈
		SmsLogisticsPreventFraudSync signLogisticsPreventFraudSync=new SmsLogisticsPreventFraudSync ();
		signLogisticsPreventFraudSync.sync();

		InterSpCostMoneyConvertSync interSpCostMoneyConvertSync=new InterSpCostMoneyConvertSync();
		interSpCostMoneyConvertSync.sync();

		// The machine ID scopes the Redis counter in exceTimes, so each machine counts its own
		// sync_all runs.
		String gInternalID = GetInternalIP.getGInternalID();
		// With sign_times = 3 on one machine, the daily counter reaches 1, 2, 3, 4, 5, 6 over six
		// runs. The signature jobs run only on the 3rd and 6th.
		if(exceTimes(gInternalID, sign_times)){
			excethreeMin();
		}
	}

	//定时钟执行
	private static void excethreeMin(){
		// 签名的数据，拉取到redis
		SignChannelSync signChannelSync= new SignChannelSync ();
		// The three signature-related jobs run in this fixed order whenever exceTimes allows.
		signChannelSync.sync();

		SpSignExtendNewSync spSignExtendNewSync = new SpSignExtendNewSync();
		spSignExtendNewSync.sync();

		SpSignExtendNewSubSync spSignExtendNewSubSync = new SpSignExtendNewSubSync();
		spSignExtendNewSubSync.sync();
	}

	//使得多台机器间隔N分钟定时钟运行一次
	private static Boolean exceTimes(String gInternalID,Integer times){
		if(gInternalID != null && !gInternalID.isEmpty() && times != null && times > 0){
			String key = "times_"+LocalDate.now().toString().replace("-", "") + "_" + gInternalID;
			// Each call increments the counter before any check, so every call counts, including
			// calls that return false.
			Long incr = JedisUtil.incr(key);
			// The expiry is set only when the count reaches 1, so it runs once per key. Later
			// increments do not push the expiry back.
			if(incr == 1){//如果当前不存在缓存则24小时后失效
				JedisUtil.expire(key,24*60*60);
			}
			// For example, with times = 3 and a count of 7, 7 % 3 = 1, so the call returns false.
			// A count of 9 gives 0 and returns true.
			if(incr%times == 0){
				log.info(times + "分钟执行一次，机器ID：" + gInternalID);
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

	// 写上行短信文件
	public static void smsArriveWrite(String time,String sp_id) {
		// Both setters are called before sync, so the job sees the sp id and the time, which may
		// be the empty string.
		SmsArriveWriteFile swf = new SmsArriveWriteFile();
		swf.setTime(time);
		swf.setSp_id(sp_id);
		swf.sync();
	}

	// 短信价格日志的记录
	public static void price_record() {
		// Backs the "priceRecord" command.
		PriceRecordSync prs = new PriceRecordSync();
		prs.sync();
	}

	// 同步网络加速配置信息
	public static void sync_connect() {
		// Used by both the no-argument run and the "connect" command.
		ReadConnectFileSync rcf = new ReadConnectFileSync();
		rcf.sync();
	}

	// 短信上下游账户的配置文件
	public static void sync_sp() {
		// The SP info, API SP info and socket SP syncs run in this order. sync_all calls this
		// first, and the "spinfo" command calls it alone.
		SpInfoSync sts = new SpInfoSync();
		sts.sync();

		ApiSpInfoSync asts = new ApiSpInfoSync();
		asts.sync();
		
		SocketSpSync sss= new SocketSpSync();
		sss.sync();
		
	}
	
	//同步国家代码的统计表
	public static void CountryCodeSync() {
		// This static method has the same name as the CountryCodeSync class it creates. Java tells
		// them apart because the name is used as a type in the declaration and the new expression.
		CountryCodeSync ccs = new CountryCodeSync();
		ccs.sync();
	}
	
	// 同步上游账户的签名
	public static void sync_sp_sign() {
		SpSigntureSync sign = new SpSigntureSync();
		sign.sync();
	}

	// 处理pdd回执文件
	public static void sync_pdd() {
        PddReportFileParser pddReportFileParser=new PddReportFileParser();
        // This job is started through processFiles, not sync.
        pddReportFileParser.processFiles();
	}

	// 同步白名单文件
	public static void sync_white_object() {
		WhiteObjectSync wos = new WhiteObjectSync();
		wos.sync();
	}

	// 同步黑名单
	public static void sync_black_object(String grade) {
		BlackObjectSync wos = new BlackObjectSync();
		// Called once per grade by the blackObj branch of main, each time with a new instance.
		wos.sync(grade);
	}

	// 按时间段汇总短信价格
	public static void sync_pro_price(String type, String start_time,
			String end_time) {
		SummaryPriceByTimeSync sbts = new SummaryPriceByTimeSync();
		// The type, start and end strings from the command line are passed through unchanged.
		sbts.sync(type, start_time, end_time);
	}

	// 通道的配置文件
	public static void sync_channel() {
		// Channel info, PM info, then the HTTP, MMS HTTP and AIM HTTP channel syncs, run in this
		// order as the second step of sync_all.
		ChannelInfoSync sts = new ChannelInfoSync();
		sts.sync();

		PmInfoSync sss = new PmInfoSync();
		sss.sync();

		HttpChannelSync hcs = new HttpChannelSync();
		hcs.sync();
		
		MmsHttpChannelSync mmsHttpChannelSync=new MmsHttpChannelSync();
		mmsHttpChannelSync.sync();

		AimHttpChannelSync aimHttpChannelSync=new AimHttpChannelSync();
		aimHttpChannelSync.sync();
	}

	// 同步上下游状态码返回配置文件
	public static void sync_backcode() {
		BackCodeSync bcs = new BackCodeSync();
		bcs.sync();
	}

	// 同步上下游网络链接信息文件
	public static void sync_networkConfig() {
		NetworkAlarmSync nas = new NetworkAlarmSync();
		nas.sync();
	}

	// 同步队列信息文件
	public static void sync_queueConfig() {
		QueueAlarmSync qas = new QueueAlarmSync();
		qas.sync();
	}

	// 同步关键字回复
	public static void sync_smsReplyKeyword() {
		SmsReplyKeywordSync qas = new SmsReplyKeywordSync();
		qas.sync();
	}
	
	// 备份数据
	public static void sync_smsBackUp() {
		// Four backups in fixed order: submit, arrive, submit-no-report, deduct. Only the
		// "backupDB" command calls this.
		SendSubmitBackupSync sendSubmitBackupSync = new SendSubmitBackupSync();
		sendSubmitBackupSync.sync();

		SendArriveBackupSync sendArriveBackupSync = new SendArriveBackupSync();
		sendArriveBackupSync.sync();

		SendSubmitNoReportBackupSync sendSubmitNoReportBackupSync = new SendSubmitNoReportBackupSync();
		sendSubmitNoReportBackupSync.sync();

		SendDeductBackupSync sendDeductBackupSync = new SendDeductBackupSync(); 
		sendDeductBackupSync.sync();
				
	}
	// 同步自定义尾号
		public static void sync_beautifulPhone() {
			// Called from sync_all, after the keyword-reply sync.
			BeautifulPhoneSync beautifulPhoneSync = new BeautifulPhoneSync();
			beautifulPhoneSync.sync();
		}
		// 同步客户次数限制
		public static void sync_timesLimit() {
			TimesLimitSync timesLimitSync = new TimesLimitSync();
			timesLimitSync.sync();
		}

		// 同步月计划
		public static void smsMonthlyPlan() {
			// Backs the "smsMonthlyPlanTask" command.
			SmsMonthlyPlanSync planSync =new SmsMonthlyPlanSync();
			planSync.sync();
		}
		// 同步8天以后的计划使用批次号
		public static void smsCleanUseNumberPlan() {
			// Backs the "smsCleanUseNumberTask" command.
			SmsCleanUseNumberPlanSync planSync = new SmsCleanUseNumberPlanSync();
			planSync.sync();
		}

	public static void billSync(){
		// The bill send, the aliyunProfitSendSync transfer and the split-bill profit send run in
		// this order for the "billSyncTask" command.
		BillSendSync billSync=new BillSendSync();
		billSync.sync();

		//阿里云的价格转移
		aliyunProfitSendSync aliyunProfitSendSync1=new aliyunProfitSendSync();
		aliyunProfitSendSync1.sync();

		//设置拆分话单
		SpCodeProfitSendSync spCodeProfitSendSync=new SpCodeProfitSendSync();
		spCodeProfitSendSync.sync();
	}

	public static void spCodeMonthTransferSync(){
		// Backs the "spCodeMonthTask" command.
		SpCodeMonthProfitSendSync billSync=new SpCodeMonthProfitSendSync();
		billSync.sync();
	}

	public static void TianYiDayReportSync(){
		// Used by the "tianyiDay" command before the daily client bill transfer.
		TianYiDayReportSync tianYiDayReportSync = new TianYiDayReportSync();
		tianYiDayReportSync.sync();
	}

    public static void billTransferSync(){
	    // Backs the "billTransferTask" command.
	    ClientBillTransferSync billSync=new ClientBillTransferSync();
	    billSync.sync();
	}
	public static void weekBillTransferSync(){
		// Backs the "weekBillTransferTask" command.
		WeekClientBillTransferSync billSync = new WeekClientBillTransferSync();
		billSync.sync();
	}
	public static void phonePoolChannelSync(){
		// Backs the "phonePoolChannelSyncTask" command.
		PhonePoolChannelSync phonePoolChannelSync=new PhonePoolChannelSync();
		phonePoolChannelSync.sync();
	}
	public static void SignExtendSync(){
		// The no-argument overload, used by the "signExtend" command, passes an empty string to
		// sync.
		SignExtendSync signExtendSync = new SignExtendSync();
		signExtendSync.sync("");
	}
	public static void SignExtendSync(String today){
		// Used by the "signExtend_today" command with the literal "today". The argument is
		// forwarded unchanged.
		SignExtendSync signExtendSync = new SignExtendSync();
		signExtendSync.sync(today);//有今天提交的回执的成功率为0的
	}

	public static void PushDailyBillSync(){
		// Backs the "PushDailyBillSync" command.
		PushDailyBillSync pushDailyBillSync = new PushDailyBillSync();
		pushDailyBillSync.sync();
	}

	public static void PushDailyCostSync(){
		// Backs the "PushDailyCostSync" command.
		PushDailyCostSync pushDailyCostSync = new PushDailyCostSync();
		pushDailyCostSync.sync();
	}
}
