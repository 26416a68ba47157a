/*
 * Database entity for a stored file, mapped by the column annotations to the table named by
 * TABLENAME. It holds the file's path and an MD5 of that path, its size, group, binary content,
 * create and modify dates and context URL, with indexes on the path MD5, the group, and both
 * together. Content normally comes from contentByte, but once setFile gives a non-null local file,
 * getContentByte reads that file instead.
 */
package com.eldero.filerepository.entity;

import com.eldero.common.annotation.Column;
import com.eldero.common.annotation.ColumnType;
import com.eldero.common.annotation.Id;
import com.eldero.common.annotation.Index;
import com.eldero.common.annotation.Indexes;
import com.eldero.common.annotation.Table;
import com.eldero.common.util.FileUtil;

import java.io.File;
import java.util.Date;

/**
 * 类名称：DbFileRepository   
 * 描        述：文件存数据库家实体类
 */	
@Table(name=DbFileRepository.TABLENAME)
@Indexes(value = {@Index(fieldNames="filepathmd5", indexName = "fr_p_md5"),
				  @Index(fieldNames="groupname", indexName = "fr_g"),
				  @Index(fieldNames="filepathmd5,groupname", indexName = "fr_p_g")
				  })
public class DbFileRepository {  	
	 // Referenced by the @Table annotation above, so the mapped table name comes only from this
	 // constant.
	 public static final String TABLENAME = "complat_filerepository";
	 
	 // Assigned to groupName at field initialisation, so an instance never given a group belongs
	 // to this one.
	 public static final String DEFAULT_GROUP_NAME = "_default_group";//默认分组
	
	 @Id
	 @Column(type = ColumnType.INT)
	 private Integer iid;//id
	 
	// Up to 1000 characters; lookups by path go through the indexed filePathMd5 column rather than
	// this one.
	@Column(type = ColumnType.VARCHAR, length=1000, notNull=true, update = false)
	 private String filePath;//文件路径
	 
	 @Column(type = ColumnType.VARCHAR, update = false)
	 private String filePathMd5;//文件路径MD5
	 
	 @Column(type = ColumnType.INT)
	 private long fileSize;//文件大小
	 
	 
	@Column(type = ColumnType.VARCHAR ,update = false)
	 private String groupName = DEFAULT_GROUP_NAME;//分组
	 
	 @Column(type = ColumnType.BLOB)
	 private byte[] contentByte;//文件内容
	 
	 @Column(type = ColumnType.DATETIME, update = false)
	 private Date createDate; //创建时间
	 
	 @Column(type = ColumnType.DATETIME)
	 private Date modifyDate;//修改时间
	 
	 @Column(type = ColumnType.VARCHAR, update = false)
	 private String contextUrl;//上下文路径
	 
	 // Has no @Column annotation; when non-null it replaces contentByte as the source returned by
	 // getContentByte.
	 private File file = null;
	 
	
	 public Integer getIid() {
		return iid;
	}


	public void setIid(Integer iid) {
		this.iid = iid;
	}

	public String getFilePath() {
		return filePath;
	}


	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}


	// A set file takes priority: every call re-reads the whole file from disk, and contentByte is
	// ignored until setFile(null) is called.
	public byte[] getContentByte() {
		if(null != file){
			return FileUtil.readFileToByteArray(file);
		}
		return contentByte;
	}


	public void setContentByte(byte[] contentByte) {
		this.contentByte = contentByte;
	}


	public String getGroupName() {
		return groupName;
	}


	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getFilePathMd5() {
		return filePathMd5;
	}


	public void setFilePathMd5(String filePathMd5) {
		this.filePathMd5 = filePathMd5;
	}


	public Date getCreateDate() {
		return createDate;
	}


	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}


	public Date getModifyDate() {
		return modifyDate;
	}


	public void setModifyDate(Date modifyDate) {
		this.modifyDate = modifyDate;
	}


	public long getFileSize() {
		return fileSize;
	}


	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getContextUrl() {
		return contextUrl;
	}


	public void setContextUrl(String contextUrl) {
		this.contextUrl = contextUrl;
	}


	public void setFile(File file) {
		this.file = file;
	}

}
