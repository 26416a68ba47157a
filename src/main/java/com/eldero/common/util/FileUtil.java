/*
 * Static wrappers over commons-io, the JDK File class and URLConnection for path parts, MIME
 * lookup, reading, writing, copying, moving and deleting. The copy, move and write methods route
 * through attempt(), which turns any exception into a logged error and false. The readers log and
 * return null on IOException. moveFile passes its IOException to the caller, and sizeOfDirectory
 * catches nothing.
 */
package com.eldero.common.util;

import com.eldero.common.util.log.LogWriter;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * 文件工具，返回boolean的方法失败时记录日志并返回false
 */
public class FileUtil {

	/**
	 * 扩展名，不含点
	 */
	public static String getExtension(String path) {
		// For example, a/b.tar.gz gives gz, and a name with no dot gives an empty string.
		return FilenameUtils.getExtension(path);
	}

	/**
	 * 不含目录和扩展名的文件名
	 */
	public static String getSimpleName(String path) {
		// For example, a/b.tar.gz gives b.tar, since only the last extension is removed.
		return FilenameUtils.getBaseName(path);
	}

	/**
	 * 按文件名猜测MIME类型，未知时为null
	 */
	public static String getMimeType(String path) {
		// Looks the name's extension up in the JDK's content-type table; the file itself is not
		// opened.
		return URLConnection.getFileNameMap().getContentTypeFor(path);
	}

	public static boolean createDir(String path) {
		File dir = new File(path);
		// Also returns true when the directory already exists; a regular file at the path makes
		// both checks false.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static long sizeOfDirectory(File dir) {
		// Unlike the boolean methods, failures from commons-io are not caught here.
		return FileUtils.sizeOfDirectory(dir);
	}

	/**
	 * 目录下指定扩展名的文件
	 * @param dir
	 * @param extensions
	 * @param recursive 是否包含子目录
	 * @return
	 */
	public static List<File> filterFiles(File dir, String[] extensions, boolean recursive) {
		List<File> files = new ArrayList<File>();
		// A missing path or a plain file gives an empty list. Extensions are given without dots,
		// and a null array matches every file.
		if (dir.isDirectory()) {
			files.addAll(FileUtils.listFiles(dir, extensions, recursive));
		}
		return files;
	}

	public static String readFileToString(String path) {
		return readFileToString(new File(path));
	}

	public static String readFileToString(File file) {
		// Defaults to UTF-8.
		return readFileToString(file, "utf-8");
	}

	/**
	 * 读取文件内容，失败时为null
	 */
	public static String readFileToString(File file, String encoding) {
		try {
			// Only IOException is caught here, so an unknown encoding name raises an unchecked
			// exception that reaches the caller.
			return FileUtils.readFileToString(file, encoding);
		} catch (IOException e) {
			LogWriter.error("readFileToString error:" + file, e);
			return null;
		}
	}

	public static byte[] readFileToByteArray(String path) {
		return readFileToByteArray(new File(path));
	}

	/**
	 * 读取文件字节，失败时为null
	 */
	public static byte[] readFileToByteArray(File file) {
		try {
			return FileUtils.readFileToByteArray(file);
		} catch (IOException e) {
			LogWriter.error("readFileToByteArray error:" + file, e);
			return null;
		}
	}

	public static boolean writeStringToFile(File file, String data, String encoding, boolean append) {
		// Charset.forName runs inside the lambda, so an unknown encoding is caught by attempt and
		// gives false. commons-io creates missing parent folders, and append true adds to the end
		// instead of replacing the file.
		return attempt("writeStringToFile", file, () -> FileUtils.writeStringToFile(file, data, Charset.forName(encoding), append));
	}

	public static boolean writeByteArrayToFile(String path, byte[] data) {
		return attempt("writeByteArrayToFile", path, () -> FileUtils.writeByteArrayToFile(new File(path), data));
	}

	public static boolean copyFile(File src, File dest) {
		return attempt("copyFile", src, () -> FileUtils.copyFile(src, dest));
	}

	public static boolean copyFileToDirectory(File src, File destDir) {
		return attempt("copyFileToDirectory", src, () -> FileUtils.copyFileToDirectory(src, destDir));
	}

	/**
	 * 复制目录(保留目录名)到目标目录下
	 */
	public static boolean copyDirectoryToDirectory(File src, File destDir) {
		return attempt("copyDirectoryToDirectory", src, () -> FileUtils.copyDirectoryToDirectory(src, destDir));
	}

	/**
	 * 复制目录中的内容到目标目录
	 */
	public static boolean copyDirectory(String src, String dest) {
		return attempt("copyDirectory", src, () -> FileUtils.copyDirectory(new File(src), new File(dest)));
	}

	/**
	 * 移动文件，目标已存在时覆盖
	 */
	public static void moveFile(File src, File dest) throws IOException {
		// The one move whose IOException reaches the caller instead of being logged.
		FileUtils.moveFile(src, dest, StandardCopyOption.REPLACE_EXISTING);
	}

	public static boolean moveFileToDirectory(File src, File destDir) {
		// The true argument lets commons-io create destDir when it is missing.
		return attempt("moveFileToDirectory", src, () -> FileUtils.moveFileToDirectory(src, destDir, true));
	}

	/**
	 * 移动目录(保留目录名)到目标目录下
	 */
	public static boolean moveDirectoryToDirectory(File src, File destDir) {
		return attempt("moveDirectoryToDirectory", src, () -> FileUtils.moveDirectoryToDirectory(src, destDir, true));
	}

	/**
	 * 移动目录中的内容到目标目录，并删除源目录
	 */
	public static boolean moveDirectory(String src, String dest) {
		// The && runs the delete only after a successful copy, so a failed copy leaves the source
		// in place. If the delete fails, the files exist in both places and the result is false.
		return copyDirectory(src, dest) && deleteDirectory(new File(src));
	}

	public static boolean deleteDirectory(File dir) {
		// commons-io treats a directory that does not exist as nothing to do, so it gives true.
		return attempt("deleteDirectory", dir, () -> FileUtils.deleteDirectory(dir));
	}

	/** 文件操作 */
	private interface FileAction {
		/**
		 * Like Runnable, but allowed to throw the IOException that the commons-io calls declare.
		 */
		void run() throws IOException;
	}

	/**
	 * 执行文件操作，失败时记录日志并返回false
	 */
	private static boolean attempt(String operation, Object file, FileAction action) {
		try {
			action.run();
			return true;
		} catch (Exception e) {
			// Exception is caught, not just IOException, so runtime failures such as a null
			// argument also become false; Errors still propagate.
			LogWriter.error(operation + " error:" + file, e);
			return false;
		}
	}

	public static boolean deleteFile(File file) {
		// File.delete returns false without a reason, for example for a missing file or a
		// non-empty directory, so only the path is logged.
		boolean result = file.delete();
		if (!result) {
			LogWriter.error("deleteFile error:" + file);
		}
		return result;
	}
}
