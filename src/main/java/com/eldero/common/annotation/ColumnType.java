/*
 * The four column types a Column annotation can declare.
 */
package com.eldero.common.annotation;

/**
 * 字段类型
 */
public enum ColumnType {
	INT, VARCHAR, BLOB, DATETIME
}
