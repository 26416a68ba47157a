package com.eldero.filerepository.fileoperation;

/**
 * Text read and write by path. encoding names the charset, and append keeps existing content ahead
 * of the new text.
 */
public interface IFileContentOperation {

	/**
	 * 写入文件内容
	 * @param filePath
	 * @param content
	 * @param encoding
	 * @param append
	 * @return
	 */
	public boolean writeStringToFile(String filePath, String content, String encoding, boolean append);
	
	/**
	 * 读取文件内容
	 * @param filePath
	 * @param encoding
	 * @return
	 */
	public String readFileToString(String filePath, String encoding);	
	
}
