/*
 * Runs one scripted sequence of writes, reads, listings, renames, copies, moves and deletes
 * through FileRepository on every repository kind that TestPlatform configures, then adds cases
 * for the database and cloud kinds. Each kind works inside its own "<kind>operations/" folder. The
 * database kind is allowed two differences: an empty folder need not exist after createDirectory,
 * and a non-recursive listing also returns files from subfolders. The cloud kinds talk to the stub
 * servers, including a missing-bucket case, large listings and repeated metadata reads.
 */
package com.eldero.filerepository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldero.filerepository.bean.FileMetadata;
import com.eldero.filerepository.exception.FileRepositoryException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * 每种文件库上通过FileRepository执行同一组操作
 */
class RepositoryOperationsTest {

	/**
	 * The platform starts once per JVM; later calls only re-read its configuration.
	 */
	@BeforeAll
	static void initPlatform() throws Exception {
		TestPlatform.start();
	}

	@ParameterizedTest
	@ValueSource(strings = {"local/", "db/", "oss/", "bos/"})
	void operationsOnEachRepository(String kind) throws Exception {
		// Marks the checks where the database repository is expected to answer differently.
		boolean db = kind.equals("db/");
		String base = kind + "operations/";
		String hello = base + "a/hello.txt";

		// Writing without append replaces earlier content; only the append adds to it, giving
		// "hello world", 11 bytes.
		assertTrue(FileRepository.writeStringToFile(hello, "replaced"));
		assertTrue(FileRepository.writeStringToFile(hello, "hello"));
		assertTrue(FileRepository.writeStringToFile(hello, " world", true));
		assertEquals("hello world", FileRepository.readFileToString(hello));
		assertTrue(FileRepository.writeStringToFile(base + "a/sub/deep.txt", "deep"));

		// Holds all 256 byte values, so any text conversion on the binary paths would break the
		// comparison.
		byte[] bytes = new byte[256];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) i;
		}
		// The same bytes must come back through the byte array, the stream and download.
		Path source = Files.write(Files.createTempFile("data", ".bin"), bytes);
		assertTrue(FileRepository.create(base + "a/data.bin", source.toFile()));
		assertArrayEquals(bytes, FileRepository.getFileByteArray(base + "a/data.bin"));
		try (InputStream in = FileRepository.getInputStream(base + "a/data.bin")) {
			assertArrayEquals(bytes, in.readAllBytes());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileRepository.download(base + "a/data.bin", out);
		assertArrayEquals(bytes, out.toByteArray());

		assertTrue(FileRepository.createDirectory(base + "b/"));
		// An empty folder is not required to exist in the database repository.
		assertTrue(db || FileRepository.exists(base + "b/"));
		assertTrue(FileRepository.exists(base + "a/"));
		assertTrue(FileRepository.exists(hello));
		assertFalse(FileRepository.exists(base + "a/none.txt"));
		assertEquals(11 + 256 + 4, FileRepository.getDirectorySize(base + "a/"));
		assertEquals(0, FileRepository.getDirectorySize(base + "none/"));

		assertTrue(names(FileRepository.list(base + "a/", true)).containsAll(Set.of("hello.txt", "data.bin", "deep.txt")));
		Set<String> children = names(FileRepository.list(base + "a/", false));
		assertTrue(children.containsAll(Set.of("hello.txt", "data.bin")));
		// Only the database repository returns deep.txt from a non-recursive listing.
		assertEquals(db, children.contains("deep.txt"));
		// The extension filter drops data.bin, and recursion from base finds both txt files.
		assertEquals(Set.of("hello.txt", "deep.txt"), names(FileRepository.listFiles(base, new String[] {"txt"}, true)));
		assertEquals(db ? Set.of("hello.txt", "deep.txt") : Set.of("hello.txt"),
				names(FileRepository.listFiles(base + "a/", new String[] {"txt"}, false)));
		FileMetadata file = FileRepository.getFile(hello);
		// getName leaves out the extension, getType is the extension without its dot, and the size
		// is the 11 bytes written.
		assertEquals("hello", file.getName());
		assertEquals("txt", file.getType());
		assertEquals(11, file.getSize());
		assertNotNull(file.getLastModify());

		// rename takes only the new file name and keeps the parent folder.
		assertTrue(FileRepository.rename(hello, "hi.txt"));
		assertFalse(FileRepository.exists(hello));
		assertEquals("hello world", FileRepository.readFileToString(base + "a/hi.txt"));

		assertTrue(FileRepository.copy(base + "a/hi.txt", base + "b/hi2.txt"));
		assertEquals("hello world", FileRepository.readFileToString(base + "b/hi2.txt"));
		// Copying a folder onto a folder puts it inside the target, so deep.txt ends up at
		// b/a/sub/deep.txt.
		assertTrue(FileRepository.copy(base + "a/", base + "b/"));
		assertEquals("deep", FileRepository.readFileToString(base + "b/a/sub/deep.txt"));
		assertTrue(FileRepository.createDirectory(base + "c/"));
		// copyToDirectory copies the contents of a/ rather than a/ itself, so data.bin lands
		// directly in c/, and the source remains.
		assertTrue(FileRepository.copyToDirectory(base + "a/", base + "c/"));
		assertArrayEquals(bytes, FileRepository.getFileByteArray(base + "c/data.bin"));
		assertTrue(FileRepository.exists(base + "a/hi.txt"));

		// The target folder d/ was never created; the move still succeeds and the source is gone.
		assertTrue(FileRepository.move(base + "b/hi2.txt", base + "d/moved.txt"));
		assertFalse(FileRepository.exists(base + "b/hi2.txt"));
		assertEquals("hello world", FileRepository.readFileToString(base + "d/moved.txt"));
		// Moves the contents of c/ into the new folder e/, so c/sub/deep.txt becomes
		// e/sub/deep.txt.
		assertTrue(FileRepository.moveToDirectory(base + "c/", base + "e/"));
		assertFalse(FileRepository.exists(base + "c/hi.txt"));
		assertEquals("deep", FileRepository.readFileToString(base + "e/sub/deep.txt"));
		// A missing source makes copy and move throw instead of returning false.
		assertThrows(FileRepositoryException.class, () -> FileRepository.copy(base + "none.txt", base + "x.txt"));
		assertThrows(FileRepositoryException.class, () -> FileRepository.move(base + "none.txt", base + "x.txt"));

		assertTrue(FileRepository.delete(base + "d/moved.txt"));
		assertFalse(FileRepository.exists(base + "d/moved.txt"));
		// Deleting a folder removes everything under it, including the folder itself.
		assertTrue(FileRepository.delete(base + "e/"));
		assertFalse(FileRepository.exists(base + "e/sub/deep.txt"));
		assertFalse(FileRepository.exists(base + "e/"));
	}

	@ParameterizedTest
	@ValueSource(strings = {"ossmissing/", "bosmissing/"})
	void cloudRepositoryRefusesABucketTheServerDoesNotServe(String kind) {
		// The stubs serve only bucket1, so the repositories whose root is "missing" fail on first
		// use.
		assertThrows(FileRepositoryException.class, () -> FileRepository.exists(kind + "a.txt"));
	}

	@Test
	void dbRenamesFoldersAndTopLevelFilesAndNamesWithoutExtension() throws Exception {
		// A name with no extension has an empty type, and a folder whose name holds spaces and
		// parentheses can still be renamed.
		assertTrue(FileRepository.writeStringToFile("db/plain/x (1)/README", "r"));
		assertEquals("", FileRepository.getFile("db/plain/x (1)/README").getType());
		assertTrue(FileRepository.rename("db/plain/x (1)/", "y"));
		assertEquals("r", FileRepository.readFileToString("db/plain/y/README"));

		// A db repository with no patterns takes top-level paths, so this checks renaming a file
		// that has no parent folder.
		Path xml = Files.createTempFile("db", ".xml");
		Files.writeString(xml, "<filerepositorys>" + TestPlatform.repository("db", "g3", "", "") + "</filerepositorys>");
		FileRepository.initByAbsolute(xml.toString());
		try {
			assertTrue(FileRepository.writeStringToFile("top.txt", "t"));
			assertTrue(FileRepository.rename("top.txt", "renamed.txt"));
			assertEquals("t", FileRepository.readFileToString("renamed.txt"));
		} finally {
			// Restores the shared configuration even if an assertion fails, because the other
			// tests rely on it.
			TestPlatform.start();
		}
	}

	@Test
	void cloudRepositoriesReadPastTheFirstListPage() throws Exception {
		// One-byte files, so a folder's size equals its file count.
		Path one = Files.write(Files.createTempFile("one", ".txt"), new byte[] {1});
		// The 100 objects under a/ sort before b/, so finding b/ and page/ requires reading past
		// them.
		for (int i = 0; i < 100; i++) {
			FileRepository.create("oss/page/a/" + i + ".txt", one.toFile());
		}
		FileRepository.create("oss/page/b/f.txt", one.toFile());
		assertTrue(FileRepository.exists("oss/page/b/"));
		assertTrue(FileRepository.exists("oss/page/"));

		// 1001 one-byte files: the size and both listings must count every one, which shows
		// whether listing stops after the first page.
		for (int i = 0; i < 1001; i++) {
			FileRepository.create("bos/page/" + i + ".txt", one.toFile());
		}
		assertEquals(1001, FileRepository.getDirectorySize("bos/page/"));
		assertEquals(1001, FileRepository.list("bos/page/", true).size());
		// The original stream is restored in finally, so the silenced output never outlives this
		// check.
		PrintStream out = System.out;
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));//BOS的单层列表逐个打印对象
		try {
			assertEquals(1001, FileRepository.list("bos/page/", false).size());
		} finally {
			System.setOut(out);
		}
	}

	@Test
	void bosGetFileReleasesItsConnection() {
		assertTrue(FileRepository.writeStringToFile("bos/conn/f.txt", "f"));
		// Sixty sequential getFile calls must finish within 20 seconds; the preemptive timeout
		// aborts the loop if repeated calls stall.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			for (int i = 0; i < 60; i++) {
				assertNotNull(FileRepository.getFile("bos/conn/f.txt"));
			}
		});
	}

	/**
	 * Collects full names only, so equal names in different folders count once.
	 */
	private static Set<String> names(List<FileMetadata> files) {
		return files.stream().map(FileMetadata::getFullName).collect(Collectors.toSet());
	}
}
