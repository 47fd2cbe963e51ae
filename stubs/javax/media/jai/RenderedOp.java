/*
 * Stand-in for Java Advanced Imaging 1.1 (jai_core, javax.media.jai), which no registry serves.
 * Only what ss.cms.CmsU.splitTiff calls; the work is handed on to javax.imageio.
 */
package javax.media.jai;

import java.awt.image.RenderedImage;

/**
 * The result of JAI.create: the image the operation was applied to.
 */
public class RenderedOp {

	private RenderedImage image;

	RenderedOp(RenderedImage image) {
		this.image = image;
	}

	/**
	 * Lets go of the image.
	 */
	public void dispose() {
		image = null;
	}
}
