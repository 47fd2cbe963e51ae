/*
 * Stand-in for Java Advanced Imaging 1.1 (jai_codec, com.sun.media.jai.codec), which no registry serves.
 * Only what ss.cms.CmsU.splitTiff calls; the work is handed on to javax.imageio.
 */
package com.sun.media.jai.codec;

/**
 * TIFF decoding options; none are needed, javax.imageio reads every page as stored.
 */
public class TIFFDecodeParam implements ImageDecodeParam {
}
