/*
 * Builds an UPDATE statement for BaseJdbcDAO.update: one :column placeholder per set column plus
 * the caller's WHERE text, together with the combined parameter map.
 */
package com.eldero.common.basedao;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 更新语句：UPDATE 表 SET 字段=:字段 WHERE 条件(条件中的参数用:名称)
 */
public class UpdateSql {

	private String table;
	private String where;
	/**
	 * LinkedHashMap keeps call order, so the SET clause lists columns in the order they were
	 * added; setting a column twice keeps one entry with the last value.
	 */
	private Map<String, Object> sets = new LinkedHashMap<String, Object>();
	private Map<String, Object> whereParams = new HashMap<String, Object>();

	public UpdateSql(String table, String where) {
		this.table = table;
		this.where = where;
	}

	/**
	 * 设置字段值
	 * @param column
	 * @param value
	 */
	public void addParam(String column, Object value) {
		sets.put(column, value);
	}

	/**
	 * 设置字符串字段值
	 * @param column
	 * @param value
	 */
	public void addString(String column, String value) {
		sets.put(column, value);
	}

	/**
	 * 设置条件中的字符串参数
	 * @param name
	 * @param value
	 */
	public void addWhereParamString(String name, String value) {
		whereParams.put(name, value);
	}

	public String getSql() {
		StringBuilder sb = new StringBuilder("UPDATE ").append(table).append(" SET ");
		for (String column : sets.keySet()) {
			sb.append(column).append("=:").append(column).append(",");
		}
		// Drops the trailing comma: setting size then name with where id=:id gives UPDATE t SET
		// size=:size,name=:name WHERE id=:id. At least one column must be set, because with none
		// this cuts the space after SET instead.
		sb.setLength(sb.length() - 1);
		return sb.append(" WHERE ").append(where).toString();
	}

	public Map<String, Object> getParameters() {
		Map<String, Object> parameters = new HashMap<String, Object>(whereParams);
		// Set values are added last, so a WHERE parameter with the same name as a set column is
		// replaced by that column's new value.
		parameters.putAll(sets);
		return parameters;
	}
}
