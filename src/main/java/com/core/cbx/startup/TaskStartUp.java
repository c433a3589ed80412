package com.core.cbx.startup;

import com.core.cbx.conf.exception.ConfigException;

import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * TaskStartUp. task start up.
 */
public final class TaskStartUp {

	private TaskStartUp() {

	}

	/**
	 * run. start up task base services
	 * 
	 * @throws ConfigException
	 *             if any error
	 */
	public static void run() throws ConfigException {
		// Base services must be up before the Spring contexts are built, since the beans may rely
		// on them.
		BaseStartUp.run();
		// The context is not kept in a variable; it is built only for its startup side effects.
		new FileSystemXmlApplicationContext("classpath*:spring/*.xml");
	}
}
