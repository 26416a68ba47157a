/*
 * Implements the file-repository operations on the local disk. Each repository path is appended to
 * a configured root directory and checked, after normalisation, to stay inside that root before it
 * is read, written, copied, moved or deleted. The root and the context URL are set once in the
 * constructor and only read afterwards. Lookup and listing turn File objects into FileMetadata
 * through toMetadata, and collectMetadata walks directory trees depth-first. Most failures are
 * logged and returned as false or null, while a missing source or a directory-to-file request
 * throws FileRepositoryException.
 */
package com.eldero.filerepository.fileoperation.local;

import com.eldero.common.util.FileUtil;
import com.eldero.common.util.StringUtil;
import com.eldero.common.util.log.LogWriter;
import com.eldero.filerepository.FileOperationUtil;
import com.eldero.filerepository.Message;
import com.eldero.filerepository.bean.FileMetadata;
import com.eldero.filerepository.bean.FileRepositoryConfig;
import com.eldero.filerepository.exception.FileRepositoryException;
import com.eldero.filerepository.fileoperation.IFileOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;

/**
 * 文件库操作服务
 **/
public class LocalFileOperation implements IFileOperation {

	/**根路径*/
	private String rootPath = null;
	/**文件上下文URL*/
	private String contextUrl = null;

	/**
	 * An empty root is rejected before any field is set, because resolvePath and checkInRoot build
	 * every path from rootPath.
	 */
	public LocalFileOperation(FileRepositoryConfig config) {
		if (StringUtil.isEmpty(config.getRoot())) {
			throw new FileRepositoryException(Message.CONFIG_MISSING_ROOT);
		}
		rootPath = FileOperationUtil.fixDirRight(config.getRoot());
		contextUrl = FileOperationUtil.fixDirRight(config.getContextUrl());
	}

	/**
	 * Joins the root and the relative path by plain string concatenation and adds no separator.
	 * For example, root "/data/repo/" and path "a/../../etc" give "/data/repo/a/../../etc", which
	 * normalises to "/data/etc" and is rejected.
	 */
	private String resolvePath(String path) {
		String fullPath = rootPath + path;
		checkInRoot(fullPath);
		return fullPath;
	}

	/**
	 * Both paths are made absolute and normalised, so a relative root and ".." segments are
	 * compared the same way. Path.startsWith matches whole name elements, so "/data/repo2" does
	 * not count as inside "/data/repo". Malformed strings become a FileRepositoryException.
	 */
	private void checkInRoot(String fullPath) {
		try {
			Path base = Paths.get(rootPath).toAbsolutePath().normalize();
			Path target = Paths.get(fullPath).toAbsolutePath().normalize();
			if (!target.startsWith(base)) {
				throw new FileRepositoryException("路径超出文件库根目录");
			}
		} catch (InvalidPathException e) {
			throw new FileRepositoryException("路径无效");
		}
	}

	@Override
	public boolean createDirectory(String path) {
		// resolvePath runs inside the try, so an out-of-root path is logged and reported as false
		// rather than thrown.
		boolean result = false;
		try {
			FileUtil.createDir(resolvePath(path));
			result = true;
		} catch (Exception e) {
			LogWriter.error(
					"createDirectory error:", e);
		}
		return result;
	}

	@Override
	public long getDirectorySize(String path) {
		// resolvePath is outside any try here, so an out-of-root path throws. A missing path
		// reports size 0.
		path = resolvePath(path);
		File file = new File(path);
		if (file.exists()) {
			return FileUtil.sizeOfDirectory(file);
		}
		return 0;
	}

	@Override
	public boolean writeStringToFile(String filePath, String data,
									 String encoding, boolean append) {
		boolean result = false;
		// 判断filePath是否合法
		if (StringUtil.isEmpty(filePath) || StringUtil.isEmpty(data)) {
			return result;
		}
		// The root check happens before the try, so an out-of-root path throws instead of
		// returning false.
		File file = new File(resolvePath(filePath));
		try {
			result = FileUtil.writeStringToFile(file,
					StringUtil.getString(data), encoding, append);
		} catch (Exception e) {
			LogWriter.error("writeStringToFile error", e);
		}
		return result;
	}

	@Override
	public String readFileToString(String filePath, String encoding) {
		File file = new File(resolvePath(filePath));
		// Returns null both for a missing path and for a directory.
		if (file.exists() && file.isFile()) {
			return FileUtil.readFileToString(file, encoding);
		}
		return null;
	}

	@Override
	public List<FileMetadata> list(String localPath, boolean recursive) {
		// The result is never null; a missing folder yields an empty list after logging.
		List<FileMetadata> fileList = new ArrayList<FileMetadata>();
		localPath = resolvePath(localPath);
		File folder = new File(localPath);
		if (folder.exists()) {
			collectMetadata(folder, recursive, fileList);
		} else {
			LogWriter.error("文件不存在");
		}
		return fileList;
	}

	@Override
	public boolean exists(String path) {
		return new File(resolvePath(path)).exists();
	}

	@Override
	public boolean rename(String filePath, String newName) {
		boolean result = false;
		File sourceFile = new File(resolvePath(filePath));
		if (!sourceFile.exists()) {
			return result;
		}
		// The target is a sibling of the source: the parent of the source plus newName. It is
		// checked again because newName may carry separators or "..".
		String destPath = FileOperationUtil.getParentPath((rootPath + filePath))
				+ newName;
		checkInRoot(destPath);
		File destFile = new File(destPath);
		result = sourceFile.renameTo(destFile);
		return result;
	}

	@Override
	public boolean copy(String srcPath, String destPath) {
		boolean result = false;
		File sourceFile = new File(resolvePath(srcPath));
		if (!sourceFile.exists()) {
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
		}
		String targetPath = resolvePath(destPath);
		// Whether source and target count as directories is decided from the path strings by
		// isDir, not from the disk. The file-to-file branch instead asks the disk whether the
		// source is a directory.
		if (FileOperationUtil.isDir(destPath)) {
			if (FileOperationUtil.isDir(srcPath)) { // 目录到目录
				result = FileUtil.copyDirectoryToDirectory(sourceFile,
						new File(targetPath));
			} else { // 文件到目录
				result = FileUtil.copyFileToDirectory(sourceFile, new File(
						targetPath));
			}
		} else {
			if (sourceFile.isDirectory()) {
				throw new FileRepositoryException(Message.FILE_TYPE_ERROR_1);
			} else {// 文件到文件
				try {
					// Only this branch catches copy exceptions; the directory branches let them
					// propagate.
					result = FileUtil.copyFile(sourceFile, new File(targetPath));
				} catch (Exception e) {
					LogWriter.error("复制文件 -> 文件    错误", e);
				}
			}
		}
		return result;
	}

	@Override
	public boolean copyToDirectory(String srcDir, String destDir) {
		boolean result = false;
		File sourceFile = new File(resolvePath(srcDir));
		if (!sourceFile.exists()) {
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
		}
		// srcDir is resolved a second time so that FileUtil.copyDirectory receives full path
		// strings instead of File objects.
		srcDir = resolvePath(srcDir);
		destDir = resolvePath(destDir);
		result = FileUtil.copyDirectory(srcDir, destDir);
		return result;
	}

	@Override
	public boolean move(String srcPath, String destPath) {
		boolean result = false;
		File sourceFile = new File(resolvePath(srcPath));
		if (!sourceFile.exists()) {
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
		}
		String targetPath = resolvePath(destPath);
		// Chooses the branch the same way copy does, from the path strings of destPath and
		// srcPath.
		if (FileOperationUtil.isDir(destPath)) {
			if (FileOperationUtil.isDir(srcPath)) { // 目录到目录
				result = FileUtil.moveDirectoryToDirectory(sourceFile, new File(
						targetPath));
			} else { // 文件到目录
				result = FileUtil.moveFileToDirectory(sourceFile, new File(
						targetPath));
			}
		} else {
			if (sourceFile.isDirectory()) {
				throw new FileRepositoryException(Message.FILE_TYPE_ERROR_1);
			} else {// 文件到文件
				try {
					// The return value of moveFile is not used; success means only that no
					// exception was thrown.
					FileUtil.moveFile(sourceFile, new File(targetPath));
					result = true;
				} catch (Exception e) {
					LogWriter.error("移动文件 -> 文件    错误", e);
				}
			}
		}
		return result;
	}

	@Override
	public boolean moveToDirectory(String srcDir, String destDir) {
		boolean result = false;
		File sourceFile = new File(resolvePath(srcDir));
		if (!sourceFile.exists()) {
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
		}
		srcDir = resolvePath(srcDir);
		destDir = resolvePath(destDir);
		result = FileUtil.moveDirectory(srcDir, destDir);
		return result;
	}

	@Override
	public boolean delete(String resource) {
		boolean result = false;
		resource = resolvePath(resource);
		File file = new File(resource);
		// A missing target counts as deleted, so deleting the same path twice returns true both
		// times.
		if (!file.exists()) {
			result = true;
		} else if (file.isDirectory()) {
			result = FileUtil.deleteDirectory(file);
		} else {
			result = FileUtil.deleteFile(file);
		}
		return result;
	}

	@Override
	public boolean create(String filePath, File file) {
		boolean result = false;
		// The source is an ordinary local file outside the repository and is not root-checked;
		// only the target path is. A missing source gives false.
		if (file.exists()) {// 如果源文件存在则进行copy
			result = FileUtil.copyFile(file, new File(resolvePath(filePath)));
		}
		return result;
	}

	@Override
	public FileMetadata getFile(String path) {
		path = resolvePath(path);
		File file = new File(path);
		// Returns null when the path does not exist.
		return toMetadata(file);
	}

	@Override
	public List<FileMetadata> listFiles(String directory, String[] extNames,
										boolean recursive) {
		List<File> files = null;
		List<FileMetadata> fileMetadatas = null;
		// Returns null rather than an empty list when no files match. Files that vanish between
		// filtering and the exists check are skipped.
		files = FileUtil.filterFiles(new File(resolvePath(directory)), extNames, recursive);
		if (CollectionUtils.isNotEmpty(files)) {
			fileMetadatas = new ArrayList<FileMetadata>();
			for (File file : files) {
				if (file.exists()) {
					fileMetadatas.add(toMetadata(file));
				}
			}
		}
		return fileMetadatas;
	}

	@Override
	public void download(String filePath, OutputStream stream) {
		// Checks existence first, then writes the whole file in one call. The stream is closed in
		// finally even after a failure, so the caller cannot keep using it.
		if (!exists(filePath)) {
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
		}
		try {
			stream.write(getFileByteArray(filePath));
		} catch (Exception e) {
			LogWriter.error("download error", e);
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				LogWriter.error("stream close error", e);
			}
		}
	}

	@Override
	public byte[] getFileByteArray(String path) {
		// Loads the entire file into memory. Any failure, including an out-of-root path, gives
		// null because resolvePath runs inside the try.
		byte[] data = null;
		try {
			data = FileUtil.readFileToByteArray(resolvePath(path));
		} catch (Exception e) {
			LogWriter.error("getFileByteArray error", e);
		}
		return data;
	}

	@Override
	public InputStream getInputStream(String path) {
		FileInputStream inputStream = null;
		try {
			// On success the caller owns the stream and must close it; on failure null is
			// returned.
			inputStream = new FileInputStream(resolvePath(path));
		} catch (Exception e) {
			LogWriter.error("getInputStream error", e);
			if (inputStream != null) {
				IOUtils.closeQuietly(inputStream);
				inputStream = null;
			}
		}
		return inputStream;
	}

	/**
	 * Returns null for a path that does not exist or is neither a file nor a directory. For files,
	 * the trimmed name is split into a simple name and an extension. Directories get their
	 * recursive size and no type.
	 */
	private FileMetadata toMetadata(File file) {
		FileMetadata metadata = null;
		if (file.exists()) {
			String fullPath = file.getAbsolutePath() ;
			String name = null;
			if (file.isFile()) {
				metadata = new FileMetadata(fullPath);
				name = StringUtil.trim(file.getName());
				metadata.setFullName(name);
				metadata.setName(FileUtil.getSimpleName(name));
				metadata.setType(FileUtil.getExtension(name));
				metadata.setSize(file.length());
				metadata.setLastModify(new Date(file.lastModified()));
				metadata.setFile(true);
				metadata.setDirectory(false);
				metadata.setContextUrl(contextUrl);
			} else if (file.isDirectory()) {
				metadata = new FileMetadata(fullPath);
				name = file.getName();
				metadata.setFullName(name);
				metadata.setName(name);
				metadata.setSize(FileUtil.sizeOfDirectory(file));
				metadata.setLastModify(new Date(file.lastModified()));
				metadata.setFile(false);
				metadata.setDirectory(true);
				metadata.setContextUrl(contextUrl);
			}
		}
		return metadata;
	}

	 private List<FileMetadata> collectMetadata(File localPath,
	 		boolean recursive, List<FileMetadata> fileList) {
	 	// listFiles gives null for a non-directory or an unreadable one, so the listing stays
	 	// empty. Each directory's own entry is added before its contents, and order follows
	 	// File.listFiles.
	 	File[] children = localPath.listFiles();
	 	if (children != null) {
	 		for (File current : children) {
	 			fileList.add(toMetadata(current));
	 			if (recursive) {
	 				if (current.isDirectory()) {
	 					collectMetadata(current, recursive, fileList);
	 				}
	 			}
	 		}
	 	} else {
	 		return fileList;
	 	}
	 	return fileList;
	 }
}
