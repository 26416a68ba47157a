/*
 * Starts the platform by hand and then exercises the file repositories. start() runs first, so the
 * Spring context, its data source and BaseInfo are ready before any repository call. main() then
 * takes four path prefixes in turn: for each it writes one small text file, reads it back and
 * prints the listing of that file's folder. It then saves and prints one file through
 * SimpleFileRepository and closes the context.
 */
package com.eldero.example;

import com.eldero.common.BaseInfo;
import com.eldero.common.delegate.OnSystemStartDelegate;
import com.eldero.filerepository.FileRepository;
import com.eldero.filerepository.SimpleFileRepository;
import com.eldero.filerepository.bean.FileMetadata;

import java.io.File;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * 示例：先做平台启动时的工作，再使用文件库
 * 数据库连接取自系统属性jdbc.url、jdbc.user、jdbc.password，默认为本机MariaDB的filerepository库
 * 运行见README：java -cp 类路径 example/FileRepositoryExample.java example/webroot
 */
public class FileRepositoryExample {

	public static void main(String[] args) {
		// With no argument the web root defaults to example/webroot, which is resolved against the
		// working directory in start().
		AnnotationConfigApplicationContext context = start(args.length > 0 ? args[0] : "example/webroot");
		//每种文件库写入一个文件，读回并列出所在目录
		for (String repository : new String[] {"local/", "db/", "oss/", "bos/"}) {
			// For example, for oss/ the file is oss/example/hello.txt and the listing below covers
			// oss/example/.
			String path = repository + "example/hello.txt";
			FileRepository.writeStringToFile(path, "hello from " + repository);
			System.out.println(path + ": " + FileRepository.readFileToString(path));
			for (FileMetadata file : FileRepository.list(repository + "example/", false)) {
				System.out.println("  " + file.getFullName() + ", " + file.getSize() + " bytes, " + file.getLastModify());
			}
		}
		SimpleFileRepository.save("example/simple.txt", "hello from SimpleFileRepository");
		System.out.println("SimpleFileRepository example/simple.txt: " + SimpleFileRepository.getContent("example/simple.txt"));
		// Closed before System.exit so that Spring destroys its beans; the exit then ends the
		// threads left running.
		context.close();
		//SDK的连接线程不会自行结束
		System.exit(0);
	}

	/**
	 * 平台启动：扫描com.eldero并带有数据源的Spring上下文，web根目录，系统已准备好，再调用所有OnSystemStartDelegate的onStart()
	 * @param webRoot web应用根目录
	 * @return
	 */
	public static AnnotationConfigApplicationContext start(String webRoot) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// Registered before scan and refresh so that DAO beans found by the scan can have this
		// data source autowired during refresh.
		context.registerBean(DataSource.class, () -> new DriverManagerDataSource(
				System.getProperty("jdbc.url", "jdbc:mariadb://localhost:3306/filerepository"),
				System.getProperty("jdbc.user", "filerepository"),
				System.getProperty("jdbc.password", "filerepository")));
		context.scan("com.eldero");
		context.refresh();
		// Resolved against the working directory, with a trailing slash added: example/webroot
		// becomes <working dir>/example/webroot/.
		BaseInfo.setRealPath(new File(webRoot).getAbsolutePath() + "/");
		// Set after refresh and before the delegates run, so each onStart() sees the real path and
		// isPrepared() returning true.
		BaseInfo.setPrepared(true);
		for (OnSystemStartDelegate delegate : context.getBeansOfType(OnSystemStartDelegate.class).values()) {
			delegate.onStart();
		}
		return context;
	}
}
