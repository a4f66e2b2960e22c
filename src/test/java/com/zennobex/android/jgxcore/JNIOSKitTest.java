/*
 * Checks the static JNIOSKit file helpers in a TemporaryFolder, where 0 means success and -1
 * failure. After copies and moves it also counts descriptors left open under the folder.
 */
package com.zennobex.android.jgxcore;

import static com.zennobex.android.jgxcore.JNIOSKit.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Stream;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class JNIOSKitTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// descriptors this process holds open on files under dir (Linux lists them in /proc/self/fd)
	private static long openUnder(String dir) throws IOException {
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.filter(fd -> {
				try {
					// Links that vanish or cannot be read are not counted.
					return Files.readSymbolicLink(fd).startsWith(dir);
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void engineCopiesMovesFindsAndDeletes() throws Exception {
		String d = tmp.getRoot() + "/save/slot";
		// mkDir creates both missing levels, save and slot.
		assertEquals(0, mkDir(d));
		Files.write(new File(d, "a.dat").toPath(), "hello".getBytes());
		assertEquals(0, copyFile(d + "/a.dat", d + "/b.dat"));
		assertEquals(0, moveFile(d + "/b.dat", d + "/c.dat"));
		assertEquals("hello", new String(Files.readAllBytes(new File(d, "c.dat").toPath())));
		assertFalse(new File(d, "b.dat").exists());
		assertEquals(0, openUnder(d));
		File[] found = findFile(d + "/*.dat");
		Arrays.sort(found);
		assertEquals("[a.dat, c.dat]", Arrays.toString(Arrays.stream(found).map(File::getName).toArray()));
		assertEquals(1, findFile(d + "/c*").length);
		assertEquals(0, deleteFile(d + "/a.dat"));
		assertEquals(0, deleteFile(d + "/c.dat"));
		assertEquals(0, rmDir(d));
		assertFalse(new File(d).exists());
	}

	@Test
	public void failuresReturnMinusOne() throws Exception {
		String d = tmp.getRoot() + "/x";
		mkDir(d);
		Files.write(new File(d, "f").toPath(), "1".getBytes());
		assertEquals(-1, deleteFile(d + "/none"));
		// rmDir fails on a non-empty directory and on a file. mkDir fails under a file but returns
		// 0 for an existing directory, and a failed move leaves its source in place.
		assertEquals(-1, rmDir(d));
		assertEquals(-1, rmDir(d + "/f"));
		assertEquals(-1, mkDir(d + "/f/sub"));
		assertEquals(0, mkDir(d));
		assertEquals(-1, copyFile(d + "/none", d + "/g"));
		assertEquals(-1, moveFile(d + "/f", d + "/no/g"));
		assertTrue(new File(d, "f").exists());
		assertEquals(0, openUnder(d));
		assertEquals(1, findFile(d + "/f").length);
		assertEquals(0, findFile(d + "/none").length + findFile(d + "/q*").length);
	}
}
