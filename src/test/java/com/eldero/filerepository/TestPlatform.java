package com.eldero.filerepository;

import com.eldero.common.BaseInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * 测试用的平台：临时web根目录和它的filerepository.xml，每个JVM只建一次
 */
class TestPlatform {

	static Path webRoot;
	static Path localRoot;

	static synchronized void start() throws Exception {
		if (webRoot == null) {
			webRoot = Files.createTempDirectory("webroot");
			localRoot = Files.createTempDirectory("localroot");
			String xml = "<filerepositorys>\n"
					+ repository("local", localRoot.toString(), "", "<includes><include>local/.*</include></includes>"
							+ "<excludes><exclude>local/skip/.*</exclude></excludes>")
					+ "</filerepositorys>\n";
			File config = webRoot.resolve("WEB-INF/config/filerepository.xml").toFile();
			config.getParentFile().mkdirs();
			Files.writeString(config.toPath(), xml);
			BaseInfo.setRealPath(webRoot + "/");
		}
		FileRepository.init(webRoot.toString());
	}

	static String repository(String type, String root, String attributes, String patterns) {
		return "<filerepository type=\"" + type + "\" root=\"" + root + "\" " + attributes + ">" + patterns + "</filerepository>\n";
	}
}
