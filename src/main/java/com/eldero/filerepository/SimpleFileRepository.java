/*
 * Static facade over file storage: each call goes to the FileRepositoryService Spring bean when
 * BaseInfo.isPrepared() is true. Where a branch exists, it otherwise goes to the local file system
 * at the same path. Overloads without a group name delegate with
 * DbFileRepository.DEFAULT_GROUP_NAME, and the path and content overloads build a DbFileRepository
 * for the entity-based save, getContent and getContentByte. Service exceptions are logged through
 * LogWriter and become false or null rather than being rethrown. Reads prefer the repository and
 * fall back to the disk file when it yields nothing, while getAllFiles and getFileStartWith call
 * the service without checking isPrepared.
 */
package com.eldero.filerepository;

import com.eldero.common.BaseInfo;
import com.eldero.common.util.FileUtil;
import com.eldero.common.util.SpringUtil;
import com.eldero.common.util.StringUtil;
import com.eldero.common.util.log.LogWriter;
import com.eldero.filerepository.entity.DbFileRepository;
import com.eldero.filerepository.service.FileRepositoryService;

import java.io.File;
import java.util.Date;
import java.util.List;

public class SimpleFileRepository {
	
	/**
	 * 文件存在性判断
	 * @param path
	 * @return
	 */
	public static boolean isExist(String path){
		return isExist(path, DbFileRepository.DEFAULT_GROUP_NAME);
	}
	
	/**
	 * 文件存在性判断
	 * @param path
	 * @param groupName
	 * @return
	 */
	public static boolean isExist(String path, String groupName){
		// When the repository is ready, only the service answer counts and the disk is not
		// consulted; a service exception leaves the result false.
		boolean flag = false;
		if(StringUtil.isEmpty(path))
			return flag;
		if(BaseInfo.isPrepared()){
			try{
				FileRepositoryService service = SpringUtil.getBean(FileRepositoryService.class);
				flag = service.isExist(path, groupName);
			}catch(Exception e){
				LogWriter.error("isExist error", e);
			}
		}else{
			flag = new File(path).exists();
		}
		return flag;
	}
	
	/**
	 * 保存文件内容
	 * @param path
	 * @param content
	 * @return
	 */
	public static boolean save(String path, String content){
		return save(path, content, DbFileRepository.DEFAULT_GROUP_NAME);
	}
	
	/**
	 * 保存文件内容
	 * @param path
	 * @param content
	 * @param groupName
	 * @return
	 */
	public static boolean save(String path, String content, String groupName){
		DbFileRepository file = new DbFileRepository();
		file.setFilePath(path);
		// Empty content leaves contentByte unset on the new entity, so what gets stored depends on
		// the entity's own default. getBytes() uses the platform default charset, the same one
		// getContent decodes with.
		if(StringUtil.isNotEmpty(content))
			file.setContentByte(content.getBytes());
		file.setGroupName(groupName);
		return save(file);
	}
	
	/**
	 * 保存文件内容
	 * @param path
	 * @param content
	 * @return
	 */
	public static boolean save(String path, byte[] content){
		return save(path, content, DbFileRepository.DEFAULT_GROUP_NAME);
	}
	
	/**
	 * 保存文件内容
	 * @param path
	 * @param content
	 * @param groupName
	 * @return
	 */
	public static boolean save(String path, byte[] content, String groupName){
		DbFileRepository file = new DbFileRepository();
		file.setFilePath(path);
		file.setContentByte(content);
		file.setGroupName(groupName);
		return save(file);
	}
	
	/**
	 * 加载文件内容到数据库
	 * @param filePath
	 * @return
	 */
	public static boolean reloadToDb(String filePath){
		return reloadToDb(filePath, DbFileRepository.DEFAULT_GROUP_NAME);
	}
	
	/**
	 * 加载文件内容到数据库
	 * @param filePath
	 * @param groupName
	 * @return
	 */
	public static boolean reloadToDb(String filePath, String groupName){
		boolean flag = false;
		// Copies a disk file into the repository with its own path as the key. If the repository
		// is not ready, save writes the same bytes back to that same path.
		if(StringUtil.isNotEmpty(filePath) && new File(filePath).exists()){
			flag =  save(filePath, FileUtil.readFileToByteArray(filePath), groupName);
		}
		return flag;
	}

	/**
	 * 保存文件内容
	 * @param dbFileRepository
	 * @return
	 */
	public static boolean save(DbFileRepository dbFileRepository){
		boolean flag = false;
		// An entity without a path is rejected before any storage is touched, returning false.
		if(StringUtil.isEmpty(dbFileRepository.getFilePath())){
			return flag;
		}
		if(BaseInfo.isPrepared()){
			try{
				FileRepositoryService service = SpringUtil.getBean(FileRepositoryService.class);
				flag = service.add(dbFileRepository);
			}catch(Exception e){
				LogWriter.error("save error", e);
			}
		}else{
			// On disk the group name plays no part, and the result is true as soon as the write
			// call returns.
			FileUtil.writeByteArrayToFile(dbFileRepository.getFilePath(), dbFileRepository.getContentByte());
			flag = true;
		}
		return flag;
	}
	
	/**
	 * 获取文件内容
	 * @param path
	 * @return
	 */
	public static String getContent(String path){
		return getContent(path, DbFileRepository.DEFAULT_GROUP_NAME);
	}
	

	/**
	 * 获取文件内容
	 * @param path
	 * @param groupName
	 * @return
	 */
	public static String getContent(String path, String groupName){
		DbFileRepository dbFileRepository = new DbFileRepository();
		dbFileRepository.setFilePath(path);
		dbFileRepository.setGroupName(groupName);
		return getContent(dbFileRepository);
	}
	
	/**
	 * 获取文件内容
	 * @param dbFileRepository
	 * @return
	 */
	public static String getContent(DbFileRepository dbFileRepository){
		String content = null;
		if(StringUtil.isEmpty(dbFileRepository.getFilePath()))
			return content;
		if(BaseInfo.isPrepared()){
			try {
				FileRepositoryService service = SpringUtil.getBean(FileRepositoryService.class);
				DbFileRepository file = service.findByPath(dbFileRepository.getFilePath(), dbFileRepository.getGroupName());
				if(file != null)
					content = new String(file.getContentByte());
			} catch (Exception e) {
				LogWriter.error("getContent error", e);
			}
		}
		// Unlike getContentByte, an empty string from the repository also triggers the disk
		// fallback. So a stored empty entry whose path exists on disk returns the disk content
		// instead.
		if(content == null || StringUtil.isEmpty(content)){
			File file = new File(dbFileRepository.getFilePath());
			if(file.exists()){
				content = FileUtil.readFileToString(file);
			}
		}
		return content;
	}
	
	/**
	 * 获取文件内容
	 * @param path
	 * @return
	 */
	public static byte[] getContentByte(String path){
		return getContentByte(path, DbFileRepository.DEFAULT_GROUP_NAME);
	}
	
	/**
	 * 获取文件内容 二进制
	 * @param path
	 * @param groupName
	 * @return
	 */
	public static byte[] getContentByte(String path, String groupName){
		DbFileRepository dbFileRepository = new DbFileRepository();
		dbFileRepository.setFilePath(path);
		dbFileRepository.setGroupName(groupName);
		return getContentByte(dbFileRepository);
	}
	
	/**
	 * 获取文件内容 二进制
	 * @param dbFileRepository
	 * @return
	 */
	public static byte[] getContentByte(DbFileRepository dbFileRepository){
		byte[] content = null;
		if(StringUtil.isEmpty(dbFileRepository.getFilePath()))
			return content;
		if(BaseInfo.isPrepared()){
			// getFile catches service errors itself and may return an entity built from the disk
			// file, on which no content bytes are set. Any null from this step is covered by the
			// disk read below.
			DbFileRepository file = getFile(dbFileRepository.getFilePath(), dbFileRepository.getGroupName());
			if(file != null)
				content = file.getContentByte();
		}
		// Only null triggers the fallback; an empty array from the repository is returned as is.
		if(content == null){
			File file = new File(dbFileRepository.getFilePath());
			if(file.exists())
				content = FileUtil.readFileToByteArray(file);
		}
		return content;
	}
	
	/**
	 * 删除文件
	 * @param path
	 */
	public static boolean delete(String path){
		return delete(path,DbFileRepository.DEFAULT_GROUP_NAME);
	}
	
	
	/**
	 * 删除文件
	 * @param path
	 * @param groupName
	 * @return
	 */
	public static boolean delete(String path, String groupName){
		boolean flag = false;
		// An empty path counts as a successful delete and returns true. When the repository is not
		// ready nothing is removed and the result is false, because there is no disk branch.
		if(StringUtil.isEmpty(path))
			return true;
		if(BaseInfo.isPrepared()){
			try {
				FileRepositoryService service = SpringUtil.getBean(FileRepositoryService.class);
				service.remove(path, groupName);
				flag = true;
			} catch (Exception e) {
				LogWriter.error("delete error", e);
			}
		}
		return flag;
	}
	
	/**
	 * 获取文件对象
	 * @param path
	 * @return
	 */
	public static DbFileRepository getFile(String path){
		return getFile(path, DbFileRepository.DEFAULT_GROUP_NAME);
	}
	
	/**
	 * 获取文件对象
	 * @param path
	 * @param groupName
	 * @return
	 */
	public static DbFileRepository getFile(String path, String groupName){
		DbFileRepository file = null;
		if(StringUtil.isEmpty(path)){
			return file;
		}
		//优先从仓库查询，查不到再读取物理文件
		if(BaseInfo.isPrepared()){
			try {
				FileRepositoryService service = SpringUtil.getBean(FileRepositoryService.class);
				file = service.findByPath(path, groupName);
			} catch (Exception e) {
				LogWriter.error("getFile error", e);
			}
		}
		// The disk fallback sets the modify date, path, size and File handle but neither the group
		// name nor the content. Callers that need bytes must read the file through getContentByte
		// or the File handle.
		if(file == null){
			File physicalFile = new File(path);
			if(physicalFile.exists()){
				file = new DbFileRepository();
				file.setModifyDate(new Date(physicalFile.lastModified()));
				file.setFilePath(path);
				file.setFileSize(physicalFile.length());
				file.setFile(physicalFile);
			}
		}
		return file;
	}
	
	/**
	 * 获取所有文件
	 * @return
	 */
	public static List<DbFileRepository> getAllFiles(){
		return getAllFiles(DbFileRepository.DEFAULT_GROUP_NAME);
	}
	
	/**
	 * 获取所有文件
	 * @return
	 */
	public static List<DbFileRepository> getAllFiles(String groupName){
		List<DbFileRepository> repositories = null;
		// There is no isPrepared check here: if the bean cannot be obtained, the exception is
		// logged and null, not an empty list, is returned.
		try {
			FileRepositoryService service = SpringUtil.getBean(FileRepositoryService.class);
			repositories = service.findAll(groupName);
		} catch (Exception e) {
			LogWriter.error("getAllFiles error", e);
		}
		return repositories;
	}
	
	public static List<DbFileRepository> getFileStartWith(String path){
		return getFileStartWith(path, DbFileRepository.DEFAULT_GROUP_NAME);
	}
	
	/**
	 * 获取开头为指定路径文件对象
	 * @return
	 */
	public static List<DbFileRepository> getFileStartWith(String path, String groupName){
		List<DbFileRepository> repositories = null;
		// Failure behaves as in getAllFiles and returns null; the matching itself is done by the
		// service.
		try {
			FileRepositoryService service = SpringUtil.getBean(FileRepositoryService.class);
			repositories = service.findStartWith(path, groupName);
		} catch (Exception e) {
			LogWriter.error("getFileStartWith error", e);
		}
		return repositories;
	}
	
}
