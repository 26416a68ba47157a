/*
 * Stores files as database records instead of on disk, keyed by path and scoped to one group name,
 * behind the generic file-operation interface. Every method goes through FileRepositoryService,
 * passing the group fixed at construction. Folders are never stored themselves: a path that
 * FileOperationUtil.isDir treats as a folder stands for every record whose path starts with it.
 * Copy, move, rename and their directory variants all check that the source exists and then share
 * the private transfer routine, which rewrites record paths.
 */
package com.eldero.filerepository.fileoperation.db;

import com.eldero.common.util.FileUtil;
import com.eldero.common.util.Md5Util;
import com.eldero.common.util.SpringUtil;
import com.eldero.common.util.StringUtil;
import com.eldero.common.util.log.LogWriter;
import com.eldero.filerepository.FileOperationUtil;
import com.eldero.filerepository.Message;
import com.eldero.filerepository.bean.FileMetadata;
import com.eldero.filerepository.bean.FileRepositoryConfig;
import com.eldero.filerepository.entity.DbFileRepository;
import com.eldero.filerepository.exception.FileRepositoryException;
import com.eldero.filerepository.fileoperation.IFileOperation;
import com.eldero.filerepository.service.FileRepositoryService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;

public class DbFileOperation implements IFileOperation {

	private FileRepositoryService fileRepositoryService = null;
	
	/**
	 * Every lookup, write and delete is scoped to this group, so two instances with different
	 * roots see separate file sets.
	 */
	private String groupName = null;
	
	/**
	 * Copied onto records made by create and later returned through getFile.
	 */
	private String contextUrl = null;
	
	/**
	 * An empty root falls back to the entity's default group; the service bean is taken from the
	 * Spring context, so the context must be running before construction.
	 */
	public DbFileOperation(FileRepositoryConfig fileAccessConfig) {
		fileRepositoryService = SpringUtil.getBean(FileRepositoryService.class);
		if(StringUtil.isEmpty(fileAccessConfig.getRoot())){
			groupName = DbFileRepository.DEFAULT_GROUP_NAME;
		}else{
			groupName = fileAccessConfig.getRoot();
		}
		contextUrl = fileAccessConfig.getContextUrl(); 
	}

	@Override
	public boolean createDirectory(String path) {
		// Nothing is written, because a folder exists only as the path prefix of the records under
		// it.
		return true;
	}

	@Override
	public long getDirectorySize(String path) {
		// The size is whatever the service sums over records whose path starts with the given
		// prefix in this group.
		return fileRepositoryService.findSizeStartWith(path, groupName);
	}

	@Override
	public boolean writeStringToFile(String url, String message, String encoding, boolean append) {
		boolean flag = false;
		if(StringUtil.isEmpty(url) || StringUtil.isEmpty(message)){
			return flag;
		}
		DbFileRepository dfr = fileRepositoryService.findByPath(url, groupName);
		try {
			if(dfr != null){
				// Appending decodes the stored bytes with the same encoding as the new text, then
				// hands the joined string to the service to store.
				if(append){
					//追加
					message = new String(dfr.getContentByte(), encoding) + StringUtil.getString(message);
				}
				flag = fileRepositoryService.updateByEntity(dfr, message, encoding);
			}else{
				// No record exists yet, so a new one is built with its size taken from the encoded
				// byte length, not the character count.
				dfr = new DbFileRepository();
				dfr.setFilePath(url);
				dfr.setContentByte(message.getBytes(encoding));
				dfr.setFileSize(dfr.getContentByte().length);
				dfr.setGroupName(groupName);
				flag = fileRepositoryService.add(dfr);
			}
		} catch (Exception e) {
			LogWriter.error("writeStringToFile error",e);
		}
		return flag;
	}

	@Override
	public String readFileToString(String url, String encoding) {
		String content = null;
		// exists picks the folder or file check from the path's shape, so a folder path yields
		// null here.
		if(!exists(url)){
			return content;
		}
		try {
			DbFileRepository dfr = fileRepositoryService.findByPath(url, groupName);
			content = new String(dfr.getContentByte(), encoding);
		} catch (Exception e) {
			LogWriter.error("readFileToString error",e);
		}
		return content;
	}

	@Override
	public List<FileMetadata> list(String path, boolean deep) {
		// Returns null rather than an empty list when no record matches; deep is not consulted, so
		// prefix matching always includes nested records.
		List<FileMetadata> fileList = null;
		List<DbFileRepository> listSql = fileRepositoryService.findStartWith(path, groupName);
		if(CollectionUtils.isNotEmpty(listSql)){
			fileList = new ArrayList<FileMetadata>();
			for (DbFileRepository dbFileRepository : listSql) {
				fileList.add(getFile(dbFileRepository.getFilePath()));
			}
			return fileList;
		}
		return fileList;
	}

	@Override
	public boolean exists(String path) {
		// Folder paths count as existing when any record lies under them; file paths need an exact
		// record.
		if(FileOperationUtil.isDir(path)){
			return fileRepositoryService.isExistPath(path, groupName);
		}else{
			return fileRepositoryService.isExist(path, groupName);
		}
	}

	@Override
	public boolean rename(String oldpath, String newName) {
		File file = new File(oldpath);
		String parent = file.getParent();
		// For example oldpath "a/b/x.txt" with newName "y.txt" gives parent "a/b" and newpath
		// "a/b/y.txt"; with no parent the new name stands alone.
		String newpath = (parent == null ? "" : parent + "/") + newName;
		if(FileOperationUtil.isDir(oldpath)){
			//文件夹的新路径也以/结尾
			newpath = FileOperationUtil.fixDirRight(newpath);
		}
		return move(oldpath, newpath);
	}

	@Override
	public boolean copy(String sourcePath, String destPath) {
		if(!exists(sourcePath)){
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
		}
		// copy passes self as true and copyToDirectory passes false; see transfer for how self
		// changes the target paths.
		return transfer(sourcePath, destPath, false, true);
	}

	@Override
	public boolean copyToDirectory(String sourcePath, String destPath) {
		if(!exists(sourcePath)){
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
		}
		return transfer(sourcePath, destPath, false, false);
	}

	@Override
	public boolean move(String sourcePath, String destPath) {
		if(!exists(sourcePath)){
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
		}
		// move and moveToDirectory both reach transfer with isCut true and self false, so they
		// behave the same.
		return transfer(sourcePath, destPath, true, false);
	}

	@Override
	public boolean moveToDirectory(String sourcePath, String destPath) {
		if(!exists(sourcePath)){
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
		}
		return transfer(sourcePath, destPath, true, false);
	}

	@Override
	public boolean delete(String path) {
		boolean flag = false;
		try {
			// For a folder, every record under the prefix is removed first; the final remove for
			// the path itself then runs in both cases.
			if(FileOperationUtil.isDir(path)){
				//文件夹：删除路径开头的所有文件
				for (DbFileRepository dfr : fileRepositoryService.findStartWith(path, groupName)) {
					fileRepositoryService.remove(dfr.getFilePath(), groupName);
				}
			}
			fileRepositoryService.remove(path, groupName);
			flag = true;
		} catch (Exception e) {
			LogWriter.error("delete error",e);
		}
		return flag;
	}

	@Override
	public boolean create(String path, File file) {
		InputStream fis = null;
		ByteArrayOutputStream bos = null;
		try {
			fis = new FileInputStream(file);
			bos = new ByteArrayOutputStream();
			int nRead = 0;
			while ((nRead = fis.read()) != -1) {
				bos.write(nRead);
			}
			byte[] content = bos.toByteArray();
			DbFileRepository dfr = new DbFileRepository();
			dfr.setContentByte(content);
			dfr.setFilePath(path);
			dfr.setFilePathMd5(Md5Util.encode(path));
			dfr.setGroupName(groupName);
			dfr.setModifyDate(new Date());
			dfr.setCreateDate(new Date());
			// The size comes from the source file's length on disk, while getFile reports the
			// length of the stored bytes.
			dfr.setFileSize(file.length());
			dfr.setContextUrl(contextUrl);
			fileRepositoryService.add(dfr);
			return true;
		} catch (Exception e) {
			throw new RuntimeException();
		} finally {
			try {
				if(fis != null){
					fis.close();
				}
				if(bos != null){
					bos.close();
				}
			} catch (IOException e) {
				LogWriter.error("create error",e);
			}
		}
	}

	@Override
	public FileMetadata getFile(String fileUrl) {
		if(!exists(fileUrl)){
			return null;
		}
		DbFileRepository dfr = fileRepositoryService.findByPath(fileUrl, groupName);
		FileMetadata file = new FileMetadata();
		// Records are always reported as files, since only file paths are stored.
		file.setDirectory(false);
		file.setFile(true);
		file.setFullName(FileOperationUtil.getFullFileName(dfr.getFilePath()));
		file.setLastModify(dfr.getModifyDate());
		file.setPath(FileOperationUtil.getFilePath(dfr.getFilePath()));
		file.setSize(dfr.getContentByte().length);
		file.setUrl(dfr.getFilePath());
		file.setContextUrl(dfr.getContextUrl());
		file.setName(FileUtil.getSimpleName(file.getFullName()));
		file.setType(FileUtil.getExtension(file.getFullName()));
		return file;
	}

	@Override
	public List<FileMetadata> listFiles(String url, String[] types, boolean deep) {
		List<DbFileRepository> listSql = fileRepositoryService.findStartWith(url, groupName);
		List<FileMetadata> fileList = new ArrayList<FileMetadata>();
		for (DbFileRepository o : listSql) {
			FileMetadata file = getFile(o.getFilePath());
			// A file is kept when its extension equals one of the given types; types must not be
			// null.
			for (int i = 0; i < types.length; i++) {
				if(types[i].equals(file.getType())){
					fileList.add(file);
				}
			}
		}
		return fileList;
	}

	@Override
	public void download(String url, OutputStream buff) {
		// Only the exact-record check is used here, so a folder path is reported as missing.
		if(!fileRepositoryService.isExist(url, groupName)){
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
		}
		try {
			buff.write(fileRepositoryService.findByPath(url, groupName).getContentByte());
		} catch (Exception e) {
			LogWriter.error("download error", e);
		} finally {
			try {
				// The caller's stream is closed here even after a failed write, so callers must
				// not use it afterwards.
				buff.close();
			} catch (IOException e) {
				LogWriter.error("stream close error", e);
			}
		}
	}
	
	@Override
	public byte[] getFileByteArray(String url) {
		try {
			return fileRepositoryService.findByPath(url, groupName).getContentByte();
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public InputStream getInputStream(String url) {
		InputStream in = null;
		try {
			// If no bytes come back, the ByteArrayInputStream constructor throws
			// NullPointerException, which is caught, so the method returns null.
			byte[] content = getFileByteArray(url);
			in = new ByteArrayInputStream(content);
		} catch (Exception e) {
			if (in != null) {
				IOUtils.closeQuietly(in);
				in = null;
			}
		}
		return in;
	}

	/**
	 * Rewrites record paths when isCut is true and adds records under new paths when it is false;
	 * self keeps the source folder's own name under the destination. A folder may go only to a
	 * folder; a folder sent to a file path throws, and a file sent to a folder path gets its own
	 * file name added to it.
	 */
	private boolean transfer(String sourcePath,String destPath,boolean isCut, boolean self){
		boolean flag = false;
		if(isCut){
			//移动
			if(FileOperationUtil.isDir(destPath) && FileOperationUtil.isDir(sourcePath)){
				//文件夹
				try {
					List<FileMetadata> list = list(sourcePath, true);
					for (FileMetadata f : list) {
						// The source's parent path is stripped from the record path, so the source
						// folder's name stays as the first part of the path under destPath.
						if(self){
							
							String url = FileOperationUtil.fixDirLeft(f.getUrl());
							url = StringUtil.replaceFirst(url, FileOperationUtil.getParentPath(sourcePath), "");
							url = FileOperationUtil.delHead(url);
							
							fileRepositoryService.updatePath(f.getPath()+f.getFullName(),destPath+url, groupName);
						}else{
							// Here the whole source prefix is cut, so for source "a/b/" and record
							// "a/b/c.txt" the new path is destPath + "c.txt".
							String url = StringUtil.replaceFirst(f.getUrl(), sourcePath, "");
							fileRepositoryService.updatePath(f.getUrl(),destPath+url, groupName);
						}
					}
					// Success is returned after the loop; an exception is logged and falls through
					// to return false.
					return true;
				} catch (Exception e) {
					LogWriter.error("move error",e);
				}
			}else if(FileOperationUtil.isDir(sourcePath)){
				//目录不能复制或剪切到文件
				throw new FileRepositoryException(Message.FILE_TYPE_ERROR_1);
			}else {
				//文件
				if(FileOperationUtil.isDir(destPath)){
					// For example source "a/x.txt" moved to "d/" becomes "d/x.txt".
					destPath = destPath+FileOperationUtil.getFullFileName(sourcePath);
				}
				try {
					fileRepositoryService.updatePath(sourcePath,destPath, groupName);
					flag = true;
				} catch (Exception e) {
					LogWriter.error("move error",e);
				}
			}
		}else{
			//复制
			if(FileOperationUtil.isDir(destPath) && FileOperationUtil.isDir(sourcePath)){
				//文件夹
				List<FileMetadata> list = list(sourcePath, false);
				// list returns null when nothing matches, so iterating it throws inside this try
				// and the copy logs and returns false.
				try {
					for (FileMetadata f : list) {
						// The record is looked up again so its stored content and fields are
						// carried along to the new path.
						DbFileRepository dfr = fileRepositoryService.findByPath(f.getPath()+f.getFullName(), groupName);
						if(self){
							String url = FileOperationUtil.fixDirLeft(f.getUrl());
							url = StringUtil.replaceFirst(url, FileOperationUtil.getParentPath(sourcePath), "");
							url = FileOperationUtil.delHead(url);
							
							dfr.setFilePath(destPath+url);
							dfr.setFilePathMd5(Md5Util.encode(destPath+url));
							
						}else{
							String url = StringUtil.replaceFirst(f.getUrl(), sourcePath, "");
							dfr.setFilePath(destPath+url);
							dfr.setFilePathMd5(Md5Util.encode(destPath+url));
						}
						dfr.setModifyDate(new Date());
						fileRepositoryService.add(dfr);
					}
					return true;
				} catch (Exception e) {
					LogWriter.error("copyToDirectory error",e);
				}
			}else if(FileOperationUtil.isDir(sourcePath)){
				//目录不能复制或剪切到文件
				throw new FileRepositoryException(Message.FILE_TYPE_ERROR_1);
			}else {
				//文件
				if(FileOperationUtil.isDir(destPath)){
					destPath = destPath+FileOperationUtil.getFullFileName(sourcePath);
				}
				try {
					// The loaded source record is pointed at the new path and hash and handed to
					// add, which stores it under destPath.
					DbFileRepository dfr = fileRepositoryService.findByPath(sourcePath, groupName);
					dfr.setFilePath(destPath);
					dfr.setFilePathMd5(Md5Util.encode(destPath));
					dfr.setModifyDate(new Date());
					fileRepositoryService.add(dfr);
					flag = true;
				} catch (Exception e) {
					LogWriter.error("复制失败,请检查文件是否存在",e);
				}
			}
		}
		return flag;
	}

}
