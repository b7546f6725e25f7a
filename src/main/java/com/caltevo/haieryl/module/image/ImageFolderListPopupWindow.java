/*
 * Popup listing image folders, with each row showing a cover image, name and count. The list given
 * to the constructor is kept by reference, so entries the caller adds later also appear. Tapping a
 * row passes the FolderBean at that position to the registered onFolderSelectedListener. The popup
 * never closes itself on selection; the listener has to dismiss it.
 */
package com.caltevo.haieryl.module.image;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selnetix.jutils.common.views.popupwindow.BasePopupWindow;
import com.selnetix.jutils.module.bitmap.ImageLoader;
import com.selnetix.jutils.module.ioc.ViewUtils;

import haier.homecare.cn.healthymanager.R;

import java.util.ArrayList;
import java.util.List;

public class ImageFolderListPopupWindow extends BasePopupWindow {

	private onFolderSelectedListener mOnFolderSelectedListener;
	private ListView mImageFolderListView;
	private List<FolderBean> mFolders = new ArrayList<FolderBean>();
	private ImageFolderAdapter mAdapter;

	public ImageFolderListPopupWindow(Context context, View contentView,
			int width, int height, List<FolderBean> folders) {
		super(context, contentView, width, height);
		mImageFolderListView = contentView
				.findViewById(R.id.lv_imageFolderList);
		mAdapter = new ImageFolderAdapter(context);
		// The adapter reads mFolders only when rows are drawn, so assigning the caller's list
		// after the adapter is built still shows the caller's folders.
		mFolders = folders;
		mImageFolderListView.setAdapter(mAdapter);
		mImageFolderListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Without a listener, a tap does nothing and the popup stays open.
						if (mOnFolderSelectedListener != null) {
							mOnFolderSelectedListener
									.onSelected(mFolders.get(position));
						}
					}
				});
	}

	private class ImageFolderAdapter extends BaseAdapter {

		private LayoutInflater mInflater;

		public ImageFolderAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mFolders.size();
		}

		@Override
		public Object getItem(int position) {
			return mFolders.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated and its holder filled by ViewUtils only once. After that the
			// holder is taken back from the view's tag.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.listview_item_imagefolderpop, parent, false);
				ViewUtils.inject(holder, convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			FolderBean folder = mFolders.get(position);
			// A default icon is set before the asynchronous load so that a recycled row does not
			// show the previous folder's cover.
			holder.iv_folderIcon.setImageResource(R.mipmap.pictures_no);
			ImageLoader.getInstance().displayImage(
					folder.getFirstImagePath(), holder.iv_folderIcon);
			holder.tv_folderName.setText(folder.getName());
			// The count comes from the FolderBean; for "all images" it leaves out the camera
			// placeholder.
			holder.tv_imageCount.setText(folder.getCount() + "张");

			return convertView;
		}

		private class ViewHolder {
			private ImageView iv_folderIcon;
			private TextView tv_folderName;
			private TextView tv_imageCount;

		}
	}

	/**
	 * Only one listener is held, and a later call replaces the earlier one.
	 */
	public void setOnFolderSelectedListener(
			onFolderSelectedListener onFolderSelectedListener) {
		mOnFolderSelectedListener = onFolderSelectedListener;
	}

	public interface onFolderSelectedListener{
		void onSelected(FolderBean folder);
	}

}
