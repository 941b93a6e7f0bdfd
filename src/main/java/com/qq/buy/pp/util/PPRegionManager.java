/*
 * Supplies province, city and district lists, id-to-level parsing and Chinese address text from
 * two sources: a region XML bundled in the assets and a newer JSON tree passed to updateRegionFile
 * and saved in the cache directory. The JSON is held behind a soft reference and reloaded from
 * disk if it has been collected. City and district lookups try the JSON first and fall back to the
 * XML. The province list comes from the XML, with matching JSON entries swapped in by name. Each
 * XML query streams the whole asset, so one-entry caches for parsed ids and per-level child lists,
 * plus a small address cache keyed by id hash, avoid repeated scans; getInstance creates the
 * single instance and fixes the JSON file path before construction.
 */
package com.qq.buy.pp.util;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.util.SparseArray;

import com.qq.buy.bean.RegionVo;
import com.qq.buy.util.IOUtils;
import com.qq.buy.util.RegionManager;
import com.qq.buy.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 地区管理器
 */
public class PPRegionManager extends RegionManager {

    /**
     * Opens the bundled region XML for every streaming parse.
     */
    protected AssetManager mAssetMgr;

    /**
     * Soft reference to the JSON region tree, so the tree can be reclaimed under memory pressure
     * and reloaded from REGION_FILE_NAME on next use.
     */
    protected SoftReference<JSONObject> latestRegionInfo;

    /**
     * Chinese address strings keyed by regionId.hashCode(); created lazily by saveAddressInChinese
     * and kept at five entries or fewer.
     */
    protected SparseArray<String> recentAddrs;

    /**
     * One-entry cache of the last parseRegionId result; reset to null whenever new JSON data
     * arrives.
     */
    protected LRURegionIds recentRegionId;

    /**
     * Path of the saved JSON, cacheDir/regions.json; static, so shared by all instances, and
     * assigned only inside getInstance before the first construction.
     */
    protected static String REGION_FILE_NAME;

    /**
     * volatile makes the double-checked lazy init in getInstance publish a fully built instance.
     */
    private static volatile PPRegionManager mInstance;

    protected PPRegionManager(Context context) {
        super(context);
        mAssetMgr = context.getAssets();
    }

    /**
     * Double-checked locking: the outer null test skips the lock on later calls, and the inner one
     * keeps two racing callers from both constructing. The lock is the Application object passed
     * in, so callers must pass the same one for the guard to hold.
     */
    public static RegionManager getInstance(Application appContext) {
        if (mInstance == null) {
            synchronized (appContext) {
                if (mInstance == null) {
                    File file = appContext.getCacheDir();
                    // Set before construction because getLatestRegions and saveLatesRegion read
                    // it.
                    REGION_FILE_NAME = file.getPath() + File.separator +
                            "regions.json";
                    mInstance = new PPRegionManager(appContext);
                }
            }
        }
        return mInstance;
    }

    /**
     * 保存省市区信息
     *
     * @param regionsObject
     */
    public void updateRegionFile(JSONObject regionsObject) {
        // Null or key-less input is ignored, leaving the previous data and file in place.
        if (regionsObject == null || regionsObject.length() == 0) {
            return;
        }
        // Drop the old tree before pointing at the new one; the new object is then written over
        // the file so it survives process restarts and soft-reference clearing.
        if (latestRegionInfo != null) {
            latestRegionInfo.clear();
        }
        latestRegionInfo = new SoftReference<JSONObject>(regionsObject);
        saveLatesRegion(regionsObject);

        // Parsed ids from the old data may no longer hold, so the one-entry cache is discarded.
        recentRegionId = null;

        // Refresh any cached address whose key matches a province id, using the new province name.
        JSONArray provinces = regionsObject.optJSONArray("provinces");
        if (provinces != null) {
            int provinceLength = provinces.length();
            for (int i = 0; i < provinceLength; ++i) {
                JSONObject province = provinces.optJSONObject(i);
                if (province != null) {
                    String provinceId = province.optString("id", null);
                    String provinceName = province.optString("name", "");
                    updateRecentAddrs(provinceId, provinceName);
                }
            }
        }
    }

    /**
     * 获取省市区最新版本
     *
     * @return 版本号
     */
    public int getLatestRegionVersion() {
        // Stays 0 when no JSON is in memory or on disk, or when the JSON has no "version" key.
        int version = 0;
        JSONObject regions = getLatestRegions();
        if (regions != null) {
            version = regions.optInt("version", 0);
        }
        return version;
    }

    /**
     * 获取最新的省市区数据
     *
     * @return 返回最新的Region json对象
     */
    private JSONObject getLatestRegions() {
        JSONObject regions = null;
        // Memory first; a cleared or never-set reference falls through to the file.
        if (latestRegionInfo != null) {
            if ((regions = latestRegionInfo.get()) != null) {
                return regions;
            }
        }

        FileInputStream in = null;
        try {
            File region_file = new File(REGION_FILE_NAME);
            // A missing or unreadable file, or JSON that fails to parse, leaves regions null; the
            // exception is only logged.
            if (region_file.exists() && region_file.canRead()) {
                in = new FileInputStream(REGION_FILE_NAME);
                String regionStr = IOUtils.readLinesString(in);
                regions = new JSONObject(regionStr);
                if (latestRegionInfo != null) {
                    latestRegionInfo.clear();
                }
                latestRegionInfo = new SoftReference<JSONObject>(regions);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return regions;
    }

    /**
     * 保存最新的省市区的JSON数据
     *
     * @param regions
     */
    private void saveLatesRegion(JSONObject regions) {
        if (regions == null) {
            return;
        }
        FileOutputStream out = null;
        try {
            File region_file = new File(REGION_FILE_NAME);
            // false means the file is truncated and fully replaced, not appended to.
            out = new FileOutputStream(region_file, false);
            IOUtils.write(regions.toString(), out);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * 更新最近的地址
     *
     * @param regionId
     * @param region
     */
    private void updateRecentAddrs(String regionId, String region) {
        // Does nothing until the address cache exists, or when the id or name is blank.
        if (recentAddrs == null || StringUtils.isBlank(regionId) || StringUtils.isBlank(region)) {
            return;
        }
        int size = recentAddrs.size();
        for (int i = 0; i < size; ++i) {
            int oldId = recentAddrs.keyAt(i);
            // Keys are hash codes, so the id is compared through its hashCode; a match replaces
            // the cached address text with the new name.
            if (regionId.hashCode() == oldId) {
                recentAddrs.setValueAt(i, region);
            }
            String addr = recentAddrs.valueAt(i);
            if (region.equals(addr) && StringUtils.isBlank(regionId)) {
                recentAddrs.remove(oldId);
                recentAddrs.setValueAt(regionId.hashCode(), region);
            }
        }
    }

    /**
     * Pairs a queried id with its parsed [province, city1, city2] ids for reuse by parseRegionId.
     */
    public class LRURegionIds {
        public String regionId;
        public String[] parsedIds;
    }

    @Override
    public List<RegionVo> getProvinceList() {
        // Loaded once and kept in the inherited field; a null result from a failed load is retried
        // on the next call.
        if (mProvinces == null) {
            mProvinces = getRegionsFromFile(1, null);
        }
        return mProvinces;
    }

    @Override
    public List<RegionVo> getCityList(String provinceId) {
        List<RegionVo> cities;
        // One-entry cache keyed by province id. A repeated query returns the same list object, and
        // a null list from a failed load is cached too.
        if (mLRUCityList != null && mLRUCityList.parentId.equals(provinceId)) {
            cities = mLRUCityList.children;
        } else {
            cities = getRegionsFromFile(2, provinceId);
            mLRUCityList = new RegionManager.LRURegionList();
            mLRUCityList.parentId = provinceId;
            mLRUCityList.children = cities;
        }
        return cities;
    }

    @Override
    public List<RegionVo> getDistrictList(String cityId) {
        List<RegionVo> districts;
        // Same one-entry cache as getCityList, keyed by city id.
        if (mLRUDistrictList != null && mLRUDistrictList.parentId.equals(cityId)) {
            districts = mLRUDistrictList.children;
        } else {
            districts = getRegionsFromFile(3, cityId);
            mLRUDistrictList = new RegionManager.LRURegionList();
            mLRUDistrictList.parentId = cityId;
            mLRUDistrictList.children = districts;
        }
        return districts;
    }

    /**
     * @param regionId not null
     */
    @Override
    public int getRegionLevel(String regionId) {
        int level = -1;
        String[] regionIds = parseRegionId(regionId);
        // The deepest non-null slot gives the level. For example, a city1 id parses to
        // [provinceId, cityId, null] and yields 2, while an id absent from the XML leaves every
        // slot null and yields -1.
        if (regionIds[2] != null) {
            level = 3;
        } else if (regionIds[1] != null) {
            level = 2;
        } else if (regionIds[0] != null) {
            level = 1;
        }
        return level;
    }

    @Override
    public String[] parseRegionId(String regionId) {
        String[] regionIds;
        // Equal ids reuse the cached array itself, so callers share it and must not modify it.
        if (recentRegionId != null && recentRegionId.regionId.equals(regionId)) {
            regionIds = recentRegionId.parsedIds;
        } else {
            regionIds = new String[3];
            InputStream in = null;

            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                in = mAssetMgr.open(getRegionXMLFilePath(), AssetManager.ACCESS_STREAMING);

                parser.setInput(in, "utf-8");

                int eventType = parser.getEventType();

                // 逐层记录省、市、区编号，找到目标编号后停止
                parseLoop:
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        // Closing a node clears its slot, and a province clears all three, so the
                        // array always holds the ids on the path to the node being read.
                        case XmlPullParser.END_TAG: {
                            String nodeName = parser.getName();
                            if (nodeName.equals("province")) {
                                regionIds = new String[3];
                            } else if (nodeName.equals("city1")) {
                                regionIds[1] = null;
                            } else if (nodeName.equals("city2")) {
                                regionIds[2] = null;
                            }
                            break;
                        }

                        case XmlPullParser.START_TAG: {
                            String nodeName = parser.getName();
                            // Only elements with exactly two attributes are treated as regions;
                            // the first is the name and the second the id.
                            if (parser.getAttributeCount() != 2) {
                                break;
                            }

                            String regionName = parser.getAttributeValue(1);
                            if (nodeName.equals("province")) {
                                regionIds[0] = regionName;
                            } else if (nodeName.equals("city1")) {
                                regionIds[1] = regionName;
                            } else if (nodeName.equals("city2")) {
                                regionIds[2] = regionName;
                            }

                            // Stop as soon as the id matches so the array keeps the match and its
                            // ancestors; if no element matches, the last province close leaves
                            // every slot null.
                            if (regionName.equals(regionId)) {
                                break parseLoop;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                Log.e(TAG, "Exception when Parsing region.xml. " + e.getMessage(), e);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }

            // The result is cached whether or not the id was found.
            recentRegionId = new LRURegionIds();
            recentRegionId.regionId = regionId;
            recentRegionId.parsedIds = regionIds;
        }
        return regionIds;
    }


    @Override
    public String getAddressInChinese(String regionId) {
        // Scans the cache by hash before paying for a full XML pass; regionId must not be null.
        if (recentAddrs != null) {
            for (int i = recentAddrs.size() - 1; i > -1; --i) {
                int id = recentAddrs.keyAt(i);
                if (id == regionId.hashCode()) {
                    return recentAddrs.valueAt(i);
                }
            }
        }

        String[] addrStr = new String[3];
        InputStream in = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            in = mAssetMgr.open(getRegionXMLFilePath(), AssetManager.ACCESS_STREAMING);

            parser.setInput(in, "utf-8");

            int eventType = parser.getEventType();

            // Same path tracking as parseRegionId, but the slots hold names (attribute 0) instead
            // of ids.
            parseLoop:
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.END_TAG: {
                        String nodeName = parser.getName();
                        if (nodeName.equals("province")) {
                            addrStr = new String[3];
                        } else if (nodeName.equals("city1")) {
                            addrStr[1] = null;
                        } else if (nodeName.equals("city2")) {
                            addrStr[2] = null;
                        }
                        break;
                    }

                    case XmlPullParser.START_TAG: {
                        String nodeName = parser.getName();
                        if (parser.getAttributeCount() != 2) {
                            break;
                        }

                        String nodeStr = parser.getAttributeValue(0);
                        String regionName = parser.getAttributeValue(1);

                        if (nodeName.equals("province")) {
                            addrStr[0] = nodeStr;
                        } else if (nodeName.equals("city1")) {
                            addrStr[1] = nodeStr;
                        } else if (nodeName.equals("city2")) {
                            addrStr[2] = nodeStr;
                        }

                        if (regionName.equals(regionId)) {
                            break parseLoop;
                        }
                        break;
                    }
                    default:
                        break;
                }
                eventType = parser.next();
            }

        } catch (XmlPullParserException e) {
            Log.e(TAG, "Exception when Parsing region.xml. " + e.getMessage(), e);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        // Non-null names are joined with no separator; for example, a city1 id gives the province
        // name followed by the city name.
        StringBuilder addrStrBuilder = new StringBuilder();
        for (String addrPiece : addrStr) {
            if (addrPiece != null) {
                addrStrBuilder.append(addrPiece);
            }
        }
        // An empty result, meaning no match, is returned but not cached.
        if (addrStrBuilder.length() > 0) {
            saveAddressInChinese(regionId, addrStrBuilder.toString());
        }
        return addrStrBuilder.toString();
    }

    private void saveAddressInChinese(String id, String address) {
        if (recentAddrs == null) {
            recentAddrs = new SparseArray<String>(5);
        }
        int size = recentAddrs.size();
        // SparseArray keeps keys in ascending order, so copying indices size-4 to size-1 keeps the
        // four largest keys. At size 5, indices 1 to 4 survive and the smallest key is dropped,
        // leaving room for the new entry.
        if (size >= 5) {
            SparseArray<String> newAddrs = new SparseArray<String>(5);
            for (int i = size - 4; i < size; ++i) {
                int key = recentAddrs.keyAt(i);
                String value = recentAddrs.valueAt(i);
                newAddrs.put(key, value);
            }
            recentAddrs = newAddrs;
        }
        // append places the key directly when it exceeds every present key and otherwise inserts
        // it in sorted order, so the cache stays sorted.
        recentAddrs.append(id.hashCode(), address);
    }


    @Override
    public String getProvinceId(String provinceName) {
        // A null name, or a name with no exact match, falls back to the fixed id "28".
        if (provinceName == null) {
            return "28";
        }
        List<RegionVo> provinces = getProvinceList();
        for (RegionVo province : provinces) {
            if (province.getName().equals(provinceName)) {
                return province.getId();
            }
        }
        return "28";
    }

    /**
     * 根据城市名返回城市编号
     *
     * @param provinceId
     * @param cityName   城市名
     * @return 返回城市编号
     */
    @Override
    public String getCityRegionId(String provinceId, String cityName) {
        if (cityName == null) {
            return null;
        }

        // Returns null for a null name or when no city under provinceId has exactly that name.
        List<RegionVo> cities = getCityList(provinceId);
        if (cities != null) {
            for (RegionVo city : cities) {
                if (city.getName().equals(cityName)) {
                    return city.getId();
                }
            }
        }

        return null;
    }

    private String getRegionXMLFilePath() {
        // Relative path inside the app's assets, as AssetManager.open expects.
        String regionXmlFilePath = "pp" + File.separator + "region" + File.separator + "region.xml";
        return regionXmlFilePath;
    }

    private List<RegionVo> getRegionsFromFile(int regionLevel, String parentId) {
        List<RegionVo> regions = null;

        // Provinces always come from the XML; lower levels use the JSON unless it yields null or
        // an empty list.
        if (regionLevel != 1) {
            regions = getRegionsFromJson(regionLevel, parentId);
        }
        if (regions == null || regions.size() == 0) {
            InputStream in = null;
            try {
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                XmlPullParser parser = factory.newPullParser();
                in = mAssetMgr.open(getRegionXMLFilePath(), AssetManager.ACCESS_STREAMING);

                parser.setInput(in, "utf-8");

                String tagName;
                String parentTagName = null;

                // Maps the level to the element to collect and to the parent element whose id must
                // equal parentId; any other level returns null after the finally block closes the
                // stream.
                switch (regionLevel) {
                    case 1:
                        tagName = "province";
                        break;
                    case 2:
                        tagName = "city1";
                        parentTagName = "province";
                        break;
                    case 3:
                        tagName = "city2";
                        parentTagName = "city1";
                        break;
                    default:
                        return null;
                }

                int eventType = parser.getEventType();
                regions = new LinkedList<RegionVo>();
                // haveMet is true while the parser is inside the wanted parent, and only then are
                // child elements collected.
                boolean haveMet = false;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            if (!haveMet) {
                                // With no parent tag (provinces), the first start tag switches
                                // collecting on, and it never switches off because the end-tag
                                // branch needs a parent tag.
                                if ((parentTagName == null)) {
                                    haveMet = true;
                                } else if (parser.getName().equals(parentTagName)) {
                                    // Attribute 1 is the element's id; a null parentId never
                                    // matches, giving an empty list.
                                    String regionName = parser.getAttributeValue(1);
                                    if (parentId == null) {
                                        haveMet = false;
                                    } else {
                                        haveMet = parentId.equals(regionName);
                                    }
                                }
                            } else {
                                if (parser.getName().equals(tagName)) {
                                    // Attribute 0 is the name and attribute 1 the id, matching the
                                    // (name, id) order used in toRegionList.
                                    String listName = parser.getAttributeValue(0);
                                    String regionName = parser.getAttributeValue(1);
                                    RegionVo region = new RegionVo(listName, regionName);
                                    regions.add(region);
                                }
                            }
                            break;

                        case XmlPullParser.END_TAG:
                            // Leaving the matching parent stops collection, and later parents with
                            // other ids are skipped.
                            if ((haveMet) && (parentTagName != null)) {
                                if (parser.getName().equals(parentTagName)) {
                                    haveMet = false;
                                }
                            }
                            break;

                        default:
                            break;
                    }

                    eventType = parser.next();
                }

                // Each bundled province whose name equals a JSON province's name is replaced by
                // the JSON entry, so membership comes from the XML while the entries come from the
                // server data. When several JSON provinces share a name, the last one wins.
                if (regionLevel == 1) {
                    List<RegionVo> provinces = getRegionsFromJson(regionLevel, parentId);
                    int provinceSize;
                    if (provinces != null && (provinceSize = regions.size()) > 0) {
                        for (int i = 0; i < provinceSize; ++i) {
                            RegionVo local = regions.get(i);
                            for (RegionVo server : provinces) {
                                if (local.getName().equals(server.getName())) {
                                    regions.set(i, server);
                                }
                            }
                        }
                    }
                }

                // Sorted by RegionVo's own ordering, so the list order does not follow the source
                // order.
                Collections.sort(regions);

            } catch (XmlPullParserException e) {
                // A parse or I/O failure discards a partly built list and returns null.
                regions = null;
                Log.e(TAG, "Exception when Parsing region.xml. " + e.getMessage(), e);
            } catch (Exception e) {
                regions = null;
                Log.e(TAG, e.getMessage(), e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
        return (regions == null) ? null : regions;
    }

    /**
     * 获取省市区信息
     *
     * @param regionLevel 获取的省市区级别
     * @param parentId    获取地区的父节点地区编号
     * @return 返回获取到的地区信息列表
     */
    private List<RegionVo> getRegionsFromJson(int regionLevel,
            String parentId) {
        JSONArray regions;
        // Expected shape is {"provinces":[{"id","name","city1":[{"id","name","city2":[...]}]}]};
        // null is returned only when the tree or its province array is missing.
        JSONObject regionsObj = getLatestRegions();
        if (regionsObj == null) {
            return null;
        }

        JSONArray provinces = regionsObj.optJSONArray("provinces");
        if (provinces == null) {
            return null;
        }

        if (regionLevel == 1) {
            regions = provinces;
        } else {
            regions = null;
            JSONArray cities = null;
            JSONObject province;
            JSONObject city;
            int provinceSize = provinces.length();
            for (int i = 0; i < provinceSize; ++i) {
                province = provinces.optJSONObject(i);
                if (province == null) {
                    continue;
                }

                // Level 2 stops at the first province whose id equals parentId and takes its city1
                // array.
                if (regionLevel == 2) {
                    String provinceId = province.optString("id", null);
                    if (provinceId != null && provinceId.equals(parentId)) {
                        regions = province.optJSONArray("city1");
                        break;
                    }
                } else if (regionLevel == 3) {
                    // Level 3 searches the city1 arrays of every province. The break only leaves
                    // the city loop, so later provinces are still scanned and a later matching
                    // city replaces an earlier one.
                    cities = province.optJSONArray("city1");
                    int citySize = (cities == null) ? 0 : cities.length();
                    for (int j = 0; j < citySize; ++j) {
                        city = cities.optJSONObject(j);
                        if (city != null) {
                            String cityId = city.optString("id", null);
                            if (cityId != null && cityId.equals(parentId)) {
                                regions = city.optJSONArray("city2");
                                break;
                            }
                        }
                    }
                }
            }
        }

        // A parent that matched nothing leaves regions null, which becomes an empty list rather
        // than null.
        return toRegionList(regions);
    }

    private List<RegionVo> toRegionList(JSONArray jsonArray) {
        List<RegionVo> regions = new ArrayList<RegionVo>();

        if (jsonArray != null) {
            int arrayLength = jsonArray.length();
            JSONObject region;
            String regionName;
            String regionId;
            for (int i = 0; i < arrayLength; ++i) {
                region = jsonArray.optJSONObject(i);
                if (region != null) {
                    regionName = region.optString("name", null);
                    regionId = region.optString("id", null);
                    // Entries that are not objects, or that have a blank name or id, are skipped.
                    if (!StringUtils.isBlank(regionName) && !StringUtils.isBlank(regionId)) {
                        RegionVo regionVO = new RegionVo(regionName, regionId);
                        regions.add(regionVO);
                    }
                }
            }
        }
        return regions;
    }
}
