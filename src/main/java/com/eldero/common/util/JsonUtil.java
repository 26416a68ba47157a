/*
 * Serializes objects to JSON through one shared Jackson ObjectMapper, logging and returning null
 * on any failure, such as a type Jackson cannot serialize.
 */
package com.eldero.common.util;

import com.eldero.common.util.log.LogWriter;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON工具
 */
public class JsonUtil {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/**
	 * 对象转为JSON字符串，失败时为null
	 * @param object
	 * @return
	 */
	public static String objectToString(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (Exception e) {
			LogWriter.error("objectToString error", e);
			return null;
		}
	}
}
