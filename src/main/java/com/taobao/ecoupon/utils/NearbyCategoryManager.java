/*
 * Static manager for the nearby screen's drop-down category selectors: one per CategoryIndex
 * value, COUNT included, plus a separate selector for the map. Content comes from
 * QueryCategoryContentTransaction on an AsyncTask. The JSON lists are cached in static fields and
 * applied to the selectors if init has run, and init applies any cached lists to its new
 * selectors, so fetch and init may happen in either order. User choices go through
 * OnSelectedListener into sCategorySettings and the distance and trade-area flags, and the
 * listener also adjusts the sort or distance selection. A NearbyHomeParam, if set, overrides the
 * default choices once, on the next content applied.
 */
package com.taobao.ecoupon.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.PopupWindow;

import com.taobao.ecoupon.activity.params.NearbyHomeParam;
import com.taobao.ecoupon.transaction.QueryCategoryContentTransaction;
import com.taobao.ecoupon.view.NearbyCategorySelector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyCategoryManager {
    /**
     * Filled by init in enum order, so CategoryIndex.ordinal() lookups work only after init.
     */
    static private List<NearbyCategorySelector> sSelectors = new ArrayList<NearbyCategorySelector>();
    private static NearbyCategorySelector sCurrentSelector;
    private static NearbyCategorySelector sMapSelector;
    /**
     * Placeholder content, the single entry "全部" mapped to null, given to each new selector until
     * real content is applied.
     */
    private static Map<String, String> DEFAULT_MAP;
    private static ContentCompleteListener sContentCompleteListener;
    private static ContentFailedListener sContentFailedListener;
    private static JSONArray sCatList;
    private static JSONArray sAreaList;
    private static JSONArray sSortList;
    private static JSONArray sDistanceList;
    private static String sMapSetting;
    private static boolean sIsInited;
    /**
     * Chosen id per selector, written by OnSelectedListener and read through getCategorySetting.
     */
    private static Map<CategoryIndex, String> sCategorySettings = new HashMap<CategoryIndex, String>();
    private static boolean sIsTradAreaSelected =false;
    /**
     * True while a kilometre radius or "全城" is chosen; false for any other distance-list name (see
     * processDistance).
     */
    private static boolean sIsDistanceMode = true;
    /**
     * Set once content has been applied to the selectors; setHomeParam and
     * getSelectorContentsIfNotGottonContent use it to decide whether to fetch.
     */
    private static boolean sHasGottonContent = false;
    /**
     * False while setCategorysFromJsons fills the selectors, and true from just before its last
     * sort selection on; read through getNeedRefresh.
     */
    private static boolean sNeedRefresh=false;
    private static NearbyHomeParam sHomeParam;
    
    static{
        DEFAULT_MAP = new HashMap<String, String>();
        DEFAULT_MAP.put("全部", null);
        sHasGottonContent = false;
    }


    /**
     * Ordinals double as indexes into sSelectors; COUNT also gets a selector, but showSelector
     * never shows it.
     */
    public enum CategoryIndex {
        DIRECTORY, DISTANCE, SORT, COUNT
    }

    

    private static class GetCategoryContent extends
            AsyncTask<Void, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(Void... params) {
            return QueryCategoryContentTransaction.queryCodeListInfo();
        }

        /**
         * Runs on the UI thread. A null result only notifies the failure listener; otherwise the
         * content is cached and applied before the completion listener runs.
         */
        @Override
        protected void onPostExecute(JSONObject result) {
            if (result == null) {
                if(sContentFailedListener!=null)
                {
                	sContentFailedListener.onContentFailed();
                }
                super.onPostExecute(result);
                return;
            }
            NearbyCategoryManager.setCategorysFromJson(result);
            if (sContentCompleteListener != null){
                sContentCompleteListener.onContentCompleteListener();
            }
            super.onPostExecute(result);
        }

    
    }
    public static void setContentCompleteListener(
            ContentCompleteListener contentCompleteListener) {
       NearbyCategoryManager.sContentCompleteListener = contentCompleteListener;
    }

    public static boolean isTradAreaSelected()
    {
        return sIsTradAreaSelected;
    }
    
    public static boolean isDistanceMode()
    {
        return sIsDistanceMode;
    }
    
    /**
     * Each call starts a new background fetch; calls already running are not merged.
     */
    synchronized static public void getSelectorContents() {
        new GetCategoryContent().execute(null, null);
     
    }

    /**
     * A nearby link's filters: the next content applied selects them instead of the defaults. Content already
     * applied is fetched again.
     */
    synchronized public static void setHomeParam(NearbyHomeParam param) {
        sHomeParam = param;
        if (param != null && sHasGottonContent) {
            getSelectorContents();
        }
    }

    synchronized public static void getSelectorContentsIfNotGottonContent() {
       if(!sHasGottonContent)
       {
           getSelectorContents();
       }
    }

    synchronized public static void init(Context context, OnSelectedListener selectedCat,
            PopupWindow.OnDismissListener selectedDismissListener, OnSelectedListener mapSelected,
            PopupWindow.OnDismissListener popupWindowDismissListener) {

        // Dismisses and drops the previous selectors so repeated init calls don't add more; each
        // new one starts with DEFAULT_MAP and its first item selected.
        destroySelectors();
        for (CategoryIndex i : CategoryIndex.values()) {
            sSelectors.add(generateSelector(context, i, selectedCat,
                    selectedDismissListener));
        }
        
        // A null index marks the map selector; OnSelectedListener uses that to store its id in
        // sMapSetting instead of sCategorySettings.
        sMapSelector = generateSelector(context, null, mapSelected, popupWindowDismissListener);

        // Applies the lists fetched last. If nothing was fetched yet, the lists are null and
        // nothing changes.
        setCategorysFromJsons(sCatList, sAreaList, sSortList, sDistanceList);
        sIsInited=true;
    }
    
    static synchronized public String getMapCategorySetting()
    {
        return sMapSetting;
    }
    
    synchronized public static void copyNearbySelectorToMap()
    {
        // Gives the map selector the directory selector's content and selection, and takes the
        // stored directory id as the map setting.
        NearbyCategorySelector selector =  sSelectors.get(CategoryIndex.DIRECTORY.ordinal());
        if(selector==null || sMapSelector==null)
        {
            return;
        }
        sMapSelector.copySelector(selector, null);
        sMapSelector.setIndex(null);
        //复制设置和选中状态
        if(sCategorySettings != null) {
            sMapSetting = sCategorySettings.get(CategoryIndex.DIRECTORY);
        }
        sMapSelector.setSelected(selector.getSelectedCat(), 0,false);
    }
    /**
     * Needs init to have run, because the directory, distance and map selectors are used directly.
     */
    synchronized public static void setCategorys(Map<String, Map<String, String>> category,Map<String, Map<String, String>> distance) {
        NearbyCategorySelector selector =  sSelectors.get(CategoryIndex.DIRECTORY.ordinal()); 
        selector.setMultiCategorys(category);
        selector = sSelectors.get(CategoryIndex.DISTANCE.ordinal());
        selector.setMultiCategorys(distance);
        
        sMapSelector.setMultiCategorys(category);
    }

    synchronized public static boolean isShowing() {
        for (NearbyCategorySelector selector : sSelectors) {
            if (selector.isShowing()) {
                return true;
            }
        }
        return false;
    }
    
    synchronized public static boolean isMapSelectorShowing()
    {
        return sMapSelector==null ? false :sMapSelector.isShowing();
    }
    
    
    synchronized public static void setOnDismissListener(PopupWindow.OnDismissListener listener)
    {

        for (NearbyCategorySelector selector : sSelectors) {
            selector.setOnDismissListener(listener);
        }
    }

    /**
     * Only one list selector is open at a time: any open one is dismissed before the new one drops
     * down from anchor with offsets x and y.
     */
    synchronized public static void showSelector(CategoryIndex catIndex,
            View anchor, int x, int y) {
        if (catIndex != CategoryIndex.COUNT) {
            if (sCurrentSelector != null && sCurrentSelector.isShowing()) {
                // 先switch掉已经show的
                sCurrentSelector.dismiss();
            }
            sCurrentSelector = sSelectors.get(catIndex.ordinal());
            sCurrentSelector.showAsDropDown(anchor, x, y);
        }
    }
    
    synchronized public static void showMapSelector(View anchor)
    {
        if(sMapSelector!=null && sMapSelector.isShowing())
        {
            return;
        }
        sMapSelector.showAsDropDown(anchor);
    }

    synchronized public static void dismiss() {
        if(sCurrentSelector != null && sCurrentSelector.isShowing()) {
            sCurrentSelector.dismiss();
        }
        if(sMapSelector != null && sMapSelector.isShowing()) {
            sMapSelector.dismiss();
        }
    }

    synchronized public static void setCategorySetting(CategoryIndex catIndex,
            String id) {
        sCategorySettings.put(catIndex, id);
    }

    /**
     * For SORT, an unset or empty id falls back to "zb"; for example, before any sort choice
     * getCategorySetting(SORT) returns "zb".
     */
    synchronized public static String getCategorySetting(CategoryIndex catIndex) {
        String retString = sCategorySettings.get(catIndex);
        //排序未设置时默认为综合排序
        if(catIndex == CategoryIndex.SORT && (TextUtils.isEmpty(retString))) {
            retString = "zb";
        }
        return retString;
    }

    /**
     * A null index builds the map selector.
     */
    private static NearbyCategorySelector generateSelector(Context context,
            CategoryIndex index, OnSelectedListener selectedCat,
            PopupWindow.OnDismissListener selectedDismissListener) {

        NearbyCategorySelector selector = new NearbyCategorySelector(context, index);
        selector.setSingleCategorys(DEFAULT_MAP);
        selector.setOnSelectedListener(selectedCat);
        selector.setOnDismissListener(selectedDismissListener);
        selector.setSelected(0, 0,false);
        return selector;
    }

    private static void destroySelectors() {
        // 关闭并清除所有的selector
        for (NearbyCategorySelector selector : sSelectors) {
            if (selector.isShowing()) {
                selector.dismiss();
            }
        }
        sSelectors.clear();
    }

    
    
    public static class OnSelectedListener {
        /**
         * Stores the id first; DISTANCE and SORT choices then update the mode flags or the other
         * selector.
         */
        public void onSelected(CategoryIndex index, String name, String id, boolean needRefresh,boolean isTradAreaSelected) {
            if (index == null) {
                // 来自地图的selector
                NearbyCategoryManager.sMapSetting = id;
                // 此处无需保存地图的其它记录信息
            } else {
                NearbyCategoryManager.setCategorySetting(index, id);
                switch (index) {
                case DISTANCE:
                    //处理距离
                    processDistance(name, isTradAreaSelected);
                    break;
                case SORT:
                    //处理排序
                    processSort(id);
                    break;
                default:
                    break;
                }
            }
        }
        
        private void processDistance(String name, boolean isTradAreaSelected) 
        {
            if(TextUtils.isEmpty(name))
            {
                return;
            }
            // Example: "3千米" keeps distance mode, clears the trade-area flag and leaves sort
            // alone; "全城" does the same but also switches sort to "start-desc"; any other name
            // leaves distance mode, records isTradAreaSelected and switches sort to "start-desc".
            if("全城".equals(name) || (name.endsWith("千米")))
            {
                NearbyCategoryManager.sIsDistanceMode=true;
                NearbyCategoryManager.sIsTradAreaSelected=false;
                if("全城".equals(name))
                {
                    setStartDescSort();
                }
            }
            else
            {
                //在商圈或者城市模式
                NearbyCategoryManager.sIsDistanceMode=false;
                NearbyCategoryManager.sIsTradAreaSelected=isTradAreaSelected;
                setStartDescSort();
            }
        }

        /**
         * Selects the sort item keyed "start-desc", passing false; any exception, such as
         * selectors not yet built, is swallowed.
         */
        private void setStartDescSort()
        {
            try
            {
                NearbyCategorySelector selector=sSelectors.get(CategoryIndex.SORT.ordinal());
                if(selector!=null)
                {
                    selector.setSelected("start-desc",0, false) ;
                }
            }
            catch(Exception e)
            {
                
            }
        }

        private void processSort(String id) 
        {
            // Choosing "zb" sort outside distance mode sets the distance selector back to its
            // "5千米" choice, which keeps the mode flags consistent with a radius.
            if(!NearbyCategoryManager.sIsDistanceMode && id!=null && id.equals("zb") && sSelectors.size()>CategoryIndex.DISTANCE.ordinal())
            {
                //综合排序的模式下，需要切换到范围模式
                NearbyCategorySelector selector =  sSelectors.get(CategoryIndex.DISTANCE.ordinal());
                if(selector !=null)
                {
                    selector.setSelected(1,"5千米");
                }
            }
            
        }
    }

    public static interface ContentCompleteListener {
        void onContentCompleteListener();
    }
    synchronized public static void setContentFailedListener(
            ContentFailedListener contentFailedListener) {
        NearbyCategoryManager.sContentFailedListener = contentFailedListener;
    }
    
    public static interface ContentFailedListener {
        void onContentFailed();
    }
    /**
     * Takes the four lists from the response; optJSONArray yields null for any that is missing.
     */
    private static synchronized void setCategorysFromJson(JSONObject result) {
        if (result != null) {
            JSONArray catList = result.optJSONArray("cateList");
            JSONArray areaList = result.optJSONArray("areaList");
            JSONArray sortList = result.optJSONArray("sortList");
            JSONArray origDistanceList = result.optJSONArray("distList");
            // The distance list is wrapped in one parent entry named "附近" with distance "5000"
            // that holds the original list as subList; without distList it stays empty.
            JSONArray distanceList = new JSONArray();
            
            //增加一个范围
            if(origDistanceList != null) {
                JSONObject json = new JSONObject();
                try {
                    json.put("subList", origDistanceList);
                    json.put("name", "附近");
                    json.put("distance", "5000");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                distanceList.put(json);
            }
            
            // The lists are kept for the selectors of every later init (a new nearby screen, which
            // loads its list from them). After init, they are applied at once as well.
            sCatList=catList;
            sAreaList=areaList;
            sSortList=sortList;
            sDistanceList = distanceList;
            if(sIsInited)
            {
                setCategorysFromJsons(catList,areaList,sortList,distanceList);
            }
        }
    }
  
    synchronized private static void setCategorysFromJsons(JSONArray catList,
            JSONArray areaList, JSONArray sortList, JSONArray distanceList) {
        // Applies nothing unless the category, area and sort lists all exist; the distance list
        // may be empty.
        if (catList != null && areaList != null && sortList != null )
        {
            //设置 ‘需要刷新’的默认状态为false
            sNeedRefresh = false;
            NearbyCategorySelector selector = sSelectors
                    .get(CategoryIndex.DIRECTORY.ordinal());
            selector.setAlwaysShowPandable();
            selector.setCategorysFromJson(catList, "id", true, "全部");
            selector.setSelected(0, 0, false);
            selector = sSelectors.get(CategoryIndex.DISTANCE.ordinal());
            selector.setAlwaysShowPandable();
            // The distance selector gets the wrapped distance tree first, then the area list
            // appended after it, and then "5千米" is selected.
            selector.setCategorysFromJson(distanceList, "distance", true, false, "全城");
            //添加行政范围
            
            selector.addCategorysFromJson(areaList, "id", false, true, "全城");
            selector.setSelected(1, "5千米",false);
            selector = sSelectors.get(CategoryIndex.SORT.ordinal());
            selector.setCategorysFromJson(sortList, "sort", false, "默认排序");
            // A pending home param picks the selections once and is then cleared, so later content
            // falls back to the defaults.
            if (sHomeParam != null) {
                sHomeParam.select(sSelectors.get(CategoryIndex.DIRECTORY.ordinal()), sSelectors.get(CategoryIndex.DISTANCE.ordinal()), selector);
                sHomeParam = null;
            }
            //将排序设置为默认选中的状态
            sNeedRefresh = true;
            // sNeedRefresh is set just before this last selection, the only setSelected call here
            // that passes true.
            selector.setSelected(selector.getSelectedCat(), 0,true);
            sHasGottonContent=true;
        }
    }
    
    public static boolean getNeedRefresh() {
        return sNeedRefresh;
    }
}
