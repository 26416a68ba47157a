/*
 * Unchecked repository exception carrying a message; BosFileOperation throws it without declaring
 * it.
 */
package com.eldero.filerepository.exception;

import com.eldero.common.exception.BaseException;

/**
 * 类名称：FileRepositoryException   
 * 描        述：文件库异常类
 */	
public class FileRepositoryException extends BaseException {

	public FileRepositoryException(String message) {
		super(message);
	}

}
