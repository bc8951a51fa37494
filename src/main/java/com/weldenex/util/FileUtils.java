/*
 * Opens a file in another app through a VIEW intent, works out a file's extension and MIME type,
 * and finds the most recently modified image in a directory. openFile gets its type from
 * getMimeType, which relies on getFileExtension. isImageFile and findLatestImage reuse that same
 * extension logic.
 */
package com.weldenex.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FileUtils {
	public static final void openFile(Context context,File file) throws Exception{
		if (null==context||null==file) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK is required when the Context passed in is not an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Uri apkUri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			//Android7.0之后获取uri要用contentProvider
			apkUri = FileProvider.getUriForFile(context, "com.example.maintenancemaster.fileProvider", file);
			//Granting Temporary Permissions to a URI
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}else{
			apkUri = Uri.fromFile(file);
		}

		String type = getMimeType(file);

		intent.setDataAndType(apkUri, type);
		try{
			context.startActivity(intent);
		}catch (Exception e) {
			// The original exception is dropped; callers see only this generic message.
			throw new Exception("文件打开失败");
		}
	}


	public static String getMimeType(File file) {
		if (file == null) {
			return null;
		}

		// 根据扩展名获取 MIME 类型
		MimeTypeMap map = MimeTypeMap.getSingleton();
		// Returns whatever the platform map holds for the extension; an unknown extension gives
		// null, and the intent then carries no concrete type.
		return map.getMimeTypeFromExtension(getFileExtension(file));
	}

	public static String getFileExtension(File file) {
		// Directories and paths that do not exist give null.
		if (file == null || !file.isFile()) {
			return null;
		}

		String fileName = file.getName().trim();
		String fileExtension = null;
		// For "report.tar.gz" the index is 10 + 1 = 11, giving "gz". For "README" it is -1 + 1 =
		// 0, so the whole name is returned. For "file." the index equals the length, so the result
		// is null.
		final int index = fileName.lastIndexOf(".") + 1;
		if (index < fileName.length()) {
			fileExtension = fileName.substring(index);
		}

		return fileExtension;
	}

	public static boolean isImageFile(File f) {
		String extension = getFileExtension(f);
		if (extension != null) {
			// The match is case-insensitive, so "PHOTO.JPG" counts; only jpg, jpeg and png are
			// accepted.
			extension = extension.toLowerCase();
			if (extension.equals("jpg") || extension.equals("png")
					|| extension.equals("jpeg")) {
				return true;
			}
		}

		return false;
	}


	public static File findLatestImage(File dir) {

		File file = null;

		if (dir == null || dir.isFile()) {
			return null;
		}

		// listFiles returns null for a non-directory or on an I/O error, and the method then
		// returns null.
		File[] files = dir.listFiles();
		if (files != null) {

			for (int i = 0; i < files.length; i++) {

				File f = files[i];
				if (isImageFile(f)) {
					if (f != null) {
						if (f.exists()) {
							if (file != null) {
								long latestModified = file.lastModified();
								long modified = f.lastModified();
								// Only a strictly newer timestamp replaces the current pick, so
								// among equal times the first one listed wins. listFiles
								// guarantees no order.
								if (latestModified < modified) {
									file.delete();
									file = f;
								}

							} else {
								file = f;
							}
						}
					}

				}

			}

		}

		return file;
	}
}
