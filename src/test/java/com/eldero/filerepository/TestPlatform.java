/*
 * Builds the shared test environment once per JVM: temporary web and local roots, two stub servers
 * run as separate Java processes, and a filerepository.xml that routes local/, db/, oss/, bos/ and
 * the two "missing" prefixes to their repositories. The example's start code then boots the Spring
 * context from the web root, and the repository table is emptied so that earlier runs leave no
 * rows behind. Later calls to start only re-initialise FileRepository from the same web root,
 * which undoes any test that switched to another configuration.
 */
package com.eldero.filerepository;

import com.eldero.example.FileRepositoryExample;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sql.DataSource;

import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 测试用的平台：临时web根目录和它的filerepository.xml，stubs/中的OSS、BOS替身服务，
 * 由示例的启动代码启动(清空文件库表)，每个JVM只启动一次
 */
class TestPlatform {

	static Path webRoot;
	static Path localRoot;
	static ApplicationContext context;

	/**
	 * synchronized, so two first calls made at the same time cannot build two platforms.
	 */
	static synchronized void start() throws Exception {
		// webRoot doubles as the flag showing the platform has started.
		if (webRoot == null) {
			webRoot = Files.createTempDirectory("webroot");
			localRoot = Files.createTempDirectory("localroot");
			// Both repositories of a service share one stub, which serves only bucket1.
			String oss = "endpoint=\"" + startStub("OssServer", "bucket1") + "\" accessKeyId=\"test\" secretAccessKey=\"test\"";
			String bos = "endpoint=\"" + startStub("BosServer", "bucket1") + "\" accessKeyId=\"test\" secretAccessKey=\"test\"";
			String xml = "<filerepositorys>\n"
					+ repository("local", localRoot.toString(), "", "<includes><include>local/.*</include></includes>"
							+ "<excludes><exclude>local/skip/.*</exclude></excludes>")
					+ repository("db", "g1", "", "<includes><include>db/.*</include></includes>")
					+ repository("oss", "bucket1", oss, "<includes><include>oss/.*</include></includes>")
					+ repository("bos", "bucket1", bos, "<includes><include>bos/.*</include></includes>")
					+ repository("oss", "missing", oss, "<includes><include>ossmissing/.*</include></includes>")
					+ repository("bos", "missing", bos, "<includes><include>bosmissing/.*</include></includes>")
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

	/**
	 * 在空闲端口上启动stubs/中的替身服务，JVM退出时停止
	 * @return 服务地址
	 */
	static String startStub(String name, String bucket) throws Exception {
		int port;
		// Binding port 0 yields a free port; the socket is closed so the stub can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the stub's source file directly with the java launcher, passing the port and
		// bucket; stdout is discarded and stderr is shown.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/" + name + ".java", String.valueOf(port), bucket)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// Polls up to 300 times at 100 ms, about 30 seconds, until the port accepts a connection.
		for (int i = 0; i < 300; i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return "http://localhost:" + port;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException(name + " did not start");
	}

	/**
	 * Attributes and patterns are inserted verbatim, so they must already be valid XML fragments.
	 */
	static String repository(String type, String root, String attributes, String patterns) {
		return "<filerepository type=\"" + type + "\" root=\"" + root + "\" " + attributes + ">" + patterns + "</filerepository>\n";
	}
}
