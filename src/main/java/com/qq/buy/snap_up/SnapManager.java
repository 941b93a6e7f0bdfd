/*
 * Process-wide singleton that holds the current snap list and a running clock in seconds.
 * SnapListResult fills the map keyed by commodity id, and getSnapList returns a sorted copy of it.
 * The clock starts from the device time on first read, unless setCurrentTime seeds it first. After
 * seeding, a CountDownTimer adds one second per tick. The clock is static, so it survives clear,
 * which empties only the map.
 */
package com.qq.buy.snap_up;

import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SnapManager {

    private static SnapManager instance;

    /** 是否正在抢购 */
    private boolean snaping = false;

    /** 当前时间（秒） */
    private static long currentTime;

    /** 每秒更新抢购时间 */
    private CountDownTimer timer;

    /**
     * A TreeMap keeps one entry per commodity id and iterates in key order before sorting.
     */
    private Map<String, SnapListResult.Snap> snapMap = new TreeMap<String, SnapListResult.Snap>();

    private SnapManager() {
        super();
    }

    public boolean isSnaping() {
        return snaping;
    }

    public void setSnaping(boolean snaping) {
        this.snaping = snaping;
    }

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized SnapManager getInstantce() {
        if (instance == null) {
            instance = new SnapManager();
        }
        return instance;
    }

    public Map<String, SnapListResult.Snap> getSnapMap() {
        return snapMap;
    }

    /**
     * Returns a fresh list on each call, so callers can reorder or edit it without touching the
     * map. The ordering is the same as SnapListResult's: started by end time, then unstarted by
     * start time, then ended.
     */
    public List<SnapListResult.Snap> getSnapList() {
        ComparatorSnap comparator = new ComparatorSnap();
        List<SnapListResult.Snap> snapList = new ArrayList<SnapListResult.Snap>();
        for (SnapListResult.Snap snap : snapMap.values()) {
            snapList.add(snap);
        }
        Collections.sort(snapList, comparator);
        return snapList;
    }

    /**
     * A value of 0 means not yet set. The device clock is then read once and divided to whole
     * seconds, and after that the value stays frozen unless setCurrentTime starts the ticking
     * timer.
     */
    public long getCurrentTime() {
        if (currentTime == 0L) {
            currentTime = Calendar.getInstance().getTimeInMillis() / 1000L;
        }
        return currentTime;
    }

    /**
     * Cancels any earlier timer first, so only one timer ever increments the shared clock. The
     * Long.MAX_VALUE duration keeps it ticking for as long as the process lives.
     */
    public void setCurrentTime(long currentTime) {
        SnapManager.currentTime = currentTime;
        if (timer != null) {
            timer.cancel();
        }
        timer = new CountDownTimer(Long.MAX_VALUE, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                ++SnapManager.currentTime;
            }

            public void onFinish() {

            }

        };
        timer.start();
    }

    public void clear() {
        this.snapMap.clear();
    }

    private class ComparatorSnap implements Comparator<SnapListResult.Snap> {

        public int compare(SnapListResult.Snap s1, SnapListResult.Snap s2) {
            int flag = s1.currentStatus - s2.currentStatus;
            if (flag == 0 && s1.currentStatus == SnapConstant.ALREADY_START_STATUS) {
                // Same int cast of a long difference as in SnapListResult's comparator.
                flag = (int)(s1.endTime - s2.endTime);
            }
            if (flag == 0 && s1.currentStatus == SnapConstant.UN_START_STATUS) {
                flag = (int) (s1.startTime - s2.startTime);
            }
            return flag;
        }

    }
}
