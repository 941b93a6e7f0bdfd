/*
 * Caches category images on local storage, naming each file after the MD5 of its image URL under
 * the "category" cache prefix. saveCategoryImages walks a list of category items, derives each
 * file path through genImageFullPath, and downloads and writes an image only when its file is not
 * already saved. isImageExist runs the same path derivation to test for a cached file without any
 * download.
 */
package com.qq.buy.category;

import android.graphics.Bitmap;

import com.qq.buy.util.ImageCache;
import com.qq.buy.util.StringUtils;

import java.util.List;

import oicq.wlogin_sdk.tools.MD5;

public class CategoryUtil {
    /** 缓存路径 */
    final public static String CACHE_PATH_PRE = "category";

    /**
     * 保存分类图片到本地
     */
    public static void saveCategoryImages(List<NewCategoryListActivity.CategoryItem> categoryItems) {
        if (categoryItems != null && !categoryItems.isEmpty()) {
            for (NewCategoryListActivity.CategoryItem categoryItem : categoryItems) {
                if (categoryItem != null) {
                    String imgPath = genImageFullPath(categoryItem.imgUrl);
                    // An empty path means the item's URL was empty, so nothing is fetched; items
                    // whose file already exists are skipped.
                    if (!StringUtils.isEmpty(imgPath) && !ImageCache.isImageSaved(imgPath)) {
                        Bitmap bitmap = ImageCache.downloadBitmapFromURL(categoryItem.imgUrl);
                        ImageCache.writeBitmapCache(imgPath, bitmap);
                    }
                }
            }
        }
    }

    /**
     * 生成图片的全路径
     */
    public static String genImageFullPath(String url) {
        // A null or empty URL yields "" rather than null, which callers treat as "no path".
        String fullPath = "";
        if (StringUtils.isEmpty(url)) {
            return fullPath;
        }

        // Hashing the URL makes the same URL map to the same file name, so saving and lookup
        // agree.
        String imageFineName = MD5.toMD5(url);
        fullPath = ImageCache.genFilePath(CACHE_PATH_PRE, imageFineName);

        return fullPath;
    }

    /**
     * 本地是否已经保存该图片
     */
    public static boolean isImageExist(String url) {
        String fullPath = genImageFullPath(url);
        if (StringUtils.isEmpty(fullPath)) {
            return false;
        }

        return ImageCache.isImageSaved(fullPath);
    }
}
