/*
 * Spring calls setApplicationContext when it creates this component during refresh, storing the
 * context in a static field. getBean before that throws NullPointerException, and a missing or
 * ambiguous bean raises Spring's exceptions.
 */
package com.eldero.common.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 从运行中的Spring上下文获取bean
 */
@Component
public class SpringUtil implements ApplicationContextAware {

	private static ApplicationContext context = null;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}
}
