/*
 * Drives three cascading spinners for province, city and district, filled from a RegionManager.
 * Choosing a real entry loads the next level's list, binds it with a prompt item at position 0,
 * shows it and raises detailLevel. Choosing a prompt, or reaching a region with no sub-list, hides
 * the deeper spinners. The listeners and setRegionId share the three id fields: setRegionId
 * presets them and selects only the province, and the listeners then select the preset city and
 * district as each list is bound.
 */
package com.qq.buy.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.qq.buy.App;
import com.qq.buy.R;
import com.qq.buy.bean.RegionVo;
import com.qq.buy.util.RegionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 地区三级联动选择控件
 */
public class RegionChooser extends LinearLayout {

    /**
     * Each spinner is hidden through its parent view, so the layout must give each its own
     * container, or hiding one would hide the others.
     */
    private Spinner provinceView;
    private Spinner cityView;
    private Spinner districtView;

    /**
     * 当前选中的地区：
     * 1.第一个为空字符串,表示选中了 "请选择XXX" 的选项
     * 2.null,表示还没联动到, 不用处理
     */
    private String provinceId = null;
    private String cityId = null;
    private String districtId = null;

    /**
     * Picked once in initChooser; every list and parseRegionId call goes through it.
     */
    private RegionManager addMgr;
    private Context context;

    /**
     * Levels run 1 to 3, and the falling-through switches depend on that order: entering at one
     * case also runs every case below it.
     */
    private final static int REGION_PROVINCE = 1; // 选择省
    private final static int REGION_CITY = 2; // 选择城市
    private final static int REGION_DISTRICT = 3; // 选择地区（区县）

    /**
     * 地区选择粒度等级： REGION_PROVINCE 省 REGION_CITY 城市 REGION_DISTRICT 区县
     */
    private int detailLevel;

    /**
     * Attribute index 0 of the RegionChooser styleable is read as a boolean, default false, to
     * choose between the two address managers.
     */
    public RegionChooser(Context context, AttributeSet attrs) {
        super(context, attrs);

        boolean isPaipai = false;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RegionChooser);

        if (ta != null) {
            isPaipai = ta.getBoolean(0, false);
            ta.recycle();
        }

        initChooser(context, isPaipai);
    }

    /**
     * The steps run in a fixed order. The manager must exist before the province list is read, and
     * inflation must precede findViewById. The province listener is installed before the adapter,
     * so a callback for position 0 already reaches it.
     */
    private void initChooser(Context context, boolean isPaipai) {
        this.context = context;

        App app = (App) context.getApplicationContext();

        if (isPaipai) {
            addMgr = app.getPPAddrMgr();
        } else {
            addMgr = app.getAddrMgr();
        }

        LayoutInflater.from(context).inflate(R.layout.region_chooser, this);

        provinceView = (Spinner) findViewById(R.id.address_province);
        cityView = (Spinner) findViewById(R.id.address_city);
        districtView = (Spinner) findViewById(R.id.address_district);

        setDetailLevel(REGION_PROVINCE);

        List<RegionVo> provinceList = addMgr.getProvinceList();
        // The prompt's id is "", so a stored "" matches index 0 in getIndex and real provinces
        // start at position 1.
        provinceList = addPrompt(provinceList, "请选择省");

        bindAddress(provinceView, provinceList);
        provinceView.setSelection(0);
    }

    /**
     * 更新Address
     */
    public void setRegionId(String regionId) {
        // parseRegionId must return null or an array of at least three entries, read as province,
        // city and district.
        String[] idList = addMgr.parseRegionId(regionId);
        if (idList != null) {
            // City and district are stored before the province is selected because the listeners
            // read them while binding the new lists.
            districtId = idList[2];
            cityId = idList[1];
            provinceId = idList[0];
        } else {
            districtId = null;
            cityId = null;
            provinceId = null;
        }

        /**
         * 注释：这里只对provinceView执行选择selection是因为，在将该Item置为selection时，执行了setOnItemSelectedListener事件，
         * 从而对城市、地区选择控件进行处理。 判断选择项不为空时，则处理province List控件，并对当前数据参数进行修改
         */
        Object addrs = provinceView.getTag();
        @SuppressWarnings("unchecked")
        List<RegionVo> addrsList = (List<RegionVo>) addrs;
        // Searches the prompt-augmented list kept in the tag, so the index matches adapter
        // positions; for example, provinceId "" gives 0.
        int index = getIndex(addrsList, provinceId);
        provinceView.setSelection(index);
    }

    /**
     * 在list中寻找ID为id的对象的下标; 没找到, 返回-1
     */
    private int getIndex(List<RegionVo> addrList, String id) {
        // Calls equals on each item's id, so every item needs a non-null id; a null argument never
        // matches and yields -1.
        if (addrList != null) {
            for (int i = 0, len = addrList.size(); i < len; ++i) {
                RegionVo ad = addrList.get(i);
                if (ad.getId().equals(id)) {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * 设置 Spinner 的可见性
     */
    private void setSpinnerVisibility(Spinner view, boolean bIsVisible) {
        // Uses INVISIBLE rather than GONE, so a hidden level keeps its space in the layout.
        if (!bIsVisible) {
            ((View) view.getParent()).setVisibility(View.INVISIBLE);
        } else {
            ((View) view.getParent()).setVisibility(View.VISIBLE);
        }
    }

    /**
     * 给Address List增加提示项
     */
    private List<RegionVo> addPrompt(List<RegionVo> list, String prompt) {
        // list must not be null. The argument is left unchanged: 34 provinces become a new 35-item
        // list with the prompt at 0.
        int len = list.size();

        List<RegionVo> newList = new ArrayList<RegionVo>(len + 1);
        RegionVo ad = new RegionVo(prompt, "");

        newList.add(0, ad);
        newList.addAll(list);

        return newList;
    }

    public int getDetailLevel() {
        return this.detailLevel;
    }

    private AddressSelectListener provinceListener;
    private AddressSelectListener cityListener;
    private AddressSelectListener districtListener;

    /**
     * Cases fall through, so level 3 installs the district, city and province listeners and level
     * 2 the city and province ones. Each listener is created once and never removed. Any other
     * value only stores detailLevel, after which getRegionId returns null.
     */
    public void setDetailLevel(int detailLevel) {
        this.detailLevel = detailLevel;

        switch (detailLevel) {
        case REGION_DISTRICT: {
            if (districtListener == null) {
                districtListener = new AddressSelectListener(REGION_DISTRICT);
                districtView.setOnItemSelectedListener(districtListener);
            }
        }
        case REGION_CITY: {
            if (cityListener == null) {
                cityListener = new AddressSelectListener(REGION_CITY);
                cityView.setOnItemSelectedListener(cityListener);
            }
        }
        case REGION_PROVINCE: {
            if (provinceListener == null) {
                provinceListener = new AddressSelectListener(REGION_PROVINCE);
                provinceView.setOnItemSelectedListener(provinceListener);
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * 地区选择组件选择的当前地区id
     */
    public String getRegionId() {
        // Returns only the current level's id: null if that level was never reached, "" if its
        // prompt is selected.
        String regionId = null;

        switch (detailLevel) {
        case REGION_PROVINCE: {
            regionId = provinceId;
            break;
        }
        case REGION_CITY: {
            regionId = cityId;
            break;
        }
        case REGION_DISTRICT: {
            regionId = districtId;
            break;
        }
        }

        return regionId;
    }

    /**
     * 绑定地区列表到Spinner
     */
    private void bindAddress(Spinner addressView, List<RegionVo> addrList) {
        // A null list hides the spinner but leaves its previous adapter and tag in place.
        if (addrList == null) {
            setSpinnerVisibility(addressView, false);
        } else {
            ArrayAdapter<RegionVo> adapter = new ArrayAdapter<RegionVo>(context,
                    R.layout.spinner_text_view, addrList);
            // 把新的List放进去，让其它地方随时可以取到
            addressView.setTag(addrList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            addressView.setAdapter(adapter);
        }
    }

    private class AddressSelectListener implements AdapterView.OnItemSelectedListener {
        private int addressSelectLevel; // 区域选择等级，用于表示选择的省、市、区

        AddressSelectListener(int addrLevel) {
            addressSelectLevel = addrLevel;
        }

        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            RegionVo ad = (RegionVo) parent.getItemAtPosition(position);
            if (ad != null) {
                // Position 0 is always the prompt. The cases fall through, so the province prompt
                // sets all three ids to "" and hides both deeper spinners. The city prompt clears
                // only city and district. detailLevel is not lowered, so getRegionId then returns
                // "".
                if (position == 0) {
                    switch (addressSelectLevel) {
                    case REGION_PROVINCE: {
                        provinceId = "";
                        setSpinnerVisibility(cityView, false);
                    }
                    case REGION_CITY: {
                        cityId = "";
                        setSpinnerVisibility(districtView, false);
                    }
                    case REGION_DISTRICT: {
                        districtId = "";
                        break;
                    }
                    default:
                        break;
                    }
                } else {
                    switch (addressSelectLevel) {
                    // 当前选中的是省, 设置选中的城市信息
                    case REGION_PROVINCE: {
                        List<RegionVo> cityList;
                        provinceId = ad.getId();
                        cityList = addMgr.getCityList(ad.getId());
                        // Only null ends the cascade here; a non-null empty list is bound as a
                        // prompt-only spinner. On null the level drops to province and getRegionId
                        // returns provinceId.
                        if (cityList == null) {
                            setDetailLevel(REGION_PROVINCE);
                            cityId = null;
                            districtId = null;
                            setSpinnerVisibility(cityView, false);
                            setSpinnerVisibility(districtView, false);
                        } else {
                            // 省有市，设置detail来显示城市
                            setDetailLevel(REGION_CITY);
                            // 添加提示（请选择市）
                            cityList = addPrompt(cityList, "请选择市");
                            // 绑定城市数据到控件上
                            bindAddress(cityView, cityList);
                            // 显示该控件
                            setSpinnerVisibility(cityView, true);

                            // 当选择省的动作发生，设定好新的城市信息之后，
                            // 如果原有城市信息不为空，则需要同步到新的城市控件上。
                            if (cityId != null) {
                                // cityId is non-null when setRegionId preset it or a city was
                                // chosen under an earlier province; an id missing from the new
                                // list falls back to the prompt.
                                int pos = getIndex(cityList, cityId);

                                if (pos != -1) { // 找到对应的位置
                                    cityView.setSelection(pos);
                                } else {
                                    // 选用 "请选择" 选项
                                    // note:selection=0或者404,不会触发onItemSelected事件，所以需要处理城市控件和地区控件，将其隐藏
                                    cityId = null;
                                    districtId = null;
                                    cityView.setSelection(0);
                                    setSpinnerVisibility(districtView, false);
                                }
                            }
                        }
                        break;
                    }
                    // 当前选中的是市，设置选中的地区（区县）信息
                    case REGION_CITY: {
                        List<RegionVo> districtList = addMgr.getDistrictList(ad.getId());
                        cityId = ad.getId();
                        // Here both null and empty lists stop at city level, so getRegionId
                        // returns cityId.
                        if (districtList == null || districtList.size() == 0) {
                            setDetailLevel(REGION_CITY);
                            districtId = null;
                            setSpinnerVisibility(districtView, false);
                        } else {
                            // 当前城市包含地区，设置detail来显示地区信息
                            setDetailLevel(REGION_DISTRICT);
                            // 添加提示（请选择区）
                            districtList = addPrompt(districtList, "请选择区");
                            // 绑定地区数据到控件上
                            bindAddress(districtView, districtList);
                            // 显示该控件
                            setSpinnerVisibility(districtView, true);

                            // 当选择城市的动作发生，设定好新的地区信息之后，
                            // 如果原有地区信息不为空，则需要同步到新的地区控件上
                            if (districtId != null) {
                                // A district missing from this city's list falls back to the
                                // prompt and is cleared; cityId is kept.
                                int pos = getIndex(districtList, districtId);
                                if (pos != -1) { // 找到对应的位置
                                    districtView.setSelection(pos);
                                } else { // 选用 "请选择" 选项
                                    districtView.setSelection(0);
                                    districtId = null;
                                }
                            }
                        }
                        break;
                    }
                    case REGION_DISTRICT: {
                        districtId = ad.getId();
                        break;
                    }
                    default:
                        break;
                    }
                }
            }
        }

        public void onNothingSelected(AdapterView<?> arg0) {
        }
    }
}
