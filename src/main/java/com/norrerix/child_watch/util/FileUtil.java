/*
 * Copies files and checks recorded voice files by size and header. copyFile and isStandardAmr both
 * close their streams through close, which prints a failure instead of throwing it. Callers
 * therefore never see an IOException from these methods.
 */
package com.norrerix.child_watch.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies and the checks on a recorded voice file.
 */
public class FileUtil {

	/** Every AMR file starts with this header. */
	private static final byte[] AMR_HEADER = "#!AMR\n".getBytes();

	/**
	 * Copies a file. A missing source copies nothing; an existing target is replaced only when
	 * rewrite is true.
	 */
	public static void copyFile(File from, File to, boolean rewrite) {
		if (from == null || !from.exists() || !from.isFile() || !from.canRead()) {
			return;
		}
		if (to.exists()) {
			if (!rewrite) {
				return;
			}
			to.delete();
		}
		// Missing parent folders are created first, because FileOutputStream fails when the folder
		// does not exist.
		if (to.getParentFile() != null && !to.getParentFile().exists()) {
			to.getParentFile().mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/** The size in bytes; 0 for a missing file. */
	public static int getFileSize(String path) {
		File file = new File(path);
		return file.exists() ? (int) file.length() : 0;
	}

	/** True for a missing or empty file. */
	public static boolean isEmptyFile(String path) {
		File file = new File(path);
		return !file.exists() || file.length() == 0;
	}

	/** True when the file starts with the AMR header "#!AMR\n". */
	public static boolean isStandardAmr(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			byte[] head = new byte[AMR_HEADER.length];
			int read = 0;
			// One read may return fewer bytes than asked, so the loop keeps reading until the
			// header length is filled. A file shorter than six bytes reaches end of stream and is
			// not AMR.
			while (read < head.length) {
				int n = in.read(head, read, head.length - read);
				if (n < 0) {
					return false;
				}
				read += n;
			}
			for (int i = 0; i < head.length; i++) {
				if (head[i] != AMR_HEADER[i]) {
					return false;
				}
			}
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			close(in);
		}
	}
}
