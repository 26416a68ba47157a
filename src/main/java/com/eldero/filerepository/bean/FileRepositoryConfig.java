/*
 * Settings holder for a file repository: type, root, endpoint, access key pair, context URL, and
 * include and exclude lists, read and written through plain getters and setters.
 */
package com.eldero.filerepository.bean;

import java.util.List;

public class FileRepositoryConfig {
	/**
	 * The string settings start as empty strings rather than null, so an unset value reads back as
	 * "".
	 */
	private String type = "";
	private String root = "";
	private String endpoint = "";
	private String accessKeyId = "";
	private String secretAccessKey = "";
	private String contextUrl = "";
	/**
	 * The include and exclude lists start as null, not as empty lists, so readers must handle an
	 * absent list.
	 */
	private List<String> includes = null; // 包含项
	private List<String> excludes = null; // 排除项
	
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getRoot() {
		return root;
	}
	public void setRoot(String root) {
		this.root = root;
	}
	public String getEndpoint() {
		return endpoint;
	}
	public void setEndpoint(String endpoint) {
		this.endpoint = endpoint;
	}
	public String getAccessKeyId() {
		return accessKeyId;
	}
	public void setAccessKeyId(String accessKeyId) {
		this.accessKeyId = accessKeyId;
	}
	public String getSecretAccessKey() {
		return secretAccessKey;
	}
	public void setSecretAccessKey(String secretAccessKey) {
		this.secretAccessKey = secretAccessKey;
	}
	public List<String> getIncludes() {
		return includes;
	}
	public void setIncludes(List<String> includes) {
		this.includes = includes;
	}
	public List<String> getExcludes() {
		return excludes;
	}
	public void setExcludes(List<String> excludes) {
		this.excludes = excludes;
	}
	public String getContextUrl() {
		return contextUrl;
	}
	public void setContextUrl(String contextUrl) {
		this.contextUrl = contextUrl;
	}
	
}
