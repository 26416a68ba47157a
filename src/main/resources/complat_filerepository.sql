-- 文件库表(MariaDB)，字段与DbFileRepository的@Column一致，字段名为属性名的小写
CREATE TABLE IF NOT EXISTS complat_filerepository (
	iid INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	filepath VARCHAR(1000) NOT NULL,
	filepathmd5 VARCHAR(255),
	filesize INT,
	groupname VARCHAR(255),
	contentbyte LONGBLOB,
	createdate DATETIME,
	modifydate DATETIME,
	contexturl VARCHAR(255),
	INDEX fr_p_md5 (filepathmd5),
	INDEX fr_g (groupname),
	INDEX fr_p_g (filepathmd5, groupname)
) DEFAULT CHARSET=utf8mb4;
