package net.quavadex.core.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {

	/**
	 * the path "levels" directories up, eg. (".../WEB-INF/classes/", 2) -> the webapp root
	 */
	public static String getParent(String path, int levels) {
		File f = new File(path);
		for (int i = 0; i < levels; i++) {
			File parent = f.getParentFile();
			if (parent == null) {
				break;
			}
			f = parent;
		}
		return f.getPath();
	}

	/**
	 * the URL-decoded directory that the class's loader resolves "/" to
	 */
	public static String getTopClassPath(Class<?> clazz) {
		URL url = clazz.getResource("/");
		if (url == null) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			url = loader == null ? null : loader.getResource("");
		}
		if (url == null) {
			throw new RuntimeException("can not find the class path of " + clazz);
		}
		return CommonUtil.uriDecoding(url.getFile());
	}

	public static byte[] toByte(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * zip of the files, one entry per file named after it
	 */
	public static byte[] toZipByte(File[] files) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ZipOutputStream zos = new ZipOutputStream(bos);
		try {
			for (File f : files) {
				zos.putNextEntry(new ZipEntry(f.getName()));
				zos.write(toByte(f));
				zos.closeEntry();
			}
		} finally {
			zos.close();
		}
		return bos.toByteArray();
	}

	/**
	 * delete a file, or a directory with its content; null-safe
	 */
	public static void deleteFile(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		file.delete();
	}
}
