/*
 * Mutable bean describing one file entry: its path, names, type, size, last-modified date, URLs
 * and directory or file flags, all filled through setters.
 */
package com.eldero.filerepository.bean;

import java.util.Date;

/**
 * 文件属性元数据实体信息
 *
 */
public class FileMetadata {
    private String path;
    private String fullName;
    private String name;
    private String type;
    private long size;
    private Date lastModify;
    private String url;
    /**
     * isDirectory and isFile are separate flags that nothing here keeps mutually exclusive. Their
     * setters are named setDirectory and setFile, so bean-style binding sees properties named
     * directory and file.
     */
    private boolean isDirectory;
    private boolean isFile;
    /**
     * contextUrl is held apart from url; nothing in this class derives one from the other.
     */
    private String contextUrl;

    public FileMetadata() {

	}
    
    public String getContextUrl() {
		return contextUrl;
	}

	public void setContextUrl(String contextUrl) {
		this.contextUrl = contextUrl;
	}

    /**
     * Sets only the path; every other field stays null, zero or false until its setter runs.
     */
    public FileMetadata(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getLastModify() {
        return lastModify;
    }

    public void setLastModify(Date lastModify) {
        this.lastModify = lastModify;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setDirectory(boolean directory) {
        isDirectory = directory;
    }

    public boolean isFile() {
        return isFile;
    }

    public void setFile(boolean file) {
        isFile = file;
    }

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	
}
