/*
 * Maps one OSS object key and its simplified metadata to a listing element of type T.
 */
package com.eldero.filerepository.fileoperation.oss;

import com.aliyun.oss.model.SimplifiedObjectMeta;

/**
 * 描述:oss文件信息实体转换为统一的fileMetadata 实体
 */
interface ObjectConverter<T> {

     T convert(String path, SimplifiedObjectMeta objectMeta,String contextUrl);
}
