/*
 * Calls CheckSignBugUtil.checkLeak on three paths: the package file Robolectric reports for the
 * app, a zip crafted to hold two entries under one name, and a path with no file, and checks which
 * of them it reports as a leak.
 */
package com.qq.buy.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start's package check: the package that the host gives passes, a repeated entry is refused. */
@RunWith(RobolectricTestRunner.class)
public class CheckSignBugUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void packageGivenByHostPasses() {
		// The path Robolectric reports as the app's own package file.
		String path = RuntimeEnvironment.getApplication().getPackageResourcePath();
		assertFalse(CheckSignBugUtil.checkLeak(path));
	}

	@Test
	public void repeatedEntryIsALeakAndUnreadableFileIsNot() throws Exception {
		File zip = tmp.newFile("twice.apk");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		// The two names have equal length and differ only in the last letter, so swapping the
		// bytes later keeps every offset and length in the zip intact.
		for (String name : new String[] { "classes.dex", "classes.dey" }) {
			out.putNextEntry(new ZipEntry(name));
			out.write(1);
			out.closeEntry();
		}
		out.close();
		// ZipOutputStream refuses a repeated name, so the second one is renamed in the bytes.
		byte[] bytes = Files.readAllBytes(zip.toPath());
		// ISO-8859-1 maps each byte to one char and back, so the round trip changes only the
		// replaced name, in the local header and the central directory alike.
		String text = new String(bytes, StandardCharsets.ISO_8859_1).replace("classes.dey", "classes.dex");
		Files.write(zip.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		assertTrue(CheckSignBugUtil.checkLeak(zip.getPath()));
		// A path with no file gives false, not an exception.
		assertFalse(CheckSignBugUtil.checkLeak(new File(tmp.getRoot(), "missing.apk").getPath()));
	}
}
