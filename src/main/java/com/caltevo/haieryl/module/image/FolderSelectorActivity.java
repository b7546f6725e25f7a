/*
 * Lets the user pick images from the media store or take a new photo, and returns the chosen paths
 * to the caller as the "imagePaths" list. A background task fills mAllImages, led by a camera
 * placeholder, and fills mFolders with one entry per parent directory. On the UI thread it then
 * puts an "all images" entry first and builds the grid adapter and the folder popup. Choosing a
 * folder swaps the grid's list, and the bottom bar toggles the popup while dimming the window.
 * Tapping the placeholder starts the camera, whose file URI is kept in AppConfig and in the saved
 * state.
 */
package com.caltevo.haieryl.module.image;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltevo.haieryl.common.utils.MyPathUtils;
import com.caltevo.haieryl.config.AppConfig;
import com.selnetix.jutils.common.utils.JToast;
import com.selnetix.jutils.common.utils.WindowUtils;
import com.selnetix.jutils.module.ioc.ViewUtils;
import com.selnetix.jutils.module.ioc.annotation.ContentView;
import com.selnetix.jutils.module.ioc.annotation.OnClick;
import com.umeng.message.PushAgent;

import haier.homecare.cn.healthymanager.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

@ContentView(id = R.layout.activity_folderselector)
public class FolderSelectorActivity extends Activity {

	private ImageButton tv_left;
	private TextView tv_title;
	private TextView tv_right;
	private GridView gv_imageFolder;
	private RelativeLayout layout_bottom;
	private TextView tv_folderName;
	private TextView tv_imageCount;
	/**
	 * Folder entries for the popup, which holds this same list. Index 0 becomes the "all images"
	 * entry once the scan finishes.
	 */
	private List<FolderBean> mFolders = new ArrayList<FolderBean>();
	/**
	 * Every scanned image path in query order, with PATH_NEWPHOTO at index 0 so the grid's first
	 * cell is the camera entry.
	 */
	private List<String> mAllImages = new ArrayList<String>();
	/**
	 * The list the grid currently shows. It is the very same object as mAllImages when "all
	 * images" is chosen, and onSelected tests that identity to decide whether to leave the
	 * placeholder out of the count.
	 */
	private List<String> mImages = new ArrayList<String>();
	private ImageFolderGridViewAdapter mAdapter;
	private ImageFolderListPopupWindow mImageListPopWindow;
	private FolderBean mCurrentFolder;
	// placeholder path of the grid entry that opens the camera
	public static final String PATH_NEWPHOTO = "-1";

	/**
	 * Request code for the camera intent, matched again in onActivityResult.
	 */
	protected static final int REQUEST_CODE_TAKE_PHOTO = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera's file comes back even when the process was ended while the camera was in front
		if (savedInstanceState != null)
			AppConfig.NEW_PHOTO_URI = savedInstanceState.getParcelable("newPhotoUri");
		ViewUtils.inject(this);
		init();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("newPhotoUri", AppConfig.NEW_PHOTO_URI);
	}

	private void init() {
		PushAgent.getInstance(this).onAppStart();
		tv_title.setText("选择图片");
		tv_left.setVisibility(View.VISIBLE);
		tv_right.setBackgroundResource(R.mipmap.ic_launcher);
		tv_right.setVisibility(View.VISIBLE);
		// The media scan runs off the UI thread. mAdapter and the popup stay null until it
		// finishes with at least one folder, which is why onClick checks them before use.
		new MyTask().execute();
	}

	@OnClick(id = { R.id.tv_left, R.id.tv_right, R.id.layout_bottom })
	private void onClick(View view) {
		switch (view.getId()) {
		case R.id.layout_bottom:
			if (mImageListPopWindow != null) {
				if (mImageListPopWindow.isShowing()) {
					mImageListPopWindow.dismiss();
					takeLight(true);
				} else {
					mImageListPopWindow.showAsDropDown(layout_bottom, 0, 0);
					takeLight(false);
				}
			}
			break;
		case R.id.tv_left:
			finish();
			break;
		case R.id.tv_right:
			Intent intent = new Intent();
			// The cast holds because the adapter keeps its selection in an ArrayList; before the scan
			// has shown any image nothing is selected.
			intent.putStringArrayListExtra("imagePaths", mAdapter == null ? new ArrayList<String>()
					: (ArrayList<String>) mAdapter.getSelectedImages());
			setResult(RESULT_OK, intent);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Sets the window to 30% opacity while the folder popup is open and back to full opacity when
	 * it closes.
	 */
	private void takeLight(boolean isLight) {
		WindowManager.LayoutParams lParams = getWindow().getAttributes();
		if (isLight) {
			lParams.alpha = 1.0f;
		} else {
			lParams.alpha = 0.3f;
		}
		getWindow().setAttributes(lParams);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled camera, or any other result code, leaves the activity open on the grid.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_TAKE_PHOTO:
				// NEW_PHOTO_URI is the URI set just before the camera was launched (kept in the saved
				// state too); the result returns only that one path.
				String path = AppConfig.NEW_PHOTO_URI.getPath();
				Intent intent = new Intent();
				ArrayList<String> imagePaths = new ArrayList<String>();
				imagePaths.add(path);
				intent.putStringArrayListExtra("imagePaths", imagePaths);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}

	private void initPopWindows() {
		View contentView = getLayoutInflater().inflate(
				R.layout.layout_imagefolderlist_pop,
				(ViewGroup) getWindow().getDecorView(), false);
		DisplayMetrics displayMetrics = WindowUtils.getDisplayMetrics(this);
		// The popup spans the full screen width and four fifths of the height; for example,
		// 1080×1920 gives 1080×1536. It shares mFolders, so the "all images" entry inserted first
		// is at the top.
		mImageListPopWindow = new ImageFolderListPopupWindow(this, contentView,
				displayMetrics.widthPixels, displayMetrics.heightPixels * 4 / 5,
				mFolders);
		mImageListPopWindow.setOnFolderSelectedListener(mOnFolderSelectedListener);
		mImageListPopWindow.setAnimationStyle(R.style.anim_translate_pop);
		// Dismissal by any route, including a touch outside the popup, restores the window
		// brightness.
		mImageListPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				takeLight(true);
			}
		});

	}

	final ImageFolderListPopupWindow.onFolderSelectedListener mOnFolderSelectedListener = new ImageFolderListPopupWindow.onFolderSelectedListener() {

		@Override
		public void onSelected(FolderBean folder) {
			// An empty dir marks the synthetic "all images" entry. That entry reuses the scanned
			// list, camera placeholder included.
			if (folder.getDir().equals("")) {
				mImages =mAllImages;
			} else {
				// Other folders are listed again from disk instead of from the query. The grid
				// then shows every matching file now in that directory, in listFiles order and
				// without the camera cell.
				List<String> paths = new ArrayList<String>();
				File file = new File(folder.getDir());
				// Only .jpg, .png and .jpeg suffixes match, in any case.
				File[] imageFiles = file.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String filename) {
						filename = filename.toLowerCase();
						if (filename.endsWith(".jpg")
								|| filename.endsWith(".png")
								|| filename.endsWith(".jpeg"))
							return true;
						return false;
					}
				});
				for (File f : imageFiles) {
					paths.add(f.getAbsolutePath());
				}
				mImages = paths;
			}
			tv_folderName.setText(folder.getName());
			// For the "all images" list the placeholder is subtracted, so 12 entries show as 11.
			tv_imageCount.setText((mImages == mAllImages ? mImages.size() - 1 : mImages.size()) + "张");
			mAdapter.setDatas(mImages);
			mAdapter.notifyDataSetInvalidated();
			mImageListPopWindow.dismiss();
		}
	};

	private class MyTask extends AsyncTask<Void, Void, List<FolderBean>> {

		/**
		 * Runs on a worker thread and appends straight into the activity's lists. The UI reads
		 * them only after onPostExecute.
		 */
		@Override
		protected List<FolderBean> doInBackground(Void... params) {
			ContentResolver cr = getContentResolver();
			// No direction is given, so rows come back oldest DATE_MODIFIED first.
			Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
					MediaStore.Images.Media.MIME_TYPE + "=? or "
							+ MediaStore.Images.Media.MIME_TYPE + "=?",
					new String[] { "image/jpeg", "image/png" },
					MediaStore.Images.Media.DATE_MODIFIED);
			if (cursor != null) {
				// The placeholder is added before any row, so it sits at index 0 even when the
				// cursor is empty.
				mAllImages.add(PATH_NEWPHOTO);
				Set<String> folderPaths = new HashSet<String>();
				while (cursor.moveToNext()) {
					String path = cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.DATA));
					// Every row adds its path. Only the first image seen in a directory creates a
					// FolderBean, with that image as the folder's cover; later images in the same
					// directory are skipped by folderPaths.
					mAllImages.add(path);

					File parentFile = new File(path).getParentFile();
					if (parentFile == null) {
						continue;
					}
					String parentFilePath = parentFile.getAbsolutePath();
					if (folderPaths.contains(parentFilePath)) {
						continue;
					}
					folderPaths.add(parentFilePath);

					FolderBean folderBean = new FolderBean();
					folderBean.setDir(parentFilePath);
					folderBean.setFirstImagePath(path);

					// A directory that cannot be listed gets no folder entry, though its images
					// stay in the "all images" list.
					if (parentFile.list() == null) {
						continue;
					}
					File[] imageFiles = parentFile
							.listFiles(new FilenameFilter() {
								@Override
								public boolean accept(File dir, String filename) {
									filename = filename.toLowerCase();
									if (filename.endsWith(".jpg")
											|| filename.endsWith(".png")
											|| filename.endsWith(".jpeg"))
										return true;
									return false;
								}
							});
					// The count is of matching files on disk, which can differ from how many
					// queried rows share that directory.
					int picSize = 0;
					
					if (imageFiles != null) {
						picSize = imageFiles.length;
					} 
					folderBean.setCount(picSize);
					mFolders.add(folderBean);

				}
				cursor.close();

			}
			return mFolders;
		}

		@Override
		protected void onPostExecute(List<FolderBean> result) {
			// An empty list means the query returned no cursor or no image had a listable parent
			// directory. In that case only a toast shows and the grid gets no adapter.
			if (result.size() <= 0) {
				JToast.show(FolderSelectorActivity.this, "未扫描到任何图片");
			} else {
				FolderBean allImageFolder = new FolderBean();
				allImageFolder.setDir("");
				allImageFolder.setName("所有图片");
				// The camera placeholder is no image, so it is not counted.
				allImageFolder.setCount(mAllImages.size() - 1);
				if (mAllImages.size() > 0) {
					allImageFolder.setFirstImagePath(mAllImages.get(1));
				} else {
					allImageFolder.setFirstImagePath(mAllImages.get(0));
				}
				mCurrentFolder = allImageFolder;

				// Inserted at 0, so popup position 0 maps to it through mFolders.get(0).
				mFolders.add(0, allImageFolder);
				mAdapter = new ImageFolderGridViewAdapter(
						FolderSelectorActivity.this, mAllImages);
				mAdapter.setOnPictureClickListener(listener);
				gv_imageFolder.setAdapter(mAdapter);
				tv_folderName.setText(mCurrentFolder.getName());
				tv_imageCount.setText(mCurrentFolder.getCount() + "张");

				initPopWindows();
			}

		}

	}

	final ImageFolderGridViewAdapter.OnPictureClickListener listener = new ImageFolderGridViewAdapter.OnPictureClickListener() {

		@Override
		public void onClick(int postion, String path) {
			// Only the placeholder cell reaches this listener; taps on real images are handled
			// inside the adapter as selection toggles.
			if (path.equals(PATH_NEWPHOTO)) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// A random UUID name keeps earlier photos from being overwritten. The URI is
				// stored before launch so that onActivityResult and onSaveInstanceState can read
				// it.
				File uriFile = new File(MyPathUtils.getExternalFilesPath(
						FolderSelectorActivity.this,
						Environment.DIRECTORY_PICTURES),
						UUID.randomUUID().toString() + ".jpg");
				AppConfig.NEW_PHOTO_URI = Uri.fromFile(uriFile);
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						AppConfig.NEW_PHOTO_URI);
				FolderSelectorActivity.this.startActivityForResult(intent,
						REQUEST_CODE_TAKE_PHOTO);
			}

		}
	};

}
