/*
 * Lets the user pick a city from a SQLite city table, or go back to the device's located city, and
 * reports through the result code whether the chosen city changed. onCreate wires the views, shows
 * the located city and starts a worker thread that reads the hot cities and a cursor over all
 * cities. The cursor is posted through mHandler to updateData, which builds the letter index for
 * the alphabet bar and refreshes the list. The list shows the hot cities first, then the cursor
 * rows shifted by mCountHotCitys. Text typed in the search box goes through mSearchHintFilter,
 * which queries the same database by prefix, and picks from either list go to citySelectListener.
 */
package com.taobao.ecoupon.activity;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.taobao.ecoupon.ECouponApplication;
import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.location.LocationManager;
import com.taobao.ecoupon.model.LocationInfo;
import com.taobao.ecoupon.transaction.citys.DatabaseHelper;
import com.taobao.ecoupon.uihelper.UiHelper;
import com.taobao.ecoupon.view.QuickAlphabeticBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 更换城市
 * 
 */
public class ChangeCityActivity extends BaseActivity implements AbsListView.OnScrollListener {

    /**
     * Divisor that turns the integer posx/posy columns into the doubles given to
     * updateByChangeCity; for example a stored 12016000 becomes 120.16.
     */
    private static final double POS_CONSTANT = 100000.0;

    /**
     * Result codes set just before finish so the caller can tell whether the active city changed.
     */
    public final static int RESULT_CODE_CITY_CHANGED = 201;
    public final static int RESULT_CODE_CITY_NOT_CHANGED = 202;

    private TextView mCurrentCityTextView;
    private ListView mListView;
    private QuickAlphabeticBar alphabetBar;
    private TextView alphabetShow;
    private TextView currentShowCategory;
    /**
     * Maps an upper-case letter, or "#" for the hot-city block, to the list position where that
     * section starts; created on the loader thread.
     */
    private HashMap<String, Integer> mAlphabetMap;
    /**
     * Maps the same keys as mAlphabetMap to the section header text the alphabet bar shows.
     */
    private HashMap<String, String> mAlphabetCategory = new HashMap<String, String>();
    /**
     * Cursor over every city, owned by the activity once updateData stores it and closed in
     * onDestroy.
     */
    private Cursor mCursor;
    /**
     * Number of hot-city rows at the top of the list; zero until updateData runs, and every row
     * index at or past it is a cursor row.
     */
    private int mCountHotCitys;
    private ArrayList<CityInfo> mHotCityList;

    private AutoCompleteTextView mSearchKeywordInput;
    private Button mCancelSearchButton;

    private ProgressDialog progress;

    private LocationManager mLocationManager;

    private static final int UPDATE_DATA_MSG = 1;

    private SQLiteDatabase mDatabase;
    /**
     * The keyword is bound to all three placeholders, and ||'%' makes each test a prefix match, so
     * "hz" matches any city whose short spelling, full spelling or Chinese name starts with it.
     */
    static final String SQL_SELECT_CITY_BY_KEYWORD = "select cityId, chineseName, spellShortName, posx, posy  from citytable where spellshortname like ?||'%' or spellfullname like ?||'%' or chineseName like ?||'%'";
    /**
     * Column order 0 to 4 is what CityInfo(Cursor) reads; updateData starts a new section whenever
     * the first letter of column 2 differs from the previous row's, so a letter that shows up
     * again later overwrites its earlier start position.
     */
    static final String SQL = "select cityId, chineseName, spellShortName, posx, posy from citytable order by spellFullName";
    static final String SQL_HOT_CITY = "select cityId, chineseName, spellShortName, posx, posy from citytable where hotcity=1 order by cityId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_city);
        setViewText(R.id.title, getString(R.string.change_city_title));

        initViews();
        initLocation();
        initData();
        // initData has only started its thread here, so the bar gets its letter positions later
        // through setAlphaIndexer; the category map object passed below is filled in by the loader
        // thread and updateData.
        alphabetBar.init(alphabetShow, mListView);
        alphabetBar.setCategoryShowView(currentShowCategory,
                getResources().getDimensionPixelSize(R.dimen.city_list_category_height), mAlphabetCategory);

        // The adapter is attached before data arrives; its count stays zero until updateData sets
        // mCursor and mCountHotCitys.
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(citySelectListener);
    }

    private void initViews() {
        mCurrentCityTextView = (TextView) findViewById(R.id.current_city_value);
        mListView = (ListView) findViewById(R.id.city_list);
        alphabetBar = (QuickAlphabeticBar) findViewById(R.id.fast_scroller);
        alphabetShow = (TextView) findViewById(R.id.alphabet_show);
        currentShowCategory = (TextView) findViewById(R.id.current_city_category);
        mSearchKeywordInput = (AutoCompleteTextView) findViewById(R.id.search_keywords_input);
        mSearchKeywordInput.setOnFocusChangeListener(mInputFocusChangeListener);
        mSearchKeywordInput.setAdapter(new SearchHintAdapter());
        mSearchKeywordInput.setOnItemClickListener(citySelectListener);
        mSearchKeywordInput.setDropDownBackgroundResource(R.drawable.search_bar_bg);
        mCancelSearchButton = (Button) findViewById(R.id.search_cancel);
    }

    /**
     * Reuses a single indeterminate progress dialog across taps, and each of the three callbacks
     * dismisses it before updating the current-city label.
     */
    public void onRefrehLocationClick(View v) {
        if (progress == null) {
            progress = ProgressDialog.show(this, "", getString(R.string.hint_location_loading), true);
        } else {
            if (!progress.isShowing()) {
                progress.show();
            }
        }
        mLocationManager.updateLocation(new LocationManager.LocationChangedListener() {

            @Override
            public void onLocationUpdateFailed() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                mCurrentCityTextView.setText(R.string.hint_cant_get_current_city);
                UiHelper.showToast(getString(R.string.hint_error_get_current_city), true);
            }

            @Override
            public void onQueryAddressFailed() {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                mCurrentCityTextView.setText(R.string.hint_cant_get_current_city);
                UiHelper.showToast(getString(R.string.hint_error_get_current_city), true);
            }

            @Override
            public void onLocationChanged(LocationInfo locationInfo, LocationInfo manualLocation) {
                if (progress != null && progress.isShowing()) {
                    progress.dismiss();
                }
                mCurrentCityTextView.setText(locationInfo.getCityName());
            }
        });
    }

    /**
     * Returns to the located city; leaving a manual location counts as a change, otherwise the
     * caller is told nothing changed.
     */
    public void onCurrentLocationClick(View v) {
        if (mLocationManager.useManualLocation()) {
            mLocationManager.clearManualLocation();
            setResult(RESULT_CODE_CITY_CHANGED);
        } else {
            setResult(RESULT_CODE_CITY_NOT_CHANGED);
        }
        finish();
        setFinishAnimation();
    }

    public void onInputClick(View v) {
        mCancelSearchButton.setVisibility(View.VISIBLE);
    }

    public void onCancelSearchClick(View v) {
        // Clears the query and hides the drop-down and cancel button, then moves focus to the
        // input's parent so the focus listener does not show the button again.
        mSearchKeywordInput.setText("");
        mSearchKeywordInput.dismissDropDown();
        mCancelSearchButton.setVisibility(View.GONE);

        ((View) mSearchKeywordInput.getParent()).requestFocus();
        // Closes the soft keyboard that was open for the search box.
        UiHelper.hideIMM(mSearchKeywordInput);
    }

    /**
     * Has to run after initViews because it writes to mCurrentCityTextView; when the application
     * has no location manager the label keeps its layout text.
     */
    private void initLocation() {
        mLocationManager = ((ECouponApplication) this.getApplication()).getLocationManager();
        if (mLocationManager != null) {
            LocationInfo locInfo = mLocationManager.getLbsLocation();
            if (locInfo == null || TextUtils.isEmpty(locInfo.getCityName())) {
                mCurrentCityTextView.setText(R.string.hint_cant_get_current_city);
            } else {
                mCurrentCityTextView.setText(locInfo.getCityName());
            }
        }
    }

    /**
     * Reads the database off the main thread. The hot cities and the "#" entry are set before the
     * full-list cursor is posted, and updateData counts them on the main thread. The
     * cursor is handed to the main thread through mHandler, and from then on the activity owns it
     * and closes it in onDestroy.
     */
    private void initData() {
        Thread loadCityThread = new Thread() {
            @Override
            public void run() {
                // The database is opened on this worker thread and kept in mDatabase for the
                // search filter and for onDestroy.
                mDatabase = DatabaseHelper.getInstance(ChangeCityActivity.this).getReadableDatabase();
                Cursor c = null;
                if (mDatabase != null && mDatabase.isOpen()) {
                    mAlphabetMap = new HashMap<String, Integer>();

                    mHotCityList = getHotCity(mDatabase);
                    if (mHotCityList != null && !mHotCityList.isEmpty()) {
                        // "#" points at row 0 because hot cities occupy the top rows of the list.
                        mAlphabetMap.put("#", 0);
                        mAlphabetCategory.put("#", getString(R.string.hot_city_hint));
                    }

                    c = mDatabase.rawQuery(SQL, null);
                }
                // A message is posted even when the database could not be opened; its obj is then
                // null, updateData returns early and the list stays empty.
                Message msg = Message.obtain();
                msg.what = UPDATE_DATA_MSG;
                msg.obj = c;
                mHandler.sendMessage(msg);
            }
        };
        loadCityThread.start();
    }

    /**
     * Runs on the main thread via mHandler. It stores the cursor, counts hot cities, then walks
     * every row once to record where each first letter begins.
     */
    private void updateData(Object data) {
        if (data == null || !(data instanceof Cursor)) {
            return;
        }
        Cursor c = (Cursor) data;
        if (c == null || c.isClosed()) {
            return;
        }
        mCursor = c;
        // Set here rather than on the worker thread so the adapter's count changes together with
        // mCursor, right before notifyDataSetChanged.
        mCountHotCitys = mHotCityList == null ? 0 : mHotCityList.size();
        mCursor.moveToFirst();
        String alphabet;
        String lastAlphabet = "";
        int i = 0;
        do {
            String name = mCursor.getString(2);
            // Section key is the first character of the short spelling, upper-cased with the
            // English locale so keys do not depend on the device language. With 3 hot cities and
            // rows aomen, anshan, beijing, A maps to 3 and B to 5.
            alphabet = name.substring(0, 1);
            if (!alphabet.equals(lastAlphabet)) {
                mAlphabetMap.put(alphabet.toUpperCase(Locale.ENGLISH), mCountHotCitys + i);
                mAlphabetCategory.put(alphabet.toUpperCase(Locale.ENGLISH), getString(R.string.all_city_hint));
                lastAlphabet = alphabet;
            }
            i++;
        } while (mCursor.moveToNext());

        alphabetBar.setAlphaIndexer(mAlphabetMap);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Returns null when there are no hot cities or the query throws; the cursor is closed in
     * finally either way, and callers treat null as zero hot cities.
     */
    private ArrayList<CityInfo> getHotCity(SQLiteDatabase db) {
        Cursor cs = null;
        ArrayList<CityInfo> cityList = null;
        try {
            // 查询热门城市列表
            cs = db.rawQuery(SQL_HOT_CITY, null);
            if (cs != null && !cs.isClosed() && cs.getCount() > 0) {
                cityList = new ArrayList<CityInfo>();
                cs.moveToFirst();
                while (!cs.isAfterLast()) {
                    cityList.add(new CityInfo(cs));
                    cs.moveToNext();
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cs != null && !cs.isClosed()) {
                cs.close();
            }
        }
        return cityList;
    }

    /**
     * Rows 0 to mCountHotCitys-1 come from mHotCityList, and later rows from the cursor at
     * position minus mCountHotCitys; with 3 hot cities, row 5 reads cursor row 2. getItem returns
     * the position itself, so clicks read ViewHolder.data instead.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            int count = mCountHotCitys;
            if (mCursor != null && !mCursor.isClosed()) {
                count += mCursor.getCount();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(ChangeCityActivity.this, R.layout.item_change_city_option, null);
                holder = new ViewHolder();
                holder.cateItem = (TextView) convertView.findViewById(R.id.cate_title);
                holder.cityItem = (TextView) convertView.findViewById(R.id.city_option);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Headers show only on the first row of each section; because rows are recycled,
            // visibility is set in both branches.
            if (position < mCountHotCitys) {
                CityInfo info = mHotCityList.get(position);
                if (position == 0) {
                    holder.cateItem.setVisibility(View.VISIBLE);
                } else {
                    holder.cateItem.setVisibility(View.GONE);
                }
                holder.cateItem.setText(getString(R.string.hot_city_hint));
                holder.data = info;
                holder.cityItem.setText(info.cityName);
            } else if (mCursor != null && !mCursor.isClosed()) {
                if (position == mCountHotCitys) {
                    holder.cateItem.setVisibility(View.VISIBLE);
                } else {
                    holder.cateItem.setVisibility(View.GONE);
                }
                holder.cateItem.setText(getString(R.string.all_city_hint));

                try {
                    // The shared cursor is moved for each row, so CityInfo copies the values at
                    // once and holder.data stays valid after later moves.
                    mCursor.moveToPosition(position - mCountHotCitys);
                    holder.data = new CityInfo(mCursor);
                    holder.cityItem.setText(holder.data.cityName);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }
            return convertView;
        }
    };

    /**
     * Shared by both adapters; data holds the city that citySelectListener reads from the clicked
     * view's tag.
     */
    static class ViewHolder {
        TextView cateItem;
        TextView cityItem;
        CityInfo data;
    }

    /**
     * Reads columns in the select order used by all three queries: id, Chinese name, short
     * spelling, then the two scaled coordinates.
     */
    static class CityInfo {
        String cityId;
        String cityName;
        String spellShortName;
        int posx;
        int posy;

        /**
         * AutoCompleteTextView turns a picked item into input text through toString, so the
         * trimmed name is what appears in the box.
         */
        @Override
        public String toString() {
            return cityName;
        }

        CityInfo() {

        }

        CityInfo(Cursor c) throws SQLiteException {
            cityId = c.getString(0);
            cityName = c.getString(1);
            if (!TextUtils.isEmpty(cityName)) {
                // A trailing "市" is removed only when it is the last character, so "杭州市" becomes
                // "杭州" and names with "市" elsewhere stay as they are.
                int index = cityName.lastIndexOf("市");
                if (index == (cityName.length() - 1)) {
                    cityName = cityName.substring(0, index);
                }
            }
            spellShortName = c.getString(2);
            posx = c.getInt(3);
            posy = c.getInt(4);
        }

    }

    /**
     * Serves both the city list and the search drop-down. Picking the located city clears any
     * manual location, while any other city becomes the manual location with its coordinates
     * scaled by POS_CONSTANT.
     */
    private AdapterView.OnItemClickListener citySelectListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ViewHolder holder = (ViewHolder) view.getTag();
            CityInfo info = holder.data;
            LocationInfo locationInfo = mLocationManager.getLbsLocation();
            if (info.cityId != null && locationInfo != null && info.cityId.equals(locationInfo.getCityId())) {
                if (mLocationManager.useManualLocation()) {
                    mLocationManager.clearManualLocation();
                    setResult(RESULT_CODE_CITY_CHANGED);
                } else {
                    setResult(RESULT_CODE_CITY_NOT_CHANGED);
                }
            } else {
                mLocationManager.updateByChangeCity(info.cityId, info.cityName, info.posx / POS_CONSTANT, info.posy
                        / POS_CONSTANT);
                setResult(RESULT_CODE_CITY_CHANGED);
            }
            finish();
            setFinishAnimation();
        }
    };

    /**
     * Holds search matches set by publishResults. A null or empty list still shows one disabled
     * row with the no-match text.
     */
    class SearchHintAdapter extends BaseAdapter implements Filterable {
        ArrayList<CityInfo> mSearchList;

        public void setData(ArrayList<CityInfo> data) {
            mSearchList = data;
        }

        @Override
        public int getCount() {
            // One row even with no matches, so the drop-down can show the hint row.
            int count = 1;
            if (mSearchList != null && !mSearchList.isEmpty()) {
                count = mSearchList.size();
            }
            return count;
        }

        @Override
        public CityInfo getItem(int position) {
            // Null marks the hint row; getView and isEnabled both rely on this.
            return mSearchList != null && !mSearchList.isEmpty() && position < getCount() ? mSearchList.get(position)
                    : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = View.inflate(ChangeCityActivity.this, R.layout.item_change_city_option, null);
                holder = new ViewHolder();
                holder.cateItem = (TextView) convertView.findViewById(R.id.cate_title);
                holder.cityItem = (TextView) convertView.findViewById(R.id.city_option);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.cateItem.setVisibility(View.GONE);
            if (getItem(position) == null) {
                holder.cityItem.setText("没有符合条件的城市");
            } else {
                holder.data = getItem(position);
                holder.cityItem.setText(holder.data.cityName);
            }
            return convertView;
        }

        /**
         * Disabling the hint row keeps it from being clicked, so citySelectListener is not given a
         * row that has no city.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItem(position) != null;
        }

        @Override
        public Filter getFilter() {
            return mSearchHintFilter;
        }
    }

    /**
     * Filter runs performFiltering on its own worker thread and publishResults on the main thread,
     * so the query uses mDatabase opened by the loader thread.
     */
    private Filter mSearchHintFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            Cursor cs = mDatabase.rawQuery(SQL_SELECT_CITY_BY_KEYWORD, new String[] { constraint.toString(),
                    constraint.toString(), constraint.toString() });
            // No match still gives one row, the "no such city" hint.
            FilterResults result = new FilterResults();
            // Left at 1 with null values when nothing matches, which publishResults passes on as a
            // null list.
            result.count = 1;
            if (cs != null && cs.getCount() > 0) {
                ArrayList<CityInfo> cityList = new ArrayList<CityInfo>();
                cityList.ensureCapacity(cs.getCount());
                CityInfo cityInfo = null;
                for (int i = 0; i < cs.getCount(); i++) {
                    cs.moveToPosition(i);
                    cityInfo = new CityInfo(cs);
                    cityList.add(cityInfo);
                }
                cs.close();
                result.count = cityList.size();
                result.values = cityList;
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The values are null when nothing matched, and the adapter then shows its hint row.
            if (results != null) {
                SearchHintAdapter adapter = (SearchHintAdapter) mSearchKeywordInput.getAdapter();
                adapter.mSearchList = (ArrayList<CityInfo>) results.values;
                adapter.notifyDataSetInvalidated();
            }
        }

    };

    /**
     * Giving focus to the search box has the same effect as tapping it: the cancel button appears.
     */
    private View.OnFocusChangeListener mInputFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (v == mSearchKeywordInput && hasFocus) {
                onInputClick(v);
            }
        }
    };

    @Override
    protected String getPageName() {
        return "切换城市";
    }

    /**
     * Closes the list cursor before the database that produced it, then lets the base class finish
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (mCursor != null && !mCursor.isClosed()) {
            try {
                mCursor.close();
            } catch (SQLiteException e) {
            }
        }
        if (mDatabase != null && mDatabase.isOpen()) {
            mDatabase.close();
        }
        super.onDestroy();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Sets the sticky header from the first visible row: rows below mCountHotCitys are hot cities,
     * so with 3 hot cities, row 2 shows the hot-city title and row 3 the all-cities title.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (firstVisibleItem < mCountHotCitys) {
            currentShowCategory.setText(R.string.hot_city_hint);
        } else {
            currentShowCategory.setText(R.string.all_city_hint);
        }
    }

    /**
     * Created with the activity on the main thread, so the loader's message and updateData run on
     * the UI thread.
     */
    private class ChangeCityHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UPDATE_DATA_MSG:
                updateData(msg.obj);
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }
    }

    private ChangeCityHandler mHandler = new ChangeCityHandler();
}
