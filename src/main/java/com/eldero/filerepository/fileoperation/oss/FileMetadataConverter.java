/*
 * Turns an OSS object key and its simplified metadata into a FileMetadata. FileOperationUtil.isDir
 * on the key decides between the directory branch and the file branch. Both branches then fill the
 * path, last-modified time and size from the metadata.
 */
package com.eldero.filerepository.fileoperation.oss;

import com.aliyun.oss.model.SimplifiedObjectMeta;
import com.eldero.common.util.FileUtil;
import com.eldero.filerepository.FileOperationUtil;
import com.eldero.filerepository.bean.FileMetadata;

import java.io.File;

/**
 * 描述:把aoss中的文件信息实体转换为统一的FileMetadata实体
 */
class FileMetadataConverter implements ObjectConverter<FileMetadata> {
    @Override
    public FileMetadata convert(String path, SimplifiedObjectMeta objectMeta, String contextUrl) {
        FileMetadata metadata = new FileMetadata();
        if (FileOperationUtil.isDir(path)) {
            metadata.setDirectory(true);
            metadata.setFile(false);
            metadata.setContextUrl(contextUrl);
            // For a directory key such as "docs/img/", java.io.File drops the trailing slash and
            // returns "img". The name and the full name both take that value, and no type is set.
            String fullName = new File(path).getName();
            metadata.setFullName(fullName);
            metadata.setName(fullName);
        } else {
            metadata.setDirectory(false);
            metadata.setFile(true);
            metadata.setFullName(FileOperationUtil.getFullFileName(path));
            metadata.setName(FileUtil.getSimpleName(path));
            metadata.setType(FileUtil.getExtension(path));

            metadata.setContextUrl(contextUrl);
        }
        metadata.setPath(path);
        metadata.setLastModify(objectMeta.getLastModified());
        metadata.setSize(objectMeta.getSize());
        return metadata;
    }


}
