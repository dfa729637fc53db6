package com.galnoren.tdb.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 照片保存、读取、删除
 */
public class ImageTools {

	public static void savePhotoToSDCard(Bitmap photo, String path, String name) throws Exception {
		new File(path).mkdirs();
		FileOutputStream out = new FileOutputStream(new File(path, name));
		photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
	}

	/**
	 * 读取照片，不存在时返回null
	 */
	public static Bitmap getPhotoFromSDCard(String path, String name) {
		File file = new File(path, name);
		return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
	}

	public static void deletePhotoAtPathAndName(String path, String name) {
		new File(path, name).delete();
	}

	/**
	 * 删除文件夹中所有照片
	 */
	public static void deleteAllPhoto(String path) {
		File[] files = new File(path).listFiles();
		if (files == null) return;
		for (File f : files) {
			f.delete();
		}
	}
}
