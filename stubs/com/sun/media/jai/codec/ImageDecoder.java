/*
 * Stand-in for Java Advanced Imaging 1.1 (jai_codec, com.sun.media.jai.codec), which no registry serves.
 * Only what ss.cms.CmsU.splitTiff calls; the work is handed on to javax.imageio.
 */
package com.sun.media.jai.codec;

import java.awt.image.RenderedImage;
import java.io.IOException;

/**
 * Reads the pages (images) of one encoded stream.
 */
public interface ImageDecoder {

	int getNumPages() throws IOException;

	/**
	 * @param page 0-based page number
	 */
	RenderedImage decodeAsRenderedImage(int page) throws IOException;
}
