package com.eldero.filerepository;

import com.eldero.example.FileRepositoryExample;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 测试用的平台：临时web根目录和它的filerepository.xml，由示例的启动代码启动(清空文件库表)，每个JVM只启动一次
 */
class TestPlatform {

	static Path webRoot;
	static Path localRoot;
	static ApplicationContext context;

	static synchronized void start() throws Exception {
		if (webRoot == null) {
			webRoot = Files.createTempDirectory("webroot");
			localRoot = Files.createTempDirectory("localroot");
			String xml = "<filerepositorys>\n"
					+ repository("local", localRoot.toString(), "", "<includes><include>local/.*</include></includes>"
							+ "<excludes><exclude>local/skip/.*</exclude></excludes>")
					+ repository("db", "g1", "", "<includes><include>db/.*</include></includes>")
					+ "</filerepositorys>\n";
			File config = webRoot.resolve("WEB-INF/config/filerepository.xml").toFile();
			config.getParentFile().mkdirs();
			Files.writeString(config.toPath(), xml);
			context = FileRepositoryExample.start(webRoot.toString());
			new JdbcTemplate(context.getBean(DataSource.class)).update("DELETE FROM complat_filerepository");
		} else {
			FileRepository.init(webRoot.toString());
		}
	}

	static String repository(String type, String root, String attributes, String patterns) {
		return "<filerepository type=\"" + type + "\" root=\"" + root + "\" " + attributes + ">" + patterns + "</filerepository>\n";
	}
}
