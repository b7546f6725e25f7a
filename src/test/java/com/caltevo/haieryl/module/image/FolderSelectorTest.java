/*
 * Tests the image picker against the Media provider, which serves rows for real picture files
 * written under external storage. Media.install runs before every test, so each test starts with
 * an empty table. open starts the screen and waits until the grid has cells or a toast reports
 * that nothing was found. grid, items, cell and folders then read the adapter, the laid-out cells
 * and the folder popup. Native graphics mode is used because the tests check the decoded thumbnail
 * sizes of those files.
 */
package com.caltevo.haieryl.module.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.caltevo.haieryl.Ui;
import com.caltevo.haieryl.config.AppConfig;

import haier.homecare.cn.healthymanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FolderSelectorTest {

	@Before
	public void setUp() {
		// Registers a new provider under the media authority, whose onCreate makes a new empty
		// table, so rows from a previous test are gone.
		Media.install();
	}

	private static FolderSelectorActivity open() {
		FolderSelectorActivity s = Ui.start(FolderSelectorActivity.class, new Intent());
		// Either outcome ends the wait: cells for a scan that found images, the toast for one that
		// found none.
		Ui.until(() -> grid(s).getChildCount() > 0 || ShadowToast.getLatestToast() != null);
		return s;
	}

	private static GridView grid(Activity s) {
		return (GridView) Ui.view(s, R.id.gv_imageFolder);
	}

	/**
	 * Reads the adapter rather than the views, so paths not yet laid out are included.
	 */
	private static List<String> items(Activity s) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < grid(s).getAdapter().getCount(); i++)
			items.add((String) grid(s).getAdapter().getItem(i));
		return items;
	}

	/** The picture of the grid cell that shows the path, once laid out */
	public static ImageView cell(Activity s, String path) {
		GridView grid = grid(s);
		// A cell exists only once the grid has more children than its index; for example, a path
		// at index 2 needs three children.
		Ui.until(() -> grid.getAdapter() != null && grid.getChildCount() > items(s).indexOf(path));
		return grid.getChildAt(items(s).indexOf(path)).findViewById(R.id.iv_image);
	}

	/** Opens the folder popup from the bottom bar */
	private static ListView folders(Activity s) {
		Ui.view(s, R.id.layout_bottom).performClick();
		// The popup is reached through the application shadow's latest popup window, because it is
		// not part of the activity's view tree.
		ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lv_imageFolderList);
		// Waits until every folder row is laid out, so getChildAt matches the adapter position.
		Ui.until(() -> list.getChildCount() == list.getCount());
		return list;
	}

	private static void pick(Activity s, int folder) {
		ListView list = folders(s);
		// The folder index is passed as both the position and the id.
		list.performItemClick(list.getChildAt(folder), folder, folder);
		Ui.until(() -> true);
	}

	/**
	 * True only when the view holds a bitmap of exactly width by height, i.e. the file has been
	 * decoded and shown.
	 */
	private static boolean thumbnail(ImageView view, int width, int height) {
		Bitmap b = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
		return b != null && b.getWidth() == width && b.getHeight() == height;
	}

	@Test
	public void listsTheMediaImagesByFolderAndSwitchesFoldersFromThePopup() throws Exception {
		String a = Media.add("DCIM/Camera", "a.jpg", "image/jpeg", 60, 40);
		Media.add("Download", "anim.gif", "image/gif", 10, 10);
		String c = Media.add("Pictures/shots", "c.png", "image/png", 30, 20);
		String b = Media.add("DCIM/Camera", "b.jpg", "image/jpeg", 60, 40);
		FolderSelectorActivity s = open();
		// The camera entry comes first, then the images in ascending DATE_MODIFIED order (a=1,
		// c=3, b=4); the gif is left out, so only three are counted.
		assertEquals(Arrays.asList(FolderSelectorActivity.PATH_NEWPHOTO, a, c, b), items(s));
		assertEquals("所有图片\n3张\n", Ui.texts(Ui.view(s, R.id.layout_bottom)));
		ImageView shot = cell(s, c);
		Ui.until(() -> thumbnail(shot, 30, 20));

		ListView list = folders(s);
		// The all-images entry comes first, then one row per folder with its name and count; the
		// gif's folder is absent.
		assertEquals("所有图片\n3张\nCamera\n2张\nshots\n1张\n", Ui.texts(list));
		// Each row's icon is the first image of that entry: 60x40 from Camera for all images, and
		// 30x20 for shots.
		Ui.until(() -> thumbnail(list.getChildAt(0).findViewById(R.id.iv_folderIcon), 60, 40)
				&& thumbnail(list.getChildAt(2).findViewById(R.id.iv_folderIcon), 30, 20));
		list.performItemClick(list.getChildAt(2), 2, 2);
		Ui.until(() -> true);
		assertEquals(Arrays.asList(c), items(s));
		assertEquals("shots\n1张\n", Ui.texts(Ui.view(s, R.id.layout_bottom)));
		pick(s, 1);
		// Compared as sets, so the order within one folder is not checked.
		assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(items(s)));
		pick(s, 0);
		assertEquals(Arrays.asList(FolderSelectorActivity.PATH_NEWPHOTO, a, c, b), items(s));
	}

	@Test
	public void tapsSelectOrUnselectAcrossFoldersAndTheRightButtonReturnsTheSelection() throws Exception {
		String a = Media.add("DCIM/Camera", "a.jpg", "image/jpeg", 60, 40);
		String b = Media.add("DCIM/Camera", "b.png", "image/png", 60, 40);
		String c = Media.add("Pictures/shots", "c.jpg", "image/jpeg", 60, 40);
		FolderSelectorActivity s = open();
		// The camera cell carries no selection mark.
		View camera = ((View) cell(s, FolderSelectorActivity.PATH_NEWPHOTO).getParent()).findViewById(R.id.iv_selector);
		assertEquals(View.GONE, camera.getVisibility());
		// b is tapped twice, so it ends unselected while a stays selected.
		cell(s, b).performClick();
		cell(s, a).performClick();
		cell(s, b).performClick();
		ImageView mark = ((View) cell(s, a).getParent()).findViewById(R.id.iv_selector);
		assertEquals(R.mipmap.pictures_selected, shadowOf(mark.getDrawable()).getCreatedFromResId());
		// An unselected picture has no colour filter, and selected ones get one.
		assertNull(cell(s, b).getColorFilter());
		// Selections must survive switching to the shots folder and back to all images.
		pick(s, 2);
		cell(s, c).performClick();
		pick(s, 0);
		assertTrue(cell(s, a).getColorFilter() != null && cell(s, c).getColorFilter() != null);

		Ui.view(s, R.id.tv_right).performClick();
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		// The result lists the paths in the order they were selected: a before c.
		assertEquals(Arrays.asList(a, c), shadowOf(s).getResultIntent().getStringArrayListExtra("imagePaths"));
	}

	@Test
	public void theCameraEntryReturnsTheNewPhoto() throws Exception {
		Media.add("DCIM/Camera", "a.jpg", "image/jpeg", 60, 40);
		FolderSelectorActivity s = open();
		cell(s, FolderSelectorActivity.PATH_NEWPHOTO).performClick();
		Intent camera = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The capture target lies in the app's external pictures directory.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertEquals(s.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getParentFile());
		// Plays the camera by writing a 40x30 JPEG to the target file.
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// the process ends while the camera is in front; the screen comes back from its saved state
		Bundle state = new Bundle();
		s.onSaveInstanceState(state);
		// With the static URI cleared, only the saved state can tell the rebuilt screen where the
		// photo is.
		AppConfig.NEW_PHOTO_URI = null;
		s = Robolectric.buildActivity(FolderSelectorActivity.class, new Intent()).setup(state).get();
		s.onActivityResult(FolderSelectorActivity.REQUEST_CODE_TAKE_PHOTO, Activity.RESULT_OK, null);
		assertTrue(s.isFinishing());
		assertEquals(Arrays.asList(photo.getPath()), shadowOf(s).getResultIntent().getStringArrayListExtra("imagePaths"));
	}

	@Test
	public void withoutImagesItSaysSo() {
		FolderSelectorActivity s = open();
		assertEquals("未扫描到任何图片", ShadowToast.getTextOfLatestToast());
		// With no images the grid gets no adapter, yet the right button still returns an empty
		// list.
		assertNull(grid(s).getAdapter());
		Ui.view(s, R.id.tv_right).performClick();
		assertEquals(new ArrayList<String>(), shadowOf(s).getResultIntent().getStringArrayListExtra("imagePaths"));
	}
}
