/*
 * Runtime-retained index definition naming an index and its comma-separated fields.
 */
package com.eldero.common.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 索引，fieldNames以逗号分隔
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Index {

	String fieldNames();

	String indexName();
}
