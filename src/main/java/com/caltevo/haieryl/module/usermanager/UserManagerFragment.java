/*
 * Shows a paged list of customers fetched from a server query, and opens a health-record screen
 * for a tapped customer or an add-customer screen from the title bar. init, pull-to-refresh, a
 * successful addition result and onResume with flag set to 1 all reset state through preRefresh
 * and request page 1, the search icon requests page 1 with the typed text, and scrolling to the
 * end requests the next page. getCustomers sends the request, and its callback replaces or extends
 * mCustomers before postRefresh ends the loading state. curPageNum, mLoading and mLoadable are
 * shared between the scroll listener and that callback.
 */
package com.caltevo.haieryl.module.usermanager;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltevo.haieryl.bean.CustomerBean;
import com.caltevo.haieryl.bean.PageInfo;
import com.caltevo.haieryl.bean.ResponseBean;
import com.caltevo.haieryl.common.volley.DefaultVolleyRequest;
import com.caltevo.haieryl.main.MyApplication;
import com.caltevo.haieryl.module.base.BaseFragment;
import com.caltevo.haieryl.module.login.LoginActivity;
import com.selnetix.jutils.common.utils.JToast;
import com.selnetix.jutils.common.views.JListView;
import com.selnetix.jutils.module.ioc.ViewUtils;
import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.OnClick;

import haier.homecare.cn.healthymanager.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 用户管理
 *
 */
@ContentView(id = R.layout.fragment_usermanager)
public class UserManagerFragment extends BaseFragment implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {
	private JListView lv_customers;
	private EditText edt_search;
	private SwipeRefreshLayout srl;
	private TextView tv_title, tv_right;
	private ImageView iv_bg;
	/**
	 * onActivityResult reloads the list only when this request code comes back with RESULT_OK.
	 */
	private static final int REQUEST_CODE_ADDITION = 0x100;
	public static final int TAG_USER_ADDITION = 0x200;
	private List<CustomerBean> mCustomers = new ArrayList<>();
	private ListViewAdapter mAdapter = new ListViewAdapter();
	private int curPageNum = 1;// 当前页数
	/**
	 * Set by onScroll before a page request and cleared in postRefresh, so onScroll starts no
	 * second page load while one is pending.
	 */
	private boolean mLoading = false;// 标志是否正在加载
	/**
	 * Turned false once the server reports no pages beyond curPageNum; preRefresh and the search
	 * button turn it back on.
	 */
	private boolean mLoadable = true;//标志异步加载是否继续生效
	//为1时在onResume中重新加载列表
	public static int flag = 0;

	@Override
	protected void init() 
	{
		// Reset so that a reload request left in the static flag is dropped, since init loads page
		// 1 itself below.
		flag = 0;
		tv_title.setText("客户管理");
		tv_right.setText("新增");
		tv_right.setVisibility(View.VISIBLE);
		
		lv_customers.setAdapter(mAdapter);
		lv_customers.setOnItemClickListener(this);
		
		//设置滑动刷新事件监听
		srl.setColorSchemeColors(getResources().getColor(R.color.color_app_blue));
		srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				preRefresh();
				getCustomers("");
			}
		});
		
		preRefresh();
		getCustomers("");
		
		lv_customers.setOnScrollListener(this);
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	//加载数据的预操作
	private void preRefresh()
	{
		mCustomers.clear();
		mAdapter.notifyDataSetInvalidated();
		mLoadable = true;
		curPageNum = 1;
		// Clearing the search box keeps later scroll pages on the same empty query that the
		// refresh sends.
		edt_search.setText("");
	}

	@OnClick(id = {R.id.iv_search, R.id.tv_right})
	private void onClick(View view) 
	{
		switch (view.getId()) {
			case R.id.iv_search:
				// The list is not cleared here; because curPageNum is 1, the response callback
				// replaces mCustomers with the search result.
				curPageNum = 1;
				mLoadable = true;
				String where = edt_search.getText().toString().trim();
				getCustomers(where);
				break;
			case R.id.tv_right:// 新增
				Intent intent = new Intent(mContext, UserAdditionActivity.class);
				intent.putExtra("tag", TAG_USER_ADDITION);
				startActivityForResult(intent, REQUEST_CODE_ADDITION);
				break;
			default:
				break;
		}
	}

	//点击listview子项跳转到健康档案界面
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		CustomerBean customer = mCustomers.get(position);
		Intent intent = new Intent(mContext, HealthRecordActivity.class);
		// putExtra takes the bean only as a Serializable or Parcelable, so CustomerBean must be
		// one of these.
		intent.putExtra("customer", customer);
		startActivity(intent);
	}
	
	//新增一个用户后接收数据，并刷新界面
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_ADDITION)// 新增
		{
			preRefresh();
			getCustomers("");
		}
	}
	
	//获取用户列表
	private void getCustomers(String where) 
	{
		try {
			where = URLEncoder.encode(where, "UTF-8");
			where = URLEncoder.encode(where, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// curPageNum and the login user's openId are read when the request is built, so callers
		// must set the page number before calling.
		String url = "http://203.0.113.10:80/app/api/managerUser.do?action=queryUserByPage" + "&queryParam=" + where + "&curPageNum=" + curPageNum + "&openId=" + MyApplication.getLoginUser().getOpenId();
		MyApplication.getVolleyHelper()._StringRequest(mContext, mTag, url, new DefaultVolleyRequest<String>(mContext) {

			@Override
			protected void onResponse(String response) throws Exception 
			{
				Gson gson = new Gson();
				ResponseBean r = gson.fromJson(response, ResponseBean.class);
				if (r.status == 0) 
				{
					PageInfo pageInfo = gson.fromJson(r.pageInfo, PageInfo.class);
					// Once the last page is reached, scroll loading stops and curPageNum is
					// clamped, e.g. allPageNum 3 with curPageNum 4 stops loading and sets it back
					// to 3.
					if (pageInfo.allPageNum <= curPageNum) 
					{
						mLoadable = false;
						curPageNum = pageInfo.allPageNum;
					}
					List<CustomerBean> customers = gson.fromJson(r.list, new TypeToken<List<CustomerBean>>() {}.getType());
					// A null list leaves mCustomers as it was.
					if (customers != null) 
					{
						// Page 1 replaces the whole list, as after a refresh or a new search;
						// later pages are appended.
						if (curPageNum <= 1) 
						{
							mCustomers.clear();
							mCustomers.addAll(customers);
							mAdapter.notifyDataSetInvalidated();
						} 
						else 
						{
							mCustomers.addAll(customers);
							mAdapter.notifyDataSetChanged();
						}
					}
				} 
				else if(r.status == 901)
				{
					JToast.show(mContext, "登录超时，请重新登录！");
					Intent loginintent = new Intent();
					loginintent.setClass(getActivity(), LoginActivity.class);
					startActivity(loginintent);
					getActivity().finish();
				}
				else
				{
					JToast.show(mContext, r.msg);
				}
				// Runs for every status, so the spinner and loading flag are reset even after a
				// login timeout or a server message.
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
	
	//加载结束后更新界面状态
	private void postRefresh()
	{
		srl.setRefreshing(false);
		mLoading = false;
		// An empty list hides the swipe layout and shows the background image instead.
		if(mCustomers.size() <= 0)
		{
			iv_bg.setVisibility(View.VISIBLE);
			srl.setVisibility(View.GONE);
		}
		else
		{
			iv_bg.setVisibility(View.GONE);
			srl.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

	//添加onScroll实现实时加载的方式--添加分页内容
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
	{
		// A visibleItemCount of 0 means no rows are laid out yet, so no page is requested then.
		if (!mLoading && mLoadable && visibleItemCount != 0) 
		{
			// Triggers when the last row is visible, e.g. first 5 plus 10 visible reaches a total
			// of 15.
			if (mLoadable && firstVisibleItem + visibleItemCount >= totalItemCount) 
			{
				mLoading = true;
				// The page number is raised before the request; onError lowers it again when the
				// request fails.
				curPageNum++;
				String where = edt_search.getText().toString().trim();
				getCustomers(where);
			}
		}
	}
	
	@Override
	public void onResume() 
	{
		if(flag == 1)
		{
			flag = 0;
			preRefresh();
			getCustomers("");
		}
		super.onResume();
	}

	/**
	 * Reads mCustomers directly, so every change to that list must be followed by a notify call,
	 * as the response callback does.
	 */
	private class ListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() 
		{return mCustomers.size();}

		@Override
		public Object getItem(int position) 
		{return mCustomers.get(position);}

		@Override
		public long getItemId(int position) 
		{return position;}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			if (convertView == null) 
			{
				holder = new ViewHolder();
				convertView = getActivity().getLayoutInflater().inflate(R.layout.listview_item_user, parent, false);
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} 
			else
			{holder = (ViewHolder) convertView.getTag();}
			
			CustomerBean customer = mCustomers.get(position);
			holder.tv_name.setText(customer.getNickName());
			holder.tv_phone.setText(customer.getMsisdn());
			int sex = customer.getSex();
			// Sex 1 shows the male icon and 2 the female icon; any other value clears the icon so
			// a recycled row does not keep an old one.
			if (sex == 1)
			{holder.iv_icon.setImageResource(R.mipmap.ic_male);} 
			else if (sex == 2)
			{holder.iv_icon.setImageResource(R.mipmap.ic_female);}
			else
			{holder.iv_icon.setImageDrawable(null);}
			return convertView;
		}
		
		private class ViewHolder 
		{
			private ImageView iv_icon;
			private TextView tv_name, tv_sex, tv_phone;
		}
	}
}
