/*
 * Stand-in for Java Advanced Imaging 1.1 (jai_codec, com.sun.media.jai.codec), which no registry serves.
 * Only what ss.cms.CmsU.splitTiff calls; the work is handed on to javax.imageio.
 */
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A SeekableStream over a file, opened read-only; ImageCodec hands the file itself to javax.imageio.
 */
public class FileSeekableStream extends SeekableStream {

	final RandomAccessFile file;

	/**
	 * Unlike JAI's FileSeekableStream, this one cannot seek.
	 */
	public FileSeekableStream(String name) throws IOException {
		file = new RandomAccessFile(name, "r");
	}

	@Override
	public int read() throws IOException {
		return file.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return file.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		file.close();
	}
}
