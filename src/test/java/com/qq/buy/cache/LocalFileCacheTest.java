/*
 * Checks that LocalFileCache.clear drops an entry whose files were last read more than seven days
 * ago and keeps one saved afterwards. The test mounts external storage, saves the old entry, sets
 * the last access time of every file under the storage root to eight days back, and only then
 * saves the new entry. Saving the new entry after the backdating keeps its files at a current
 * access time, so only the old entry is aged.
 */
package com.qq.buy.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import android.os.Environment;

/** The cache clean-up reads each file's last access time through the native jni.CFileApi. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileCacheTest {

	/** A file not read for more than seven days goes; a fresh one stays. */
	@Test
	public void clearDropsFilesUnreadForAWeek() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		LocalFileCache.save("http://127.0.0.1/old.json", "{\"a\":1}".getBytes(), "");
		assertTrue(LocalFileCache.get("http://127.0.0.1/old.json").isHasData);
		FileTime eightDaysAgo = FileTime.from(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8), TimeUnit.MILLISECONDS);
		for (File f : cacheFiles(new File(Environment.getExternalStorageDirectory(), "").listFiles())) {
			Files.setAttribute(f.toPath(), "lastAccessTime", eightDaysAgo);
		}
		LocalFileCache.save("http://127.0.0.1/new.json", "{\"b\":2}".getBytes(), "");

		LocalFileCache.clear();
		assertFalse(LocalFileCache.get("http://127.0.0.1/old.json").isHasData);
		assertTrue(LocalFileCache.get("http://127.0.0.1/new.json").isHasData);
	}

	/**
	 * Walks the tree depth first and returns only the plain files. A null listing, as listFiles
	 * gives for a path it cannot list, counts as empty.
	 */
	private static java.util.List<File> cacheFiles(File[] in) {
		java.util.List<File> out = new java.util.ArrayList<File>();
		for (File f : in == null ? new File[0] : in) {
			if (f.isDirectory()) {
				out.addAll(cacheFiles(f.listFiles()));
			} else {
				out.add(f);
			}
		}
		return out;
	}
}
