/*
 * Checks FileOperationUtil's static path helpers on plain strings, with no platform or files
 * involved. A path ending in a separator counts as a folder, whether the separator is a slash or a
 * backslash.
 */
package com.eldero.filerepository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eldero.filerepository.exception.FileRepositoryException;

import org.junit.jupiter.api.Test;

class FileOperationUtilTest {

	@Test
	void pathPartsOfFilesAndFolders() {
		assertEquals("a/b/", FileOperationUtil.getParentPath("a/b/c/"));
		assertEquals("a/b/", FileOperationUtil.getParentPath("a/b/c.txt"));
		// A bare file name has no folder part, so its parent is the root "/".
		assertEquals("/", FileOperationUtil.getParentPath("c.txt"));
		assertEquals("c.txt", FileOperationUtil.getFullFileName("a/b/c.txt"));
		// A folder path has no file name, so the helper returns null rather than an empty string.
		assertNull(FileOperationUtil.getFullFileName("a/b/"));
		assertEquals("a/b/", FileOperationUtil.getFilePath("a/b/c.txt"));
		assertTrue(FileOperationUtil.isDir("a\\b\\"));
		assertFalse(FileOperationUtil.isDir("a/b"));
		// The leading "/../" is stripped, which leaves the relative "a/b".
		assertEquals("a/b", FileOperationUtil.delHead("/../a/b"));
	}

	@Test
	void skipCopyOrMoveOntoItselfOrInsideItself() {
		assertTrue(FileOperationUtil.skipCopyOrMove("a/x.txt", "a/x.txt"));
		// Copying a folder into its own subfolder is skipped, just like copying a file onto
		// itself.
		assertTrue(FileOperationUtil.skipCopyOrMove("a/", "a/b/"));
		assertFalse(FileOperationUtil.skipCopyOrMove("a/x.txt", "b/x.txt"));
		// A folder source with a file target is refused with an exception instead of being
		// skipped.
		assertThrows(FileRepositoryException.class, () -> FileOperationUtil.skipCopyOrMove("a/", "b.txt"));
	}

	@Test
	void allowedExtensionsIgnoreCase() {
		// Extensions compare without regard to case, so "TXT" allows "b.txt".
		assertTrue(FileOperationUtil.isAllowedExtension(new String[] {"TXT"}, "a/b.txt"));
		assertFalse(FileOperationUtil.isAllowedExtension(new String[] {"jpg"}, "a/b.txt"));
		// A null extension list allows every extension.
		assertTrue(FileOperationUtil.isAllowedExtension(null, "a/b.txt"));
	}
}
