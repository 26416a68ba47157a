/*
 * Returns the object key unchanged and ignores the metadata and context URL, so listings yield
 * plain paths.
 */
package com.eldero.filerepository.fileoperation.oss;

import com.aliyun.oss.model.SimplifiedObjectMeta;

class PathConverter implements ObjectConverter<String> {
    @Override
    public String convert(String path, SimplifiedObjectMeta objectMeta, String contextUrl){
        return path;
    }
}
