/*
 * Streams one asset zip, entry by entry, into a destination folder set by the constructor or
 * setSourceAndDest; the pair can be changed and unzipAsset called again. Each entry's canonical
 * path must lie under the canonical destination. Directories are created, and files are written
 * over any existing ones. Any error stops the unzip, logs it and returns false, leaving the files
 * written so far in place.
 */
package com.dalvozo.util;

import android.content.Context;

import com.dalvozo.app.DebugConfig;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unzips a zip of the app's assets into a folder. */
public class UnzipUtil {

	private final Context context;
	private String assetPath;
	private String destDir;

	public UnzipUtil(Context context, String assetPath, String destDir) {
		this.context = context;
		setSourceAndDest(assetPath, destDir);
	}

	public void setSourceAndDest(String assetPath, String destDir) {
		this.assetPath = assetPath;
		this.destDir = destDir;
	}

	/** Returns false when the asset cannot be read or a file cannot be written. */
	public boolean unzipAsset() {
		try {
			ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetPath));
			try {
				// Made canonical so the prefix test below compares resolved paths, with .. and
				// links removed.
				File root = new File(destDir).getCanonicalFile();
				for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
					File out = new File(root, entry.getName()).getCanonicalFile();
					// Entries whose resolved path leaves the destination, such as ../x, are
					// skipped, not written.
					if (!out.getPath().startsWith(root.getPath()))
						continue;
					if (entry.isDirectory()) {
						out.mkdirs();
						continue;
					}
					// A file entry may come without an entry for its folder, so parent folders are
					// made for each file.
					out.getParentFile().mkdirs();
					FileOutputStream os = new FileOutputStream(out);
					try {
						// Copies only the current entry, because ZipInputStream reports end of
						// stream at the entry's end and getNextEntry moves on to the next.
						IOUtils.copy(zip, os);
					} finally {
						os.close();
					}
				}
			} finally {
				zip.close();
			}
			return true;
		} catch (Exception e) {
			DebugConfig.error("UnzipUtil", "unzip " + assetPath, e);
			return false;
		}
	}
}
