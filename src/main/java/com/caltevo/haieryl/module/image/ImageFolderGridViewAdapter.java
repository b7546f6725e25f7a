/*
 * Backs the image grid. Each real image cell shows a thumbnail through ImageLoader, and tapping it
 * toggles the path in a selection list kept apart from the displayed list, so picks survive folder
 * switches. The camera placeholder cell shows the launcher icon instead, hides the selection mark,
 * and forwards taps to the OnPictureClickListener set by the activity.
 */
package com.caltevo.haieryl.module.image;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.selnetix.jutils.module.bitmap.ImageLoader;
import com.selnetix.jutils.module.ioc.ViewUtils;

import haier.homecare.cn.healthymanager.R;

import java.util.ArrayList;
import java.util.List;

public class ImageFolderGridViewAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<String> mImages;
	/**
	 * Selected paths in tap order. The activity reads this same list when confirming, and setDatas
	 * does not clear it.
	 */
	private List<String> mContainsImages = new ArrayList<String>();
	private OnPictureClickListener mPictureListener;

	public List<String> getSelectedImages() {
		return mContainsImages;
	}

	public ImageFolderGridViewAdapter(Context context, List<String> names) {
		mInflater = LayoutInflater.from(context);
		mImages = names;
	}

	@Override
	public int getCount() {
		return mImages.size();
	}

	@Override
	public Object getItem(int position) {
		return mImages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.gridview_item_imagefolder,
					parent, false);
			ViewUtils.inject(holder, convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Cells are recycled, so each branch resets visibility, colour filter, click listener and
		// image. Otherwise a reused cell would keep the placeholder's state or another image's.
		final String imagePath = mImages.get(position);
		if (!imagePath.equals(FolderSelectorActivity.PATH_NEWPHOTO)) {
			holder.iv_selector.setVisibility(View.VISIBLE);
			holder.iv_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The click handler checks the list at tap time, so a path selected in another
					// folder shows as selected here too.
					if (mContainsImages.contains(imagePath)) {
						mContainsImages.remove(imagePath);
						holder.iv_selector
								.setImageResource(R.mipmap.picture_unselected);
						holder.iv_image.setColorFilter(null);
					} else {
						mContainsImages.add(imagePath);
						holder.iv_selector
								.setImageResource(R.mipmap.pictures_selected);
						holder.iv_image.setColorFilter(Color.parseColor("#77000000"));
					}

				}
			});
			if (mContainsImages.contains(imagePath)) {
				holder.iv_selector.setImageResource(R.mipmap.pictures_selected);
				holder.iv_image.setColorFilter(Color.parseColor("#77000000"));
			} else {
				holder.iv_selector
						.setImageResource(R.mipmap.picture_unselected);
				holder.iv_image.setColorFilter(null);
			}
			// A default picture is set before the asynchronous load so that a recycled cell does
			// not briefly show its old image.
			holder.iv_image.setImageResource(R.mipmap.pictures_no);
			ImageLoader.getInstance().displayImage(imagePath,
					holder.iv_image);
		} else {
			holder.iv_image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mPictureListener != null) {
						mPictureListener.onClick(position, imagePath);
					}
				}
			});
			holder.iv_selector.setVisibility(View.GONE);
			holder.iv_image.setColorFilter(null);
			holder.iv_image.setImageResource(R.mipmap.ic_launcher);
		}
		return convertView;
	}

	private class ViewHolder {
		private ImageView iv_image;
		private ImageView iv_selector;
	}

	/**
	 * Only the reference is stored, so later changes to the passed list show on the next refresh.
	 */
	public void setDatas(List<String> images) {
		mImages = images;
		notifyDataSetChanged();
	}

	public void setOnPictureClickListener(OnPictureClickListener listener) {
		mPictureListener = listener;
	}

	public interface OnPictureClickListener{
		void onClick(int postion, String path);
	}
}
