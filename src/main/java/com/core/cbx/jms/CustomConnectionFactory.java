package com.core.cbx.jms;

import java.util.Map;

import javax.jms.ConnectionFactory;

/**
 * 自定义JMS连接工厂，通过JMS供应商提供的API来获取连接，
 * 提供自定义扩展获取JMS连接的方式。
 */
public interface CustomConnectionFactory {

	/**
	 * 设置该JMS资源在系统配置中的参数。
	 * 
	 * @param parameters 该JMS资源的配置参数
	 * @see {@link JmsFactory}
	 */
	void setParameters(Map<String, Object> parameters);
	
	
	/**
	 * 返回获取自定义JMS连接对象的工厂对象
	 * @return 获取自定义JMS连接对象的工厂对象
	 */
	ConnectionFactory getConnectionFactory();
}
