package org.selnorel.core.db;

import java.util.Date;

/**
 * 抽象日志结构
 * 
 * @param <T>
 *            结构实现
 */
public abstract class AbstractLogStruct<T> implements AbstractEntity<T> {

	/**
	 * Log rows carry no create or modify time here; the log time is set through setLogDate.
	 */
	@Override
	public Date getCreateDate() {
		return null;
	}

	@Override
	public Date getModifiedDate() {
		return null;
	}

	/**
	 * 设置日志时间
	 * 
	 * @param date
	 * @return
	 */
	public abstract T setLogDate(Date date);

}
