/*
 * Home screen that starts ReceiveService, plays a four-ring pulse animation, and on a tap of the
 * connect image makes sure Bluetooth is on and a device is connected before opening
 * ChooseCustomerActivity. The rings are four identical ScaleAnimations. onResume starts them one
 * second apart, using timers that post to one handler per ring, and onPause cancels all four.
 * openBluetooth either connects at once or enables the adapter and polls it with MyCountDownTimer
 * through mHandler. connectDevice falls back to ConnectActivity, whose result arrives in
 * onActivityResult.
 */
package com.caltevo.haieryl.module.index;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltevo.haieryl.common.device.bluetooth.ConnectActivity;
import com.caltevo.haieryl.common.device.bluetooth.MyBluetooth;
import com.caltevo.haieryl.common.device.recvdata.ReceiveService;
import com.caltevo.haieryl.main.MyApplication;
import com.caltevo.haieryl.module.base.BaseFragment;
import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.OnClick;

import haier.homecare.cn.healthymanager.R;

import java.util.Timer;
import java.util.TimerTask;

@ContentView(id = R.layout.fragment_index)
public class IndexFragment extends BaseFragment {
    private TextView tv_title;
    private ImageView iv_connect;
    private ImageView iv_connect1;
    private ImageView iv_connect2;
    private ImageView iv_connect3;
    private ImageView iv_connect4;
    /**
     * One animation per ring so each one can start at its own time.
     */
    ScaleAnimation animation;
    ScaleAnimation animation2;
    ScaleAnimation animation3;
    ScaleAnimation animation4;
    @Override
    protected void init() {
        tv_title.setText("首页");
        getActivity().startService(new Intent(getActivity(), ReceiveService.class));
        // Scales from 0 to 1.4 times the view's size around its own centre (0.5, 0.5 relative to
        // itself).
        animation = new ScaleAnimation(0.0F, 1.4F, 0.0F, 1.4F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
        // Each cycle lasts 4 s and repeats without end, so rings started 1 s apart stay a quarter
        // cycle behind one another.
        animation.setDuration(4000L);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setFillAfter(false);
        animation.setStartOffset(0L);
        animation2 = new ScaleAnimation(0.0F, 1.4F, 0.0F, 1.4F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
        animation2.setDuration(4000L);
        animation2.setRepeatCount(Animation.INFINITE);
        animation2.setFillAfter(false);
        animation2.setStartOffset(0L);

        animation3 = new ScaleAnimation(0.0F, 1.4F, 0.0F, 1.4F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
        animation3.setDuration(4000L);
        animation3.setRepeatCount(Animation.INFINITE);
        animation3.setFillAfter(false);
        animation3.setStartOffset(0L);
        animation4 = new ScaleAnimation(0.0F, 1.4F, 0.0F, 1.4F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F, ScaleAnimation.RELATIVE_TO_SELF, 0.5F);
        animation4.setDuration(4000L);
        animation4.setRepeatCount(Animation.INFINITE);
        animation4.setFillAfter(false);
        animation4.setStartOffset(0L);
        // Only attaches the animations; onResume starts them.
        iv_connect1.setAnimation(animation);
        iv_connect2.setAnimation(animation2);
        iv_connect3.setAnimation(animation3);
        iv_connect4.setAnimation(animation4);

        getActivity().startService(new Intent(getActivity(), ReceiveService.class));

    }

    @OnClick(id = R.id.iv_connect)
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_connect:
                openBluetooth();
                break;
        }
    }
    /**
     * If a device is connected, goes straight to the customer list; otherwise opens
     * ConnectActivity with request code 256 and device 0.
     */
    private void connectDevice(){
		    	if(MyBluetooth.isConnected){
		    		Intent i = new Intent();
		    		i.setClass(getActivity(), ChooseCustomerActivity.class);
		    		startActivity(i);
		    		
		    	}else{
		    		Intent i = new Intent(getActivity(),ConnectActivity.class);
					i.putExtra("device", 0);
					startActivityForResult(i, 256);
		    	}

	}
  	public void onActivityResult(int requestCode, int resultCode, Intent data) {
  		super.onActivityResult(requestCode, resultCode, data);
  		
  	    // Only request 256 from connectDevice is handled, and resultCode 1 opens the customer
  	    // list.
  	    switch (requestCode) {
  	    	case 256:
  	    		//连接成功
  	    		if (resultCode ==1) {
  	    	    	Toast.makeText(getActivity(), "连接成功", Toast.LENGTH_SHORT).show();
  	    	    	Intent i = new Intent();
		    		i.setClass(getActivity(), ChooseCustomerActivity.class);
		    		startActivity(i);
  	    		}
  	    		break;
  	    }
  	}
    @Override
    public void onResume() {
        // The first ring starts at once; the timer tasks run on background daemon threads, so they
        // post to handlers instead of starting the animations themselves.
        animation.start();
        // Start the remaining ripple animations one second apart
        new Timer(true).schedule(new TimerTask() {

            public void run() {
                Message message = new Message();
                message.what = 1;
                handler2.sendMessage(message);
            }

        }, 1000);

        new Timer(true).schedule(new TimerTask() {

            public void run() {
                Message message = new Message();
                message.what = 1;
                handler3.sendMessage(message);
            }

        }, 2000);

        new Timer(true).schedule(new TimerTask() {

            public void run() {
                Message message = new Message();
                message.what = 1;
                handler4.sendMessage(message);
            }

        }, 3000);

        super.onResume();
    }

    /**
     * Starts ring two whatever the message code is; handler3 and handler4 do the same for rings
     * three and four.
     */
    Handler handler2 = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            animation2.start();

        }

    };

    Handler handler3 = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            animation3.start();

        }

    };
    Handler handler4 = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            animation4.start();

        }

    };

    @Override
    public void onPause() {
        // Stops the pulse while the screen is hidden; onResume restarts it with the same
        // one-second stagger.
        animation.cancel();
        animation2.cancel();
        animation3.cancel();
        animation4.cancel();
        super.onPause();
    }
  	/**
  	 * With no adapter it shows a message; with the adapter off it enables it and polls for up to 5
  	 * s in 1 s steps; with the adapter on it connects at once.
  	 */
  	private void openBluetooth(){
  		BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
  		if (blueadapter == null) {
  			Toast.makeText(getActivity(), "您的设备不支持蓝牙！",
  					Toast.LENGTH_SHORT).show();
  		} else if (!blueadapter.isEnabled()) {
  			blueadapter.enable();
  			
  			mc = new MyCountDownTimer(5000,1000);
  			MyApplication.showTextDialog(getActivity(), "蓝牙开启中！");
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
			Message m = new Message();
			m.what = 1;
			mHandler.sendMessage(m);
        }
		@Override  
        public void onTick(long millisUntilFinished) { 
			  Message m = new Message();
				m.what=0;
				mHandler.sendMessage(m); 
        }  
    }  
    /**
     * Code 0 comes from a tick and connects as soon as Bluetooth is on, cancelling the timer
     * first; any other code is treated as the timeout, which reports failure or connects if the
     * adapter came up at the last moment.
     */
    Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				if(isBluetoothOpen()){
					mc.cancel();
					mc = null;
					connectDevice();
					MyApplication.closeTextDialog();
				}
			}else{
				if(!isBluetoothOpen()){
					Toast.makeText(getActivity(), "蓝牙开启失败！",Toast.LENGTH_SHORT).show();					
				}else{
					connectDevice();
				}
				MyApplication.closeTextDialog();

			}
			
		}
	};
	/**
	 * Reads the adapter state fresh on every call, so each poll sees the current value.
	 */
	private boolean isBluetoothOpen(){

		boolean result = false;
		BluetoothAdapter blueadapter = BluetoothAdapter.getDefaultAdapter();
		if (blueadapter.isEnabled() ) {
			result = true;
	
		} 	
		return result;
		
	}
}
