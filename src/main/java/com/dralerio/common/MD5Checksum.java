package com.dralerio.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 of a file's bytes, as lowercase hex.
 */
public class MD5Checksum
{
	public static String getMD5Checksum(String path) throws IOException, NoSuchAlgorithmException
	{
		return digest("MD5", path);
	}

	/**
	 * Streams the file through the named MessageDigest and returns the digest as lowercase hex,
	 * leading zeros kept. Throws where the file can't be read.
	 */
	static String digest(String algorithm, String path) throws IOException, NoSuchAlgorithmException
	{
		// An algorithm name the platform lacks throws NoSuchAlgorithmException before the file is
		// opened.
		MessageDigest md = MessageDigest.getInstance(algorithm);
		try (InputStream in = new DigestInputStream(new FileInputStream(path), md))
		{
			byte[] buffer = new byte[8192];
			// Each read passes the bytes through md. The loop only drains the file, so the buffer
			// contents are thrown away.
			while (in.read(buffer) != -1)
				;
		}

		StringBuilder hex = new StringBuilder();
		// digest() also resets md, so it is read exactly once.
		for (byte b : md.digest())
			hex.append(String.format("%02x", b));
		return hex.toString();
	}
}
