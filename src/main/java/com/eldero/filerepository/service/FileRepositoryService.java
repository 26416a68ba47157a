/*
 * Stores and queries file records through the DAO, keyed by a path and a group name. The lookup
 * methods first turn the given path into one relative to the application's real path and replace
 * an empty group with the default group, so they match records in the same form that add stores.
 * add fills in the group, an MD5 of the relative path and dates, then either updates or inserts
 * depending on whether that path and group already exist. Path changes, deletion, size totals and
 * isExistPath hand their arguments to the DAO unchanged.
 */
package com.eldero.filerepository.service;

import com.eldero.common.BaseInfo;
import com.eldero.common.util.StringUtil;
import com.eldero.filerepository.dao.FileRepositoryDAO;
import com.eldero.filerepository.entity.DbFileRepository;

import java.nio.charset.Charset;
import java.util.Date;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FileRepositoryService {

    @Autowired
    private FileRepositoryDAO fileRepositoryDAO;

    /**
     * Normalizes the path with convertPath and then strips the real-path prefix, so absolute and
     * relative inputs map to the same stored key.
     */
    private String relativePath(String filePath) {
        return StringUtil.removeString(StringUtil.convertPath(filePath, false), BaseInfo.getRealPath());
    }

    private String groupOrDefault(String groupName) {
        if (StringUtil.isEmpty(groupName)) {
            groupName = DbFileRepository.DEFAULT_GROUP_NAME;
        }
        return groupName;
    }

    /**
     * 添加文件
     * @param entity {@link DbFileRepository}
     * @return true为添加的新文件，false为修改已有文件
     */
    public boolean add(DbFileRepository entity) {
        boolean result = false;
        if (entity != null) {
            if (StringUtil.isNotEmpty(entity.getFilePath())) {
                // Relativizing before hashing means the MD5 and the existence check both use the
                // stored form; isExist relativizes again, which leaves an already relative path as
                // it is.
                entity.setFilePath(relativePath(entity.getFilePath()));
                if (StringUtil.isEmpty(entity.getGroupName())) {
                    entity.setGroupName(DbFileRepository.DEFAULT_GROUP_NAME);
                }
                if (StringUtil.isEmpty(entity.getFilePathMd5())) {
                    // A caller-supplied hash is kept, so it may not match the relative path.
                    entity.setFilePathMd5(DigestUtils.md5Hex(entity.getFilePath()));
                }
                // An existing path and group gets only modifyDate refreshed and is updated;
                // createDate is left as the entity holds it.
                if (isExist(entity.getFilePath(), entity.getGroupName())) {
                    entity.setModifyDate(new Date());
                    fileRepositoryDAO.updateByEntity(entity);
                } else {
                    entity.setCreateDate(new Date());
                    entity.setModifyDate(new Date());
                    fileRepositoryDAO.insert(entity);
                    result = true;
                }
            }
        }
        // A null entity or empty path reaches no DAO call and yields false, the same as an update.
        return result;
    }

    /**
     * 文件是否存在
     * @param filePath 文件路径
     * @param groupName 组，默认为_default_group
     */
    public boolean isExist(String filePath, String groupName) {
        boolean result = false;
        filePath = relativePath(filePath);
        groupName = groupOrDefault(groupName);
        if (fileRepositoryDAO.count(filePath, groupName) > 0) {
            result = true;
        }
        return result;
    }

    /**
     * 查找所有文件
     * @param groupName 组，默认为_default_group
     */
    public List<DbFileRepository> findAll(String groupName) {
        groupName = groupOrDefault(groupName);
        return fileRepositoryDAO.findByGroup(groupName);
    }

    /**
     * 查找路径开头的文件
     * @param filePath 文件路径
     * @param groupName 组，默认为_default_group
     */
    public List<DbFileRepository> findStartWith(String filePath, String groupName) {
        filePath = relativePath(filePath);
        groupName = groupOrDefault(groupName);
        return fileRepositoryDAO.findByPathStartWith(filePath, groupName);
    }

    /**
     * 根据路径查找文件
     * @param filePath 文件路径
     * @param groupName 组，默认为_default_group
     */
    public DbFileRepository findByPath(String filePath, String groupName){
        filePath = relativePath(filePath);
        groupName = groupOrDefault(groupName);
        return fileRepositoryDAO.findByPath(filePath, groupName);
    }
    
    /**
     * 修改文件路径
     * @param oldFilePath 原路径
     * @param newFilePath 新路径
     * @param groupName 组
     */
    public void updatePath(String oldFilePath, String newFilePath, String groupName) {
        // Unlike the lookups, no relativizing or default group is applied here or in remove,
        // findSizeStartWith and isExistPath.
        fileRepositoryDAO.updatePath(oldFilePath, newFilePath, groupName);
    }

    /**
     * 删除文件
     * @param filePath 文件路径
     * @param groupName 组
     */
    public void remove(String filePath, String groupName) {
        fileRepositoryDAO.deleteFile(filePath, groupName);
    }

    /**
     * 查找路径开头的文件总大小
     * @param filePath 文件路径
     * @param groupName 组
     */
    public long findSizeStartWith(String filePath, String groupName) {
        return fileRepositoryDAO.findSizeStartWith(filePath, groupName);
    }
    
    /**
     * 按编码更新文件内容
     */
    public boolean updateByEntity(DbFileRepository entity,String content, String encoding) {
    	// Charset.forName throws for an unknown or illegal encoding name before the entity is
    	// changed.
    	entity.setContentByte(content.getBytes(Charset.forName(encoding)));
    	entity.setModifyDate(new Date());
    	// The result is whatever the DAO reports for the update.
    	return fileRepositoryDAO.updateByEntity(entity);
    }
    
  //判断路径是否存在
    public boolean isExistPath(String filePath, String groupName) {
    	if(fileRepositoryDAO.isExistPath(filePath, groupName)>0)
    		return true;
    	else
    		return false;
    }
}
