/*
 * Shows a paged, searchable customer list loaded over HTTP and, when a customer is tapped, makes
 * sure Bluetooth is on and a device is connected before opening the measuring screen for that
 * customer. getCustomers fills mCustomers, replacing it on page one and appending on later pages.
 * onScroll asks for the next page while mLoadable is true and mLoading is false, and postRefresh
 * clears the loading flag after each response. The chosen customer is kept in a field so it
 * survives the wait for Bluetooth (MyCountDownTimer polling through mHandler) or the trip through
 * the connection screen (onActivityResult). Adding a customer comes back here, reloads page one,
 * and after DelayTimer runs the same Bluetooth flow for the new customer.
 */
package com.caltevo.haieryl.module.index;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.caltevo.haieryl.bean.CustomerBean;
import com.caltevo.haieryl.bean.PageInfo;
import com.caltevo.haieryl.bean.ResponseBean;
import com.caltevo.haieryl.common.Gauging;
import com.caltevo.haieryl.common.device.bluetooth.ConnectActivity;
import com.caltevo.haieryl.common.device.bluetooth.MyBluetooth;
import com.caltevo.haieryl.common.volley.DefaultVolleyRequest;
import com.caltevo.haieryl.main.MyApplication;
import com.caltevo.haieryl.module.base.BaseActivity;
import com.caltevo.haieryl.module.login.LoginActivity;
import com.caltevo.haieryl.module.usermanager.UserAdditionActivity;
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

@ContentView(id = R.layout.fragment_usermanager)
public class ChooseCustomerActivity extends BaseActivity implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

    /**
     * Request code for the add-customer screen; onActivityResult reloads the list and selects the
     * new customer only for this code.
     */
    private static final int REQUEST_CODE_ADDITION = 0x100;
    /**
     * Sent as the "tag" extra so the add screen can tell it was opened from this list.
     */
    public static final int TAG_USER_ADDITION = 0x203;
    private TextView tv_title;
    private ImageButton tv_left;
    private Button tv_right;
    private ImageView iv_bg;
    private EditText edt_search;
    private SwipeRefreshLayout srl;
    private JListView lv_customers;
    /**
     * Backing list for mAdapter: replaced when page one arrives, appended to for every later page.
     */
    private List<CustomerBean> mCustomers = new ArrayList<CustomerBean>();
    private ListViewAdapter mAdapter = new ListViewAdapter();
    /**
     * 1-based number of the page last requested; onScroll raises it before each request and
     * onError lowers it again on failure.
     */
    private int curPageNum = 1;
    /**
     * True while a next-page request started by onScroll is in flight, so scrolling does not fire
     * duplicates; cleared only in postRefresh.
     */
    private boolean mLoading = false;
    /**
     * Set to false once the server reports no more pages; preRefresh or a search sets it back to
     * true.
     */
    private boolean mLoadable = true;
   /**
    * Customer picked in the list or just added; read later by connectDevice and by the connection
    * result.
    */
   CustomerBean  customer;
    @Override
    protected void init() {
        tv_title.setText("客户管理");
        tv_left.setVisibility(View.VISIBLE);
        tv_right.setText("新增");
        tv_right.setVisibility(View.VISIBLE);
        lv_customers.setAdapter(mAdapter);
        lv_customers.setOnItemClickListener(this);
        srl.setColorSchemeColors(getResources().getColor(R.color.color_app_blue));
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Empties the list at once while page one reloads; the page-one response then
                // replaces the contents anyway.
                mCustomers.clear();
                mAdapter.notifyDataSetInvalidated();
                // preRefresh also clears the search box, so pull-to-refresh always reloads the
                // unfiltered list.
                preRefresh();
                getCustomers("");
            }
        });
        preRefresh();
        getCustomers("");
        lv_customers.setOnScrollListener(this);
       

    }

    /**
     * Resets paging to page one and re-enables loading; it leaves mCustomers alone, because the
     * page-one response replaces it.
     */
    private void preRefresh() {
        mLoadable = true;
        curPageNum = 1;
        edt_search.setText("");
    }

    @OnClick(id = {R.id.iv_search, R.id.tv_left, R.id.tv_right})
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_search: {
                // A search restarts at page one, so the response replaces the list instead of
                // appending to it.
                curPageNum = 1;
                mLoadable = true;
                String where = edt_search.getText().toString().trim();
                getCustomers(where);
                break;
            }
            case R.id.tv_left: {
                finish();
                break;
            }
            case R.id.tv_right: {
                Intent intent = new Intent(mContext, UserAdditionActivity.class);
                intent.putExtra("tag", TAG_USER_ADDITION);
                // The result comes back to onActivityResult with REQUEST_CODE_ADDITION.
                startActivityForResult(intent, REQUEST_CODE_ADDITION);
                break;
            }
        }
    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
       // Stored in the field because the connection may finish only in a later callback.
       customer=mCustomers.get(position);
       openBluetooth();
    }
    /**
     * Has three outcomes: with no adapter it shows a message; with the adapter off it asks the
     * system to enable it and polls with a timer; with the adapter on it goes straight to
     * connectDevice.
     */
    private void openBluetooth(){
		BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
		if (blueadapter == null) {
			Toast.makeText(ChooseCustomerActivity.this, "您的设备不支持蓝牙！",
					Toast.LENGTH_SHORT).show();
		} else if (!blueadapter.isEnabled()) {
			blueadapter.enable();
			
			// 5000 ms in 1000 ms ticks gives about five state checks before onFinish reports the
			// outcome.
			mc = new MyCountDownTimer(5000,1000);
			MyApplication.showTextDialog(ChooseCustomerActivity.this, "蓝牙开启中！");
			mc.start();
		} else {
			connectDevice();
		}
	}
    MyCountDownTimer mc;
    // Polls every tick whether Bluetooth has come up, gives up when the timer finishes
    class MyCountDownTimer extends CountDownTimer {  
        public MyCountDownTimer(long millisInFuture,long countDownInterval) {
			super(millisInFuture,countDownInterval);
		}  
  
		@Override  
        public void onFinish() {
			// Code 1 tells mHandler that the waiting time is over.
			Message m = new Message();
			m.what = 1;
			mHandler.sendMessage(m);
        }
		@Override  
        public void onTick(long millisUntilFinished) { 
			  Message m = new Message();
				// Code 0 asks mHandler to check whether Bluetooth is on yet.
				m.what=0;
				mHandler.sendMessage(m); 
        }  
    }  
    /**
     * Handles three codes: 0 from MyCountDownTimer ticks, 1 from its finish, and 3 from
     * DelayTimer.
     */
    Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				// On the first tick that finds Bluetooth on, the timer is cancelled so that
				// onFinish does not call connectDevice a second time.
				if(isBluetoothOpen()){
					mc.cancel();
					mc = null;
					connectDevice();
					MyApplication.closeTextDialog();
				}
			}else if(msg.what==3){
				// Code 3 arrives after a customer was added and starts the Bluetooth flow for that
				// customer.
				openBluetooth();
			}
			else{
				// A last check at timeout, because the adapter may have come up after the final
				// tick.
				if(!isBluetoothOpen()){
					Toast.makeText(ChooseCustomerActivity.this, "蓝牙开启失败！",Toast.LENGTH_SHORT).show();					
				}else{
					connectDevice();
				}
				MyApplication.closeTextDialog();

			}
			
		}
	};
	/**
	 * Reads the adapter state fresh on every call, so repeated polls see it change.
	 */
	private boolean isBluetoothOpen(){

		boolean result = false;
		BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
		if (blueadapter.isEnabled() ) {
			result = true;
	
		} 	
		return result;
		
	}
	
  

    /**
     * If MyBluetooth already reports a connection, opens Gauging with the chosen customer;
     * otherwise opens ConnectActivity with request code 256, and the outcome returns to
     * onActivityResult.
     */
    private void connectDevice(){
		    	if(MyBluetooth.isConnected){
		    		Intent intent =new Intent(mContext, Gauging.class);
		            intent.putExtra("customer",customer);
		    		startActivity(intent);
		    		
		    	}else{
		    		
		    		Intent i = new Intent(this,ConnectActivity.class);
					i.putExtra("device", 0);
					startActivityForResult(i, 256);
		    	}

	}
    
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// The add screen is matched on RESULT_OK plus its request code; the connection branch
			// keys on resultCode 1 alone.
			if(resultCode==RESULT_OK){
				if (requestCode == REQUEST_CODE_ADDITION) { // 新增用户成功
	                preRefresh();
	                getCustomers("");
	                // The add screen hands back the new customer as a Serializable extra.
	                customer = (CustomerBean)data.getSerializableExtra("customer");
	             // 1000 ms with 500 ms ticks; only onFinish acts, by posting code 3 to mHandler.
	             new DelayTimer(1000,500).start();
	            }
			}else if(resultCode==1){
		    	Toast.makeText(ChooseCustomerActivity.this, "连接成功", Toast.LENGTH_SHORT).show();
		    	// customer is still null if a connection result arrives before anything was
		    	// selected or added.
		    	if(customer!=null){
	    		Intent intent =new Intent(mContext, Gauging.class);
	            intent.putExtra("customer",customer);
	    		startActivity(intent);
		    	}
				
			}
		
	}
	
    // Waits briefly, then starts the Bluetooth flow for the newly added customer
    class DelayTimer extends CountDownTimer {  
        public DelayTimer(long millisInFuture,long countDownInterval) {
			super(millisInFuture,countDownInterval);
		}  
  
		@Override  
        public void onFinish() {
			Message m = new Message();
			m.what = 3;
			mHandler.sendMessage(m);
        }
		@Override  
        public void onTick(long millisUntilFinished) { 
			
        }  
    }  
    
    /**
     * Requests page curPageNum filtered by where; the handler updates mCustomers and the paging
     * state, and both success and error end in postRefresh.
     */
    private void getCustomers(String where) {
        // 编码两次
        try {
            where = URLEncoder.encode(where, "UTF-8");
            where = URLEncoder.encode(where, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The already encoded filter, the page number and the logged-in user's openId all go into
        // the query string.
        String url = "http://203.0.113.1:80/haieryl/api/managerUser.do"
                     + "?" + "action=queryUserByPage"
                     + "&" + "queryParam=" + where
                     + "&" + "curPageNum=" + curPageNum
                     + "&" + "openId=" + MyApplication.getLoginUser().getOpenId();
        MyApplication.getVolleyHelper()._StringRequest(mContext, mTag, url,
                new DefaultVolleyRequest<String>(mContext) {
                    @Override
                    protected void onResponse(String response) throws Exception {
                        Gson gson = new Gson();
                        ResponseBean r = gson.fromJson(response, ResponseBean.class);
                        // Status 0 is success, 901 sends the user to log in again, and any other
                        // status shows the server's msg.
                        if (r.status == 0) {
                            PageInfo pageInfo = gson.fromJson(r.pageInfo, PageInfo.class);
                            // When the total page count is at or below the requested page, loading
                            // stops and curPageNum is clamped to it; for example, a total of 0
                            // sets it to 0, which counts as a first page below.
                            if (pageInfo.allPageNum <= curPageNum) {
                                mLoadable = false;
                                curPageNum = pageInfo.allPageNum;
                            }
                            List<CustomerBean> customers = gson.fromJson(r.list, new TypeToken<List<CustomerBean>> () {}.getType());
                            if (customers != null) {
                                // A page number of 1 or less means a first page, so the list is
                                // replaced; any other page is appended.
                                if (curPageNum <= 1) { // 第一页
                                    mCustomers.clear();
                                    mCustomers.addAll(customers);
                                    mAdapter.notifyDataSetInvalidated();
                                } else { // 翻页
                                    mCustomers.addAll(customers);
                                    mAdapter.notifyDataSetChanged();
                                }
                            }
                        } else if (r.status == 901) { //用户登录超时，请重新登录！
                            JToast.show(mContext, "登录超时，请重新登录！");
                            Intent loginintent=new Intent();
                            loginintent.setClass(mContext,LoginActivity.class);
                            loginintent.putExtra("istostartmain",false);
                            startActivity(loginintent);
                            // finish() removes this screen, so after logging in the user does not
                            // land back on it.
                            finish();
                        } else {
                            JToast.show(mContext, r.msg);
                        }
                        // Runs for every status, so the spinner and mLoading are always reset.
                        postRefresh();
                    }
                    @Override
                    protected void onError(String msg) {
                        super.onError(msg);
                        // a page that failed to come is asked for again on the next scroll
                        if (curPageNum > 1)
                            curPageNum--;
                        postRefresh();
                    }
                });
    }

    /**
     * Stops the spinner, allows the next page load, and shows the background image instead of the
     * list while there are no customers.
     */
    private void postRefresh() {
        srl.setRefreshing(false);
        mLoading = false;
        if (mCustomers.size() <= 0) {
            iv_bg.setVisibility(View.VISIBLE);
            srl.setVisibility(View.GONE);
        } else {
            iv_bg.setVisibility(View.GONE);
            srl.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // mLoading blocks overlapping requests and mLoadable stops loading after the last page.
        if (!mLoading && mLoadable) {
            // With no visible rows, 0 + 0 >= 0 would otherwise trigger a page request.
            if (visibleItemCount == 0) {
                return;
            }
            // Fires when the last row is visible; for example, first 10 + visible 8 >= total 18
            // requests the next page.
            if (mLoadable && firstVisibleItem + visibleItemCount >= totalItemCount) {
                mLoading = true;
                curPageNum++;
                // Reuses the current search text so that later pages match the same filter.
                String where = edt_search.getText().toString().trim();
                getCustomers(where);
            }
        }
    }

    /**
     * Reads mCustomers directly, so every change to that list must be followed by a notifyDataSet
     * call on this adapter.
     */
    private class ListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mCustomers.size();
        }

        @Override
        public Object getItem(int position) {
            return mCustomers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A holder is built only when a row is inflated and is kept as the view's tag;
            // recycled rows reuse it.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.listview_item_user, parent, false);
                ViewUtils.inject(holder, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            CustomerBean customer = mCustomers.get(position);
            holder.tv_name.setText(customer.getNickName());
            holder.tv_phone.setText(customer.getMsisdn());
            // 1 shows the male icon and 2 the female icon; any other value clears the icon so a
            // recycled row does not keep an old one.
            int sex = customer.getSex();
            if (sex == 1) {
                holder.iv_icon.setImageResource(R.mipmap.ic_male);
            } else if(sex == 2){
                holder.iv_icon.setImageResource(R.mipmap.ic_female);
            } else {
                holder.iv_icon.setImageDrawable(null);
            }
            return convertView;
        }
        private class ViewHolder {
            private ImageView iv_icon;
            private TextView tv_name;
            private TextView tv_phone;
            private TextView tv_sex;
            private TextView tv_time;
        }
    }
}
