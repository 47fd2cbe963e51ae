/*
 * Stand-in for Java Advanced Imaging 1.1 (jai_core, javax.media.jai), which no registry serves.
 * Only what ss.cms.CmsU.splitTiff calls; the work is handed on to javax.imageio.
 */
package javax.media.jai;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

public final class JAI {

	private JAI() {
	}

	/**
	 * Runs the operation at once. Only "encode" is known: source 0 is the image, parameters are
	 * the OutputStream, the format name (such as "JPEG", "BMP") and the encode param, which is not
	 * used. An image the format cannot hold as it is (alpha in JPEG or BMP, for example) is first
	 * drawn onto an opaque white RGB image.
	 * 
	 * @throws IllegalArgumentException for another operation or a format javax.imageio cannot write
	 * @throws UncheckedIOException when writing fails
	 */
	public static RenderedOp create(String opName, ParameterBlock pb) {
		// Every operation but encode is refused here, unlike JAI, which registers many operations
		// such as scale and crop.
		if (!"encode".equalsIgnoreCase(opName)) {
			throw new IllegalArgumentException("unsupported operation " + opName);
		}
		RenderedImage img = (RenderedImage) pb.getSource(0);
		OutputStream out = (OutputStream) pb.getObjectParameter(0);
		// The encode param is never read, so settings such as JPEG quality are ignored, unlike
		// JAI.
		String format = (String) pb.getObjectParameter(1);
		try {
			if (!ImageIO.write(img, format, out) && !ImageIO.write(toRgb(img), format, out)) {
				throw new IllegalArgumentException("no image writer for format " + format);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return new RenderedOp(img);
	}

	private static BufferedImage toRgb(RenderedImage img) {
		BufferedImage src;
		if (img instanceof BufferedImage) {
			src = (BufferedImage) img;
		} else {
			ColorModel cm = img.getColorModel();
			WritableRaster raster = cm.createCompatibleWritableRaster(img.getWidth(), img.getHeight());
			img.copyData(raster);
			src = new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
		}
		BufferedImage rgb = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = rgb.createGraphics();
		g.drawImage(src, 0, 0, Color.WHITE, null);
		g.dispose();
		return rgb;
	}
}
