package com.eldero.common.basedao;

/**
 * LIKE查询的匹配方式
 */
public enum LikeType {
	/**右模糊，以参数值开头*/
	R
}
