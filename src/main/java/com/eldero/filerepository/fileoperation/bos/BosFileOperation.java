/*
 * Carries out the file-operation interface against one object-store bucket, with directories
 * modelled as key prefixes that FileOperationUtil.isDir recognises. Instances are cached in a
 * static map keyed by the MD5 of the config's JSON, and the constructor registers each one it
 * builds. Most public methods call exists first, then the client; client failures are logged and
 * become false or null, while copy, move and download of a missing source throw
 * FileRepositoryException. Listing pages through results by marker, and copy, move, rename and
 * delete reuse list and copyOrMove for whole directory trees.
 */
package com.eldero.filerepository.fileoperation.bos;

import com.baidubce.auth.DefaultBceCredentials;
import com.baidubce.services.bos.BosClient;
import com.baidubce.services.bos.BosClientConfiguration;
import com.baidubce.services.bos.BosObjectInputStream;
import com.baidubce.services.bos.model.BosObject;
import com.baidubce.services.bos.model.BosObjectSummary;
import com.baidubce.services.bos.model.ListObjectsRequest;
import com.baidubce.services.bos.model.ListObjectsResponse;
import com.baidubce.services.bos.model.ObjectMetadata;
import com.eldero.common.util.FileUtil;
import com.eldero.common.util.JsonUtil;
import com.eldero.common.util.Md5Util;
import com.eldero.common.util.StringUtil;
import com.eldero.common.util.log.LogWriter;
import com.eldero.filerepository.FileOperationUtil;
import com.eldero.filerepository.Message;
import com.eldero.filerepository.bean.FileMetadata;
import com.eldero.filerepository.bean.FileRepositoryConfig;
import com.eldero.filerepository.exception.FileRepositoryException;
import com.eldero.filerepository.fileoperation.IFileOperation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;

public class BosFileOperation implements IFileOperation {
	
	/**
	 * The bucket comes from the config root; contextUrl is copied into every FileMetadata this
	 * class builds.
	 */
	private String bucketName = null;
	private BosClient bosClient = null;
	private String contextUrl = null;
	
	//以配置的MD5为键缓存的实例
	private static Map<String, BosFileOperation> instances = new HashMap<>();
	
	/**
	 * Two configs share an instance only when their JSON serialisations give the same MD5; a miss
	 * builds a new instance, whose constructor adds it to the map.
	 */
	public static BosFileOperation getInstance(FileRepositoryConfig config){
		String key = Md5Util.encode(JsonUtil.objectToString(config));
		if(instances.containsKey(key))
			return instances.get(key);
		else
			return new BosFileOperation(config);
	}
	
	private BosFileOperation(FileRepositoryConfig config) {
		bucketName = config.getRoot();
		contextUrl = config.getContextUrl();
		try {
			// 初始化一个BosClient
			BosClientConfiguration configuration = new BosClientConfiguration();
			configuration.setCredentials(new DefaultBceCredentials(config.getAccessKeyId(), config.getSecretAccessKey()));
	        configuration.setEndpoint(config.getEndpoint());
			bosClient = new BosClient(configuration);
			instances.put(Md5Util.encode(JsonUtil.objectToString(config)), this);
		} catch (Exception e) {
			LogWriter.error("初始化Bos连接失败，请检查配置文件", e);
		}
		// An empty root, or a bucket the client reports as absent, aborts construction with
		// CONFIG_MISSING_ROOT.
		if(StringUtil.isEmpty(bucketName) || !bosClient.doesBucketExist(bucketName))
			throw new  FileRepositoryException(Message.CONFIG_MISSING_ROOT); 
	}

	@Override
	public boolean createDirectory(String path) {
		boolean isSuccess = false;
		try {
			// A directory is an empty object stored under its path key, which exists later finds
			// through prefix listing.
			bosClient.putObject(bucketName, path, new ByteArrayInputStream(new byte[0]));
			isSuccess = true;
		} catch (Exception e) {
			LogWriter.error("createDirectory error:" , e);
		}
		return isSuccess;
	}

	@Override
	public long getDirectorySize(String path) {
		long totalSize = 0;
        try{
            // No delimiter is set, so keys in nested subdirectories are summed as well.
            ListObjectsRequest request = new ListObjectsRequest(bucketName);
            request.setPrefix(path);
            ListObjectsResponse response = null;
            do {//逐页累加
            	response = bosClient.listObjects(request);
            	for (BosObjectSummary bosObjectSummary : response.getContents()) {
            		totalSize += bosObjectSummary.getSize();
            	}
            	// Each response's next marker starts the following page, until a response is not
            	// truncated; sizes 10 and 20 on page one plus 5 on page two give 35. An exception
            	// partway returns the sum of the pages read so far.
            	request.setMarker(response.getNextMarker());
            } while (response.isTruncated());
	    }catch (Exception e) {
	        LogWriter.error("getDirectorySize error" , e);
	    }
	    return totalSize;
	}

	@Override
	public boolean writeStringToFile(String filePath, String content, String encoding, boolean append) {
		// Empty path or content returns false before any call, so an empty string never creates or
		// clears an object.
		if(StringUtil.isEmpty(filePath) || StringUtil.isEmpty(content)) return false;
		boolean isSuccess = false;
		InputStream inputStream = null;
		try {
			// The store has no append, so appending reads the existing text, concatenates the new
			// text after it, and re-uploads the whole object.
			if(exists(filePath)&&append){//如果文件是否已存在并且需要content追加到文件末尾
					String originContent = readFileToString(filePath,encoding);
					if(originContent == null) return isSuccess;//读取失败时不覆盖原文件
					content = originContent + StringUtil.getString(content);
			}
			ObjectMetadata objectMetadata = new ObjectMetadata();
			inputStream= IOUtils.toInputStream(content,encoding);
			// available() on this in-memory stream equals the encoded byte count; for example
			// "ab中" in UTF-8 gives 5.
			objectMetadata.setContentLength(inputStream.available() );
			// The content type is guessed from the path's extension and is set only when one is
			// found.
			String mimeType = FileUtil.getMimeType(filePath);
			if(StringUtil.isNotEmpty(mimeType)){
				objectMetadata.setContentType(mimeType);
			}
			bosClient.putObject(bucketName, filePath, inputStream, objectMetadata);
			isSuccess = true;
		} catch (Exception e) {
			LogWriter.error("writeStringToFile error" , e);
		} finally {
			if(inputStream != null){
				IOUtils.closeQuietly(inputStream);
				inputStream = null;
			}
		}
		return isSuccess;
	}

	/**
	 * Returns null on any failure, whether the object is missing or the encoding is unknown;
	 * writeStringToFile relies on that null to avoid overwriting.
	 */
	@Override
	public String readFileToString(String filePath, String encoding) {
		String fileContent = null;
		try {
			byte[] object = bosClient.getObjectContent(bucketName, filePath);
			fileContent = new String(object,encoding);
		} catch (Exception e) {
			LogWriter.error("readFileToString error", e);
		}	
		return fileContent;
	}

	/**
	 * Directories are included; a missing path or a failed listing gives null, not an empty list.
	 */
	@Override
	public List<FileMetadata> list(String path, boolean recursive) {
		List<FileMetadata> fileMetadataList = null;
		if(exists(path)){
			try {
				fileMetadataList = listFilteredFiles(path, null, true, recursive);
			} catch (Exception e) {
				LogWriter.error("list error", e);
			}
		}else{
			LogWriter.error("文件不存在");
		}
		return fileMetadataList;
	}

	@Override
	public boolean exists(String path) {
		boolean isExists = false;
		// For a directory path, a single delimited page is enough: any object or common prefix
		// under the path counts as existing.
		if(FileOperationUtil.isDir(path)){
			ListObjectsRequest request = new ListObjectsRequest(bucketName);
			request.setDelimiter ("/");
			request.setPrefix(path);
			ListObjectsResponse response = bosClient.listObjects(request);
			if(response.getContents().size()>0 || response.getCommonPrefixes().size()>0){
				isExists = true;
			}
		}else{
			try {
				// For a file, the metadata request succeeds only if the key exists; any exception
				// is taken to mean absent.
				bosClient.getObjectMetadata(bucketName, path);
				isExists = true;
			} catch (Exception e) {
			  //do nothing
			}
		}
		return isExists;
	}

	@Override
	public boolean rename(String path, String newName) {
		if(exists(path)){
			// The new name is placed beside the old entry, under the same parent path.
			String destPath = FileOperationUtil.getParentPath(path)+newName;
			destPath = FileOperationUtil.delHead(destPath);
			// The path and the new name must both be directories or both be files; a mismatch,
			// like a missing path, returns false.
			if(FileOperationUtil.isDir(path) && FileOperationUtil.isDir(newName))
				return moveToDirectory(path, destPath);
			else if(!FileOperationUtil.isDir(path) && !FileOperationUtil.isDir(newName))
				return move(path, destPath);
		}
		return false;
	}

	@Override
	public boolean copy(String srcPath, String destPath) {
		if(!exists(srcPath)){
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
		}
		// keepName true: a directory destination receives the source under its own name.
		return copyOrMove(srcPath, destPath, false, true);
	}

	@Override
	public boolean copyToDirectory(String srcPath, String destDir) {
		if(!exists(srcPath))
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
		return copyOrMove(srcPath, destDir, false, false);
	}

	@Override
	public boolean move(String srcPath, String destPath) {
		if(!exists(srcPath))
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
		return copyOrMove(srcPath, destPath, true, true);
	}

	@Override
	public boolean moveToDirectory(String srcPath, String destDir) {
		if(!exists(srcPath))
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
		return copyOrMove(srcPath, destDir, true, false);
	}

	@Override
	public boolean delete(String path) {
		// A path that does not exist already counts as deleted, so this returns true.
		if(exists(path)){
			boolean isSuccess = false;
			if(FileOperationUtil.isDir(path)){
				// Deletes every key in the recursive listing one by one; the first failure stops
				// the loop and returns false, and keys deleted before it stay deleted.
				List<FileMetadata> fileMetadataList  = list(path, true);
	            try {
	            	for (FileMetadata fileMetadata : fileMetadataList) {
	            		bosClient.deleteObject(bucketName, fileMetadata.getPath());
	            	}
	            	isSuccess = true;
				} catch (Exception e) {
					LogWriter.error("delete error", e);
				}
			}else{
				try {
					bosClient.deleteObject(bucketName, path);
					isSuccess = true;
				} catch (Exception e) {
					LogWriter.error("delete error", e);
				}
			}
			return isSuccess;
		}
		return true;
	}

	@Override
	public boolean create(String path, File file) {
		boolean isSuccess = false;
		try {
			bosClient.putObject(bucketName, path, file);
			isSuccess = true;
		} catch (Exception e) {
			LogWriter.error("create error", e);
		}
		return isSuccess;
	}

	@Override
	public FileMetadata getFile(String path) {
		FileMetadata fileMetadata = null;
		if(exists(path)){
			try {
				// A second request after exists fetches the size and last-modified date; failures
				// give null.
				fileMetadata = buildFileMetadata(path, bosClient.getObjectMetadata(bucketName, path));
			} catch (Exception e) {
				LogWriter.error("getFile error", e);
			}
		}
		return fileMetadata;
	}

	@Override
	public List<FileMetadata> listFiles(String directory, String[] fileExtensions, boolean recursive) {
		List<FileMetadata> fileMetadataList = null;
		if(exists(directory)){
			try {
				fileMetadataList = listFilteredFiles(directory, fileExtensions, false, recursive);
			} catch (Exception e) {
				LogWriter.error("listFiles error", e);
			}
		}
		return fileMetadataList;
	}

	@Override
	public void download(String filePath, OutputStream outputStream) {
		if(exists(filePath)){
			try {
				// The whole object is read into memory before writing. The caller's stream is
				// closed whether or not the write succeeds, but only when the file exists.
				outputStream.write(bosClient.getObjectContent(bucketName, filePath));
			} catch (Exception e) {
				LogWriter.error("download error", e);
			} finally {
				try {
					outputStream.close();
				} catch (IOException e) {
					LogWriter.error("stream close error", e);
				}
			}
		}else{
			throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
		}
	}

	@Override
	public byte[] getFileByteArray(String filePath) {
		byte[] fileByte = null;
		if(exists(filePath)){
			try {
				fileByte = bosClient.getObjectContent(bucketName, filePath);
			} catch (Exception e) {
				LogWriter.error("getFileByteArray error", e);
			}
		}
		return fileByte;
	}

	/**
	 * The caller must close the returned stream; if fetching fails, the object's stream is closed
	 * here and null is returned.
	 */
	@Override
	public InputStream getInputStream(String filePath) {
		BosObjectInputStream stream = null;
		if(exists(filePath)){
			BosObject bosObj = null;
			try {
				bosObj = this.bosClient.getObject(this.bucketName, filePath);
				stream = bosObj.getObjectContent();
			} catch (Exception e) {
				LogWriter.error("getInputStream error", e);
				closeObjectStream(bosObj);
				stream = null;
			}
		}	
		return stream;
	}

	private FileMetadata buildFileMetadata(String path,ObjectMetadata objectMetadata){
		FileMetadata f = new FileMetadata();
		if(FileOperationUtil.isDir(path)){
			f.setDirectory(true);
			f.setFile(false);
			// java.io.File drops the trailing separator, so "a/b/" yields "b".
			String fileName = new File(path).getName();
			f.setFullName(fileName);  
			f.setName(fileName);
		}else{
			f.setDirectory(false);
			f.setFile(true);
			f.setFullName(FileOperationUtil.getFullFileName(path));
			f.setName(FileUtil.getSimpleName(path));
			f.setType(FileUtil.getExtension(path));
		}
		f.setContextUrl(contextUrl);
		f.setPath(path);
		f.setLastModify(objectMetadata.getLastModified());
		f.setSize(objectMetadata.getContentLength());
		return f;
	}
	
	private List<FileMetadata> listFilteredFiles(String uri, String[] fileExtensions, boolean includesDirectories, boolean recursive){
		List<FileMetadata> files = new ArrayList<FileMetadata>();
		// With delimiter "/", only the direct child objects of uri are returned; subdirectory
		// prefixes are not added to the result.
		if(!recursive){  
		     ListObjectsRequest request = new ListObjectsRequest(bucketName);
		     request.setDelimiter ("/");
		     request.setPrefix(uri);
		     ListObjectsResponse response = null;
		     do {//逐页列出
		    	 response = bosClient.listObjects(request);
		    	 for(BosObjectSummary bosSummary:response.getContents()){
		    		 System.out.println(bosSummary.getKey());
		    		 // Every key that passes the extension filter costs one extra metadata
		    		 // request.
		    		 if(FileOperationUtil.isAllowedExtension(fileExtensions, bosSummary.getKey()))
		    			 files.add(buildFileMetadata(bosSummary.getKey(),bosClient.getObjectMetadata(bucketName, bosSummary.getKey())));
		    	 }
		    	 request.setMarker(response.getNextMarker());
		     } while (response.isTruncated());
		     return files;
		}else{
			// Without a delimiter, the listing already covers nested keys; any common prefixes
			// returned are listed by recursion.
			ListObjectsRequest request = new ListObjectsRequest(bucketName);
		    request.setPrefix(uri);
		    ListObjectsResponse response = null;
		    do {//逐页列出
		    	response = bosClient.listObjects(request);
		    	for(BosObjectSummary bosSummary:response.getContents()){
		    		if(FileOperationUtil.isAllowedExtension(fileExtensions, bosSummary.getKey())){
		    			files.add(buildFileMetadata(bosSummary.getKey(),bosClient.getObjectMetadata(bucketName, bosSummary.getKey())));
		    		}
		    	}
		    	List<String> prefixList = response.getCommonPrefixes();
		    	if(CollectionUtils.isNotEmpty(prefixList)){
		    		for (String prefix : prefixList) {
		    			// Skips a prefix equal to uri itself, so the directory is not listed into
		    			// itself again.
		    			if(StringUtil.equals(uri, prefix)) continue;
		    			List<FileMetadata> fileMetaDataList = listFilteredFiles(prefix, fileExtensions, includesDirectories, recursive);
		    			if(CollectionUtils.isNotEmpty(fileMetaDataList)){
		    				files.addAll(fileMetaDataList);
		    			}
		    		}
		    	}
		    	request.setMarker(response.getNextMarker());
		    } while (response.isTruncated());
		}
		return files;
	}

	/**
	 * isMove deletes the source after copying; keepName decides whether a directory destination
	 * gets the source's own name appended. A directory source with a file destination does nothing
	 * and returns false.
	 */
	private boolean copyOrMove(String srcPath, String destPath, boolean isMove, boolean keepName) {
		boolean isSuccess = false;
		if(FileOperationUtil.isDir(srcPath)){
			if(FileOperationUtil.isDir(destPath)){
				if(keepName){
					try {
						String[] sourceName = srcPath.split("/");
						// split drops the trailing empty element: "a/b/" gives ["a","b"], so
						// copying to "c/" targets "c/b/".
						isSuccess = copyOrMoveDirectory(srcPath, destPath+sourceName[sourceName.length-1]+"/", isMove);
					} catch (Exception e) {
						isSuccess = false;
					}
				}else{
					isSuccess = copyOrMoveDirectory(srcPath, destPath, isMove);
				}
			}
		}else{
			if(!FileOperationUtil.isDir(destPath)){
				try {
					bosClient.copyObject(bucketName, srcPath, bucketName, destPath);
					isSuccess = true;
				} catch (Exception e) {
					isSuccess = false;
				}
			}else{
				try {
					bosClient.copyObject(bucketName, srcPath, bucketName, destPath+FileOperationUtil.getFullFileName(srcPath));
					isSuccess = true;
				} catch (Exception e) {
					isSuccess = false;
				}
			}
			// The source is deleted only after the copy succeeded.
			if(isSuccess && isMove){
				delete(srcPath);
			}
		}
		return isSuccess;
	}

	private boolean copyOrMoveDirectory(String srcDir, String destDir, boolean isMove) {
		boolean isSuccess = false;		
		List<FileMetadata> fileMetadataList = list(srcDir, true);
		try {
        	for (FileMetadata fileMetadata : fileMetadataList) {
        		String fileMetadataPath = fileMetadata.getPath();
        		// The source directory prefix is swapped for destDir: srcDir "a/b/", item
        		// "a/b/c/d.txt", destDir "x/b/" gives "x/b/c/d.txt".
        		String destPath = destDir+fileMetadataPath.replace(srcDir, "");
        		// Directory entries are recreated as empty marker objects rather than copied.
        		if(FileOperationUtil.isDir(destPath))
    				createDirectory(destPath);
				else
					bosClient.copyObject(bucketName, fileMetadata.getPath(), bucketName, destPath);
        		// When moving, each source key is deleted right after its copy; an exception stops
        		// the loop, leaves the work done so far in place, and returns false.
        		if(isMove){
        			bosClient.deleteObject(bucketName, fileMetadata.getPath());
        		}	
        	}
        	isSuccess = true;
		} catch (Exception e) {
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Null-safe, because getObject may fail before any object exists.
	 */
	private void closeObjectStream(BosObject bosObj) {
		if (bosObj != null)		
			IOUtils.closeQuietly(bosObj.getObjectContent());
	}
	

}
