/*
 * Wraps one Quartz Scheduler so callers address each job and its trigger by a single name and
 * group pair, used both as the JobKey and as the TriggerKey. The constructor builds the scheduler
 * from the "plugins.quartz" configuration section. If that fails, the scheduler stays null and
 * start reports false. The add and modify overloads turn either a cron expression or an interval
 * with a repeat count into a ScheduleBuilder and pass it to one general overload. The pause,
 * resume and remove methods act on a single pair, a whole group or every job. Triggers fire only
 * after start, and stop shuts the scheduler down and waits for it.
 */
package org.selnorel.core.plugin.quartz;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;
import cn.hutool.setting.Setting;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import org.selnorel.core.lang.AbstractPlugin;
import org.selnorel.core.server.ServerConfig;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.ScheduleBuilder;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * 扩展点<br>
 * 对quartz封装,为了方便开发者在操作作业时不需关注TriggerKey,JobKey对象直接对接操作,故以name,group作唯一指定触发作业<br>
 * group为任务组，在这里设置为来自业务系统
 */
public class QuartzPlugin extends AbstractPlugin {

	final static Log log = LogFactory.get(QuartzPlugin.class);

	/**
	 * 调度器
	 */
	private Scheduler scheduler = null;
	private StdSchedulerFactory factory = null;

	public QuartzPlugin() {
		// The config map is copied into a hutool Setting only so that toProperties can produce the
		// Properties object that StdSchedulerFactory accepts.
		Map quartz = ServerConfig.me().deepGet("plugins.quartz");
		Setting setting = new Setting();
		setting.putAll(quartz);
		try {
			factory = new StdSchedulerFactory(setting.toProperties());
			/**
			 * 加载任务调度器
			 */
			factory.initialize();
			// Reached only if initialize succeeded. On any SchedulerException the scheduler field
			// stays null.
			scheduler = factory.getScheduler();
		} catch (SchedulerException e) {
			if (log.isErrorEnabled()) {
				log.error("初始化任务调度出错", e);
			}
		}
	}

	/**
	 * 表达式调度构建器(可判断创建一个基于Cron表达式的触发器)<br>
	 * 
	 * @param name       触发器名称
	 * @param group      触发器组名称
	 * @param startAt    任务开始时间
	 * @param cron       cron表达式
	 * @param classs     任务类
	 * @param param      参数
	 */
	public void addJob(String name, String group, Date startAt, String cron, Class<? extends Job> classs, Map<String, Object> param) {
		// cronSchedule parses the expression here, so an unparsable cron throws an unchecked
		// exception before the scheduler is touched.
		ScheduleBuilder<CronTrigger> schedBuilder = CronScheduleBuilder.cronSchedule(cron);
		addJob(name, group, startAt, schedBuilder, classs, param);
	}

	/**
	 * 简单调度构建器(可判断创建一个简单的每隔intervalInMillis 执行一次的trigger)<br>
	 * 
	 * @param name               触发器名称
	 * @param group              触发器组名称
	 * @param startAt            任务开始时间
	 * @param intervalInMillis   执行间隔，毫秒值
	 * @param repeatCount        执行次数
	 * @param classs             任务类
	 * @param param              参数
	 */
	public void addJob(String name, String group, Date startAt, int intervalInMillis, int repeatCount, Class<? extends Job> classs, Map<String, Object> param) {
		// In Quartz, repeatCount counts repeats after the first firing. For example,
		// intervalInMillis 5000 with repeatCount 2 fires three times, 5 s apart, from startAt.
		ScheduleBuilder<SimpleTrigger> schedBuilder = SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(intervalInMillis).withRepeatCount(repeatCount);
		addJob(name, group, startAt, schedBuilder, classs, param);
	}

	/**
	 * 建立调度trigger并执行调度作业
	 *
	 * @param name        触发器名称
	 * @param group       触发器组名称
	 * @param startAt     任务开始时间
	 * @param schedBuilder 调度构建器
	 * @param classs      任务类
	 * @param param       参数
	 */
	public void addJob(String name, String group, Date startAt, ScheduleBuilder<? extends Trigger> schedBuilder, Class<? extends Job> classs, Map<String, Object> param) {
		try {
			// Only the trigger key is checked. A duplicate pair is logged and skipped without
			// throwing, so the existing job and its schedule are kept unchanged.
			boolean exists = scheduler.checkExists(TriggerKey.triggerKey(name, group));
			if (exists) {
				if (log.isWarnEnabled()) {
					log.warn("调度任务已经存在 name = " + name + " group = " + group);
				}
				return;
			}
			// 作业对象
			JobDetail jobDetail = JobBuilder.newJob(classs)
			         // 作业 name(唯一)、group
			        .withIdentity(name, group).build();
			// 作业参数
			if (param != null && !param.isEmpty()) {
				// The entries become the job's JobDataMap, which the job class reads at run time.
				// A null or empty map adds nothing.
				jobDetail.getJobDataMap().putAll(param);
			}
			// The trigger gets the same name and group as the job, which lets the other methods
			// find both from one pair.
			Trigger trigger = TriggerBuilder.newTrigger()
				// 创建任务触发器的唯一name、group
				.withIdentity(name, group)
				// 定义调度触发规则 
				.withSchedule(schedBuilder)
				// 定义任务开始时间
				.startAt(startAt).build();
			// 调度容器设置JobDetail和Trigger
			scheduler.scheduleJob(jobDetail, trigger);
		} catch (SchedulerException e) {
			// Failures are only printed and not rethrown, so the caller cannot tell whether
			// scheduling succeeded.
			e.printStackTrace();
		}
	}

	/**
	 * 修改Trigger触发器(用intervalInMillis 执行间隔和repeatCount次数来修改一个简单Trigger)
	 * 
	 * @param name                触发器名称
	 * @param group               触发器组名称
	 * @param startAt             任务开始时间
	 * @param intervalInMillis    执行间隔，毫秒值
	 * @param repeatCount	      执行次数
	 */
	public void modifyTime(String name, String group, Date startAt, int intervalInMillis, int repeatCount) {
		// Uses the same repeat meaning as the simple addJob overload: repeatCount 0 fires once.
		ScheduleBuilder<SimpleTrigger> schedBuilder = SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(intervalInMillis).withRepeatCount(repeatCount);
		modifyTime(name, group, startAt, schedBuilder);
	}

	/**
	 * 修改Trigger触发器(用cron 表达式修改一个CronTrigger)
	 * 
	 * @param name        触发器名称
	 * @param group       触发器组名称
	 * @param startAt     任务开始时间
	 * @param cron        cron表达式
	 */
	public void modifyTime(String name, String group, Date startAt, String cron) {
		ScheduleBuilder<CronTrigger> schedBuilder = CronScheduleBuilder.cronSchedule(cron);
		modifyTime(name, group, startAt, schedBuilder);
	}

	/**
	 * 修改Trigger触发器
	 * 
	 * @param name         触发器名称
	 * @param group        触发器组名称
	 * @param startAt      任务开始时间
	 * @param schedBuilder 调度构建器
	 */
	public void modifyTime(String name, String group, Date startAt, ScheduleBuilder<? extends Trigger> schedBuilder) {
		try {
			TriggerKey tk = TriggerKey.triggerKey(name, group);
			// A fresh trigger is built under the old key, and rescheduleJob swaps it in for the
			// stored one. The job and its JobDataMap are kept.
			Trigger trg = TriggerBuilder.newTrigger()
			.withIdentity(name, group)
			// 定义调度触发规则 
			.withSchedule(schedBuilder)
			// 定义任务开始时间
			.startAt(startAt).build();
			// The returned Date is ignored. When no trigger exists under the key, Quartz returns
			// null without throwing, and the debug line below is still logged.
			scheduler.rescheduleJob(tk, trg);

			log.debug("修改作业触发时间=> [作业名称：" + name + " 作业组：" + group + "] ");
		} catch (SchedulerException e) {
			e.printStackTrace();
			log.error("修改作业触发时间=> [作业名称：" + name + " 作业组：" + group + "]=> [失败]");
		}
	}

	/**
	 * 删除指定任务
	 * 
	 * @param name         触发器名称
	 * @param group        触发器组名称
	 */
	public void removeJob(String name, String group) {
		try {

			// The trigger is paused, then unscheduled, then the job under the same pair is
			// deleted. The boolean results of these calls are ignored.
			TriggerKey tk = TriggerKey.triggerKey(name, group);
			// 停止Trigger
			scheduler.pauseTrigger(tk);
			// 移除Trigger
			scheduler.unscheduleJob(tk);
			JobKey jobKey = JobKey.jobKey(name, group);
			// 删除job
			scheduler.deleteJob(jobKey);

			log.debug("删除作业=> [作业名称：" + name + " 作业组：" + group + "] ");
		} catch (SchedulerException e) {
			e.printStackTrace();
			log.error("删除作业=> [作业名称：" + name + " 作业组：" + group + "]=> [失败]");
		}
	}

	/**
	 * 删除指定组的任务及其所有任务
	 * 
	 * @param group              触发器组名称
	 */
	public void removeJob(String group) {
		try {
			// Two matchers are needed because GroupMatcher is typed by key kind: one finds
			// triggers and the other finds jobs in the same group.
			GroupMatcher<TriggerKey> triggerKeyMatcher = GroupMatcher.groupEquals(group);
			GroupMatcher<JobKey> jobKeyMatcher = GroupMatcher.groupEquals(group);

			// 停止所有Trigger
			scheduler.pauseTriggers(triggerKeyMatcher);
			// 移除所有Trigger
			scheduler.unscheduleJobs(new ArrayList<>(scheduler.getTriggerKeys(triggerKeyMatcher)));
			// 删除所有job详情
			scheduler.deleteJobs(new ArrayList<>(scheduler.getJobKeys(jobKeyMatcher)));

			log.debug("删除整组作业=> [作业组：" + group + "] ");
		} catch (SchedulerException e) {
			e.printStackTrace();
			log.error("删除整组作业=> [作业组：" + group + "]=> [失败]");
		}
	}

	/**
	 * 暂停指定任务
	 * 
	 * @param name         触发器名称
	 * @param group       触发器组名称
	 */
	public void pauseJob(String name, String group) {
		try {
			// Pausing by JobKey pauses every trigger attached to the job, not only the one with
			// the same name.
			JobKey jobKey = JobKey.jobKey(name, group);
			// 暂停job
			scheduler.pauseJob(jobKey);

			log.debug("暂停作业=> [作业名称：" + name + " 作业组：" + group + "] ");
		} catch (SchedulerException e) {
			e.printStackTrace();
			log.error("暂停作业=> [作业名称：" + name + " 作业组：" + group + "]=> [失败]");
		}
	}

	/**
	 * 暂停指定组的任务及其所有任务
	 * 
	 * @param group              触发器组名称
	 */
	public void pauseJob(String group) {
		try {
			// Matches jobs whose group equals the argument exactly, then pauses all their
			// triggers.
			GroupMatcher<JobKey> jobKeyMatcher = GroupMatcher.groupEquals(group);
			scheduler.pauseJobs(jobKeyMatcher);
			log.debug("暂停整组作业=> [作业组：" + group + "] ");
		} catch (SchedulerException e) {
			e.printStackTrace();
			log.error("暂停整组作业=> [作业组：" + group + "]=> [失败]");
		}
	}

	/**
	 * Quartz Scheduler所有任务暂停
	 * 
	 * @throws SchedulerException
	 */
	public void pauseAllJob() throws SchedulerException {
		try {
			// Unlike the single and group variants, this method rethrows after logging.
			scheduler.pauseAll();
			log.debug("暂停全部作业=>  ");
		} catch (SchedulerException e) {
			e.printStackTrace();
			log.error("暂停全部作业=> [失败]");
			throw e;
		}
	}

	/**
	 * 恢复指定任务
	 * 
	 * @param name         触发器名称
	 * @param group        触发器组名称
	 */
	public void resumeJob(String name, String group) {
		try {
			JobKey jobKey = JobKey.jobKey(name, group);
			// 继续执行job
			scheduler.resumeJob(jobKey);

			log.debug("恢复作业=> [作业名称：" + name + " 作业组：" + group + "] ");
		} catch (SchedulerException e) {
			e.printStackTrace();
			log.error("恢复作业=> [作业名称：" + name + " 作业组：" + group + "]=> [失败]");
		}
	}

	/**
	 * 恢复指定组的任务及其所有任务
	 * 
	 * @param group              触发器组名称
	 */
	public void resumeJob(String group) {
		try {
			GroupMatcher<JobKey> jobKeyMatcher = GroupMatcher.groupEquals(group);
			// Resumes every job in the group exactly matched by the argument.
			scheduler.resumeJobs(jobKeyMatcher);

			log.debug("恢复整组作业=> 作业组：" + group + "] ");
		} catch (SchedulerException e) {
			e.printStackTrace();
			log.error("恢复整组作业=> [作业组：" + group + "]=> [失败]");
		}
	}

	/**
	 * Quartz Scheduler所有任务恢复
	 * 
	 * @throws SchedulerException
	 */
	public void resumeAllJob() throws SchedulerException {
		try {
			// Like pauseAllJob, a failure is logged and then rethrown to the caller.
			scheduler.resumeAll();
			log.debug("恢复全部作业=>  ");
		} catch (SchedulerException e) {
			e.printStackTrace();
			log.error("恢复全部作业=> [失败]");
			throw e;
		}
	}
	
	@Override
	public boolean start() {
		// The scheduler is null when the constructor failed, so start returns false without
		// trying.
		if (scheduler != null) {
			try {
				// 调度开始
				scheduler.start();
				return true;
			} catch (SchedulerException e) {
				if (log.isErrorEnabled()) {
					log.error("任务调度启动出错", e);
				}
				return false;
			}
		}
		return false;
	}

	@Override
	public boolean stop() {
		try {
			// shutdown() with no argument does not wait for running jobs. The loop then polls
			// isShutdown once a second, and i counts the polls for the debug log.
			if (scheduler != null && !scheduler.isShutdown()) {
				scheduler.shutdown();
				int i = 1;
				for (;;) {
					if (scheduler.isShutdown()) {
						break;
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						// An interrupt is only printed, and the loop keeps polling until the
						// scheduler reports shutdown.
						e.printStackTrace();
					}
					log.debug("QuartzPlugin shutdown...{}", i);
					i++;
				}
			}
		} catch (SchedulerException e) {
			if (log.isErrorEnabled()) {
				log.error("关闭任务调度出错", e);
			}
			// Returns true even when shutdown threw, so stop never reports failure.
			return true;
		}
		return true;
	}
}
