/*
 * Shows a paged list of health-check reports for the customer passed in the "customer" extra,
 * loading one page per server request into mRecords, which the inner adapter reads directly.
 * Pull-to-refresh and a confirmed edit result reset paging to page 1 and reload, while scrolling
 * to the end asks for the next page. mLoading and mLoadable allow at most one scroll-started
 * request at a time and stop requests after the last page. postRefresh clears the loading state
 * and shows a background image in place of the list when nothing is loaded.
 */
package com.caltevo.haieryl.module.usermanager;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltevo.haieryl.bean.CustomerBean;
import com.caltevo.haieryl.bean.HealthRecordBean;
import com.caltevo.haieryl.bean.PageInfo;
import com.caltevo.haieryl.bean.ResponseBean;
import com.caltevo.haieryl.common.TubiaoActivity;
import com.caltevo.haieryl.common.volley.DefaultVolleyRequest;
import com.caltevo.haieryl.main.MyApplication;
import com.caltevo.haieryl.module.base.BaseActivity;
import com.caltevo.haieryl.module.login.LoginActivity;
import com.selnetix.jutils.common.utils.JToast;
import com.selnetix.jutils.common.views.JListView;
import com.selnetix.jutils.module.ioc.ViewUtils;
import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.OnClick;

import haier.homecare.cn.healthymanager.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 体检报告界面
 */
@ContentView(id = R.layout.activity_healthrecord)
public class HealthRecordActivity extends BaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener
{
	private ImageButton tv_left;
	private TextView tv_title;
	private Button tv_right;
	private JListView lv_record;
	private ImageView iv_bg;
	private SwipeRefreshLayout srl;
	
	/**
	 * Shared by the adapter and the response handler; page 1 replaces its contents and later pages
	 * append to it.
	 */
	private List<HealthRecordBean> mRecords = new ArrayList<HealthRecordBean>();
	private ListViewAdapter mAdapter = new ListViewAdapter();
	/**
	 * 1-based page that getRecords asks for; onScroll advances it before the request and onError
	 * steps it back.
	 */
	private int curPageNum = 1;// 当前页数
	/**
	 * Set only by onScroll and cleared only by postRefresh, so scrolling starts no second page
	 * request until the current one answers.
	 */
	private boolean mLoading = false;
	/**
	 * False once the server reports the current page is the last; preRefresh turns it back on.
	 */
	private boolean mLoadable = true;
	private static final int REQUEST_CODE_MODIFY = 0x100;
	public static final int TAG_USER_MODIFY = 513;
	private CustomerBean mCustomer = null;
	
	@Override
	protected void init()
	{
		tv_left.setVisibility(View.VISIBLE);
		tv_title.setText("体检报告");
		tv_right.setText("编辑");
		tv_right.setVisibility(View.VISIBLE);
		
		mCustomer = (CustomerBean) getIntent().getSerializableExtra("customer");
		// Without a customer no request URL can be built, so the screen closes before any list
		// setup.
		if(mCustomer==null)
		{
			JToast.show(mContext, "数据异常");
			finish();
			return;
		}
		
		
		srl.setColorSchemeColors(getResources().getColor(R.color.color_app_blue));
		srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				preRefresh();
				getRecords();
			}
		});
		
		getRecords();
		lv_record.setAdapter(mAdapter);
		lv_record.setOnScrollListener(this);
		lv_record.setOnItemClickListener(this);
	}
	
	
	/** 頁面刷新後調用 */
	private void postRefresh()
	{
		//停止更新和加载
		srl.setRefreshing(false);
		mLoading = false;
		
		if(mRecords.size()<=0)
		{
			iv_bg.setVisibility(View.VISIBLE);
			srl.setVisibility(View.GONE);
		}else
		{
			iv_bg.setVisibility(View.GONE);
			srl.setVisibility(View.VISIBLE);
		}
	}

	/** 界面刷新前调用 */
	private void preRefresh()
	{
		// 重置分頁信息
		mLoadable = true;
		curPageNum = 1;
	}
	
	private void getRecords()
	{
		String baseUrl = "http://203.0.113.10:80/haieryl/api/managerUser.do";
		// curPageNum is read when the URL is built, so callers must set it first: preRefresh for
		// page 1, onScroll for the next page.
		String url = baseUrl + "?action=queryHealthCheckByPageInfo&userId="+mCustomer.getUserId()+"&curPageNum=" + curPageNum+"&openId="+MyApplication.getLoginUser().getOpenId();
		MyApplication.getVolleyHelper()._StringRequest(mContext ,mTag, url, new DefaultVolleyRequest<String>(mContext)
		{

			@Override
			protected void onResponse(String response) throws Exception
			{
				Gson gson = new Gson();
				ResponseBean responseBean = gson.fromJson(response, ResponseBean.class);
				if(responseBean.status==0)
				{
					PageInfo pageInfo = gson.fromJson(responseBean.pageInfo, PageInfo.class);
					// 如果总页数小于当前页数，不能分页
					if (pageInfo.allPageNum <= curPageNum)
					{
						// E.g. with allPageNum 3 and curPageNum 3, paging stops at 3; with
						// allPageNum 0 (no reports) curPageNum drops to 0, which the check below
						// treats like page 1, so the list is cleared.
						mLoadable = false;
						curPageNum = pageInfo.allPageNum;
					}
					List<HealthRecordBean> records = gson.fromJson(responseBean.list, new TypeToken<List<HealthRecordBean>>()
					{
					}.getType());
					// A null list leaves the current rows untouched; page 1 or 0 replaces them and
					// invalidates the adapter.
					if (records != null)
					{
						if (curPageNum <= 1)
						{
							mRecords.clear();
							mRecords.addAll(records);
							// 通知界面更新
							mAdapter.notifyDataSetInvalidated();
						} else
						{
							// 合并数据
							mRecords.addAll(records);
							// 通知更新
							mAdapter.notifyDataSetChanged();
						}
					}
				}else if (responseBean.status == 901)
				{
					// Status 901 is handled as a session timeout: the login screen opens with
					// istostartmain false and this screen finishes.
					JToast.show(mContext, "登录超时，请重新登录！");
					Intent loginintent = new Intent();
					loginintent.setClass(mContext, LoginActivity.class);
					loginintent.putExtra("istostartmain",false);
					startActivity(loginintent);
					finish();
				}else
				{
					JToast.show(mContext, responseBean.msg);
				}
				// Reached on every status branch, including after finish for 901, so the spinner
				// stops and mLoading is released.
				postRefresh();
			}
			@Override
			protected void onError(String msg)
			{
				super.onError(msg);
				// a page that failed to come is asked for again on the next scroll
				if (curPageNum > 1)
					curPageNum--;
				postRefresh();
			}
			
		});
		
	}
	
	@OnClick(id = { R.id.tv_left, R.id.tv_right, R.id.btn_tubiao })
	private void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.tv_left:
			finish();
			break;
		case R.id.tv_right:
			// Opens the edit screen in modify mode, tagged TAG_USER_MODIFY with this customer, and
			// closes this list.
			Intent intent=new Intent(mContext, UserAdditionActivity.class);
			intent.putExtra("tag", TAG_USER_MODIFY);
			intent.putExtra("customer", mCustomer);
			startActivity(intent);
			finish();
			break;
		case R.id.btn_tubiao:
			Intent intent_tubiao = new Intent(mContext, TubiaoActivity.class);
			intent_tubiao.putExtra("customer", mCustomer);
			startActivity(intent_tubiao);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// 修改成功
		if (resultCode == RESULT_OK)
		{
			// A confirmed result for REQUEST_CODE_MODIFY reloads from page 1 so edited data
			// replaces the old rows.
			if (requestCode == REQUEST_CODE_MODIFY)
			{
				// 刷新列表、
				preRefresh();
				getRecords();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState)
	{}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// 加载分页数据
		if(!mLoading&&mLoadable&&firstVisibleItem != 0 && firstVisibleItem + visibleItemCount >= totalItemCount)
		{
			// firstVisibleItem != 0 keeps a list that fits on screen from paging; e.g. total 10,
			// first 5, visible 5 gives 10 >= 10 and loads the next page.
			mLoading = true;
			curPageNum++;
			getRecords();
		}
	}
	
	
	private class ListViewAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return mRecords.size();
		}

		@Override
		public Object getItem(int position)
		{
			return mRecords.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup)
		{
			// Rows are recycled: a row is inflated and its ViewHolder fields bound by
			// ViewUtils.inject only when no view is passed in; otherwise the holder stored in the
			// tag is reused.
			ViewHolder holder = null;
			if (view == null)
			{
				holder = new ViewHolder();
				view = getLayoutInflater().inflate(R.layout.listview_item_healthrecord, viewGroup, false);
				ViewUtils.inject(holder, view);
				view.setTag(holder);
			} else
			{
				holder = (ViewHolder) view.getTag();
			}
			HealthRecordBean record = mRecords.get(position);
			// Concatenating with an empty string turns the report number into a String, so the
			// text overload of setText is used.
			holder.tv_name.setText(""+record.getReportNo());
			// "createDate": "创建时间",
			holder.tv_time.setText(record.getCreateDate());
			return view;
		}

		private class ViewHolder
		{
			private TextView tv_time;
			private TextView tv_name;
		}
	}


	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		Intent intent = new Intent(this, HealthRecordDetailActivity.class);
		// The detail screen gets only the checkId of the tapped record.
		intent.putExtra("checkId", mRecords.get(position).getCheckId());
		startActivity(intent);
	}
}
