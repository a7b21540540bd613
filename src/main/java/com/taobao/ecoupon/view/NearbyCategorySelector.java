/*
 * Shows a two-pane popup, with a radio group of categories on the left and a list of subcategories
 * on the right, and reports the user's choice to an OnSelectedListener as an index, a title, an id
 * and two flags. Categories come from maps or from a JSON array. Each category either carries its
 * own id in a ButtonInfoTag or owns an ordered name-to-id map in mSubCategoryMap, and the list
 * adapter is refilled from that map whenever a radio button becomes checked. The checked-change
 * listener is the hub: the setSelected overloads check a button, let that listener update
 * mCurrentCategory and the list, then report a subcategory by position or by name. After each
 * rebuild, setNewHeight resizes the window to fit the longer pane.
 */
package com.taobao.ecoupon.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.utils.NearbyCategoryManager;
import com.taobao.ecoupon.utils.NearbyCategoryManager.CategoryIndex;
import com.taobao.ecoupon.utils.NearbyCategoryManager.OnSelectedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class NearbyCategorySelector extends PopupWindow {

	/**
	 * Height cap, two thirds of the screen height; setNewHeight keeps the rows it sizes for within
	 * this value.
	 */
	private int mMaxHeight;
	/**
	 * Width the window is currently given: mDisplayWidth when the subcategory pane shows, two
	 * fifths of it otherwise.
	 */
	private int mWidth;
	/**
	 * Five sixths of the screen width, computed once in the constructor; for example, 1080 px
	 * gives 900.
	 */
	private int mDisplayWidth;
	private Context mContext;
	private RadioGroup mCategoryView;
	private ListView mSubCategoryView;
	private View mNoneImage;
	private ArrayAdapter<String> mSubCategoryAdapter;
	/**
	 * Backing list of mSubCategoryAdapter. ArrayAdapter clears and adds on this same list, so its
	 * size is the subcategory count used by getShowItemCount, and its order gives the positions
	 * read by subCategorySelected(int).
	 */
	private List<String> mSubCategorys = new ArrayList<String>();
	/**
	 * Maps a category name to an insertion-ordered map of subcategory name to id. Categories that
	 * carry their own id have no entry, so a null lookup means the category has no subcategories.
	 */
	private Map<String, Map<String, String>> mSubCategoryMap = new HashMap<String, Map<String, String>>();
	/**
	 * Text of the radio button checked last; it is the key for every mSubCategoryMap lookup in the
	 * subcategory handlers.
	 */
	private String mCurrentCategory;
	private CategoryIndex mCategoryIndex;
	private OnSelectedListener mOnSelectedListener;
	/**
	 * Id compared against a new selection to compute needRefresh; null means no previous id, which
	 * counts as a change.
	 */
	private String mPrevId;
	/**
	 * When set, the subcategory pane and the expand icon show even for categories without
	 * subcategories.
	 */
	private boolean mAlwaysShowPandable = false;

	/**
	 * Tag on a radio button. id is what gets reported when the category has no subcategories.
	 * needRefresh, when false, suppresses the refresh flag for the next check only.
	 */
	private static class ButtonInfoTag {
		boolean needRefresh;
		String id;
	}

	private OnCheckedChangeListener mOnCategorySelected = new OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton button, boolean isChecked) {
			// Unchecking only restores the normal background; all other work happens on the newly
			// checked button.
			if (!isChecked) {
				setBackground(button, R.drawable.nearby_popup_category_bg);
			} else {
				setBackground(button, R.drawable.nearby_popup_category_selected);
				String category = (String) button.getText();
				mCurrentCategory = category;

				// setSubCategory refills the list and returns true when this category has no
				// subcategories. Such a category is itself the selection, so it is reported now
				// and the popup closes.
				if (setSubCategory(category)) {
					ButtonInfoTag tag = (ButtonInfoTag) button.getTag();
					String id = tag == null ? null : tag.id;
					id = id == null ? "" : id;
					if (mOnSelectedListener != null) {
						// Refresh is wanted when no previous id is known or the id differs. A tag
						// whose needRefresh was cleared by setSelected wins once and is then set
						// back to true, so later taps refresh normally.
						boolean needRefresh = mPrevId == null ? true : !mPrevId.equals(id);
						if (tag != null) {
							if (!tag.needRefresh) {
								needRefresh = false;
								tag.needRefresh = true;
							}
						}
						String title = button.getText().toString();
						// The final flag is false only for the '全部' title. Refresh is also forced
						// off when NearbyCategoryManager.getNeedRefresh() returns false.
						mOnSelectedListener.onSelected(mCategoryIndex, title, id, NearbyCategoryManager.getNeedRefresh() ? needRefresh : false,
								!"全部".equals(title));
					}
					dismiss();
				}
				Map<String, String> subCategory = mSubCategoryMap.get(button.getText());
				// With no subcategories and no always-show flag, the right pane is hidden and the
				// window narrows to two fifths of mDisplayWidth (900 gives 360); otherwise it
				// spans the full 900.
				if (!needShowPandable(subCategory)) {
					mWidth = mDisplayWidth * 2 / 5;
					((View) mSubCategoryView.getParent()).setVisibility(View.GONE);
				} else {
					mWidth = mDisplayWidth;
					((View) mSubCategoryView.getParent()).setVisibility(View.VISIBLE);
				}
				// A popup that is already showing must be resized through update; setWidth only
				// takes effect on the next show.
				if (isShowing()) {
					update(mWidth, getHeight());
				} else {
					setWidth(mWidth);
				}
				// Runs after setSubCategory so that the item count includes the new subcategories.
				setNewHeight();
				mSubCategoryView.requestFocus();
			}
		}
	};

	private OnClickListener mOnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Button btn = (Button) v;
			Map<String, String> subCategory = mSubCategoryMap.get(btn.getText().toString());
			// Tapping a radio button that is already checked does not fire the checked-change
			// listener. This click handler is therefore what closes the popup when a category
			// without subcategories is tapped again.
			if (subCategory == null) {
				dismiss();
			}
			mSubCategoryView.requestFocus();
		}
	};

	public NearbyCategorySelector(Context context, final CategoryIndex curIndx) {
		super(context.getApplicationContext());
		mContext = context.getApplicationContext();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();
		// For a 1080 x 1920 screen this gives a width of 900 and a height cap of 1280. The height
		// starts at the full screen and is reduced by setNewHeight once categories exist.
		displayWidth = displayWidth * 5 / 6;
		mMaxHeight = displayHeight * 2 / 3;
		mWidth = displayWidth;
		mDisplayWidth = displayWidth;

		setHeight(displayHeight);
		// Without a CategoryIndex the window starts at two thirds of the width, and setWidthRatio
		// gives the category pane a weight of 1.2 instead of 1.5 against the subcategory pane's
		// 1.0.
		if (curIndx != null) {
			setWidth(mDisplayWidth);
		} else {
			setWidth(mDisplayWidth * 2 / 3);
		}

		View popUpView = LayoutInflater.from(context).inflate(R.layout.popup_nearby_catagory_nav, null);
		setContentView(popUpView);
		Context contextApp = context.getApplicationContext();
		mCategoryView = (RadioGroup) popUpView.findViewById(R.id.nearby_popup_catagory);
		mSubCategoryView = (ListView) popUpView.findViewById(R.id.nearby_popup_subcatagory);
		// Tapping a list row reports that subcategory by its position and closes the popup.
		mSubCategoryAdapter = initListView(contextApp, mSubCategoryView, mSubCategorys, new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				subCategorySelected(pos);
				dismiss();
			}
		});
		mNoneImage = popUpView.findViewById(R.id.nearby_popup_none_image);
		mSubCategoryView.requestFocus();
		mCategoryIndex = curIndx;
		setWidthRatio(curIndx == null ? true : false);
		setFocusable(false);
		setTouchable(true);
		setOutsideTouchable(true);
		// PopupWindow relies on a background drawable to dismiss on outside touches, so an empty
		// one is set.
		setBackgroundDrawable(new BitmapDrawable());
	}

	/**
	 * Decides both the expand icon on a category button and whether the subcategory pane shows:
	 * true for a non-empty map or when mAlwaysShowPandable is set.
	 */
	private boolean needShowPandable(Map map) {
		return mAlwaysShowPandable || (map != null && map.size() != 0);
	}

	/**
	 * Rebuilds this popup's content from another popup. Buttons come first, with their ids and
	 * expand icons, then copies of the subcategory maps and the selection state, then the height.
	 * A null source changes nothing.
	 */
	public void copySelector(NearbyCategorySelector popUpWindow, CategoryIndex curIndx) {
		if (popUpWindow != null) {
			mSubCategoryMap.clear();
			mSubCategoryView.setVisibility(View.VISIBLE);
			mCategoryView.removeAllViews();

			copyRadioViews(popUpWindow);
			copyLogicalData(popUpWindow, curIndx);
			setNewHeight();
		}
	}

	public void setIndex(CategoryIndex curIndx) {
		mCategoryIndex = curIndx;
	}

	/**
	 * Returns the index of the checked category button, or 0 when none is checked.
	 */
	public int getSelectedCat() {
		if (mCategoryView != null) {
			for (int i = 0; i < mCategoryView.getChildCount(); ++i) {
				RadioButton radBut = (RadioButton) mCategoryView.getChildAt(i);
				if (radBut.isChecked()) {
					return i;
				}
			}
		}
		return 0;
	}

	private void setWidthRatio(boolean isMap) {
		if (isMap) {
			setWidthRatio(1.2f, 1.0f);
		} else {
			setWidthRatio(1.5f, 1.0f);
		}
	}

	private void setWidthRatio(float categoryWeight, float subCategoryWeight) {
		setViewLayoutWeight((View) mCategoryView.getParent(), categoryWeight);
		setViewLayoutWeight((View) mSubCategoryView.getParent(), subCategoryWeight);
	}

	/**
	 * The pane's layout params are cast to LinearLayout.LayoutParams, so the pane must sit in a
	 * LinearLayout.
	 */
	private void setViewLayoutWeight(View view, float weight) {
		if (view != null) {
			LinearLayout.LayoutParams layoutParames = (LinearLayout.LayoutParams) view.getLayoutParams();
			layoutParames.weight = weight;
			view.setLayoutParams(layoutParames);
		}
	}

	private void copyLogicalData(NearbyCategorySelector popUpWindow, CategoryIndex curIndx) {
		Set<Map.Entry<String, Map<String, String>>> set = popUpWindow.mSubCategoryMap.entrySet();
		for (Map.Entry<String, Map<String, String>> s : set) {
			Map<String, String> value = s.getValue();
			if (value == null) {
				mSubCategoryMap.put(s.getKey(), null);
			} else {
				// Each inner map goes into a new LinkedHashMap, so the copy keeps the source's
				// order and later changes to one popup's map do not show in the other.
				Map<String, String> tempMap = new LinkedHashMap<String, String>(value);
				mSubCategoryMap.put(s.getKey(), tempMap);
			}
		}
		mCurrentCategory = popUpWindow.mCurrentCategory;
		mPrevId = popUpWindow.mPrevId;
		mCategoryIndex = curIndx;
		mAlwaysShowPandable = popUpWindow.mAlwaysShowPandable;
	}

	private void copyRadioViews(NearbyCategorySelector popUpWindow) {
		int radioLeng = popUpWindow.mCategoryView.getChildCount();
		for (int i = 0; i < radioLeng; ++i) {
			RadioButton radioBut = (RadioButton) popUpWindow.mCategoryView.getChildAt(i);
			// Buttons are added without touching mSubCategoryMap, which copyLogicalData fills
			// next. A source button without a tag gets id "" here, so its copy carries a tag.
			addCategoryButton(radioBut.getText().toString(), getButtonInfoTagId((ButtonInfoTag) radioBut.getTag()),
					needShowPandable(popUpWindow.mSubCategoryMap.get(radioBut.getText())));
		}
	}
	@Override
	public void showAsDropDown(View anchor, int xoff, int yoff) {
		super.showAsDropDown(anchor, xoff, yoff);
	}

	@SuppressWarnings("unused")
	private void setCurrentChecked(String id) {
		if (mCurrentCategory != null) {
			int leng = mCategoryView.getChildCount();
			for (int i = 0; i < leng; ++i) {
				RadioButton button = (RadioButton) mCategoryView.getChildAt(i);
				if (mCurrentCategory.equals(button.getText().toString())) {
					button.setChecked(true);
					break;
				}
			}
		}
	}

	public void setOnSelectedListener(OnSelectedListener listener) {
		mOnSelectedListener = listener;
	}

	/**
	 * Checking the button fires mOnCategorySelected, which sets mCurrentCategory and refills the
	 * list before the branch below reads them. A button that is already checked fires nothing, so
	 * the previous mCurrentCategory is used. An out-of-range cat gives a null child and changes
	 * nothing.
	 */
	public void setSelected(int cat, int subCat) {
		RadioButton button = (RadioButton) mCategoryView.getChildAt(cat);
		if (button != null) {
			button.setChecked(true);
			setBackground(button, R.drawable.nearby_popup_category_selected);
			if (mSubCategoryMap.get(mCurrentCategory) != null) {
				subCategorySelected(subCat);
			} else if (mOnSelectedListener != null) {
				String id = getButtonInfoTagId((ButtonInfoTag) button.getTag());
				id = id == null ? "" : id;
				boolean needRefresh = mPrevId == null ? true : !mPrevId.equals(id);
				mOnSelectedListener.onSelected(mCategoryIndex, button.getText().toString(), id, needRefresh, false);
			}
		}
	}

	/**
	 * needRefresh is stored in the tag before checking so the checked-change listener sees it; a
	 * false value suppresses that listener's refresh once. A button without a tag first gets one
	 * with id "".
	 */
	public void setSelected(int cat, int subCat, boolean needRefresh) {
		RadioButton button = (RadioButton) mCategoryView.getChildAt(cat);
		if (button != null) {
			ButtonInfoTag tag = (ButtonInfoTag) button.getTag();
			if(tag == null) {
				tag = new ButtonInfoTag();
				tag.id = "";
			}
			tag.needRefresh = needRefresh;
			button.setTag(tag);
			button.setChecked(true);
			setBackground(button, R.drawable.nearby_popup_category_selected);
			if (mSubCategoryMap.get(mCurrentCategory) != null) {
				subCategorySelected(subCat, needRefresh);
			} else if (mOnSelectedListener != null) {
				String id = tag.id;
				id = id == null ? "" : id;
				mOnSelectedListener.onSelected(mCategoryIndex, button.getText().toString(), id, needRefresh, false);
			}
		}
	}

	/**
	 * Matches buttons by tag id. A button without a tag counts as id "", so an empty catId finds
	 * the first such button, and a null catId matches nothing.
	 */
	private synchronized RadioButton getCatButton(String catId) {
		for (int i = 0; i < mCategoryView.getChildCount(); ++i) {
			RadioButton button = (RadioButton) mCategoryView.getChildAt(i);
			if (button != null && catId != null) {
				if (catId.equals(getButtonInfoTagId((ButtonInfoTag) button.getTag()))) {
					return button;
				}
			}
		}
		return null;
	}

	private String getButtonInfoTagId(ButtonInfoTag catTag) {
		return catTag == null ? "" : catTag.id;
	}

	public void setSelected(String catId, int subCat, boolean needRefresh) {
		RadioButton button = getCatButton(catId);
		if (button != null) {
			// As above, the checked-change listener reads and consumes the tag's needRefresh.
			if (button.getTag() != null && !button.isChecked()) {
				((ButtonInfoTag) button.getTag()).needRefresh = needRefresh;
			}
			button.setChecked(true);
			setBackground(button, R.drawable.nearby_popup_category_selected);
			if (mSubCategoryMap.get(mCurrentCategory) != null) {
				subCategorySelected(subCat, needRefresh);
			} else if (mOnSelectedListener != null) {
				String id = getButtonInfoTagId((ButtonInfoTag) button.getTag());
				id = id == null ? "" : id;
				mOnSelectedListener.onSelected(mCategoryIndex, button.getText().toString(), id, needRefresh, false);
			}
		}
	}

	public void setSelected(int cat, String subCat) {
		RadioButton button = (RadioButton) mCategoryView.getChildAt(cat);
		if (button != null) {
			button.setChecked(true);
			setBackground(button, R.drawable.nearby_popup_category_selected);
			subCategorySelected(subCat);
		}
	}

	/**
	 * Selects a subcategory by name rather than by position. An unknown name makes
	 * subCategorySelected fall back to the first category's first entry.
	 */
	public void setSelected(int cat, String subCat, boolean needRefresh) {
		RadioButton button = (RadioButton) mCategoryView.getChildAt(cat);
		if (button != null) {
			button.setChecked(true);
			setBackground(button, R.drawable.nearby_popup_category_selected);
			subCategorySelected(subCat, needRefresh);
		}
	}

	/**
	 * Selects the category or subcategory whose id is catId, as a tap on it does. An unknown id
	 * selects nothing.
	 */
	public void setSelectedById(String catId, boolean needRefresh) {
		// The candidate ids for a button are its own tag id, or all its subcategory ids in map
		// order. The list adapter is filled in the same key order, so the index found is the list
		// position; for example, ids [a, b, c] and catId b select position 1.
		for (int i = 0; i < mCategoryView.getChildCount(); ++i) {
			RadioButton button = (RadioButton) mCategoryView.getChildAt(i);
			Map<String, String> subCategory = mSubCategoryMap.get(button.getText().toString());
			List<String> ids = new ArrayList<String>();
			if (subCategory == null) {
				ids.add(getButtonInfoTagId((ButtonInfoTag) button.getTag()));
			} else {
				ids.addAll(subCategory.values());
			}
			if (ids.contains(catId)) {
				setSelected(i, ids.indexOf(catId), needRefresh);
				return;
			}
		}
	}

	/**
	 * Builds flat categories only. The subcategory pane is hidden, each entry becomes a button
	 * carrying its id, and the first button is then selected and reported.
	 */
	public synchronized void setSingleCategorys(Map<String, String> directorys) {
		mCategoryView.removeAllViews();

		((View) mSubCategoryView.getParent()).setVisibility(View.GONE);
		mSubCategoryMap.clear();
		Iterator<Entry<String, String>> entrys = directorys.entrySet().iterator();
		while (entrys.hasNext()) {
			Entry<String, String> entry = entrys.next();
			addCategory(entry.getKey(), entry.getValue());
		}
		setSelected(0, 0);
		setNewHeight();
	}

	/**
	 * Each source key becomes one button with its own subcategory map, and the first category and
	 * its first subcategory are then selected.
	 */
	public synchronized void setMultiCategorys(Map<String, Map<String, String>> directorys) {
		mSubCategoryMap.clear();
		((View) mSubCategoryView.getParent()).setVisibility(View.VISIBLE);
		mCategoryView.removeAllViews();
		Iterator<Entry<String, Map<String, String>>> entrys = directorys.entrySet().iterator();
		while (entrys.hasNext()) {
			Entry<String, Map<String, String>> entry = entrys.next();
			addCategory(entry.getKey(), entry.getValue());
		}
		setSelected(0, 0);
		setNewHeight();
	}

	/**
	 * The defaults are id key "id", no default category, and a '全部' entry at the head of each
	 * subcategory list. A null array keeps the current content.
	 */
	public synchronized void setCategorysFromJson(JSONArray directorys, String defDirName) {
		setCategorysFromJson(directorys, "id", defDirName);
	}
	public synchronized void setCategorysFromJson(JSONArray directorys, String idName,
			String defDirName) {
		setCategorysFromJson(directorys, idName, false, defDirName);
	}

	public synchronized void setCategorysFromJson(JSONArray directorys, String idName,
			boolean inclDefault, String defDirName) {
		setCategorysFromJson(directorys, idName, inclDefault, true, defDirName);
	}

	public synchronized void setCategorysFromJson(JSONArray directorys, String idName,
			boolean inclDefault, boolean addSubDefault, String defDirName) {
		if (directorys != null ) {
			mSubCategoryMap.clear();
			mSubCategoryView.setVisibility(View.VISIBLE);
			mCategoryView.removeAllViews();
			addCategorysFromJson(directorys, idName, inclDefault, addSubDefault, defDirName);
		}
	}

	public synchronized void setAlwaysShowPandable() {
		mAlwaysShowPandable = true;
	}

	/**
	 * Appends to the current content without clearing it; a null array or a null id key changes
	 * nothing.
	 */
	public synchronized void addCategorysFromJson(JSONArray directorys, String idName,
			boolean addDefDir, boolean addDefSubDir, String defDirName) {
		if (directorys != null && idName != null) {
			addDirectorys(directorys, idName, addDefDir, addDefSubDir, defDirName);
			setNewHeight();
		}
	}

	private void addDirectorys(JSONArray directorys, String idName, boolean addDefDir,
			boolean addDefSubDir, String defDirName) {
		int leng = directorys.length();
		// The default category comes first and carries id "".
		if (addDefDir) {
			addCategory(defDirName, "");
		}
		for (int i = 0; i < leng; ++i) {
			JSONObject jo = directorys.optJSONObject(i);
			addDirectory(jo, idName, addDefSubDir);
		}
	}

	private void addDirectory(JSONObject jo, String idName, boolean addDefSubDir) {
		if (jo != null) {
			String name = jo.optString("name");
			String id = jo.optString(idName);
			JSONArray subList = jo.optJSONArray("subList");
			// optString returns "" for missing keys, so an entry without a name or id still yields
			// a button. An absent or empty subList makes a plain category.
			if (subList == null || subList.length() == 0) {
				addCategory(name, id);
			} else {
				int size = subList.length();
				Map<String, String> subDir = new LinkedHashMap<String, String>();
				// The '全部' entry maps to the parent's own id. Being put first, it takes list
				// position 0, which the position-based subCategorySelected overloads report under
				// the category name.
				if (addDefSubDir) {
					subDir.put("全部", id);
				}
				for (int i = 0; i < size; ++i) {
					JSONObject subJo = subList.optJSONObject(i);
					if (subJo != null) {
						String subName = subJo.optString("name");
						String subId = subJo.optString(idName);
						// A repeated subcategory name overwrites its id but keeps its first
						// position.
						subDir.put(subName, subId);
					}
				}
				addCategory(name, subDir);
			}
		}
	}

	/**
	 * Looks up the id of the subcategory named subCat in the current category. It falls back to
	 * setSelected(0, 0, needRefresh) for an unknown name when a listener is set, or when the
	 * current category has no subcategories.
	 */
	private void subCategorySelected(String subCat, boolean needRefresh) {
		String value = subCat;
		if (mCurrentCategory != null) {
			Map<String, String> subCatMap = mSubCategoryMap.get(mCurrentCategory);
			if (mOnSelectedListener != null && subCatMap != null) {
				String categoryId = subCatMap.get(value);
				if (categoryId == null) {
					setSelected(0, 0, needRefresh);
					return;
				}
				mOnSelectedListener.onSelected(mCategoryIndex, value, categoryId, needRefresh, !"全部".equals(value));
			}
			if (subCatMap == null) {
				setSelected(0, 0, needRefresh);
			}
		}
	}

	/**
	 * Works like the overload above, but needRefresh is computed from mPrevId.
	 */
	private void subCategorySelected(String subCat) {
		String value = subCat;
		if (mCurrentCategory != null) {
			Map<String, String> subCatMap = mSubCategoryMap.get(mCurrentCategory);
			if (mOnSelectedListener != null && subCatMap != null) {
				String categoryId = subCatMap.get(value);
				if (categoryId == null) {
					setSelected(0, 0);
					return;
				}
				boolean needRefresh = mPrevId == null ? true : !mPrevId.equals(categoryId);
				mOnSelectedListener.onSelected(mCategoryIndex, value, categoryId, needRefresh, !"全部".equals(value));
			}
			if (subCatMap == null) {
				setSelected(0, 0);
			}
		}
	}

	/**
	 * The position indexes mSubCategorys, which follows the map's key order. Row 0 named '全部' is
	 * reported with the category's name as its title.
	 */
	private void subCategorySelected(int pos) {
		String value = mSubCategorys.get(pos);
		if (mCurrentCategory != null) {
			Map<String, String> subCatMap = mSubCategoryMap.get(mCurrentCategory);
			if (mOnSelectedListener != null) {
				String categoryId = subCatMap.get(value);
				boolean needRefresh = mPrevId == null ? true : !mPrevId.equals(categoryId);
				mOnSelectedListener.onSelected(mCategoryIndex, 
						pos == 0 && "全部".equals(value) ? mCurrentCategory : value, categoryId, needRefresh, !"全部".equals(value));
			}
		}
	}

	/**
	 * Unlike the overload above, position 0 always takes the category name as its title, whatever
	 * the row's text.
	 */
	private void subCategorySelected(int pos, boolean needRefresh) {
		String value = mSubCategorys.get(pos);
		if (mCurrentCategory != null) {
			Map<String, String> subCatMap = mSubCategoryMap.get(mCurrentCategory);
			if (mOnSelectedListener != null) {
				String categoryId = subCatMap.get(value);
				mOnSelectedListener.onSelected(mCategoryIndex, pos == 0 ? mCurrentCategory : value, categoryId, needRefresh, !"全部".equals(value));
			}
		}
	}

	private ArrayAdapter<String> initListView(Context context, ListView listView, List<String> contents,
			OnItemClickListener listener) {
		ArrayAdapter<String> subCategoryAdaptor = new ArrayAdapter<String>(context,
				R.layout.list_item_neraby_category, contents);
		listView.setAdapter(subCategoryAdaptor);
		listView.setOnItemClickListener(listener);
		((MultibleList) listView).setPopupWindow(this);
		return subCategoryAdaptor;
	}

	/**
	 * The height is one category row times the longer pane's item count, capped at the whole rows
	 * that fit in mMaxHeight. For example, 80 px rows and a 1280 cap allow 16 rows, and 5
	 * categories with 8 subcategories give 8 rows, 640 px. With no categories the popup closes.
	 */
	private void setNewHeight() {
		View childView = mCategoryView.getChildAt(0);
		if (childView == null) {
			dismiss();
		} else {
			// measure(0, 0) passes UNSPECIFIED specs, so the row reports its natural height.
			childView.measure(0, 0);
			int height = childView.getMeasuredHeight();
			if (height != 0) {
				int showItem = getShowItemCount();
				int maxItem = mMaxHeight / height;
				showItem = showItem < maxItem ? showItem : maxItem;
				height = height * showItem;
				if (height != getHeight()) {
					if (isShowing()) {
						update(mWidth, height);
					} else {
						setHeight(height);
					}
				}
			}
		}
	}

	private int getShowItemCount() {
		int rltCatCnt = mCategoryView.getChildCount();
		int rltSubCatCnt = mSubCategorys.size();
		return rltCatCnt > rltSubCatCnt ? rltCatCnt : rltSubCatCnt;
	}

	private void addCategory(String category, String id) {
		addCategoryButton(category, id, false);
	}

	/**
	 * A category name that is already present gets its map replaced but no second button.
	 */
	private void addCategory(String category, Map<String, String> subDirectorys) {
		Map<String, String> subDir = new LinkedHashMap<String, String>(subDirectorys);
		if (mSubCategoryMap.put(category, subDir) == null) {
			addCategoryButton(category, null, needShowPandable(subDirectorys));
		}
	}

	/**
	 * A null id leaves the button without a tag; getButtonInfoTagId reads such buttons as id "".
	 */
	private void addCategoryButton(String category, String id, boolean needPandable) {
		RadioButton catButton = (RadioButton) LayoutInflater.from(mContext).inflate(R.layout.nearby_category_item, null);
		catButton.setText(category);
		catButton.setOnCheckedChangeListener(mOnCategorySelected);
		catButton.setOnClickListener(mOnClickListener);
		if (needPandable) {
			catButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.selecor_pandable, 0);
		}
		if (id != null) {
			ButtonInfoTag tag = new ButtonInfoTag();
			tag.id = id;
			tag.needRefresh = true;
			catButton.setTag(tag);
		}
		mCategoryView.addView(catButton, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * setBackgroundResource can replace the view's padding with the drawable's, so the padding is
	 * saved first and restored afterwards.
	 */
	private static void setBackground(View view, int resid) {
		int bottom = view.getPaddingBottom();
		int top = view.getPaddingTop();
		int left = view.getPaddingLeft();
		int right = view.getPaddingRight();
		view.setBackgroundResource(resid);
		view.setPadding(left, top, right, bottom);
	}

	/**
	 * Returns true only when the category has no subcategories, in which case the empty image
	 * shows. Otherwise the list gets the map's names in order and the visible rows are laid out
	 * again.
	 */
	private boolean setSubCategory(String category) {
		Map<String, String> subCategorys = mSubCategoryMap.get(category);
		mSubCategoryAdapter.clear();
		boolean needRefresh = false;

		if (subCategorys == null) {
			mNoneImage.setVisibility(View.VISIBLE);
			needRefresh = true;
		} else {
			mNoneImage.setVisibility(View.INVISIBLE);
			for (String sub : subCategorys.keySet()) {
				mSubCategoryAdapter.add(sub);
			}
			int childInListView = mSubCategoryView.getChildCount();
			for (int i = 0; i < childInListView; ++i) {
				mSubCategoryView.getChildAt(i).requestLayout();
			}
		}
		return needRefresh;
	}
}
