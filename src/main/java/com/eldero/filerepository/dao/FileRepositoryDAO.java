/*
 * JDBC data access for the file repository table, built on BaseJdbcDAO with Integer keys and
 * DbFileRepository rows. Queries are assembled as text starting from "WHERE 1=1", so each optional
 * filter on path or group name is appended as an AND clause only when its value is non-empty. Both
 * parameters are bound either way. Updates go through UpdateSql with a fixed
 * filepath-and-groupname where clause and stamp the modify date with the current time.
 */
package com.eldero.filerepository.dao;

import com.eldero.common.basedao.BaseJdbcDAO;
import com.eldero.common.basedao.LikeType;
import com.eldero.common.basedao.Query;
import com.eldero.common.basedao.UpdateSql;
import com.eldero.common.util.Md5Util;
import com.eldero.common.util.StringUtil;
import com.eldero.filerepository.entity.DbFileRepository;

import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class FileRepositoryDAO extends BaseJdbcDAO<Integer, DbFileRepository> {
	
	/**
	 * 文件数量统计
	 * @param path
	 * @param groupName
	 * @return
	 */
	public int count(String path, String groupName){
		StringBuffer sb = new StringBuffer("SELECT COUNT(*) FROM ");
		sb.append(DbFileRepository.TABLENAME).append(" WHERE 1=1 ");
		// With both path and group empty the query has no filter and counts every row of the
		// table.
		if(StringUtil.isNotEmpty(path)){
			sb.append("AND filepath=:path");
		}
		if(StringUtil.isNotEmpty(groupName)){
			sb.append(" AND groupname=:group ");
		}
		Query q = this.createQuery(sb.toString());
		q.addParameter("path", path);
		q.addParameter("group", groupName);
		return queryForInteger(q);
	}
	
	/**
	 * 获取指定分组的文件
	 * @param groupName
	 * @return
	 */
	public List<DbFileRepository> findByGroup(String groupName){
		StringBuffer sb = new StringBuffer(getEntitySql());
		sb.append(" WHERE groupname=:group");
		Query q = this.createQuery(sb.toString());
		q.addParameter("group", groupName);
		return queryForEntities(q);
	}
	
	/**
	 * 查询路径以指定字符开头的文件
	 * @param path
	 * @param groupName
	 * @return
	 */
	public List<DbFileRepository> findByPathStartWith(String path, String groupName){
		StringBuffer sb = new StringBuffer(getEntitySql());
		sb.append(" WHERE 1=1 ");
		if(StringUtil.isNotEmpty(path)){
			// The path is bound with LikeType.R for this LIKE condition, unlike the exact match in
			// findByPath and count.
			sb.append("AND filepath LIKE :path");
		}
		if(StringUtil.isNotEmpty(groupName)){
			sb.append(" AND groupname=:group ");
		}
		Query q = this.createQuery(sb.toString());
		q.addParameter("path", path, LikeType.R);
		q.addParameter("group", groupName);
		return queryForEntities(q);
	}
	
	/**
	 * 根据文件路径查询
	 * @param path
	 * @param groupName
	 * @return
	 */
	public DbFileRepository findByPath(String path, String groupName){
		StringBuffer sb = new StringBuffer(getEntitySql());
		sb.append(" WHERE 1=1 ");
		// An empty path drops the path condition entirely, so the lookup is then no longer by path
		// at all.
		if(StringUtil.isNotEmpty(path)){
			sb.append("AND filepath=:path");
		}
		if(StringUtil.isNotEmpty(groupName)){
			sb.append(" AND groupname=:group ");
		}
		Query q = this.createQuery(sb.toString());
		q.addParameter("path", path);
		q.addParameter("group", groupName);
		return queryForEntity(q);
	}
	
	/**
	 * 更新文件内容
	 * @param file
	 * @return
	 */
	public boolean updateByEntity(DbFileRepository file){
		// Unlike the query methods, this where clause is fixed, so path and group name always both
		// take part in the match.
		UpdateSql u = new UpdateSql(DbFileRepository.TABLENAME, "filepath=:path AND groupname=:group" );
		u.addParam("contentbyte", file.getContentByte());
		u.addParam("modifydate", new Date());
		// filesize is taken from the byte array length, so 2048 bytes of content store a filesize
		// of 2048, keeping the column in step with contentbyte.
		u.addParam("filesize", file.getContentByte().length);
		u.addWhereParamString("path", file.getFilePath());
		u.addWhereParamString("group", file.getGroupName());
		return update(u);
	}
	
	/**
	 * 修改文件路径
	 * @param oldPath
	 * @param newPath
	 * @param groupName
	 * @return
	 */
	public boolean updatePath(String oldPath, String newPath, String groupName){
		UpdateSql u = new UpdateSql(DbFileRepository.TABLENAME, "filepath=:path AND groupname=:group" );
		// filepath and filepathmd5 are rewritten together so the stored hash stays that of the new
		// path.
		u.addString("filepath", newPath);
		u.addParam("filepathmd5", Md5Util.encode(newPath));
		u.addParam("modifydate", new Date());
		u.addWhereParamString("path", oldPath);
		u.addWhereParamString("group", groupName);
		return update(u);
	}
	
	/**
	 * 删除文件信息
	 * @param path
	 * @param groupName
	 */
	public void deleteFile(String path, String groupName) {
		// The table is named directly here rather than through DbFileRepository.TABLENAME, and a
		// row is deleted only when both path and group name match.
		Query q = createQuery("delete from complat_filerepository where filePath=:filePath AND groupname=:groupname");
		q.addParameter("filePath", path);
		q.addParameter("groupname", groupName);
		delete(q);
	}
	
	public long findSizeStartWith(String path, String groupName){
		StringBuffer sb = new StringBuffer();
		// Sums filesize over the rows matching the LikeType.R path pattern and the group; for
		// example, matching rows of 100 and 250 bytes yield 350.
		sb.append(" select sum(filesize) from complat_filerepository ");
		sb.append(" WHERE 1=1 ");
		if (StringUtil.isNotEmpty(path)) {
			sb.append("AND filepath LIKE :path");
		}
		if (StringUtil.isNotEmpty(groupName)) {
			sb.append(" AND groupname=:group ");
		}
		Query q = this.createQuery(sb.toString());
		q.addParameter("path", path, LikeType.R);
		q.addParameter("group", groupName);
		return this.queryForLong(q);
	}
	
	/**
	 * Returns the matching row count rather than a boolean, using the same LIKE match as
	 * findSizeStartWith, so any value above zero means at least one stored path matched.
	 */
	public int isExistPath(String path, String groupName){
		StringBuffer sb = new StringBuffer();
		sb.append(" select count(1) from complat_filerepository ");
		sb.append(" WHERE 1=1 ");
		if (StringUtil.isNotEmpty(path)) {
			sb.append("AND filepath LIKE :path");
		}
		if (StringUtil.isNotEmpty(groupName)) {
			sb.append(" AND groupname=:group ");
		}
		Query q = this.createQuery(sb.toString());
		q.addParameter("path", path, LikeType.R);
		q.addParameter("group", groupName);
		return this.queryForInteger(q);
	}
}
