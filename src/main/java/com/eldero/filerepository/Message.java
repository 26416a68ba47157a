/*
 * String constants that become the message of each FileRepositoryException thrown while loading
 * config, checking paths and routing operations.
 */
package com.eldero.filerepository;

public class Message {

	public static final String CONFIG_PATH_NULL = "初始化XML路径为空" ;
	public static final String CONFIG_NOT_EXISTS = "XML Not Found，Please check directory : WEB-INF/config/filerepository.xml" ;
	public static final String OPERATION_CONFIG_NULL = "没有文件操作配置" ;
	public static final String SRC_FILE_NOT_EXISTS = "源文件不存在" ;
	public static final String CONFIG_MISSING_ROOT = "配置文件中root参数为空" ;
	/**
	 * Thrown whenever a path that must name a directory lacks a trailing slash once its leading
	 * slash is removed.
	 */
	public static final String DIR_PATH_ERROR = "目录必须以/结尾" ;
	public static final String FILE_SUFFIX_NULL = "需要指定文件后缀" ;
	public static final String FILE_TYPE_ERROR_1 = "目录不能复制或剪切到文件" ;
	public static final String CREATE_FILE_ERROR = "创建文件失败,请检查是否有同名文件" ;
	public static final String DOWNLOAD_DIR_ERROR = "目录不可以下载" ;
	public static final String DOWNLOAD_ERROR = "下载失败" ;
	public static final String WRITE_DIR_STRING_ERROR = "文件夹不可以写入文字内容" ;
	public static final String READ_DIR_STRING_ERROR = "文件夹不可以读取文字内容" ;
}
