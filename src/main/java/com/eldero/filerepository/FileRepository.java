/*
 * A static facade that sends file operations to a storage backend chosen per path. init or
 * initByAbsolute must run first: it parses the XML config into the shared configs list, and every
 * later call reads that list. Each public operation strips the leading slash, checks whether the
 * path must be a directory (trailing slash) or a file, and asks getOperation for an
 * IFileOperation. getOperation checks the path against each config's exclude and include regular
 * expressions in file order, and falls back to a local backend when none fits. The result or
 * exception then comes from that backend.
 */
package com.eldero.filerepository;

import com.eldero.common.BaseInfo;
import com.eldero.common.util.FileUtil;
import com.eldero.common.util.StringUtil;
import com.eldero.filerepository.bean.FileMetadata;
import com.eldero.filerepository.bean.FileRepositoryConfig;
import com.eldero.filerepository.exception.FileRepositoryException;
import com.eldero.filerepository.fileoperation.IFileOperation;
import com.eldero.filerepository.fileoperation.bos.BosFileOperation;
import com.eldero.filerepository.fileoperation.db.DbFileOperation;
import com.eldero.filerepository.fileoperation.local.LocalFileOperation;
import com.eldero.filerepository.fileoperation.oss.OssFileOperation;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.ArrayUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * 文件仓库
 */
public class FileRepository {

	/**
	 * Shared by every call. It is emptied and refilled in place by initByAbsolute, and its order
	 * sets routing priority.
	 */
	private static List<FileRepositoryConfig> configs = new ArrayList<FileRepositoryConfig>();//文件配置类集合

	/**
	 * 初始化
	 * @param configFilePath
	 */
	public static void init(String configFilePath) {
		if (StringUtil.isEmpty(configFilePath)) {
			throw new FileRepositoryException(Message.CONFIG_PATH_NULL) ;
		}
		// configFilePath is treated as the web application root, and the XML must sit at a fixed
		// place beneath it.
		String filePath = configFilePath + "/WEB-INF/config/filerepository.xml" ;
		File file = new File(filePath) ;
		if (!file.exists() || !file.isFile()) {
			throw new FileRepositoryException(Message.CONFIG_NOT_EXISTS) ;
		}
		initByAbsolute(filePath);
	}


	/**
	 * 绝对路径初始化 主要是解析配置文件
	 * @param filePath
	 */
	public static void initByAbsolute(String filePath) {
		// Cleared first so that calling init again replaces the configs instead of adding to them.
		configs.clear();
		//读取xml文件
		String xmlString = FileUtil.readFileToString(filePath);

		//解析xml字符串
		Document parse = Jsoup.parse(xmlString, "", Parser.xmlParser());

		// The child combinator matches only filerepository elements directly under
		// filerepositorys. jsoup returns "" for a missing attribute, so absent settings become
		// empty strings, not null.
		Elements elements = parse.select("filerepositorys>filerepository");
		for (Element element : elements) {

			//type值
			String type = element.attr("type");
			//root值
			String root = element.attr("root");
			//contextUrl值
			String contextUrl = element.attr("contextUrl");
			//endpoint值
			String endpoint = element.attr("endpoint");
			//accessKeyId值
			String accessKeyId = element.attr("accessKeyId");
			//secretAccessKey值
			String secretAccessKey = element.attr("secretAccessKey");
            //includes值
			List<String> includes = new ArrayList<String>();
			// Each include text is a regular expression that getOperation matches against the
			// whole path.
			Elements includeList = element.select("includes>include");
			for (Element include : includeList) {
				//获取include
				String inc = include.text();
				includes.add(inc);
			}
			//excludes值
			List<String> excludes = new ArrayList<String>();
			Elements excludeList = element.select("excludes>exclude");
			for (Element exclude : excludeList) {
				//获取exclude

				String exc = exclude.text();

				excludes.add(exc) ;

			}

			//构造FileRepositoryConfig对象，加入配置集合
			FileRepositoryConfig fileRepositoryConfig = new FileRepositoryConfig() ;
			fileRepositoryConfig.setType(type);
			fileRepositoryConfig.setEndpoint(endpoint);
			fileRepositoryConfig.setAccessKeyId(accessKeyId);
			fileRepositoryConfig.setSecretAccessKey(secretAccessKey);
			fileRepositoryConfig.setContextUrl(contextUrl);
			fileRepositoryConfig.setRoot(root);
			fileRepositoryConfig.setExcludes(excludes);
			fileRepositoryConfig.setIncludes(includes);

			// Configs keep their document order, and the first suitable one wins in getOperation.
			configs.add(fileRepositoryConfig) ;
		}
	}

	/**
	 * 获取操作接口配置
	 * @param filePath
	 * @return
	 */
 	private static IFileOperation getOperation(String filePath) {
		// With no configs at all this throws, so the local fallback below is reached only when
		// configs exist and none matches.
		if (configs.isEmpty()) {
			throw new FileRepositoryException(Message.OPERATION_CONFIG_NULL) ;
		}

		//获得repository所有的配置类
		for (FileRepositoryConfig config : configs) {
			List<String> includes = config.getIncludes();
			List<String> excludes = config.getExcludes();
			// A config with neither includes nor excludes accepts every path. The first such
			// config is returned directly, even if createOperation gives null for its type.
			if (CollectionUtils.isEmpty(includes) && CollectionUtils.isEmpty(excludes)) {
				return createOperation(config);
			}
			//正则判断，匹配排除规则时跳过该配置
			boolean excluded = false ;
			// Pattern.matches needs the whole path to match, and the path has already lost its
			// leading slash. So ".*\\.jpg" matches "img/a.jpg", but "jpg" alone does not.
			for (String exclude : excludes) {
				if (Pattern.matches(exclude, filePath)){
					excluded = true ;
					break ;
				}
			}
			// An exclude match rules out the config even if an include would also match.
			if (excluded) {
				continue ;
			}
			// A config that has excludes but no includes runs no iterations here, so it is never
			// chosen.
			for (String include : includes) {
				if (Pattern.matches(include, filePath)){
					IFileOperation operation = createOperation(config);
					// An unknown type gives null, so the search goes on to the next include and
					// the next configs.
					if (operation != null) {
						return operation ;
					}
				}
			}
		}

		//没有匹配的配置，使用本地
		String realPath = BaseInfo.getRealPath() ;
		FileRepositoryConfig config = new FileRepositoryConfig();
		config.setRoot(realPath) ;
		return new LocalFileOperation(config) ;
	}

	/**
	 * 创建操作类
	 * @param config
	 * @return
	 */
	private static IFileOperation createOperation(FileRepositoryConfig config) {
		IFileOperation operation = null ;
		// The type must match exactly, case included. Local and db get a new instance on every
		// call, while oss and bos go through getInstance.
		if (config.getType().equals("local")) {
			operation = new LocalFileOperation(config) ;
		}else if (config.getType().equals("oss")){
			operation = OssFileOperation.getInstance(config);
		}else if (config.getType().equals("bos")){
			operation =  BosFileOperation.getInstance(config);
		}
        else if (config.getType().equals("db")){
			operation = new DbFileOperation(config) ;//接数据库
		}
		return operation ;
	}


	/**
	 * 获取文件元数据
	 * @param path
	 * @param recursive
	 * @return
	 */
	public static List<FileMetadata> list(String path, boolean recursive) {
		// After delHead, "/" becomes "", which is accepted as the root. Any other path must end
		// with a slash.
		path = FileOperationUtil.delHead(path);//删除path串开头的/字符
		if ("".equals(path) || FileOperationUtil.isDir(path)) {
			IFileOperation operation = getOperation(path);
			List<FileMetadata> fileMetadatas = operation.list(path,recursive);
			return fileMetadatas ;
		} else {
			throw new FileRepositoryException(Message.DIR_PATH_ERROR) ;
		}
	}

	/**
	 * 文件是否存在
	 * @param path
	 * @return
	 */
	public static boolean exists(String path) {
		// No directory or file check is made here, so either kind may be tested.
		path = FileOperationUtil.delHead(path);
		IFileOperation operation = getOperation(path);
		boolean exists = operation.exists(path);
		return exists ;
	}

	/**
	 * 重命名文件
	 * @param path
	 * @param newName
	 * @return
	 */
	public static boolean rename(String path, String newName) {
		path = FileOperationUtil.delHead(path);
		newName = FileOperationUtil.delHead(newName);
		// The backend is chosen from the source path alone, and the new name is handled by that
		// same backend.
		IFileOperation operation = getOperation(path);
		boolean rename = operation.rename(path, newName);
		return rename ;
	}


	/**
	 * 复制文件
	 * @param path
	 * @param newName
	 * @return
	 */
	public static boolean copy(String path, String newName) {
		path = FileOperationUtil.delHead(path);
		newName = FileOperationUtil.delHead(newName);
		// A skipped pair returns true without contacting any backend. A directory source with a
		// file target throws here.
		if (FileOperationUtil.skipCopyOrMove(path,newName)) {
			return true ;
		}
		IFileOperation operation = getOperation(path);
		boolean copy = operation.copy(path, newName);
		return copy ;
	}


	/**
	 * 复制到指定的目录
	 * @param path
	 * @param newName
	 * @return
	 */
	public static boolean copyToDirectory(String path, String newName) {
		path = FileOperationUtil.delHead(path);
		newName = FileOperationUtil.delHead(newName);
		//如果路径字符串相等，不用复制，直接返回true
		if (FileOperationUtil.skipCopyOrMove(path,newName)) {
			return true ;
		}
		// The skip check has already thrown for a directory onto a file, so this rejects a file
		// source. Both paths must end with a slash.
		if (FileOperationUtil.isDir(newName) && FileOperationUtil.isDir(path)) {
			IFileOperation operation = getOperation(path);
			boolean result = operation.copyToDirectory(path, newName);
			return result ;
		} else {
			throw new FileRepositoryException(Message.DIR_PATH_ERROR) ;
		}
	}


	/**
	 * 移动文件
	 * @param path
	 * @param newName
	 * @return
	 */
	public static boolean move(String path, String newName) {
		path = FileOperationUtil.delHead(path);
		newName = FileOperationUtil.delHead(newName);
		// Uses the same skip rule as copy, so moving a directory into itself or a child returns
		// true and does nothing.
		if (FileOperationUtil.skipCopyOrMove(path,newName)) {
			return true ;
		}
		IFileOperation operation = getOperation(path);
		boolean move = operation.move(path, newName);
		return move ;
	}


	/**
	 * 移动到指定的目录
	 * @param path
	 * @param newName
	 * @return
	 */
	public static boolean moveToDirectory(String path, String newName) {
		path = FileOperationUtil.delHead(path);
		newName = FileOperationUtil.delHead(newName);
		if (FileOperationUtil.skipCopyOrMove(path,newName)) {
			return true ;
		}
		// Both paths must be directories, and this is checked only after the skip test.
		if (FileOperationUtil.isDir(newName) && FileOperationUtil.isDir(path)) {
			IFileOperation operation = getOperation(path);
			boolean result = operation.moveToDirectory(path, newName);
			return result ;
		} else {
			throw new FileRepositoryException(Message.DIR_PATH_ERROR) ;
		}
	}

	/**
	 * 删除文件
	 * @param path
	 * @return
	 */
	public static boolean delete(String path) {
		path = FileOperationUtil.delHead(path);
		IFileOperation operation = getOperation(path);
		boolean delete = operation.delete(path);
		return delete ;
	}


	/**
	 * 创建文件
	 * @param filePath
	 * @param srcFile
	 */
	public static boolean create(String filePath, File srcFile) {
		filePath = FileOperationUtil.delHead(filePath);
		// srcFile is a local file that must exist before any backend is chosen.
		if (srcFile.exists()) {
			IFileOperation operation = getOperation(filePath);
			boolean result = operation.create(filePath,srcFile);
			return result ;
		} else {
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS) ;
		}
	}


	/**
	 * 获取文件
	 *
	 * @param filePath
	 * @return
	 */
	public static FileMetadata getFile(String filePath) {
		filePath = FileOperationUtil.delHead(filePath);
		IFileOperation operation = getOperation(filePath);
		FileMetadata fileMetadata = operation.getFile(filePath);
		return fileMetadata ;
	}


	/**
	 * 获取指定后缀名的文件列表 支持循环
	 * @param path
	 * @param suffix
	 * @param recursive
	 * @return
	 */
    public static List<FileMetadata> listFiles(
            String path,
            String[] suffix,
            boolean recursive) {
		path = FileOperationUtil.delHead(path);
		if ("".equals(path) || FileOperationUtil.isDir(path)) {
			// At least one suffix is required. It is checked after the directory test, so a bad
			// path reports DIR_PATH_ERROR first.
			if (ArrayUtils.isEmpty(suffix)) {
				throw new FileRepositoryException(Message.FILE_SUFFIX_NULL);
			}
			IFileOperation operation = getOperation(path);
			List<FileMetadata> fileMetadatas = operation.listFiles(path,suffix,recursive);
			return fileMetadatas ;
		} else {
			throw new FileRepositoryException(Message.DIR_PATH_ERROR) ;
		}
	}


	/**
	 * 下载文件
	 * @param path
	 * @param outputStream
	 */
	public static void download(String path, OutputStream outputStream) {
		path = FileOperationUtil.delHead(path);
		// The directory check comes before the stream check, so a directory path with a null
		// stream reports DOWNLOAD_DIR_ERROR.
		if (FileOperationUtil.isDir(path)) {
			throw new FileRepositoryException(Message.DOWNLOAD_DIR_ERROR) ;
		}
		if (outputStream != null) {
			IFileOperation operation = getOperation(path);
			operation.download(path, outputStream);
		} else {
			throw new FileRepositoryException(Message.DOWNLOAD_ERROR) ;
		}
	}


	/**
	 * 创建文件夹
	 * @param path
	 * @return
	 */
	public static boolean createDirectory(String path) {
		path = FileOperationUtil.delHead(path);
		// As with list, an empty path stands for the root directory.
		if ("".equals(path) || FileOperationUtil.isDir(path)) {
			IFileOperation operation = getOperation(path);
			boolean result = operation.createDirectory(path);
			return result ;
		} else {
			throw new FileRepositoryException(Message.DIR_PATH_ERROR) ;
		}
	}


	/**
	 * 获取文件目录大小
	 * @param path
	 * @return
	 */
	public static long getDirectorySize(String path) {
		path = FileOperationUtil.delHead(path);
		if ("".equals(path) || FileOperationUtil.isDir(path)) {
			IFileOperation operation = getOperation(path);
			long result = operation.getDirectorySize(path);
			return result ;
		} else {
			throw new FileRepositoryException(Message.DIR_PATH_ERROR) ;
		}
	}

	/**
	 * 将字符串写入文件中
	 * @param code
	 * @return
	 */
	public static boolean writeStringToFile(String path, String code) {
		// The shorter overloads pass a null charset, which later becomes utf-8, and append=false,
		// which lets the backend overwrite.
		return writeStringToFile(path,code,null,false) ;
	}

    public static boolean writeStringToFile(String path, String code, String charset) {
		return writeStringToFile(path,code,charset,false) ;
	}

	public static boolean writeStringToFile(String path, String code, boolean append) {
		return writeStringToFile(path,code,null,append) ;
	}

    public static boolean writeStringToFile(String path, String code, String charset, boolean append) {
		path = FileOperationUtil.delHead(path);
		if (FileOperationUtil.isDir(path)) {
			throw new FileRepositoryException(Message.WRITE_DIR_STRING_ERROR) ;
		}
		code = StringUtil.getString(code);
		// A null or empty charset defaults to utf-8 before the backend call.
		if (StringUtil.isEmpty(charset)) {
			charset = "utf-8" ;
		}
		IFileOperation operation = getOperation(path);
		boolean result = operation.writeStringToFile(path,code,charset,append);
		return result ;
	}

	/**
	 * 读取文件中的文字
	 * @param path
	 * @return
	 */
	public static String readFileToString(String path) {
		return readFileToString(path,null) ;
	}

    public static String readFileToString(String path, String charset) {
		path = FileOperationUtil.delHead(path);
		if (FileOperationUtil.isDir(path)) {
			throw new FileRepositoryException(Message.READ_DIR_STRING_ERROR) ;
		}
		// A null or empty charset defaults to utf-8, the same default used for writing.
		if (StringUtil.isEmpty(charset)) {
			charset = "utf-8" ;
		}
		IFileOperation operation = getOperation(path);
		String result = operation.readFileToString(path,charset);
		return result ;
	}

    /**
     * Directory paths are rejected with the download message, because a directory has no byte
     * content.
     */
    public static byte[] getFileByteArray(String path) {
		path = FileOperationUtil.delHead(path);
		if (FileOperationUtil.isDir(path)) {
			throw new FileRepositoryException(Message.DOWNLOAD_DIR_ERROR) ;
		}
		IFileOperation operation = getOperation(path);
		byte[] bytes = operation.getFileByteArray(path);
		return bytes ;
	}

    /**
     * Uses the same directory rejection as getFileByteArray and returns the backend's stream as it
     * is.
     */
    public static InputStream getInputStream(String path) {
		path = FileOperationUtil.delHead(path);
		if (FileOperationUtil.isDir(path)) {
			throw new FileRepositoryException(Message.DOWNLOAD_DIR_ERROR) ;
		}
		IFileOperation operation = getOperation(path);
		InputStream inputStream = operation.getInputStream(path);
		return inputStream ;
	}
}
