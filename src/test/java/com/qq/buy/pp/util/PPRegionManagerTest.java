package com.qq.buy.pp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.qq.buy.App;
import com.qq.buy.bean.RegionVo;

/** The region manager: the bundled region file's lookups, and the server's copy laid over it. */
@RunWith(RobolectricTestRunner.class)
public class PPRegionManagerTest {

	static List<String> names(List<RegionVo> regions) {
		List<String> out = new ArrayList<String>();
		for (RegionVo r : regions) {
			out.add(r.getName());
		}
		return out;
	}

	@Test
	public void bundledRegionsAreLookedUpByIdAndByName() {
		PPRegionManager m = (PPRegionManager) ((App) RuntimeEnvironment.getApplication()).getAddrMgr();
		assertTrue(names(m.getProvinceList()).containsAll(List.of("北京", "上海", "广东")));
		assertTrue(names(m.getCityList("440000")).containsAll(List.of("广州市", "深圳市")));
		assertTrue(names(m.getDistrictList("440300")).containsAll(List.of("罗湖区", "福田区", "南山区")));

		assertEquals("广东深圳市南山区", m.getAddressInChinese("440305"));
		assertArrayEquals(new String[] { "440000", "440300", "440305" }, m.parseRegionId("440305"));
		assertEquals(2, m.getRegionLevel("440300"));
		assertEquals(1, m.getRegionLevel("310000"));
		assertEquals(-1, m.getRegionLevel("999999"));

		assertEquals("310000", m.getProvinceId("上海"));
		assertEquals("440300", m.getCityRegionId("440000", "深圳市"));
		// an unknown or missing province name falls back to 28
		assertEquals("28", m.getProvinceId("火星"));
		assertEquals("28", m.getProvinceId(null));
	}

	@Test
	public void serversCopyComesFirstForCitiesAndDistrictsAndGivesItsVersion() throws Exception {
		PPRegionManager m = (PPRegionManager) ((App) RuntimeEnvironment.getApplication()).getAddrMgr();
		// the last city and district lists asked for are kept as they were: ask for others first
		m.getCityList("310000");
		m.getDistrictList("310100");
		m.updateRegionFile(new JSONObject("{\"version\":3,\"provinces\":[{\"id\":\"440000\",\"name\":\"广东\",\"city1\":["
				+ "{\"id\":\"440300\",\"name\":\"深圳市\",\"city2\":[{\"id\":\"440306\",\"name\":\"宝安区\"}]},"
				+ "{\"id\":\"440400\",\"name\":\"珠海市\",\"city2\":[]}]}]}"));
		try {
			assertEquals(3, m.getLatestRegionVersion());
			assertEquals(List.of("深圳市", "珠海市"), names(m.getCityList("440000")));
			assertEquals(List.of("宝安区"), names(m.getDistrictList("440300")));
			// where the server's copy has nothing, the bundled file answers
			assertTrue(names(m.getCityList("110000")).contains("北京市"));
			assertTrue(names(m.getProvinceList()).containsAll(List.of("北京", "上海", "广东")));
		} finally {
			// the manager is one for the process: leave it as bundled for the next tests
			m.latestRegionInfo = null;
			new File(PPRegionManager.REGION_FILE_NAME).delete();
			m.getCityList("310000");
			m.getDistrictList("310100");
		}
	}
}
