/*
 * Shrinks an image in two decodes. A bounds-only pass reads its size, a power-of-two inSampleSize
 * is chosen, and the real decode is written out as JPEG at the given quality.
 */
package com.caltevo.haieryl.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

	/**
	 * 按最大宽高缩小图片,以JPEG写入dir/fileName
	 *
	 * @return 压缩后文件的路径,失败时为null
	 */
	public static String getComressedImage(String path, int maxWidth, int maxHeight, int quality, String dir, String fileName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		// 采样率取2的幂,直到宽高都不超过上限
		int sampleSize = 1;
		// For example, 4000x3000 with 1024x1024 limits tries 1, 2 and 4 and stops at 4, giving
		// 1000x750. An unreadable file reports -1 bounds, so the loop ends at once and the second
		// decode returns null.
		while (options.outWidth / sampleSize > maxWidth || options.outHeight / sampleSize > maxHeight) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		File file = new File(dir, fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
			fos.flush();
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The bitmap's pixels are freed on every path, after compress has finished.
			bitmap.recycle();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
