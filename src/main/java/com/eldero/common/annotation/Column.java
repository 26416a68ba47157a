/*
 * Runtime metadata on an entity field describing its database column: type, length, whether nulls
 * are refused and whether updates may change it.
 */
package com.eldero.common.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据库字段，字段名为属性名的小写
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

	ColumnType type();

	int length() default 255;

	boolean notNull() default false;

	/**是否允许修改*/
	boolean update() default true;
}
