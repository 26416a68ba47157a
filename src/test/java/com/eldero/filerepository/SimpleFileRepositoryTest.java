/*
 * Tests SimpleFileRepository, which stores file content under a path and an optional group,
 * against the platform database. It also tests how it falls back to the plain file system while
 * BaseInfo marks the system as not prepared. The default group and g2 are kept apart throughout,
 * so every lookup without a group only sees default-group entries.
 */
package com.eldero.filerepository;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldero.common.BaseInfo;
import com.eldero.filerepository.entity.DbFileRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SimpleFileRepositoryTest {

	@BeforeAll
	static void initPlatform() throws Exception {
		TestPlatform.start();
	}

	@Test
	void savesAndReadsFilesInTheDatabasePerGroup() throws Exception {
		assertTrue(SimpleFileRepository.save("simple/a.txt", "first"));
		// Saving an existing path again returns false, yet the content is still replaced, as the
		// later read of "text" shows.
		assertFalse(SimpleFileRepository.save("simple/a.txt", "text"));
		assertTrue(SimpleFileRepository.save("simple/b.bin", new byte[] {1, 2, 3}));
		// The same path in group g2 is a separate entry with its own content.
		assertTrue(SimpleFileRepository.save("simple/a.txt", "other group", "g2"));
		assertTrue(SimpleFileRepository.isExist("simple/a.txt"));
		assertFalse(SimpleFileRepository.isExist("simple/none.txt"));
		assertEquals("text", SimpleFileRepository.getContent("simple/a.txt"));
		assertEquals("other group", SimpleFileRepository.getContent("simple/a.txt", "g2"));
		assertArrayEquals(new byte[] {1, 2, 3}, SimpleFileRepository.getContentByte("simple/b.bin"));
		assertArrayEquals("text".getBytes(), SimpleFileRepository.getFile("simple/a.txt").getContentByte());

		Path physical = TestPlatform.webRoot.resolve("simple/physical.txt");
		Files.createDirectories(physical.getParent());
		Files.writeString(physical, "from disk");
		// A file on disk that is not stored yet is read from disk. reloadToDb copies it into the
		// database, so it can still be read after the file is deleted.
		assertEquals("from disk", SimpleFileRepository.getContent(physical.toString()));
		assertTrue(SimpleFileRepository.reloadToDb(physical.toString()));
		Files.delete(physical);
		assertEquals("from disk", SimpleFileRepository.getContent(physical.toString()));

		// The reloaded file is stored under its path relative to the web root, not the absolute
		// path it was given.
		assertEquals(Set.of("simple/a.txt", "simple/b.bin", "simple/physical.txt"), paths(SimpleFileRepository.getAllFiles()));
		assertEquals(Set.of("simple/a.txt"), paths(SimpleFileRepository.getAllFiles("g2")));
		// The prefix search matches the start of the stored path within one group; without a group
		// it searches the default group.
		assertEquals(Set.of("simple/a.txt"), paths(SimpleFileRepository.getFileStartWith("simple/a", "g2")));
		assertEquals(Set.of("simple/a.txt"), paths(SimpleFileRepository.getFileStartWith("simple/a")));

		// Deleting from the default group leaves the g2 entry in place.
		assertTrue(SimpleFileRepository.delete("simple/a.txt"));
		assertFalse(SimpleFileRepository.isExist("simple/a.txt"));
		assertTrue(SimpleFileRepository.isExist("simple/a.txt", "g2"));
	}

	@Test
	void usesTheFileSystemWhileTheSystemIsNotPrepared() throws Exception {
		String path = Files.createTempDirectory("simple").resolve("c.txt").toString();
		// While the system is not prepared, calls work on the file at the given path. The finally
		// block restores the flag for the other tests.
		BaseInfo.setPrepared(false);
		try {
			assertFalse(SimpleFileRepository.isExist(path));
			assertTrue(SimpleFileRepository.save(path, "on disk"));
			assertTrue(SimpleFileRepository.isExist(path));
			assertEquals("on disk", SimpleFileRepository.getContent(path));
		} finally {
			BaseInfo.setPrepared(true);
		}
		// Once the system is prepared again, lookups go to the database, which never received this
		// file.
		assertFalse(SimpleFileRepository.isExist(path));
	}

	private static Set<String> paths(List<DbFileRepository> files) {
		return files.stream().map(DbFileRepository::getFilePath).collect(Collectors.toSet());
	}
}
