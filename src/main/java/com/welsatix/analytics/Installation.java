/*
 * Gives each installation a stable id: id() writes a fresh random UUID to the file only when the
 * file is absent, then always returns what the file holds. Every later call, even after a restart,
 * therefore yields the first value. The class-wide lock stops two threads from both finding no
 * file and writing different ids.
 */
package com.welsatix.analytics;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * The install id: a random UUID written once to a file in the app's files folder and read back
 * from that file on every later call, so it stays the same after a restart.
 */
public class Installation {
	private static final String INSTALLATION = "INSTALLATION";

	public synchronized static String id(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			if (!installation.exists())
				writeInstallationFile(installation);
			return readInstallationFile(installation);
		} catch (IOException e) {
			// I/O errors become unchecked, so callers need no throws clause and never get a
			// partial id.
			throw new RuntimeException(e);
		}
	}

	private static String readInstallationFile(File installation) throws IOException {
		RandomAccessFile in = new RandomAccessFile(installation, "r");
		byte[] bytes = new byte[(int) in.length()];
		in.readFully(bytes);
		in.close();
		// Decoding with the same charset used for writing gives back the exact 36-character UUID
		// string.
		return new String(bytes, "UTF-8");
	}

	private static void writeInstallationFile(File installation) throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
		out.close();
	}
}
