package com.eldero.filerepository.fileoperation;

/**
 * Directory-level part of IFileOperation; createDirectory reports success as a boolean.
 */
public interface IDirectoryOperation {

	/**
	 * 创建文件夹
	 * @param path
	 */
	public boolean createDirectory(String path);
	
	/**
	 * 获取文件夹大小
	 * @param path
	 * @return
	 */
	public long getDirectorySize(String path);
	
}
