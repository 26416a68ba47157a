/*
 * Static helpers that normalise repository path strings and classify them. Nearly every method
 * first runs fixSep, which turns backslashes into slashes and strips runs of dots before a slash,
 * so callers may pass either separator style. A path counts as a directory only by its text: after
 * normalising, it ends with a slash, and the disk is never checked. FileRepository uses delHead,
 * isDir and skipCopyOrMove to shape and check each path before it picks a backend.
 */
package com.eldero.filerepository;

import com.eldero.common.util.FileUtil;
import com.eldero.common.util.StringUtil;
import com.eldero.filerepository.exception.FileRepositoryException;

import org.apache.commons.lang.ArrayUtils;

/**
 * 文件处理类
 */
public class FileOperationUtil {


	/**
	 * 获取文件名
	 * @param path
	 * @return
	 */
    public static String getFullFileName(String path) {
    	// The path is normalised first. The result is null for empty input or when FileUtil finds
    	// no simple name, and ".ext" is appended only when an extension exists.
    	path = fixSep(path) ;
    	String fileName = null ;
    	if (StringUtil.isNotEmpty(path)) {
			String ext = FileUtil.getExtension(path) ;
			String simpleName = FileUtil.getSimpleName(path) ;
			if (StringUtil.isNotEmpty(simpleName)) {
				fileName = simpleName ;
				if (StringUtil.isNotEmpty(ext)) {
					fileName += ("." + ext) ;
				}
			}
		}
    	return fileName ;
    }

	/**
	 * 获取文件目录
	 * @param path
	 * @return
	 */
    public static String getFilePath(String path) {
    	path = fixSep(path) ;
		String fullFileName = getFullFileName(path) ;
		String filePath = null ;
		if (StringUtil.isNotEmpty(fullFileName)) {
			// Keeps everything before the last occurrence of the file name. For example,
			// "docs/a.txt" with name "a.txt" gives "docs/". The result is null when no name is
			// found.
			filePath = path.substring(0, path.lastIndexOf(fullFileName));
		}
		return filePath ;
	}


	/**
	 * 是否是文件夹
	 * @param path
	 * @return
	 */
    public static boolean isDir(String path) {
    	boolean isDir = false ;
		// This is a text test only. Null or empty is not a directory, "a/b/" is one, and "a/b" is
		// not.
		if (StringUtil.isNotEmpty(path) && fixSep(path).endsWith("/")) {
			isDir = true ;
		}
		return isDir ;
	}

	/**
	 * 修正目录左边的/
	 * @param path
	 * @return
	 */
	public static String fixDirLeft(String path) {
    	// Null or empty input is returned unchanged, and a path that already has the slash is only
    	// normalised.
    	if (StringUtil.isNotEmpty(path)) {
    		path = fixSep(path) ;
			if (!path.startsWith("/")) {
				path = ("/" + path) ;
			}
		}
    	return path ;
	}


	/**
	 * 修正目录右边的/
	 * @param path
	 * @return
	 */
	public static String fixDirRight(String path) {
		// Null or empty input is returned unchanged, so a missing directory never becomes a bare
		// "/".
		if (StringUtil.isNotEmpty(path)) {
			path = fixSep(path) ;
			if (!path.endsWith("/")) {
				path = (path + "/") ;
			}
		}
		return path ;
	}

	/**
	 * 获取相对路径，不包含更低级的根目录
	 * @param rootPath
	 * @param path
	 * @return
	 */
	public static String getRelativePath(String rootPath, String path) {
		rootPath = fixSep(rootPath) ;
		path = fixSep(path) ;
		// The root prefix is removed only when the path begins with it. Otherwise the normalised
		// path is returned whole.
		if (path.startsWith(rootPath)) {
			path = StringUtil.replaceFirst(path, rootPath,"");
		}
		return path ;
	}

	/**
	 * 修正目录符号
	 * @param path
	 * @return
	 */
	public static String fixSep(String path) {
		if (StringUtil.isNotEmpty(path)) {
			// The regex deletes every run of dots that sits directly before a slash, so "a/../b"
			// becomes "a/b" and "./x" becomes "x".
			path = StringUtil.replace(path,"\\","/").replaceAll("\\.+/","") ;
		}
		return path ;
	}


	/**
	 * 是否存在相同父目录
	 * @param sourcePath
	 * @param targetPath
	 * @return
	 */
	public static boolean isSameParentPath(String sourcePath, String targetPath) {
		sourcePath = fixSep(sourcePath) ;
		targetPath = fixSep(targetPath) ;
		boolean result = true ;
		String parentPath = getParentPath(sourcePath);
		String targetParentPath = getParentPath(targetPath);
		// Defaults to true when either parent is empty, and getParentPath returns an empty parent
		// only for empty input.
		if (StringUtil.isNotEmpty(parentPath) && StringUtil.isNotEmpty(targetParentPath)) {
			result = StringUtil.equals(parentPath, targetParentPath);
		}
		return result ;
	}

	/**
	 * 获取父目录
	 * @param path
	 * @return
	 */
	public static String getParentPath(String path) {
		path = fixSep(path) ;
		String parentPath = "" ;
		if (StringUtil.isNotEmpty(path)) {
			// A directory drops its last two split tokens and a file drops its last one. The
			// remaining tokens are rejoined with slashes and given a trailing slash, and too few
			// tokens leave just "/".
			if (isDir(path)) {
				String[] split = StringUtil.split(path, "/");
				parentPath = "/" ;
				if (split.length > 2) {
					parentPath = StringUtil.join(ArrayUtils.subarray(split,0,split.length - 2),"/") + parentPath ;
				}
			} else {
				String[] split = StringUtil.split(path, "/");
				parentPath = "/" ;
				if (split.length > 1) {
					parentPath = StringUtil.join(ArrayUtils.subarray(split,0,split.length - 1),"/") + parentPath ;
				}
			}
		}
		return parentPath ;
	}


	/**
	 * 判断是否是允许上传的扩展名
	 * @param includeExts
	 * @param ext
	 * @return
	 */
	public static boolean isAllowedExtension(String[] includeExts, String ext) {
		boolean result = false ;
		// An empty or null list allows every extension. Otherwise the extension FileUtil derives
		// from the second argument is compared case-insensitively, so a list entry "PNG" matches a
		// derived "png".
		if (ArrayUtils.isNotEmpty(includeExts)) {
			String lowercaseExt = StringUtil.getString(FileUtil.getExtension(ext)).toLowerCase() ;
			for (String includeExt : includeExts) {
				if (StringUtil.equals(includeExt.toLowerCase(),lowercaseExt)) {
					result = true ;
					break ;
				}
			}
		} else {
			result = true ;
		}
		return result ;
	}

	/**
	 *  修正文件目录
	 * @param path
	 * @return
	 */
	public static String fixDir(String path) {
		// Left side first, then right, so "img" becomes "/img/".
		path = fixDirLeft(path) ;
		path = fixDirRight(path) ;
		return path ;
	}


	/**
	 * 删除第一个 / 斜杠
	 * @param path
	 * @return
	 */
	public static String delHead(String path) {
		if (StringUtil.isNotEmpty(path)) {
			path = fixSep(path) ;
			if (path.startsWith("/")) {
				// Only one leading slash is removed, so "//a" leaves "/a".
				path = StringUtil.replaceFirst(path, "/", "") ;
			}
		}
		return path ;
	}

	/**
	 * 删除最后一个 / 斜杠
	 * @param path
	 * @return
	 */
	public static String delTail(String path) {
		if (StringUtil.isNotEmpty(path)) {
			path = fixSep(path) ;
			if (path.endsWith("/")) {
				// Drops exactly one trailing slash.
				path = path.substring(0, path.length() - 1);
			}
		}
		return path ;
	}

	/**
	 * 判断是否跳过复制或者剪切
	 * @param path
	 * @param newName
	 * @return
	 */
    public static boolean skipCopyOrMove(String path, String newName) {
		path = fixSep(path) ;
		newName = fixSep(newName) ;
		boolean isDir = isDir(path);
		boolean isTargetDir = isDir(newName);
		// A directory may never be copied or moved onto a file path, so this throws instead of
		// returning.
		if (isDir && !isTargetDir) {
			throw new FileRepositoryException(Message.FILE_TYPE_ERROR_1) ;
		}
		boolean result = false ;
		if (isDir && isTargetDir) {
			// A directory copied onto itself or into anything inside it is skipped, so "a/" to
			// "a/b/" returns true. Files are skipped only when both paths are identical.
			result = newName.startsWith(path) ;
		} else {
			if (StringUtil.equals(path,newName)) {
				result = true ;
			}
		}
		return result ;
	}
}
