/*
 * Adds one footer row after the wrapped adapter's items and uses it to load more data on demand.
 * When the list binds that footer while mKeepOnAppending is true, getView shows a pending view and
 * runs the abstract cacheInBackground, either in AppendTask or synchronously. On success
 * appendCachedData adds the data and the returned boolean decides whether appending continues;
 * onDataReady then clears the pending view and refreshes the list. Once appending stops, the
 * footer is a finished view, which for an empty list becomes a full-height error page or empty
 * page.
 */
package com.taobao.ecoupon.adapter.endlessadapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.taobao.ecoupon.GlobalConfig;
import com.taobao.ecoupon.R;
import com.taobao.locallife.joybaselib.utils.JoyPrint;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 滚动到列表底部时自动加载更多数据的endless adapter
 */
public abstract class EndlessListAdapter extends AdapterWrapper {	
	
	/**
	 * Footer view for the load in progress; getView sets it and onDataReady clears it.
	 */
	private View mPendingView = null;	
	private View mFinishedView = null;

	//用来判定是否继续加载数据
	private AtomicBoolean mKeepOnAppending=new AtomicBoolean(true);
	/**
	 * Set by callers through setErrorOccured; getFinishedView reads it to show the network error
	 * page instead of the empty page when the list has no items.
	 */
	private AtomicBoolean mErrorOccured = new AtomicBoolean(false);
	private boolean mIsSerialized = false;
	/**
	 * When false, getView runs cacheInBackground and appendCachedData on the calling thread inside
	 * getView instead of in AppendTask.
	 */
	private boolean mRunInBackground=true;
	/**
	 * Both values are set from the global context's display metrics; the empty-list footer's
	 * minimum height is mDisplayHeight minus this padding.
	 */
	private float mEndViewPaddingSize;
	private int mDisplayHeight;
	
	/**
	 * Given in dp and multiplied by density. Example: at density 2.0 the padding is 400 px, so on
	 * a 1920 px tall screen the empty-list footer is at least 1520 px high.
	 */
	private static final float END_VIEW_PADDING_SIZE = 200.0f;
	
	
	/**
	 * With this constructor mContext stays null, so getContext returns null and getTransparentView
	 * throws.
	 */
	public EndlessListAdapter(ListAdapter wrapper) {
		super(wrapper);
		this.setEndViewPaddingSize();
	}

	public EndlessListAdapter(Context context,
			ListAdapter wrapper,
			int pendingResource,
			int finishedResource) {
		super(wrapper);		
		this.mContext = context;
		this.setEndViewPaddingSize();		
	}
	
	/**
	 * 获取errorOccured值
	 * @return errorOccured
	 */
	public boolean isErrorOccured() {
		return mErrorOccured.get();
	}
	
	/**
	 * 是否继续加载数据
	 * @return
	 */
	public boolean isKeeponAppending(){
		return mKeepOnAppending.get();
	}	
	
	/**
	 * 设置 errordOccured状态为true
	 */
	public void setErrorOccured() {
		this.mErrorOccured.set(true);
	}
	
	/**
	 * 清除errorOccured状态
	 */
	public void clearErrorOccured() {
		this.mErrorOccured.set(false);
	}
	
	/**
	 * 获取 isSerialized  值
	 * @return isSerialized
	 */
	public boolean isSerialized() {
		return mIsSerialized;
	}
	
	/**
	 * 设置isSerialized值
	 * @param isSerialized
	 */
	public void setSerialized(boolean isSerialized) {
		this.mIsSerialized = isSerialized;
	}
	
	/**
	 * 重启appending的数据
	 */
	public void restartAppending(){
		// Setting the flag alone changes nothing until the footer is bound again;
		// notifyDataSetChanged makes the list rebind it, which starts the next load.
		this.mKeepOnAppending.set(true);
		notifyDataSetChanged();
	}
	
	/**
	 * 停止appending操作
	 */
	public void stopAppending(){
		// Takes effect at the next footer bind, which then shows the finished view; a running
		// AppendTask still overwrites the flag in onPostExecute.
		this.mKeepOnAppending.set(false);
	}
	
	/**
	 * 设置是否用AyncTask执行的标记
	 * @param runInBackground
	 */
	public void setRunInBackground(boolean runInBackground) {
		this.mRunInBackground = runInBackground;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// One extra position for the footer. Example: 10 wrapped items give 11, with the footer at
		// position 10; an empty wrapped adapter gives 1, which getPendingView and getFinishedView
		// treat as the empty-list case.
		return(super.getCount() + 1);
	}

	@Override
	public int getItemViewType(int position) {
		return(position == getWrappedAdapter().getCount() ? IGNORE_ITEM_VIEW_TYPE
			: super.getItemViewType(position));
	}
	//IGNORE_ITEM_VIEW_TYPE等于AdapterView.ITEM_VIEW_TYPE_IGNORE
	//（此值为-1）此值,在ListView中表示一个view一但被产生就不能重复被利用
	//这里的意思就是返回一个-1，表示最后一项是不能复用的

	@Override
	public int getViewTypeCount() {
		//也就是说我们又多了一个不能复用的项
		return(super.getViewTypeCount() + 1);
	}

	@Override
	public Object getItem(int position) {
		// The footer position has no data item, so it returns null.
		if(position < super.getCount()){
			return super.getItem(position);
		}else{
			return null;
		}		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// super.getCount() is the wrapped count, so this matches only the footer position.
		if(position == super.getCount()){
			//当滚动到底部的时候
			if(mKeepOnAppending.get()){
				// A pending view is kept until onDataReady: while it is set, a load is running and
				// binding the footer again shows it without starting another.
				if(mPendingView != null){
					return mPendingView;
				}
				mPendingView = this.getPendingView(parent);
				view = mPendingView;
				if(mRunInBackground){
					// The result is applied later on the main thread in AppendTask.onPostExecute;
					// until then, binding the footer returns mPendingView.
					executeAsyncTask(buildTask(), new Void[0]);
				} else {
					try{
						//在当前线程同步加载数据
						mKeepOnAppending.set(cacheInBackground());
						// Skipped when cacheInBackground throws; in that case the flag comes from
						// onException instead.
						appendCachedData();
					}catch(Exception e){
						mKeepOnAppending.set(onException(mPendingView, e));
					}
					// Clears mPendingView and calls notifyDataSetChanged while still inside
					// getView, so if the footer is rebound and appending continues, the next page
					// loads straight away.
					onDataReady();
				}
			} else {
				// A new finished view is inflated on each footer bind; convertView is not reused
				// because the footer's view type is IGNORE_ITEM_VIEW_TYPE.
				mFinishedView  = this.getFinishedView(parent);
				view = mFinishedView;
			}
			
		} else {
			view = super.getView(position, convertView, parent);
		}
		return view;
	}
	
	/**
	 * 异常处理
	 * @param pendingView
	 * @param e
	 * @return
	 */
	protected boolean onException(final View pendingView, final Exception e) {
	    // By default it logs and returns false, which stops further appending; an override can
	    // return true to keep appending.
	    JoyPrint.e("EndlessAdapter", "Exception in cacheInBackground()"+e);
	    return false;
    }
		
	/**
	 * 构造task	 
	 * @return
	 */
	protected AppendTask buildTask() {
		// Overridable so subclasses can supply their own AppendTask.
		return new AppendTask(this);
	}

	//用AsyncTask执行加载任务
	private <T> void executeAsyncTask(AsyncTask<T, ?, ?> task, T... params)
	{
	    task.execute(params);
	}
		
	/**
	 * 获取底部loading图标
	 * @param parent
	 * @return
	 */
	protected View getPendingView(ViewGroup parent) {
				
		View row = null;
		//如果只有loading一条记录
		//设置最小的view的类型为loading图标
		if(getCount() == 1){
			// getCount() of 1 means the wrapped adapter is empty, so the loading view is stretched
			// to nearly the screen height instead of a small footer row.
			row = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_bar_view, null);
			//row 设置为最小高度的view为最小高度
			row.setMinimumHeight(mDisplayHeight - (int)mEndViewPaddingSize);
		} else {
			row = LayoutInflater.from(parent.getContext()).inflate(R.layout.pending_view, null);
		}
		return row;
	}
	
	/**
	 * 获取底部的View高度
	 * @return
	 */
	protected int getEndViewSize() {
		// The same height that the empty-list pending and finished views use as their minimum.
		return mDisplayHeight - (int)mEndViewPaddingSize;
	}
	
	/**
	 * 获取透明的底部PendingView	
	 * @param parent
	 * @return
	 */
	protected View getTransparentView(ViewGroup parent) {
		// Only the four-argument constructor sets mContext.
		if (mContext == null) {
			throw new RuntimeException("You must either override getPendingView() or supply a pending View resource via the constructor");
		}
		
		LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		return inflater.inflate(R.layout.transparent_view, parent, false);
	}
	
	/**
	 * 设置view中的textview的text
	 * @param view
	 * @param id
	 * @param text
	 */
	protected static void setViewText(View view, int id, String text) {
	    TextView tempTextView = (TextView) view.findViewById(id);
        if (tempTextView != null) {
            tempTextView.setText(text);
        }				
    }
	
	/**
	 * 隐藏某view中的某一控件
	 * @param root
	 * @param id
	 */
	protected static void hideView(View root, int id) {
		View tempView = root.findViewById(id);
        if (tempView != null) {
            tempView.setVisibility(View.INVISIBLE);
        }		
    }
	
	/**
	 * 显示某view中的某一控件
	 * @param root
	 * @param id
	 */
	protected static void showView(View root, int id) {
		View tempView = root.findViewById(id);
        if (tempView != null) {
            tempView.setVisibility(View.VISIBLE);
        }		
    }
	
	/**
	 * 移除(GONE)某view中的某一控件
	 * @param root
	 * @param id
	 */
	protected static void removeView(View root, int id) {
		View tempView = root.findViewById(id);
        if (tempView != null) {
            tempView.setVisibility(View.GONE);
        }		
    }
	
	protected static void setTextStrike(View root, int id) {
		TextView tv = (TextView)root.findViewById(id);
        if (tv != null) {	           
        	// Replaces all paint flags with the strike-through flag alone, whereas setTextUnStrike
        	// clears only that bit.
        	tv.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }
	
	protected static void setTextUnStrike(View root, int id) {
		TextView tv = (TextView)root.findViewById(id);
        if (tv != null) {	
        	int flags = tv.getPaint().getFlags();
        	// Clears only the strike-through bit and keeps the other paint flags.
        	flags &= (~Paint.STRIKE_THRU_TEXT_FLAG); 
        	tv.getPaint().setFlags(flags);        	
        }
    }
	
	/**
	 * Runs cacheInBackground on the AsyncTask worker thread and applies the outcome on the main
	 * thread; being nested, it reads the adapter's private fields directly.
	 */
	protected static class AppendTask extends AsyncTask<Void, Void, Exception> {
		
		EndlessListAdapter adapter = null;
		
		protected AppendTask(EndlessListAdapter adapter) {
			this.adapter = adapter;
		}
		
		@Override
		protected Exception doInBackground(Void... params) {
			BackgroundResult result = null;
			try{
				boolean keepOnAppending = adapter.cacheInBackground();
				// The task's result type is Exception, so success is also returned as a
				// BackgroundResult, one with no cause.
				result = new BackgroundResult(null);
				result.setKeepOnAppending(keepOnAppending);
				result.setSucceed(true);
			}catch(Exception e){
				result = new BackgroundResult(e);
				result.setSucceed(false);
			}		
			return(result);
		}
		
		@Override
		protected void onPostExecute(Exception e) {
			// Both branches of doInBackground return a BackgroundResult, so this cast holds.
			BackgroundResult result = (BackgroundResult)e;
			if(result.isSucceed()){
				adapter.appendCachedData();
				adapter.mKeepOnAppending.set(result.needKeepOnAppending());
			} else {
				// Here e is the BackgroundResult itself; the exception thrown by cacheInBackground
				// is its getCause().
				adapter.mKeepOnAppending.set(adapter.onException(adapter.mPendingView, e));
			}		
			// Runs after both outcomes, so the pending view is released whether the load succeeded
			// or failed.
			adapter.onDataReady();
		}
	}
	
	/**
	 * Carries the success and keep-appending flags out of doInBackground inside the
	 * Exception-typed result; the original exception, if any, is its cause.
	 */
	private static class BackgroundResult extends Exception {
		
		private static final long serialVersionUID = 1L;
		
		BackgroundResult(Exception e) {
			super(e);
		}
		
		private boolean succeed;
		private boolean keepOnAppending;
		
		/**
		 * 返回操作是否成功
		 * @return true 成功,false 失败
		 */
		boolean isSucceed() {
			return succeed;
		}
		
		/**
		 * 设置操作是否成功
		 * @param succeed true or false
		 */
		void setSucceed(boolean succeed) {
			this.succeed = succeed;
		}
		
		/**
		 * 设置是否需要继续添加分页数据
		 * @param keepOnAppending true or false
		 */
		void setKeepOnAppending(boolean keepOnAppending) {
			this.keepOnAppending = keepOnAppending;
		}
		
		/**
		 * 返回是否需要继续添加数据
		 * @return true or false
		 */
		boolean needKeepOnAppending() {
			return keepOnAppending;
		}
	}
	
	// 通知EndlessAdapter数据已取得，刷新列表
	public void onDataReady() {
		// Clearing this lets the next footer bind create a new pending view and start another load
		// if appending continues.
		mPendingView = null;
		notifyDataSetChanged();
	}	
	
	// cacheInBackground调用成功后，可以通过调用该方法将内存中拉取的数据，更新到EndlessAdapter
	protected abstract void appendCachedData();
	
	/**
	 * Runs on a worker thread unless setRunInBackground(false) was called. Return true to keep
	 * loading more pages or false to show the finished view; a thrown exception goes to
	 * onException.
	 */
	protected abstract boolean cacheInBackground() throws Exception;
	
	//读网络失败点击页面触发重新拉取数据
	private View.OnClickListener mOnReloadClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the appending flag is reset; mErrorOccured stays set until clearErrorOccured is
            // called.
            restartAppending();
        }   
    };
    
    private View.OnClickListener mOnSetNetworkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {               
            // Uses the global context rather than mContext; FLAG_ACTIVITY_NEW_TASK lets
            // startActivity work from a context that is not an Activity.
            Context context = GlobalConfig.getContext();
            if (context != null) {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }   
    };
    
    //提供重新加载的onClick listener，主要是提供给子类来调用的
    protected View.OnClickListener getOnReloadClickListener() {
        return mOnReloadClickListener;
    }
	
	/**
	 * 获取完成view(完成载入界面)
	 * 载入失败的时候提供了两个点击响应，一个是重新加载，一个是设置网络
	 * @param parent
	 * @return
	 */
	protected View getFinishedView(ViewGroup parent) {
		
		View row = null;
		//如果完成载入以后，没有需要显示的数据
		if(getCount() == 1){
			// When only the footer is left, a set error flag gives the network error page, with
			// tap-to-reload and open-settings handlers; otherwise the empty page is shown.
			if (mErrorOccured.get()) {
				//如果载入失败
				row = LayoutInflater.from(parent.getContext()).inflate(R.layout.network_error_page, null);
				//添加点击监听事件
				this.setViewOnClickListener(row, R.id.network_error_page, this.mOnReloadClickListener);
				this.setViewOnClickListener(row, R.id.network_error_check_hint, this.mOnSetNetworkClickListener);
			} else {
				row = LayoutInflater.from(parent.getContext()).inflate(R.layout.nocoupon_error_page, null);
	        }
			
			row.setMinimumHeight(mDisplayHeight - (int)mEndViewPaddingSize);			
		} else {
			row = LayoutInflater.from(parent.getContext()).inflate(R.layout.finished_view, null);
		}
		return row;
	}
	
	protected Context getContext(){
		return mContext;
	}
	
	//设置LIST VIEW底部返回页面的高度
	private void setEndViewPaddingSize() {
		// Both constructors call this, so GlobalConfig's context must be set before any adapter is
		// built.
		DisplayMetrics dm = GlobalConfig.getContext().getResources().getDisplayMetrics();
		mEndViewPaddingSize = END_VIEW_PADDING_SIZE * dm.density;
		mDisplayHeight = dm.heightPixels;
	}
	
	/**
	 * 设置view的onclick事件
	 * @param root 
	 * @param id  view的resource id
	 * @param listener
	 */
	private void setViewOnClickListener(View root, int id, View.OnClickListener listener) {
		// A missing root or target view is skipped, so a layout without these ids gets no click
		// handler.
		if (root != null) {
			View tempView = root.findViewById(id);
			if (tempView != null) {
				tempView.setOnClickListener(listener);
			}
		}		
	}	
	
	private Context mContext;	
}
