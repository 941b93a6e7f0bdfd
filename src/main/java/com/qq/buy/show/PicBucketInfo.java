/*
 * Groups pictures under one bucket id and name, keeping each picture id at most once. Callers
 * build a bucket, feed it pictures through addPic, and read the list back through getPicIdList.
 * The bucket and its nested picture record are both Serializable, so the whole structure can be
 * serialized together.
 */
package com.qq.buy.show;

import java.io.Serializable;
import java.util.ArrayList;

public class PicBucketInfo implements Serializable {
    private static final long serialVersionUID = 8020338605350684352L;

    public static class PicInfo implements Serializable {
        public PicInfo(long id, String name, String path) {
            picId = id;
            displayName = name;
            picPath = path;
        }

        private long picId;
        private String displayName;
        private String picPath;

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;
            // Two records with the same picId are equal even when their names or paths differ.
            if (o != null && o instanceof PicInfo) {
                PicInfo other = (PicInfo) o;
                if (this.picId == other.picId) {
                    isEqual = true;
                }
            }
            return isEqual;
        }

        @Override
        public String toString() {
            return "PicInfo [displayName=" + displayName + ", picId=" + picId + "]";
        }

        public String getDisplayName() {
            return displayName;
        }

        public long getPicId() {
            return picId;
        }

        public String getPicPath() {
            return picPath;
        }
    }

    private String mBucketId;
    private String mBucketName;
    private ArrayList<PicInfo> mPicList;

    public PicBucketInfo(String id, String name) {
        mBucketId = id;
        mBucketName = name;
        mPicList = new ArrayList<PicInfo>();
    }

    public String getBucketId() {
        return mBucketId;
    }

    public String getBucketName() {
        return mBucketName;
    }

    /**
     * Adding id 7 twice keeps only the first record's name and path; the duplicate check scans the
     * list, so each add costs time linear in the bucket size.
     */
    public void addPic(long id, String displayName, String picPath) {
        PicInfo picInfo = new PicInfo(id, displayName, picPath);
        // PicInfo equality is by picId
        if (!mPicList.contains(picInfo)) {
            mPicList.add(picInfo);
        }
    }

    /**
     * Returns the internal list itself, so changes a caller makes show up in this bucket.
     */
    public ArrayList<PicInfo> getPicIdList() {
        return mPicList;
    }

    @Override
    public String toString() {
        return "BucketStatInfo [mBucketId=" + mBucketId + ", mBucketName=" + mBucketName + ", picList=" +
                mPicList.toString() + "]";
    }
}
