/*
 * Robolectric tests of the settings tab's avatar picker. Each test logs in, taps the avatar,
 * starts the image chooser from the intent settings asked for, picks a photo placed by Media, and
 * hands the chooser's result back to the main screen. choose() and done() must be called in that
 * order on the same login, because choose() stores the request intent in mAsked and done() replies
 * to it. One test checks the scaled copy and the avatar that shows it; the other checks the toasts
 * for no pick and for an upload that fails.
 */
package com.caltevo.haieryl.module.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.widget.ImageView;

import com.caltevo.haieryl.Ui;
import com.caltevo.haieryl.module.image.FolderSelectorActivity;
import com.caltevo.haieryl.module.image.FolderSelectorTest;
import com.caltevo.haieryl.module.image.Media;

import haier.homecare.cn.healthymanager.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AvatarTest {

	/**
	 * Main screen from Ui.login(); each test sets it before choose() is called.
	 */
	private Activity mMain;
	/**
	 * The intent settings started for the chooser; done() passes it back with receiveResult, so
	 * settings matches the reply to its own request.
	 */
	private Intent mAsked;

	@Before
	public void setUp() {
		Media.install();
	}

	/** Taps the avatar on the settings tab; returns the image chooser it opens, once it shows the images */
	private FolderSelectorActivity choose() {
		mMain.findViewById(R.id.tv_setting).performClick();
		mMain.findViewById(R.id.civ_icon).performClick();
		// The condition assigns mAsked as a side effect, so once it holds, the started intent is
		// kept for done().
		Ui.until(() -> (mAsked = shadowOf(mMain).getNextStartedActivity()) != null);
		FolderSelectorActivity chooser = Ui.start(FolderSelectorActivity.class, mAsked);
		// The returned cell is discarded; the call is made only so the chooser has its images
		// before a test taps one.
		FolderSelectorTest.cell(chooser, FolderSelectorActivity.PATH_NEWPHOTO);
		return chooser;
	}

	/** Taps the chooser's right button and hands its answer back to settings */
	private void done(Activity chooser) {
		Ui.view(chooser, R.id.tv_right).performClick();
		// Result code and intent are read from the chooser's shadow after the tap, so whatever the
		// chooser set reaches settings unchanged.
		shadowOf(mMain).receiveResult(mAsked, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
	}

	@Test
	public void theChosenImageIsCompressedUploadedAndShownAsTheAvatar() throws Exception {
		String photo = Media.add("DCIM/Camera", "me.jpg", "image/jpeg", 1000, 800);
		mMain = Ui.login();
		FolderSelectorActivity chooser = choose();
		FolderSelectorTest.cell(chooser, photo).performClick();
		done(chooser);
		// scaled by halves until it fits the 320x470 screen
		File small = new File(mMain.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "me_small.jpg");
		Bitmap sent = BitmapFactory.decodeFile(small.getPath());
		// The 1000x800 photo halved once is 500x400, still wider than 320; halved again it is
		// 250x200, which fits, hence these sizes.
		assertEquals(250, sent.getWidth());
		assertEquals(200, sent.getHeight());
		ImageView avatar = mMain.findViewById(R.id.civ_icon);
		// sameAs compares pixels, so the avatar must show the very image written to me_small.jpg,
		// not just any bitmap.
		Ui.until(() -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().sameAs(sent));
	}

	@Test
	public void noChosenImageAndAFailedUploadAreTold() throws Exception {
		String photo = Media.add("DCIM/Camera", "gone.jpg", "image/jpeg", 100, 80);
		mMain = Ui.login();
		Drawable before = ((ImageView) mMain.findViewById(R.id.civ_icon)).getDrawable();
		// Done is tapped with no cell picked, so settings gets a reply without an image.
		done(choose());
		assertEquals("未选取图片", ShadowToast.getTextOfLatestToast());

		FolderSelectorActivity chooser = choose();
		FolderSelectorTest.cell(chooser, photo).performClick();
		// The picked file is deleted before done(), so settings gets a path it can no longer read,
		// which must end in the upload-failed toast.
		assertTrue(new File(photo).delete());
		done(chooser);
		assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
		// assertSame: after the failed upload the avatar keeps the exact drawable it had before.
		assertSame(before, ((ImageView) mMain.findViewById(R.id.civ_icon)).getDrawable());
	}
}
