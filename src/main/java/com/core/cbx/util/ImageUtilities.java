package com.core.cbx.util;

import com.drew.imaging.jpeg.JpegSegmentReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * This class contains a variety of static methods that help with common tasks
 * related to digital images. The class includes methods to scale images,
 * generate thumbnails and read images in a way that preserves color even
 * when dealing with cmyk jpeg files.
 */
public final class ImageUtilities {
	
	
	private ImageUtilities() {
		//make constructor private so no instances can be created
	}
	
	/**
	 * Returns a scaled version of the source <code>BufferedImage</code>
	 * according to the given width and height.
	 *
	 * @param srcImage
	 *            The image to be scaled.
	 * @param width
	 *            Width of the destination image.
	 * @param height
	 *            Height of the destination image.
	 * @return Scaled image.
	 */
	public static BufferedImage getScaleImage(BufferedImage srcImage, int width, int height) {

		BufferedImage bnImage = null;
		// TYPE_CUSTOM cannot be passed to the BufferedImage constructor, so such sources are drawn
		// into ARGB, or RGB when the source has no alpha; other types keep their own type.
		int imageType = (srcImage.getType() == BufferedImage.TYPE_CUSTOM) ? (srcImage.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB) : srcImage.getType();
		bnImage = new BufferedImage(width, height, imageType);

		Graphics2D g2d = (Graphics2D) bnImage.getGraphics();
		// The scale maps the source size onto the target size, so drawing at 0,0 fills the whole
		// destination; a zero source width or height gives an infinite factor.
		g2d.scale((double) width / srcImage.getWidth(), (double) height / srcImage.getHeight());
		g2d.drawImage(srcImage, 0, 0, null);
		g2d.dispose();

		return bnImage;
	}

	/**
	 * Resize the image by a constant multiplicative factor. X and Y image size
	 * can have different constants.
	 *
	 * @param source
	 *            Source image that needs to be resized.
	 * @param xscale
	 *            Horizontal scaling factor.
	 * @param yscale
	 *            Vertical scaling factor.
	 * @return The resized image.
	 */
	public static BufferedImage getScaleImage(BufferedImage source, double xscale, double yscale) {
		// The product is truncated, not rounded: a 101 pixel image scaled by 0.5 becomes 50 pixels
		// wide.
		return getScaleImage(source, (int) (source.getWidth() * xscale), (int) (source.getHeight() * yscale));
	}

	/**
	 * Read the given input file with ImageIO packges and return the provide
	 * <code>BufferedImage</code>. This method will treat CMYK jpeg differently
	 * as the normal ImageReader.read(0) method in the ImageIO does not work
	 * properly. The ImageReader.read(0) method does not process the Adobe marker
	 * segment (APP14) correctly. Most CMYK jpeg files have this segment but not
	 * all. This method will read the jpeg raster channels and the APP14 segment.
	 * If the APP14 segment presents, transform is needed and can be INVERT_OPERATION
	 * or INVERT_CMYK_OPERATION.
	 *
	 * @param file
	 *            The image file to be read in.
	 * @return Return the converted <code>BufferedImage</code>.
	 */
	public static BufferedImage readImage(File file) throws IOException {

		// create the input stream
		ImageInputStream input = ImageIO.createImageInputStream(file);
		ImageReader reader = null;
		try {
		// find a suitable ImageReader to read and process the rasters
		final Iterator<?> readers = ImageIO.getImageReaders(input);

		if (readers != null && readers.hasNext()) {

			// Takes the first reader that can read rasters; if none can, the last reader returned
			// is used anyway.
			while (readers.hasNext()) {
				reader = (ImageReader) readers.next();
				if (reader.canReadRaster()) {
					break;
				}
			}

			// The reader must have its input set before getFormatName and readRaster are called on
			// it.
			reader.setInput(input);

			final String format = reader.getFormatName();

			if ("JPEG".equalsIgnoreCase(format) || "JPG".equalsIgnoreCase(format)) // JPEG type
			{
				try {
					// extract the APP14 marker from the image
					final JpegSegmentReader segmentReader = new JpegSegmentReader(file);
					// The whole APPE segment is read; index 11 of it is passed on as the transform
					// flag, so the segment must hold at least 12 bytes.
					final byte[] app14Segment = segmentReader.readSegment(JpegSegmentReader.SEGMENT_APPE);

					if (app14Segment != null) {
						// read the image into a raster
						final Raster raster = reader.readRaster(0, reader.getDefaultReadParam());
						// Only four band rasters take the CMYK path; three band JPEGs with an
						// Adobe segment fall through to the normal read below.
						if (raster.getSampleModel().getNumBands() == 4) { // Is it a 4 channel image, the Jpegs might be RGB
							return createJPEG4(raster, app14Segment[11]);
						}
					}
				} catch (RuntimeException wrapAndThrow) {
					// Runtime failures from the segment reader or raster read are rewrapped with a
					// message, so no JPEG error ever reaches the caller as an IOException.
					throw new RuntimeException("readImage(): failed to handle the jpeg file", wrapAndThrow);
				}
				catch (Exception e) {
					throw new RuntimeException("readImage(): failed to handle the jpeg file", e);
				} // end catch
			} // end - jpeg
			// Reached for non-JPEG formats, for JPEGs without the segment and for JPEGs with other
			// than four bands.
			return reader.read(0);
		} else {
			// Thrown when no installed reader recognizes the stream, for example an unknown or
			// empty file.
			throw new RuntimeException("No ImageReaders found");
		}
		} finally {
			if (reader != null) {
				reader.dispose();
			}
			if (input != null) {
				input.close();
			}
		}
	}
	
	/**
	 * Processes the raster based on the transform specified in the APP14
	 * marker segment. The processed data is stored in a sRGB color space
	 *
	 * @param raster
	 *            The <code>Raster</code> data that needs to be processed
	 * @param xform
	 *            The TRANSFORM operation. It can be INVERT_OPERATION or
	 *            INVERT_CMYK_OPERATION
	 * @return The resulting <code>BufferedImage</code>
	 *
	 */
	private static BufferedImage createJPEG4(Raster raster, int xform) {

		final int w = raster.getWidth();
		final int h = raster.getHeight();
		// Three bytes per pixel, interleaved in R, G, B order, matching the band offsets used when
		// the raster is built below.
		final byte[] rgb = new byte[w * h * 3];

		// A transform flag of 2 takes the YCCK branch; any other value is treated as plain
		// inverted CMYK.
		if (xform == 2) // YCCK
		{
			float[] Y, Cb, Cr, K;

			Y = raster.getSamples(0, 0, w, h, 0, (float[]) null);
			Cb = raster.getSamples(0, 0, w, h, 1, (float[]) null);
			Cr = raster.getSamples(0, 0, w, h, 2, (float[]) null);
			K = raster.getSamples(0, 0, w, h, 3, (float[]) null);

			for (int i = 0, imax = Y.length, base = 0; i < imax; i++, base += 3) {
				// Channels are inverted before conversion, and K is taken from 220 rather than
				// 255, which darkens the black offset.
				float k = 220 - K[i], y = 255 - Y[i], cb = 255 - Cb[i], cr = 255 - Cr[i];

				double val = y + 1.402 * (cr - 128) - k;
				// Pulls each value toward mid grey by a factor of 0.65, so 0 becomes 44.8 and 255
				// becomes 210.2 before clamping.
				val = (val - 128) * .65f + 128;
				// Clamped to 0..255 and rounded to nearest; the same rule applies to all three
				// channels.
				rgb[base] = val < 0.0 ? (byte) 0 : val > 255.0 ? (byte) 0xff : (byte) (val + 0.5);

				val = y - 0.34414 * (cb - 128) - 0.71414 * (cr - 128) - k;
				val = (val - 128) * .65f + 128;
				rgb[base + 1] = val < 0.0 ? (byte) 0 : val > 255.0 ? (byte) 0xff : (byte) (val + 0.5);

				val = y + 1.772 * (cb - 128) - k;
				val = (val - 128) * .65f + 128;
				rgb[base + 2] = val < 0.0 ? (byte) 0 : val > 255.0 ? (byte) 0xff : (byte) (val + 0.5);
			}
		} else {
			int[] C, M, Y, K;

			C = raster.getSamples(0, 0, w, h, 0, (int[]) null);
			M = raster.getSamples(0, 0, w, h, 1, (int[]) null);
			Y = raster.getSamples(0, 0, w, h, 2, (int[]) null);
			K = raster.getSamples(0, 0, w, h, 3, (int[]) null);

			for (int i = 0, imax = C.length, base = 0; i < imax; i++, base += 3) {
				// Each sample is inverted first; with C=0 and K=0 the inverted values are 255, so
				// c*kk+k gives 510, capped at 255, and the output is 0.
				int c = 255 - C[i], m = 255 - M[i], y = 255 - Y[i], k = 255 - K[i];
				float kk = (float) k / 255f;

				// The cap at 255 keeps the subtraction non-negative, so the byte cast never wraps.
				rgb[base + 0] = (byte) (255 - Math.min(255f, c * kk + k));
				rgb[base + 1] = (byte) (255 - Math.min(255f, m * kk + k));
				rgb[base + 2] = (byte) (255 - Math.min(255f, y * kk + k));
			}
		}

		// create raster from given byte rgb buffer
		raster = Raster.createInterleavedRaster(new DataBufferByte(rgb, w * h * 3), w, h, w * 3, 3, new int[] { 0, 1, 2 }, null);

		// create corresponding image
		final ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
		// Opaque 8-bit sRGB with no alpha, matching the three interleaved bands.
		final ColorModel cm = new ComponentColorModel(cs, false, true, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);

		// Raster.createInterleavedRaster returns a writable raster for a byte buffer, which makes
		// this cast hold.
		return new BufferedImage(cm, (WritableRaster) raster, true, null);
	}

	/**
	 * Scale the image so the output will be a fixed width and height image.
	 *
	 * @param input
	 *            The image to be scaled.
	 * @param output
	 *            The file to save the scaled version to
	 * @param width
	 *            The fixed image width
	 * @param height
	 *            The fixed image height
	 * @return Return <code>true</code> if the scaling process is successful.
	 * @throws IOException
	 *             Thrown if something goes wrong during the I/O operation.
	 */
	public static boolean scaleImage(File input, File output, int width, int height) throws IOException {

		BufferedImage image = ImageUtilities.readImage(input);
		// This null check fires only if reader.read returns null; failures in readImage throw
		// instead.
		if (image == null) {
			return false;
		}

		image = ImageUtilities.getScaleImage(image, width, height);

		// Get the file format from the output file name
		final String sourceImageFileName = output.getName();
		// The format is taken from the text after the last dot; with no dot the whole file name is
		// used. ImageIO.write returns false when no writer exists for that name.
		String formatName = sourceImageFileName.substring(sourceImageFileName.lastIndexOf('.') + 1).toLowerCase();

		return ImageIO.write(image, formatName, output);

	}

	/**
	 * Scale the image by the given factors.
	 *
	 * @param input
	 *            The image to be scaled.
	 * @param output
	 *            The file to save the scaled version to
	 * @param xscale
	 *            The scale factor in x
	 * @param yscale
	 *            The scale factor in y
	 * @return Return <code>true</code> if the scaling process is successful.
	 * @throws IOException
	 *             Thrown if something goes wrong during the I/O operation.
	 */
	public static boolean scaleImage(File input, File output, double xscale, double yscale) throws IOException {

		BufferedImage image = ImageUtilities.readImage(input);
		if (image == null) {
			return false;
		}
		image = ImageUtilities.getScaleImage(image, xscale, yscale);
		final String sourceImageFileName = output.getName();
		String formatName = sourceImageFileName.substring(sourceImageFileName.lastIndexOf('.') + 1).toLowerCase();
		return ImageIO.write(image, formatName, output);
	}

	/**
	 * Scale the image so the output will be a fixed max width and max height
	 * image.
	 *
	 * @param input
	 *            The image to be scaled.
	 * @param output
	 *            The file to save the scaled version to
	 * @param maxWidth
	 *            The fixed image width
	 * @param maxHeight
	 *            The fixed image height
	 * @return Return <code>true</code> if the scaling process is successful.
	 * @throws IOException
	 *             Thrown if something goes wrong.
	 */
	public static boolean scaleImageMax(File input, File output, int maxWidth, int maxHeight) throws IOException {

		BufferedImage image = ImageUtilities.readImage(input);
		if (image == null) {
			return false;
		}
		final int currWidth = image.getWidth();
		final int currHeight = image.getHeight();

		double xscale = 1.0, yscale = 1.0;

		// reduction factor for the width
		xscale = (double) currWidth / maxWidth;
		// reduction factor for the height
		yscale = (double) currHeight / maxHeight;

		// use the larger factor for both dimensions to keep the aspect ratio
		if (xscale >= yscale) {
			yscale = xscale;
		} else {
			xscale = yscale;
		}

		// Reads the input file a second time. Example: 800x400 with a 200x200 bound gives factors
		// 4 and 2; 4 is used, so the output is 200x100.
		return ImageUtilities.scaleImage(input, output, (int) (image.getWidth() / xscale), (int) (image.getHeight() / yscale));

	}

	/**
	 * This method scales the input image so that its largest dimension
	 * becomes the given maxSize. Larger images are reduced in several
	 * intermediate steps for better quality; smaller images are copied
	 * unscaled onto a white background.
	 *
	 * @param inImage
	 *            The input image to be converted into a thumbnail
	 * @param maxSize
	 *            The size the largest dimension of the input is reduced to
	 * @return The scaled thumbnail <code>BufferedImage</code>.
	 */
	public static BufferedImage createThumbnail(BufferedImage inImage, int maxSize) {

		// This block is empty and has no effect.
		if (inImage.getType() == BufferedImage.TYPE_CUSTOM) {
		}

		double scale = 0;
		double scaledW = 0;
		double scaledH = 0;
		int sizeDifference = 0;
		int originalImageLargestDim = 0;

		/*
		 * determine the largest dimension since we want to scale the image
		 * relative to that value
		 */
		if (inImage.getWidth() > inImage.getHeight()) {
			// calculate the difference between the new image size (maxSize) and
			// the old image size
			scale = (double) maxSize / inImage.getWidth();
			// The difference is negative when the image is smaller than maxSize; that case never
			// enters the stepped branch.
			sizeDifference = inImage.getWidth() - maxSize;
			originalImageLargestDim = inImage.getWidth();
		} else {
			// calculate the difference between the new image size (maxSize) and
			// the old image size
			scale = (double) maxSize / inImage.getHeight();
			sizeDifference = inImage.getHeight() - maxSize;
			originalImageLargestDim = inImage.getHeight();
		}

		// This 100x100 placeholder is returned as is only if the loop below never runs.
		BufferedImage outImage = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);

		if (scale < 1.0 /* not larger */) {
			/*
			 * reduce the image in several intermediate steps of about 100
			 * pixels each for high quality scaling of the underlying image
			 */

			int interL = sizeDifference / 100;
			// At least one step is taken, even when the reduction is under 100 pixels.
			interL = interL == 0 ? 1 : interL;

			// Example: a 1050 pixel side reduced to 200 gives a difference of 850, 8 steps and a
			// step size of 106.
			int stepSize = sizeDifference / interL;

			int halfStep = stepSize / 2;
			int doubleStepSize = stepSize + halfStep;
			int halfStepSize = stepSize - halfStep;

			double intermediateSizeDouble = 0;
			Integer intermediateSize = null;
			Integer currWidth = originalImageLargestDim;
			Integer currStep = 0;

			scaledW = inImage.getWidth();
			scaledH = inImage.getHeight();

			// With an odd step count, the middle step uses the plain step size; with an even count
			// the marker is -1 and never matches.
			int stepNumberForIncrementedSize = (interL % 2 != 0) ? (int) Math.ceil((double) interL / 2) : -1;
			int currStepSize = -1;
			while (currStep < interL) {
				// use a differential step size in the attempt that this does
				// not mess up too much
				if (currStep + 1 == stepNumberForIncrementedSize) { // use default step size here
					currStepSize = stepSize;
				} else if (currStep == interL - 1) { // ie last one
					// The last step absorbs the rounding remainder, so the final largest side is
					// exactly maxSize.
					currStepSize = currWidth - maxSize;
				} else if ((interL - currStep) > interL / 2) { // use first half
																// sizes
																// doubleStepSize
					currStepSize = doubleStepSize;
				} else { // use the latter steps as half step size
					currStepSize = halfStepSize;
				}

				// --------------- end determine appropriate step size --------

				intermediateSizeDouble = currWidth.doubleValue() - (double) currStepSize;
				// The scale for each step is relative to the current image, not the original one.
				intermediateSize = (int) intermediateSizeDouble;
				scale = (double) intermediateSize / currWidth.doubleValue();

				// The cast binds before the multiplication, so only the previous size is truncated
				// and the product stays fractional until the image is built.
				scaledW = (int) scaledW * scale;
				scaledH = (int) scaledH * scale;

				// don't scale results < 1 pixel
				scaledW = scaledW < 1 ? 1 : scaledW;
				// Clamping to 1 keeps the BufferedImage constructor from rejecting a zero size for
				// very thin images.
				scaledH = scaledH < 1 ? 1 : scaledH;
				outImage = new BufferedImage((int) scaledW, (int) scaledH, BufferedImage.TYPE_INT_RGB);

				Graphics2D g2d = outImage.createGraphics();
				g2d.setBackground(Color.WHITE);
				// Clearing to white before drawing turns transparent source areas white, because
				// the RGB target has no alpha.
				g2d.clearRect(0, 0, outImage.getWidth(), outImage.getHeight());
				g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

				AffineTransform tx = new AffineTransform();

				// Construct a AffineTransform that scales
				tx.scale(scale, scale);

				g2d.drawImage(inImage, tx, null);
				g2d.dispose();
				// Each step scales the previous step's output, not the original image.
				inImage = outImage;
				currWidth = intermediateSize;
				currStep++;
			}

		} else {
			// no scaling needed; copy the image without rendering hints
			outImage = new BufferedImage(inImage.getWidth(), inImage.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = outImage.createGraphics();
			g2d.setBackground(Color.WHITE);
			g2d.clearRect(0, 0, outImage.getWidth(), outImage.getHeight());
			AffineTransform tx = new AffineTransform();
			// Identity transform: the image is copied at its own size and never enlarged up to
			// maxSize.
			tx.setToIdentity();
			g2d.drawImage(inImage, tx, null);
			g2d.dispose();
		}
		return outImage;
	}

}
