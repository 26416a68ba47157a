/*
 * Implements the repository's file operations on one OSS bucket; directories are backed by
 * zero-byte marker objects at their keys. Instances are cached per configuration, and each holds
 * one OSSClient, bucket name and context URL set at construction. Most public operations call
 * exists first and then act through the client. Listing, sizing, deleting and copying directories
 * all run through listInternal, which pages through delimiter-based listings and recurses into
 * sub-prefixes; an ObjectConverter decides whether each entry becomes a FileMetadata or a bare
 * key. Copy, move and rename all end in copyOrMove, which deletes the source afterwards for moves.
 */
package com.eldero.filerepository.fileoperation.oss;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.SimplifiedObjectMeta;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.IOUtils;

/**
 * 描述:oss模式实现类
 */
public class OssFileOperation implements IFileOperation {

    private OSSClient ossClient = null;
    private String bucket = null;
    private String contextUrl = null;


    /**
     * Cache of instances keyed by the MD5 of the configuration's JSON form. Entries are added by
     * the constructor, not by getInstance.
     */
    private static Map<String, OssFileOperation> instances = new HashMap<>();

    public static OssFileOperation getInstance(FileRepositoryConfig config) {
        // Two configurations with identical JSON share one instance, so changing any config field
        // leads to a new client.
        String key = Md5Util.encode(JsonUtil.objectToString(config));
        if (instances.containsKey(key)) {
            return instances.get(key);
        }
        return new OssFileOperation(config);
    }

    /**
     * 初始化OSSClient
     *
     * @param config
     */
    private OssFileOperation(FileRepositoryConfig config) {

        // The config's root is used as the bucket name.
        this.bucket = config.getRoot();
        this.contextUrl = config.getContextUrl();
        try {
            ossClient = new OSSClient(config.getEndpoint(),
                    config.getAccessKeyId(), // accessKeyId
                    config.getSecretAccessKey() // accessKeySecret
            );
            // Registering here lets getInstance return this object on later calls with an equal
            // configuration.
            instances.put(Md5Util.encode(JsonUtil.objectToString(config)), this);
        } catch (Exception e) {
            LogWriter.error("初始化Oss连接失败，请检查配置文件", e);
        }
        // 测试bucket
        if (StringUtil.isEmpty(bucket) || !ossClient.doesBucketExist(bucket)) {
            // An empty root, or a bucket the client does not find, aborts construction with a
            // missing-root error.
            throw new FileRepositoryException(Message.CONFIG_MISSING_ROOT);
        }
    }

    /**
     * 将path作为对象的key, 创建一个0字节的空对象
     *
     * @param path
     */
    private void putDirectoryObject(String path) {
        // For a file path the marker goes on its parent, so passing "a/b.txt" creates the marker
        // for the directory containing b.txt, not a file.
        if (!FileOperationUtil.isDir(path)) {
            path = FileOperationUtil.getParentPath(path);
        }
        // exists finds this zero-byte object by its key, and listInternal finds it through
        // doesObjectExist; either way it stands for the directory.
        ossClient.putObject(bucket, path,
                new ByteArrayInputStream(new byte[0]));
    }

    /**
     * 创建文件夹， 以/结尾
     *
     * @param path
     */
    @Override
    public boolean createDirectory(String path) {
        boolean result = false;
        // An existing path counts as success without writing a marker.
        if (this.exists(path)) {
            result = true;
        } else {
            try {
                putDirectoryObject(path);
                result = true;
            } catch (Exception e) {
                LogWriter.error("createDirectory error:", e);
            }
        }
        return result;
    }

    @Override
    public long getDirectorySize(String path) {
        long size = 0;
        if (exists(path)) {
            List<FileMetadata> list = null;
            try {
                // Recursive, files-only listing, so every file under path at any depth adds its
                // size. Marker keys are skipped and would add zero bytes anyway. A missing path or
                // an error yields 0.
                list = this.listInternal(path, null, false, true, new FileMetadataConverter());
                if (list != null) {
                    for (FileMetadata fileMetadata : list) {
                        size += fileMetadata.getSize();
                    }
                }
            } catch (Exception e) {
                LogWriter.error("getDirectorySize error", e);
            }
        }
        return size;
    }

    @Override
    public boolean writeStringToFile(String path, String str, String charset, boolean append) {
        boolean result = false;
        // An empty path or empty content returns false, so an empty string can never be written.
        if (!StringUtil.isEmpty(path) && !StringUtil.isEmpty(str)) {
            // In append mode the existing text is read and put in front of str. If the object is
            // missing, the new text is simply written fresh.
            if (exists(path) && append) {
                String cont = this.readFileToString(path, charset);
                if (cont == null) return result;//读取失败时不覆盖原文件
                str = cont + StringUtil.getString(str);
            }
            InputStream stream = null;
            try {

                ObjectMetadata meta = new ObjectMetadata();
                // IOUtils encodes the whole string in memory, so available() gives the exact byte
                // count used as the content length.
                stream = IOUtils.toInputStream(str, charset);
                meta.setContentLength(stream.available());
                String mimeType = FileUtil.getMimeType(path);
                // The content type is set only when one can be derived from the path.
                if (StringUtil.isNotEmpty(mimeType)) meta.setContentType(mimeType);
                ossClient.putObject(bucket, path, stream, meta);
                result = true;
            } catch (Exception e) {
                LogWriter.error("writeStringToFile error", e);
            } finally {
                if (stream != null) IOUtils.closeQuietly(stream);
            }
        }
        return result;
    }

    @Override
    public String readFileToString(String path, String charset) {
        String result = null;
        // Returns null when the object is missing or reading fails. A null charset falls back to
        // UTF-8.
        if (exists(path)) {
            OSSObject object = null;
            try {
                object = ossClient.getObject(bucket, path);
                return IOUtils.toString(object.getObjectContent(), charset == null ? "utf-8" : charset);
            } catch (IOException e) {
                LogWriter.error("readFileToString error", e);
            } finally {
                // Closes the object's content stream whether decoding succeeded or threw.
                closeObject(object);
            }
        }
        return result;
    }

    /**
     * list指定云端目录
     *
     * @param path 父路径
     * @return List FileMetadata信息
     */
    @Override
    public List<FileMetadata> list(String path, boolean recursive) {
        List<FileMetadata> list = null;
        // A missing path yields null, while an existing but empty directory yields an empty list.
        if (this.exists(path)) {
            try {
                // Directories are included, so each subfolder that has a marker object is listed
                // before its own contents.
                list = this.listInternal(path, null, true, recursive, new FileMetadataConverter());
            } catch (Exception e) {
                LogWriter.error("list error", e);
            }
        } else {
            LogWriter.error("文件不存在");
        }
        return list;
    }

    @Override
    public boolean exists(String path) {
        boolean result = false;
        if (FileOperationUtil.isDir(path)) {
            // Lists one level under path with "/" as delimiter. The path exists if its own marker
            // key comes back, if any returned key has path as its parent, or if any subfolder
            // shows up as a common prefix.
            ListObjectsRequest listObjectsRequest = new ListObjectsRequest(bucket);
            listObjectsRequest.setDelimiter("/");
            listObjectsRequest.setPrefix(path);
            ObjectListing listing = ossClient.listObjects(listObjectsRequest);
            List<OSSObjectSummary> summaries = listing.getObjectSummaries();
            for (OSSObjectSummary os : summaries) {
                String cursorParentPath = FileOperationUtil.getParentPath(os.getKey());
                if (path.equals(os.getKey()) || path.equals(cursorParentPath)) {
                    result = true;
                    break;
                }
            }
            //只有子文件夹时，子文件夹在公共前缀中
            result = result || !listing.getCommonPrefixes().isEmpty();
        } else {
            // A file path needs an exact key match.
            result = ossClient.doesObjectExist(bucket, path);
        }
        return result;
    }

    @Override
    public boolean rename(String path, String newPath) {
        if (this.exists(path)) {

            // newPath is resolved against the parent of the original, so it acts as a new name
            // beside the source rather than a full path.
            String targetPath = FileOperationUtil.getParentPath(path) + newPath;
            targetPath = FileOperationUtil.delHead(targetPath);
            // Both paths must be directories or both files. A mixed pair, or a source that does
            // not exist, returns false without changing anything.
            if (FileOperationUtil.isDir(path) && FileOperationUtil.isDir(newPath)) {
                // moveToDirectory does not keep the source folder name, so the contents land
                // directly under the renamed directory path.
                return moveToDirectory(path, targetPath);
            } else if (!FileOperationUtil.isDir(path) && !FileOperationUtil.isDir(newPath)) {
                return move(path, targetPath);
            }
        }
        return false;
    }

    /**
     * 拷贝云端文件
     *
     * @param srcPath    源文件
     * @param targetPath 目标path
     * @return
     */
    @Override
    public boolean copy(String srcPath, String targetPath) {
        if (!this.exists(srcPath))
            throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
        // keepName=true: copying directory "a/b/" into "c/" produces keys under "c/b/".
        return copyOrMove(srcPath, targetPath, false, true);
    }


    @Override
    public boolean copyToDirectory(String srcPath, String targetPath) {
        if (!this.exists(srcPath))
            throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
        // keepName=false: "a/b/x.txt" copied from "a/b/" into "c/" becomes "c/x.txt".
        return copyOrMove(srcPath, targetPath, false, false);
    }

    /**
     * file , files
     *
     * @param srcPath
     * @param targetPath
     * @return
     */
    @Override
    public boolean move(String srcPath, String targetPath) {
        if (!this.exists(srcPath))
            throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
        // Works like copy, then deletes the source. An exception from a copy call propagates
        // before the delete is reached.
        return copyOrMove(srcPath, targetPath, true, true);
    }

    /**
     * dir
     *
     * @param srcPath
     * @param targetPath
     * @return
     */
    @Override
    public boolean moveToDirectory(String srcPath, String targetPath) {
        if (!this.exists(srcPath))
            throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
        return copyOrMove(srcPath, targetPath, true, false);
    }

    /**
     * 删除file or dir
     *
     * @param path 需要删除的路径
     */
    @Override
    public boolean delete(String path) {
        // A path that is already absent counts as deleted and returns true.
        if (exists(path)) {
            boolean result = false;
            if (FileOperationUtil.isDir(path)) {
                List<String> list = null;
                try {
                    // The recursive listing puts each subfolder marker before its contents.
                    // Reversing it deletes the contents first and each marker after them; the
                    // directory's own marker is removed last.
                    list = listInternal(path, null, true, true, new PathConverter());
                    if (CollectionUtils.isNotEmpty(list)) {
                        Collections.reverse(list);
                        for (String p : list) {
                            ossClient.deleteObject(bucket, p);
                        }

                    }
                    ossClient.deleteObject(bucket, path);
                    result = true;
                } catch (Exception e) {
                    LogWriter.error("delete error", e);
                }
            } else {
                try {
                    ossClient.deleteObject(bucket, path);
                    result = true;
                } catch (Exception e) {
                    LogWriter.error("delete error", e);
                }
            }
            return result;
        }
        return true;
    }


    /**
     * 上传file内容到指定path
     *
     * @param path
     * @param file
     * @return
     */
    @Override
    public boolean create(String path, File file) {
        boolean result = false;
        try {
            // Uploads the local file under path with no existence check and no parent marker.
            ossClient.putObject(bucket, path, file);
            result = true;
        } catch (Exception e) {
            LogWriter.error("create error", e);
        }
        return result;
    }

    /**
     * 获取指定path的元信息
     *
     * @param path
     * @return
     */
    @Override
    public FileMetadata getFile(String path) {
        FileMetadata result = null;
        if (exists(path)) {
            try {
                // Returns null for a missing path or a failed lookup. The converter marks
                // directory paths as directories.
                SimplifiedObjectMeta simplifiedObjectMeta = ossClient.getSimplifiedObjectMeta(bucket, path);
                result = new FileMetadataConverter().convert(path, simplifiedObjectMeta, contextUrl);
            } catch (Exception e) {
                LogWriter.error("getFile error", e);
            }
        }
        return result;
    }

    @Override
    public List<FileMetadata> listFiles(String path, String[] allowExtensions, boolean recursive) {
        List<FileMetadata> result = null;
        if (exists(path)) {
            try {
                // Directories are excluded and allowExtensions filters only the object keys, so
                // the result holds files, optionally from all depths.
                result = listInternal(path, allowExtensions, false, recursive, new FileMetadataConverter());
            } catch (Exception e) {
                LogWriter.error("listFiles error", e);
            }
        }
        return result;
    }

    @Override
    public void download(String path, OutputStream stream) {
        if (exists(path)) {
            try {
                // The whole object is buffered in memory before it is written to the caller's
                // stream.
                byte[] b = getFileByteArray(path);
                stream.write(b);
            } catch (Exception e) {
                LogWriter.error("download error", e);
            } finally {
                try {
                    // The caller's stream is closed here whether the write succeeded or failed.
                    stream.close();
                } catch (IOException e) {
                    LogWriter.error("stream close error", e);
                }
            }
        } else {
            // Unlike the other read methods, a missing path throws instead of returning null.
            throw new FileRepositoryException(Message.SRC_FILE_NOT_EXISTS);
        }
    }

    @Override
    public byte[] getFileByteArray(String path) {
        byte[] result = null;
        if (exists(path)) {
            OSSObject object = null;
            InputStream stream = null;
            try {
                object = ossClient.getObject(bucket, path);
                stream = object.getObjectContent();
                // Returns the full content, or null on a missing path or a read error.
                return IOUtils.toByteArray(stream);
            } catch (Exception e) {
                LogWriter.error("getFileByteArray error", e);
            } finally {
                closeObject(object);
            }
        }
        return result;
    }

    @Override
    public InputStream getInputStream(String path) {
        InputStream stream = null;
        if (exists(path)) {
            OSSObject object = null;
            try {
                object = ossClient.getObject(bucket, path);
                // The caller gets the live object stream and must close it; this method closes it
                // only on failure.
                stream = object.getObjectContent();
            } catch (Exception e) {
                LogWriter.error("getInputStream error", e);
                closeObject(object);
                stream = null;
            }
        }
        return stream;
    }


    /**
     * Lists the entries one level below prefix page by page, optionally adding subfolders and
     * descending into them, and converts each kept key with objectConverter. Example: for keys
     * "a/", "a/x.txt", "a/b/" and "a/b/y.txt" with prefix "a/", the page holds the summaries "a/"
     * and "a/x.txt" plus the common prefix "a/b/". "a/" is skipped as the prefix itself. "a/b/" is
     * added when directories are included and its marker exists. Then "a/x.txt" is added, and
     * recursion adds "a/b/y.txt".
     */
    private <T> List<T> listInternal(String prefix, String[] allowExtensions, boolean includesDirectories,
                                    boolean recursive, ObjectConverter<T> objectConverter) {

        List<T> resultInfo = new ArrayList<T>();
        ListObjectsRequest listObjectsRequest = null;
        ObjectListing objectListing = null;
        String nextMarker = null;
        listObjectsRequest = new ListObjectsRequest(bucket).withPrefix(prefix).
                withMarker(nextMarker).withMaxKeys(1000);

        // The "/" delimiter groups deeper keys into common prefixes, so each call sees only its
        // own level.
        listObjectsRequest.setDelimiter("/");
        listObjectsRequest.setPrefix(prefix);
        do {
            objectListing = ossClient.listObjects(listObjectsRequest.withMarker(nextMarker));
            // A null listing ends the call with whatever has been collected so far.
            if (objectListing == null) return resultInfo;

            if (includesDirectories) {
                List<String> commonPrefixes = objectListing.getCommonPrefixes();
                if (CollectionUtils.isNotEmpty(commonPrefixes)) {
                    for (String object : commonPrefixes) {
                        if (StringUtil.equals(prefix, object)) continue;
                        // A subfolder with no marker object is left out of the result, but the
                        // recursion below still reaches its contents.
                        if (ossClient.doesObjectExist(bucket, object)) {
                            T converted = objectConverter.convert(object, ossClient.getSimplifiedObjectMeta(bucket, object), contextUrl);
                            resultInfo.add(converted);
                        }
                    }
                }
            }
            //文件夹下的所有文件
            List<OSSObjectSummary> objectSummaries = objectListing.getObjectSummaries();
            if (CollectionUtils.isNotEmpty(objectSummaries)) {
                for (OSSObjectSummary object : objectSummaries) {
                    // Skips the directory's own marker key and any key that allowExtensions
                    // rejects.
                    if (StringUtil.equals(prefix, object.getKey()) || !FileOperationUtil.isAllowedExtension(allowExtensions, object.getKey()))
                        continue;
                    // Each kept key costs one extra metadata request.
                    T converted = objectConverter.convert(object.getKey(),
                            ossClient.getSimplifiedObjectMeta(bucket, object.getKey()), contextUrl);
                    resultInfo.add(converted);
                }
            }

            //递归文件夹
            if (recursive) {
                List<String> commonPrefixes = objectListing.getCommonPrefixes();
                if (CollectionUtils.isNotEmpty(commonPrefixes)) {
                    for (String tmpPrefix : commonPrefixes) {
                        if (StringUtil.equals(prefix, tmpPrefix)) continue;
                        // Recursion runs per page, so deeper results follow that page's own
                        // entries rather than the whole level.
                        List<T> list = this.listInternal(tmpPrefix, allowExtensions, includesDirectories, recursive, objectConverter);
                        if (CollectionUtils.isNotEmpty(list)) {
                            resultInfo.addAll(list);
                        }
                    }
                }
            }
            // The next marker resumes the listing after a truncated page; each page holds at most
            // 1000 keys.
            nextMarker = objectListing.getNextMarker();
        } while (objectListing.isTruncated());
        return resultInfo;
    }

    /**
     * copyOrMove 私有方法
     *
     * @param srcPath
     * @param targetPath
     * @param move
     * @param keepName 复制目录时是否在目标下保留源目录名
     * @return
     */
    private boolean copyOrMove(String srcPath, String targetPath, boolean move, boolean keepName) {
        boolean result = false;
        //目标文件夹不存在则创建
        putDirectoryObject(targetPath);
        // An empty or directory target means copying into it; any other target is used as the
        // exact destination key.
        if (StringUtil.isEmpty(targetPath) || FileOperationUtil.isDir(targetPath)) {
            if (FileOperationUtil.isDir(srcPath)) {
                // The recursive listing with directories gives every key under srcPath; each key
                // is rebased from srcPath onto targetPath.
                List<String> list = listInternal(srcPath, null, true, true, new PathConverter());
                String prefix = "";
                if (keepName) {
                    // java.io.File drops the trailing slash, so "a/b/" gives "b/" as the prefix
                    // under the target.
                    prefix = new File(srcPath).getName() + "/";
                }
                for (String objectPath : list) {
                    // Example: srcPath "a/b/", object "a/b/d/x.txt" and keepName true give "b/" +
                    // "d/x.txt", so the destination is targetPath + "b/d/x.txt".
                    String subPath = prefix + objectPath.substring(srcPath.length(), objectPath.length());
                    String cursorTargetPath = targetPath + subPath;
                    //目标文件夹不存在则创建
                    putDirectoryObject(cursorTargetPath);
                    // Directory entries only receive a marker from putDirectoryObject. Files get
                    // their parent marker there and are then copied.
                    if (!FileOperationUtil.isDir(cursorTargetPath)) {
                        FileOperationUtil.fixSep(cursorTargetPath);
                        ossClient.copyObject(bucket, objectPath, bucket, cursorTargetPath);
                    }
                }
            } else {
                String fullFileName = FileOperationUtil.getFullFileName(srcPath);
                // A single file copied into a directory keeps its full file name.
                ossClient.copyObject(bucket, srcPath, bucket, targetPath + fullFileName);
            }
            result = true;
        } else {
            // Any other target is used as the exact destination key once it has passed through
            // fixSep.
            targetPath = FileOperationUtil.fixSep(targetPath);
            ossClient.copyObject(bucket, srcPath, bucket, targetPath);
            result = true;
        }
        if (move) {
            // For moves, the source is deleted only after every copy call has returned. The result
            // of delete does not change the returned value.
            delete(srcPath);
        }
        return result;
    }

    /**
     * 关闭流
     *
     * @param object
     */
    private void closeObject(OSSObject object) {
        // Null-checked, so finally blocks can call it when getObject threw before object was
        // assigned.
        if (object != null) {
            IOUtils.closeQuietly(object.getObjectContent());
        }
    }

}
