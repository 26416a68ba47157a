/*
 * Holds SQL text with :name placeholders and a mutable parameter map, which BaseJdbcDAO hands to
 * NamedParameterJdbcTemplate. getParameters returns the map itself, and adding the same name twice
 * keeps the last value.
 */
package com.eldero.common.basedao;

import java.util.HashMap;
import java.util.Map;

/**
 * 带命名参数(:name)的查询语句
 */
public class Query {

	private String sql;
	private Map<String, Object> parameters = new HashMap<String, Object>();

	public Query(String sql) {
		this.sql = sql;
	}

	/**
	 * 添加参数，语句中没有用到的参数被忽略
	 * @param name
	 * @param value
	 */
	public void addParameter(String name, Object value) {
		parameters.put(name, value);
	}

	/**
	 * 添加LIKE参数
	 * @param name
	 * @param value
	 * @param likeType
	 */
	public void addParameter(String name, String value, LikeType likeType) {
		// Only LikeType.R appends %, so abc becomes abc% for a starts-with match; any other type,
		// and a null value, are stored unchanged.
		if (value != null && likeType == LikeType.R) {
			value = value + "%";
		}
		parameters.put(name, value);
	}

	public String getSql() {
		return sql;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}
}
