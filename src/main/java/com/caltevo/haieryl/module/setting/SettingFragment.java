/*
 * Settings fragment that shows the signed-in user's name and the current Bluetooth device, opens
 * the help, about and password screens, sets a new avatar and signs the user out. A new avatar
 * goes from chooseImg through onActivityResult to uploadImg, which compresses the first chosen
 * image, uploads it and, on success, shows the local compressed copy. The exit button and a
 * successful password change both lead to logout, which clears the auto-login flag and the current
 * user and opens the login screen.
 */
package com.caltevo.haieryl.module.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.caltevo.haieryl.bean.ResponseBean;
import com.caltevo.haieryl.common.device.bluetooth.MyBluetooth;
import com.caltevo.haieryl.common.utils.BitmapUtil;
import com.caltevo.haieryl.common.utils.MyPathUtils;
import com.caltevo.haieryl.common.utils.UploadUtils;
import com.caltevo.haieryl.common.volley.DefaultVolleyRequest;
import com.caltevo.haieryl.main.MyApplication;
import com.caltevo.haieryl.module.base.BaseFragment;
import com.caltevo.haieryl.module.image.FolderSelectorActivity;
import com.caltevo.haieryl.module.login.LoginActivity;
import com.selnetix.jutils.common.utils.JLog;
import com.selnetix.jutils.common.utils.JToast;
import com.selnetix.jutils.common.utils.WindowUtils;
import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.OnClick;

import de.hdodenhof.circleimageview.CircleImageView;

import haier.homecare.cn.healthymanager.R;

import java.util.List;

@ContentView(id = R.layout.fragment_setting)
public class SettingFragment extends BaseFragment

{

	/**
	 * init reads these view fields without this class setting them, so they must already be bound
	 * to the layout when init runs.
	 */
	private TextView btn_disconnect;
	private TextView tv_info;
	private TextView tv_about;
	private TextView tv_help;
	private TextView tv_modifyPwd;
	private CircleImageView civ_icon;
	private TextView tv_device_info;
	private TextView tv_title;
	private Button tv_right;
	private TextView tv_name;
	private static final int REQUEST_CODE_IMG = 0x200;
	private static final int REQUEST_CODE_MODIFY = 0x300;

	
	@Override
	protected void init()
	{
		tv_title.setText("个人设置");
		tv_right.setText("退出");
		
		// The exit button is made visible only when a user is signed in; otherwise it keeps the
		// visibility the layout gives it.
		if(MyApplication.getLoginUser()!=null)
		{
			tv_right.setVisibility(View.VISIBLE);
			tv_name.setText(MyApplication.getLoginUser().getRealName());
		}
		btn_disconnect.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The label and button change at once; the actual disconnect is left to whatever
				// receiver listens for the "disconnect" broadcast action.
				tv_device_info.setText("设备未连接");
				btn_disconnect.setVisibility(View.GONE);
				getActivity().sendBroadcast(new Intent("disconnect"));
			}
		});
	}
	

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser)
	{
		//判断是否显示
		if(isVisibleToUser)
		{
			// Device state is read again from the static connection flag each time the page
			// becomes visible, since the connection can change while another page is shown.
			if(MyBluetooth.isConnected)
			{
				tv_device_info.setText(MyApplication.connection_device_name);
				btn_disconnect.setVisibility(View.VISIBLE);
			}else
			{
				tv_device_info.setText("设备未连接");
				btn_disconnect.setVisibility(View.GONE);
			}
		}
		
		super.setUserVisibleHint(isVisibleToUser);
	}

	@OnClick(id = { R.id.tv_right, R.id.tv_info, R.id.tv_about, R.id.tv_help, R.id.tv_modifyPwd, R.id.civ_icon })
	private void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.tv_help:
			Intent intent_help=new Intent(mContext, HelpActivity.class);
			startActivity(intent_help);
			break;
		case R.id.tv_about:
			Intent intent_about=new Intent(mContext, AboutUsActivity.class);
			startActivity(intent_about);
			break;
		case R.id.tv_modifyPwd:
			Intent intent = new Intent(mContext, ModifyPwdActivity.class);
			// Started for a result so that a successful password change comes back to
			// onActivityResult and forces a sign-out.
			startActivityForResult(intent, REQUEST_CODE_MODIFY);
			break;
		case R.id.tv_right:
			logout(false);
			break;
		case R.id.civ_icon:
			chooseImg();
			break;
		}
	}

	private void chooseImg()
	{
		Intent intent = new Intent(mContext, FolderSelectorActivity.class);
		startActivityForResult(intent, REQUEST_CODE_IMG);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == REQUEST_CODE_IMG)
			{
				final List<String> imagePaths = data.getStringArrayListExtra("imagePaths");
				// Only the first selected path is used; an absent or empty list shows a toast and
				// uploads nothing.
				if (imagePaths == null || imagePaths.size() <= 0)
				{
					JToast.show(mContext, "未选取图片");
					return;
				}
				// 上传头像
				uploadImg(imagePaths.get(0));
			}else if(requestCode == REQUEST_CODE_MODIFY)
			{
				// A confirmed password change signs the user out with the modify flag set, so the
				// login screen receives true.
				logout(true);
			}
		}
	}

	private void uploadImg(final String path)
	{
		// The base name drops the folder and the last extension, e.g. /sdcard/DCIM/a.b.jpg gives
		// a.b and the compressed copy a.b_small.jpg; a name with no dot makes the second substring
		// throw, outside the try below.
		String name = path.substring(path.lastIndexOf("/") + 1);
		name = name.substring(0, name.lastIndexOf("."));
		String imgPath = MyPathUtils.getExternalFilesPath(mContext, Environment.DIRECTORY_PICTURES);
		// 生成压缩文件
		DisplayMetrics dm = WindowUtils.getDisplayMetrics(mContext);
		// The image is compressed against the screen's pixel width and height, with 50 as the next
		// argument, into the app's external pictures folder; only this smaller file is uploaded
		// and later displayed.
		final String smallPath = BitmapUtil.getComressedImage(path, dm.widthPixels, dm.heightPixels, 50, imgPath, name + "_small.jpg");
		String url = "http://203.0.113.10:80/haieryl/api/upload.do?action=uploadFile";// 设置请求的URL
		try {
			UploadUtils.uploadFile(mContext, smallPath, url, new UploadUtils.UploadListener()
			{
				@Override
				public void onSuccess(String response)
				{
					// Any exception while parsing or displaying, such as a response that is not
					// ResponseBean JSON, is caught below and ends in a data-error toast.
					try
					{
						JLog.i(response);
						Gson gson = new Gson();
						ResponseBean responseBean = gson.fromJson(response, ResponseBean.class);
						// Status 0 means success; the avatar is then drawn from the local
						// compressed file rather than fetched back from the server.
						if (responseBean.status == 0)
						{
							JLog.i(response);
							// 头像
							Bitmap bitmap = BitmapFactory.decodeFile(smallPath);
							civ_icon.setImageBitmap(bitmap);
						} else
						{
							JToast.show(responseBean.msg);
						}
					} catch (Exception e)
					{
						e.printStackTrace();
						JToast.show(mContext, "数据异常");
					}
				}

				@Override
				public void onFail()
				{
					JToast.show(mContext, "上传失败");
				}
			});
		} catch (Exception e)
		{
			e.printStackTrace();
			JToast.show(mContext, "上传失败");
		}
	}
	
	private void logout(final boolean isModify)
	{
		// The URL is built from the signed-in user's openId, so logout must only be called while a
		// user is logged in.
		String url="http://203.0.113.10:80/haieryl/api/appUser.do?action=logout&openId="+MyApplication.getLoginUser().getOpenId();
		MyApplication.getVolleyHelper()._StringRequest(mContext, url, new DefaultVolleyRequest<String>(mContext)
		{

			@Override
			protected void onResponse(String response) throws Exception
			{
				Gson gson=new Gson();
				// Success and error run the same steps, so the local sign-out happens even when
				// the server call fails.
				saveUser();
				ResponseBean bean =gson.fromJson(response, ResponseBean.class);
				Intent intent= new Intent(mContext,LoginActivity.class);
				intent.putExtra("modify", isModify);
				MyApplication.setUser(null);
				startActivity(intent);
				getActivity().finish();

			}
			@Override
			protected void onError(String msg)
			{
				super.onError(msg);
				saveUser();
				Intent intent= new Intent(mContext,LoginActivity.class);
				intent.putExtra("modify", isModify);
				MyApplication.setUser(null);
				startActivity(intent);
				getActivity().finish();
			}
		});
	}
	
	/** SharedPreference USER*/
	private void saveUser()
	{
		// Only USER_AUTOLOGIN is set to false, other keys in the USER file stay as they are, and
		// commit writes synchronously before the login screen starts.
		SharedPreferences sp = getActivity().getSharedPreferences("USER", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean("USER_AUTOLOGIN", false);
		editor.commit();
	}
}
