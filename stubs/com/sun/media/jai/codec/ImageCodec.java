/*
 * Stand-in for Java Advanced Imaging 1.1 (jai_codec, com.sun.media.jai.codec), which no registry serves.
 * Only what ss.cms.CmsU.splitTiff calls; the work is handed on to javax.imageio.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

public abstract class ImageCodec {

	/**
	 * A decoder for the format name (such as "tiff") backed by the first javax.imageio reader of
	 * that format. The decoder reads from src while src is open; closing src ends it.
	 * 
	 * @throws IllegalArgumentException when javax.imageio has no reader for the format
	 */
	public static ImageDecoder createImageDecoder(String name, SeekableStream src, ImageDecodeParam param) {
		// param goes unused, unlike JAI.
		Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName(name);
		if (!readers.hasNext()) {
			// JAI returns null for an unknown format; this throws.
			throw new IllegalArgumentException("no image reader for format " + name);
		}
		ImageReader reader = readers.next();
		ImageInputStream in;
		try {
			in = src instanceof FileSeekableStream ? new FileImageInputStream(((FileSeekableStream) src).file)
					: ImageIO.createImageInputStream(src);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		reader.setInput(in, false);
		return new ImageDecoder() {
			@Override
			public int getNumPages() throws IOException {
				return reader.getNumImages(true);
			}

			@Override
			public RenderedImage decodeAsRenderedImage(int page) throws IOException {
				return reader.read(page);
			}
		};
	}
}
