/*
 * Exercises FileRepository's configuration handling and argument checks on the shared test
 * platform. It covers refused init input, routing of paths to repositories by include and exclude
 * patterns, reloading from another configuration file, and the refusal raised for each kind of
 * folder-versus-file misuse. Each refusal is compared with a Message constant through
 * assertRefused, so a check that throws a different constant fails the test.
 */
package com.eldero.filerepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldero.filerepository.exception.FileRepositoryException;
import com.eldero.filerepository.start.OnSystemStart;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class FileRepositoryTest {

	/**
	 * Starting before and after every test re-reads the platform's filerepository.xml, so a test
	 * that switches to another configuration cannot leak that setup into the next one.
	 */
	@BeforeEach
	@AfterEach
	void initPlatform() throws Exception {
		TestPlatform.start();
	}

	@Test
	void initRefusesEmptyPathAndMissingConfig() {
		assertRefused(Message.CONFIG_PATH_NULL, () -> FileRepository.init(""));
		// localRoot holds no WEB-INF configuration, so init finds nothing to load there.
		assertRefused(Message.CONFIG_NOT_EXISTS, () -> FileRepository.init(TestPlatform.localRoot.toString()));
	}

	@Test
	void routesByIncludesAndExcludesWithLocalFallbackAndOnSystemStartReloads() throws Exception {
		// The leading slash is dropped before matching, so "/local/r.txt" hits the local include.
		// "local/skip/" matches the exclude and "other/" matches no include, and both fall back to
		// the web root.
		FileRepository.writeStringToFile("/local/r.txt", "local");
		FileRepository.writeStringToFile("local/skip/r.txt", "excluded");
		FileRepository.writeStringToFile("other/r.txt", "unmatched");
		assertEquals("local", Files.readString(TestPlatform.localRoot.resolve("local/r.txt")));
		assertEquals("excluded", Files.readString(TestPlatform.webRoot.resolve("local/skip/r.txt")));
		assertEquals("unmatched", Files.readString(TestPlatform.webRoot.resolve("other/r.txt")));

		Path root = Files.createTempDirectory("any");
		Path xml = root.resolve("any.xml");
		// A repository with no include patterns receives "other/r.txt", a path that no pattern
		// names.
		Files.writeString(xml, "<filerepositorys>" + TestPlatform.repository("local", root.toString(), "", "") + "</filerepositorys>");
		FileRepository.initByAbsolute(xml.toString());
		FileRepository.writeStringToFile("other/r.txt", "any");
		assertEquals("any", Files.readString(root.resolve("other/r.txt")));

		Files.writeString(xml, "<filerepositorys></filerepositorys>");
		FileRepository.initByAbsolute(xml.toString());
		// With no repositories configured, operations are refused rather than falling back to the
		// web root. The OnSystemStart bean's onStart reloads the platform configuration, so
		// local/r.txt is found again.
		assertRefused(Message.OPERATION_CONFIG_NULL, () -> FileRepository.exists("other/r.txt"));
		TestPlatform.context.getBean(OnSystemStart.class).onStart();
		assertTrue(FileRepository.exists("local/r.txt"));
	}

	@Test
	void refusesFoldersWhereFilesAreNeededAndTheReverse() {
		// A trailing slash marks a folder; each call below gets the wrong kind of path and must
		// fail with its own message.
		assertRefused(Message.DIR_PATH_ERROR, () -> FileRepository.list("local/a.txt", false));
		assertRefused(Message.DIR_PATH_ERROR, () -> FileRepository.createDirectory("local/a"));
		assertRefused(Message.DIR_PATH_ERROR, () -> FileRepository.copyToDirectory("local/a.txt", "local/b/"));
		assertRefused(Message.WRITE_DIR_STRING_ERROR, () -> FileRepository.writeStringToFile("local/a/", "x"));
		assertRefused(Message.READ_DIR_STRING_ERROR, () -> FileRepository.readFileToString("local/a/"));
		assertRefused(Message.DOWNLOAD_DIR_ERROR, () -> FileRepository.download("local/a/", new ByteArrayOutputStream()));
		// A null output stream is refused with the general download message.
		assertRefused(Message.DOWNLOAD_ERROR, () -> FileRepository.download("local/a.txt", null));
		// An empty suffix array is refused.
		assertRefused(Message.FILE_SUFFIX_NULL, () -> FileRepository.listFiles("local/", new String[0], true));
		assertRefused(Message.FILE_TYPE_ERROR_1, () -> FileRepository.move("local/a/", "local/b.txt"));
		// create needs a source file that exists on disk.
		assertRefused(Message.SRC_FILE_NOT_EXISTS, () -> FileRepository.create("local/a.txt", new File("missing")));
	}

	@Test
	void listsTheRootAndNothingUnderAFile() {
		assertTrue(FileRepository.writeStringToFile("local/f.txt", "f"));
		// A file path written as a folder lists as empty rather than failing.
		assertTrue(FileRepository.list("local/f.txt/", false).isEmpty());
		// "/" lists the web root itself, which holds the WEB-INF folder with the configuration.
		assertTrue(FileRepository.list("/", false).stream().anyMatch(f -> f.getFullName().equals("WEB-INF")));
	}

	@ParameterizedTest
	@ValueSource(strings = {"local/", "db/", "oss/", "bos/"})
	void textInOtherCharsets(String kind) {
		// Each repository kind must keep the charset. The append puts "库" after "文件", and GBK
		// encodes each of the three characters in 2 bytes, so the file holds 6.
		assertTrue(FileRepository.writeStringToFile(kind + "gbk.txt", "文件", "GBK"));
		assertTrue(FileRepository.writeStringToFile(kind + "gbk.txt", "库", "GBK", true));
		assertEquals("文件库", FileRepository.readFileToString(kind + "gbk.txt", "GBK"));
		assertEquals(3 * 2, FileRepository.getFileByteArray(kind + "gbk.txt").length);
	}

	/**
	 * Requires a FileRepositoryException whose message equals the given constant.
	 */
	private static void assertRefused(String message, Executable call) {
		assertEquals(message, assertThrows(FileRepositoryException.class, call).getMessage());
	}
}
