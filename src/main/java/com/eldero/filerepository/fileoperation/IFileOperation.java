package com.eldero.filerepository.fileoperation;

import com.eldero.filerepository.bean.FileMetadata;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Storage-neutral file API. The BOS implementation picks file or directory handling from
 * FileOperationUtil.isDir on the path string alone. copy and move take a full target path, while
 * copyToDirectory and moveToDirectory take a directory. Most methods report failure by returning
 * false or null rather than throwing.
 */
public interface IFileOperation extends IDirectoryOperation, IFileContentOperation {

	
	/**
	 * 获取某个文件夹下的子文件(包括文件夹和文件)
	 * @param path
	 * @param recursive true 递归，false 非递归
	 * @return
	 */
	public List<FileMetadata> list(String path, boolean recursive);
	
	/**
	 * 文件(夹)是否存在
	 * @param path
	 * @return
	 */
	public boolean exists(String path);
	
	/**
	 * 文件(夹)重命名
	 * @param path
	 * @param newName
	 * @return
	 */
	public boolean rename(String path, String newName);
	
	/**
	 * 复制文件(夹)到指定文件(夹)
	 * @param srcPath
	 * @param destPath
	 * @return
	 */
	public boolean copy(String srcPath, String destPath);
	
	/**
	 * 复制文件(夹)到指定文件夹
	 * @param srcPath
	 * @param destDir
	 * @return
	 */
	public boolean copyToDirectory(String srcPath, String destDir);
	
	/**
	 * 移动文件(夹)到指定文件(夹)
	 * @param srcPath
	 * @param destPath
	 * @return
	 */
	public boolean move(String srcPath, String destPath);
	
	/**
	 * 移动文件(夹)到指定文件夹
	 * @param srcPath
	 * @param destDir
	 * @return
	 */
	public boolean moveToDirectory(String srcPath, String destDir);
	
	/**
	 * 删除文件(夹)
	 * @param path
	 * @return
	 */
	public boolean delete(String path);
	
	/**
	 * 创建文件，并上传文件内容
	 * @param path
	 * @param file
	 * @return
	 */
	public boolean create(String path, File file);	
	
	/**
	 * 获取文件或文件夹
	 * @param path
	 * @return
	 */
	public FileMetadata getFile(String path);
	
	/**
	 * 获取某个目录下的文件，不包括目录
	 * @param directory
	 * @param fileExtensions
	 * @param recursive
	 * @return
	 */
	public List<FileMetadata> listFiles(String directory, String[] fileExtensions, boolean recursive);
	
	/**
	 * 下载文件到输出流中
	 * @param filePath
	 * @param outputStream
	 */
	public void download(String filePath, OutputStream outputStream) ;
	
	/**
	 * 获取文件的字节码
	 * @param filePath
	 * @return
	 */
	public byte[] getFileByteArray(String filePath);
	
	/**
	 * 获取文件的输入流
	 * @param filePath
	 * @return
	 */
	public InputStream getInputStream(String filePath);
	
}
