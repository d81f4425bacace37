package com.dralerio.common;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * SHA1 of a file's bytes, as lowercase hex.
 */
public class SHA1Checksum
{
	public static String doChecksum(String path) throws IOException, NoSuchAlgorithmException
	{
		// "SHA-1" is the standard Java name. The file is streamed and hex-encoded as for MD5.
		return MD5Checksum.digest("SHA-1", path);
	}
}
