/*
 * Extracts every entry of a zip file into a destination folder, creating that folder and each
 * entry's parent folders as needed, and reports success as a boolean.
 */
package com.hk515.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class UnZipBag {

	public UnZipBag() {

	}

	// 填写解压文件的路径
	public boolean unzip(String zipSrc, String dest) {
		// flag stays true unless an exception ends the extraction; any files written before the
		// failure are left on disk.
		boolean flag = true;
		// 这个是在不同操作系统下不同的分隔符,它的值依赖当前的平台
		String str = System.getProperty("file.separator");
		InputStream fis;
		try {
			fis = new FileInputStream(new File(zipSrc));
			CheckedInputStream checkI = new CheckedInputStream(fis,
					new CRC32());
			ZipInputStream zis = new ZipInputStream(checkI);
			ZipEntry ze = null;
			byte[] buffer = new byte[1024];
			int count;
			File lsf = new File(dest);
			if (!lsf.exists()) {
				lsf.mkdirs();
			}
			String destRoot = lsf.getCanonicalPath() + File.separator;
			try {
				while ((ze = zis.getNextEntry()) != null) {
					String path = dest + File.separator + ze.getName();
					// Both slash styles are turned into the platform separator, so an entry named
					// a\b/c.txt becomes dest/a/b/c.txt on Android.
					path = path.replace("\\", str); // 预防服务端的问题 /
					path = path.replace("/", str); // 预防服务端的问题 \

					// skip entries that would land outside the target folder
					if (!new File(path).getCanonicalPath().startsWith(destRoot)) {
						continue;
					}

					// 不这样做我们得自己穿件文件夹
					if (path.lastIndexOf(str) != -1) {
						new File(path.substring(0, path.lastIndexOf(str)))
								.mkdirs();
					}
					// An entry whose path ends with a separator is a folder, already made by the
					// mkdirs call above, so no file is opened for it.
					if (path.lastIndexOf(str) == path.length() - 1) {
						continue;
					}
					FileOutputStream fos = new FileOutputStream(path);
					while ((count = zis.read(buffer)) != -1) {
						fos.write(buffer, 0, count);
					}
					fos.close();
				}
				zis.closeEntry();
			} catch (FileNotFoundException e) {
				flag = false;
				e.printStackTrace();
			} finally {
				zis.close();
			}
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

}
