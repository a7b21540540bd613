/*
 * Loads the SKU list of one auction in the background, builds one grid of options for each
 * property group found across the SKUs, and lets the user pick one option per group before buying.
 * SkuInfoListLoader swaps the progress layout for the main or error layout and then fills the
 * views. While each grid is built, setGridView preselects its first option in mCurrentSelection,
 * so the selection has one entry per group before updateCurrentSelection first runs. getCurrentSku
 * matches the selected options against each SKU's property list, and both the header refresh and
 * onBuyPressed depend on that match.
 */
package com.taobao.ecoupon.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taobao.ecoupon.R;
import com.taobao.ecoupon.activity.baseactivities.BaseActivity;
import com.taobao.ecoupon.adapter.SkuGridViewAdapter;
import com.taobao.ecoupon.model.SkuInfo;
import com.taobao.ecoupon.model.SkuPropertyInfo;
import com.taobao.ecoupon.model.UserInfo;
import com.taobao.ecoupon.transaction.QuerySkuInfoListTransaction;
import com.taobao.ecoupon.transaction.QuerySkuInfoListTransaction.QuerySkuInfoListResult;
import com.taobao.ecoupon.transaction.QuerySkuInfoListTransaction.QuerySkuInfoListTransParam;
import com.taobao.ecoupon.uihelper.UiHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * 商品SKU选择页面
 * 
 */
public class SkuSelectActivity extends BaseActivity {

	/*
	 * 此商品不同规格SKU信息列表
	 */
	private List<SkuInfo> mSkuInfoList;

	/*
	 * 购买的商品对应的auctionId
	 */
	private String mAuctionId;

	/*
	 * 所购商品的标题
	 */
	private String mTitle;

	/*
	 * 依据属性分组包含所有的属性选项
	 */
	private Map<PropertyGroup, Set<SkuPropertyInfo>> mPropertyGroupMap = new HashMap<PropertyGroup, Set<SkuPropertyInfo>>();

	/*
	 * 记录当前选中的各属性选项
	 */
	private Map<PropertyGroup, SkuPropertyInfo> mCurrentSelection = new HashMap<PropertyGroup, SkuPropertyInfo>();

	/*
	 * 优惠券种类
	 */
	private int mItemType;

	/**
	 * 依据属性进行的分组
	 * 
	 */
	private static class PropertyGroup {
		/**
		 * Only groupId takes part in hashCode and equals, so two groups with the same id but
		 * different text are one map key. HashMap.put keeps the key it stored first, so the text
		 * shown comes from the first SKU that had that id.
		 */
		long groupId;
		String groupText;

		PropertyGroup(long id, String text) {
			this.groupId = id;
			this.groupText = text;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (groupId ^ (groupId >>> 32));
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PropertyGroup other = (PropertyGroup) obj;
			if (groupId != other.groupId)
				return false;
			return true;
		}
	}

	/**
	 * sku信息加载任务
	 */
	private class SkuInfoListLoader
			extends
			AsyncTask<QuerySkuInfoListTransParam, Void, QuerySkuInfoListResult> {
		@Override
		protected QuerySkuInfoListResult doInBackground(
				QuerySkuInfoListTransParam... args) {
			// Runs on a worker thread; onPostExecute treats a null result as a failed request.
			return QuerySkuInfoListTransaction.querySkuInfoList(args[0]);
		}

		@Override
		protected void onPostExecute(QuerySkuInfoListResult result) {

			// 如果请求失败，显示出错界面
			if (result == null) {
				setContentView(R.layout.error_page);
			} else {
				setContentView(R.layout.activity_sku_select);
				mTitle = result.title;
				initProductTitle(result.title);
				mSkuInfoList = result.skuInfoList;
				// The layout must be set before the title and grids are filled, since they look up
				// views in it. initSkuSelectViews must run before updateCurrentSelection because
				// building the grids is what fills mCurrentSelection.
				initSkuSelectViews(mSkuInfoList);
				updateCurrentSelection();
			}

			super.onPostExecute(result);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The progress layout shows until the loader replaces it with the main or error layout.
		setContentView(R.layout.frag_progress_bar);
		setTitle(getString(R.string.sku_select_title));

		Intent startIntent = getIntent();
		mAuctionId = startIntent.getStringExtra(getString(R.string.sku_selection_extra_auctionid));
		mItemType = startIntent.getIntExtra(getString(R.string.sku_selection_extra_itemtype), 0);
		// Without an auction id or a logged-in user id, no request is sent and the page closes. A
		// missing item type falls back to 0.
		if (mAuctionId == null || UserInfo.getUserId() == null) {
			UiHelper.showToast("发生错误，请重试", true);
			finish();
		} else {
			new SkuInfoListLoader()
					.execute(new QuerySkuInfoListTransParam(mAuctionId));
		}
	}

	@Override
	protected String getPageName() {
		return "Sku选择界面";
	}

	/**
	 * 用户按下购买按钮，进入确认订单Activity
	 * 
	 * @param v
	 *            被按下的购买按钮
	 */
	public void onBuyPressed(View v) {
		SkuInfo currentSku = getCurrentSku();
		if (currentSku != null) {
			// A matching SKU with zero stock is refused; any other quantity is passed on as the
			// order limit, narrowed to int.
			if (currentSku.getQuantity() == 0) {
				UiHelper.showToast("您选择的产品组合已经卖完了，请重新选择", true); 
			} else {
				Intent confirmOrderIntent = new Intent(this,
						ConfirmOrderActivity.class);
				confirmOrderIntent.putExtra(
						getString(R.string.confirm_order_extra_auctionid),
						mAuctionId);
				confirmOrderIntent
						.putExtra(
								getString(R.string.confirm_order_extra_product_title),
								mTitle);
				confirmOrderIntent
						.putExtra(
								getString(R.string.confirm_order_extra_price),
								currentSku.getRawPrice());
				confirmOrderIntent.putExtra(
						getString(R.string.confirm_order_extra_limit),
						(int) (currentSku.getQuantity()));
				confirmOrderIntent.putExtra(
						getString(R.string.confirm_order_extra_itemtype),
						mItemType);
				confirmOrderIntent.putExtra(
						getString(R.string.confirm_order_extra_skuid),
						currentSku.getSkuId());

				// SINGLE_TOP reuses a ConfirmOrderActivity already at the top of the stack instead
				// of stacking a second one.
				confirmOrderIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(confirmOrderIntent);
			}
		} else {
			// A null SKU means no SKU has exactly the selected set of options.
			UiHelper.showToast("您选择的产品组合不可购买，请重新选择", true); 
		}
	}

	/**
	 * 初始化商品标题信息
	 * 
	 * @param titleText
	 *            商品title
	 */
	private void initProductTitle(String titleText) {
		setViewText(R.id.sku_product_title, titleText);
	}

	/**
	 * 初始化sku的显示信息，主要显示商品种类信息部分
	 * 
	 * @param skuInfoList
	 *            此商品不同规格SKU信息列表
	 */
	private void initSkuSelectViews(List<SkuInfo> skuInfoList) {
		// The first pass groups every property option of every SKU under its property id. Options
		// equal under SkuPropertyInfo's own equals are stored once per group.
		for (SkuInfo skuInfo : skuInfoList) {
			for (SkuPropertyInfo propertyInfo : skuInfo.getPropertyInfoList()) {
				PropertyGroup propertyGroup = new PropertyGroup(
						propertyInfo.getPropertyId(),
						propertyInfo.getPropertyText());
				Set<SkuPropertyInfo> skuPropertySet = mPropertyGroupMap
						.get(propertyGroup);
				if (null == skuPropertySet)
					skuPropertySet = new HashSet<SkuPropertyInfo>();

				skuPropertySet.add(propertyInfo);
				mPropertyGroupMap.put(propertyGroup, skuPropertySet);
			}
		}

		int all = mPropertyGroupMap.size();
		int i = 0;
		// Every group but the last in HashMap iteration order gets a divider: with three groups,
		// the first two pass true and the third false. Groups appear in the map's iteration order,
		// not in the order of the SKU data.
		for (Entry<PropertyGroup, Set<SkuPropertyInfo>> groupEntry : mPropertyGroupMap.entrySet()) {
			if (i < all - 1) {
				addPropertyGroup(groupEntry.getKey().groupText, groupEntry.getValue(), true);
			} else {
				addPropertyGroup(groupEntry.getKey().groupText, groupEntry.getValue(), false);
			}
			i++;
		}
	}

	/**
	 * 添加一组属性选项
	 */
	private void addPropertyGroup(String groupText,
			Set<SkuPropertyInfo> propertySet, boolean hasDivider) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		// The view is inflated without a parent, so the block is attached only by the addView on
		// the main block. A view missing from the layout just skips that part.
		View propertyRoot = inflater.inflate(R.layout.sku_property_item, null);
		if (propertyRoot != null) {
			TextView groupTitle = (TextView) propertyRoot
					.findViewById(R.id.sku_property_title);
			if (groupTitle != null) {
				groupTitle.setText(groupText);
			}

			View dividerBar = propertyRoot
					.findViewById(R.id.sku_property_limiter);
			if (null != dividerBar) {
				if (hasDivider) {
					dividerBar.setVisibility(View.VISIBLE);
				} else {
					dividerBar.setVisibility(View.INVISIBLE);
				}
			}

			GridView gridView = (GridView) propertyRoot
					.findViewById(R.id.sku_property);
			if (gridView != null) {
				setGridView(gridView, propertySet);
			}

			LinearLayout mainBlock = (LinearLayout) findViewById(R.id.sku_select_main_block);
			if (null != mainBlock) {
				mainBlock.addView(propertyRoot);
			}
		}
	}

	/**
	 * 比较用户已选属性的组合是否和sku中的属性一致
	 * 
	 * @param selection
	 *            用户所选属性组合的集合
	 * @param skuProperties 
	 * 			  sku信息中所有的属性
	 * @return 选择的属性集合在sku信息中存在返回true
	 */
	private boolean comparePropertyContainerWithSet(
			HashSet<SkuPropertyInfo> selection,
			Collection<SkuPropertyInfo> skuProperties) {
		// Equal sizes plus every SKU property being in the selection means both hold the same
		// options. With selection {Red, L}, the list [L, Red] matches while [Red] fails the size
		// check.
		if (selection.size() != skuProperties.size())
			return false;

		for (SkuPropertyInfo skuProperty : skuProperties) {
			if (!selection.contains(skuProperty))
				return false;
		}

		return true;
	}

	/**
	 * 获取用户当前所选属性组合对应的Sku信息
	 * 
	 * @return 用户当前所选属性组合对应的Sku信息，如果当前选择组合不可购买，则返回null
	 */
	private SkuInfo getCurrentSku() {
		// Returns the first SKU in list order whose properties match the current selection, or
		// null when none does. The selection is copied into a HashSet so each contains check uses
		// hashing.
		for (SkuInfo skuInfo : mSkuInfoList) {
			HashSet<SkuPropertyInfo> propertyContainer = new HashSet<SkuPropertyInfo>(
					mCurrentSelection.values());
			if (comparePropertyContainerWithSet(propertyContainer,
					skuInfo.getPropertyInfoList())) {
				return skuInfo;
			}
		}
		return null;
	}

	/**
	 * 更新当前所选信息
	 */
	private void updateCurrentSelection() {
		SkuInfo skuInfo = getCurrentSku();
		// When no SKU matches, the header keeps the price and text of the last match.
		if (skuInfo != null) {
			setCurrentTitleBlock(skuInfo);
		}
	}

	/**
	 * 显示当前所选Sku的头部信息，包括价格/当前选择的SKu内容
	 * 
	 * @param skuInfo
	 *            当前所选Sku信息
	 */
	private void setCurrentTitleBlock(SkuInfo skuInfo) {
		setViewText(R.id.sku_product_price, skuInfo.getPrice());

		setViewText(R.id.sku_product_properties, getCurrentPropertyText());
	}

	/**
	 * 获取当前所选属性组合的展示字符串，包括选中的各个属性项
	 * 
	 * @return 当前所选属性组合的展示字符串
	 */
	private String getCurrentPropertyText() {
		StringBuilder builder = new StringBuilder();
		// Two leading spaces, then each selected value followed by ';' in map iteration order: Red
		// and L give "  Red;L;".
		String lineSeprater = ";";
		builder.append("  ");
		for (SkuPropertyInfo skuProperty : mCurrentSelection.values()) {
			builder.append(skuProperty.getValueText());
			builder.append(lineSeprater);
		}
		return builder.toString();
	}

	/**
	 * 设置属性选项GridView的adapter和事件处理
	 * 
	 * @param gridView
	 *            要设置adapter的属性GridView
	 * @param propertySet
	 *            属性选项展示内容对应的Set
	 */
	private void setGridView(final GridView gridView,
			Set<SkuPropertyInfo> propertySet) {
		final SkuGridViewAdapter skuGridViewAdapter = new SkuGridViewAdapter(
				this, propertySet);
		// Preselects the first option and records it before any click, so every group has an entry
		// in mCurrentSelection once all grids are built. Each set built in initSkuSelectViews
		// holds at least one option, so position 0 exists.
		skuGridViewAdapter.setChecked(0);

		SkuPropertyInfo propertyInfo = skuGridViewAdapter.getPropertyInfoItem(0);
		mCurrentSelection
				.put(new PropertyGroup(propertyInfo.getPropertyId(),
						propertyInfo.getPropertyText()), propertyInfo);

		gridView.setAdapter(skuGridViewAdapter);

		gridView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				skuGridViewAdapter.setChecked(position);

				SkuPropertyInfo propertyInfo = skuGridViewAdapter.getPropertyInfoItem(position);
				// PropertyGroup keys compare by id, so this replaces the earlier choice in the
				// same group instead of adding a second entry. The header is then refreshed.
				mCurrentSelection
						.put(new PropertyGroup(propertyInfo.getPropertyId(),
								propertyInfo.getPropertyText()), propertyInfo);
				updateCurrentSelection();
			}
		});
	}
}
