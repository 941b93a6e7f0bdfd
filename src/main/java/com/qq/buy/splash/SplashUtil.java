/*
 * Builds, caches and prunes splash ads. genSplashInfoMap turns SplashInfo lists into the
 * name-to-"start|end" map that SplashStorageUtils.write stores, and saveSplashImages fetches
 * images not yet on disk. validateStoredSplashes reads the stored map, drops expired entries and
 * their image files, and rewrites storage only if something was removed. The validity check
 * compares against the device clock in seconds, while the expiry check uses SnapManager's current
 * time.
 */
package com.qq.buy.splash;

import android.content.Context;
import android.graphics.Bitmap;

import com.qq.buy.snap_up.SnapManager;
import com.qq.buy.util.ImageCache;
import com.qq.buy.util.StringUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SplashUtil {

	private static final String CACHE_PATH_PRE = "splash";

	/**
	 * 
	 * @param timeInfo
	 *            "开始时间|结束时间"，可能为空
	 * @return
	 */
	public static boolean isSplashInfoValidNow(String timeInfo) {
		// Example: "100|200" is valid at now 150 and invalid at now 200, since the end is
		// exclusive. A value with no '|' leaves both bounds 0 and is never valid, and a parse
		// error also yields false.
		boolean isValid = false;
		if (!StringUtils.isEmpty(timeInfo)) {

			try {
				int index1 = timeInfo.indexOf('|');
				long preStartTime = 0;
				long preEndTime = 0;
				if (index1 != -1) {
					preStartTime = Long.parseLong(timeInfo.substring(0, index1));
					preEndTime = Long.parseLong(timeInfo.substring(index1 + 1));
				}

				// Milliseconds divided by 1000 give seconds, so stored times are compared as
				// seconds.
				long currTime = Calendar.getInstance().getTimeInMillis() / 1000;

				isValid = (currTime >= preStartTime && currTime < preEndTime);
			} catch (Exception e) {
				isValid = false;
			}
		}

		return isValid;
	}

	private static boolean isSplashInfoInvalidNow(String timeinfo) {
		boolean isInvalid = false;
		if (!StringUtils.isEmpty(timeinfo)) {

			try {
				int index1 = timeinfo.indexOf('|');
				long preStartTime = 0;
				long preEndTime = 0;
				if (index1 != -1) {
					preStartTime = Long.parseLong(timeinfo
							.substring(0, index1));
					preEndTime = Long.parseLong(timeinfo.substring(index1 + 1));
				}

				long  currTime = SnapManager.getInstantce().getCurrentTime();

				// Example: "100|200" is expired at now 200 or later and not at 150. A value with
				// no '|' keeps both bounds 0, so any positive time marks it expired.
				isInvalid = (currTime > preStartTime && currTime >= preEndTime);
			} catch (Exception e) {
				isInvalid = false;
			}
		}

		return isInvalid;
	}

	/**
	 * 根据广告单元信息生成广告信息map
	 * 
	 * @param splahsInfos
	 */
	public static Map<String, String> genSplashInfoMap(
			List<SplashInfo> splahsInfos) {
		HashMap<String, String> result = null;
		if (splahsInfos != null) {

			int len = splahsInfos.size();
			if (len > 0) {
				Map<String, String> SplashMap = new HashMap<String, String>(len);
				for (SplashInfo splahsInfo : splahsInfos) {
					// Entries with an empty name or a non-positive start or end are dropped. A
					// repeated imgName overwrites the earlier one. The result is null for a null
					// or empty list, but it can be an empty map.
					if (!StringUtils.isEmpty(splahsInfo.imgName)
							&& splahsInfo.startTime > 0
							&& splahsInfo.endTime > 0) {

						SplashMap.put(splahsInfo.imgName, splahsInfo.startTime
								+ "|" + splahsInfo.endTime);
					}
				}
				// This cast holds because SplashMap was created as a HashMap.
				result = (HashMap<String, String>) SplashMap;
			}
		}

		return result;
	}

	/**
	 * 只保存没有存储到磁盘上的广告，这里做这样的优化
	 */
	public static void saveSplashImages(List<SplashInfo> splashInfos) {
		if (splashInfos == null || splashInfos.size() == 0) {
			return;
		}

		for (SplashInfo splashInfo : splashInfos) {
			if (splashInfo != null) {
				String imgFullPath = genImageFullPath(splashInfo.imgName);
				// Images are found only by the path built from imgName, so a name already on disk
				// is not downloaded again.
				if (!ImageCache.isImageSaved(imgFullPath)) {  //not stored before
					Bitmap imgBitmap = ImageCache.downloadBitmapFromURL(splashInfo.imgUrl);
					ImageCache.writeBitmapCache(imgFullPath, imgBitmap);
				}
			}
		}

	}

	public static String genImageFullPath(String imgName) {
		String imgPath = ImageCache.genFilePath(CACHE_PATH_PRE, imgName);
		return imgPath;
	}

	public static void validateStoredSplashes(Context ctx) {
		Map<String, String> SplashMap = SplashStorageUtils.readAll(ctx);

		
		boolean hasInvalid = false;
		if (SplashMap != null) {
			try {
				
				Set<String> keys = SplashMap.keySet();
				Iterator<String> it = keys.iterator();
				while(it.hasNext()) {
					String key = it.next();
					String time = SplashMap.get(key);
					if (isSplashInfoInvalidNow(time)) {
						hasInvalid = true;
						// Removing through the iterator avoids a ConcurrentModificationException
						// and shrinks the map that is later written back.
						it.remove();
						String imgFullPath = SplashUtil.genImageFullPath(key);
						ImageCache.deleteBitmapCache(imgFullPath);
					}
				}

			} catch (Exception e) {
			}
		}

		// write clears and rewrites storage, so only the remaining entries survive. If an
		// exception ended the loop after a removal, the partly pruned map is still written.
		if (hasInvalid) {
			SplashStorageUtils.write(ctx, SplashMap);
		}

	}

}
