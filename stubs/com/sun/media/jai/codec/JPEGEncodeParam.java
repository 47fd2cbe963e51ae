/*
 * Stand-in for Java Advanced Imaging 1.1 (jai_codec, com.sun.media.jai.codec), which no registry serves.
 * Only what ss.cms.CmsU.splitTiff calls; the work is handed on to javax.imageio.
 */
package com.sun.media.jai.codec;

/**
 * JPEG encoding options: the javax.imageio defaults are used.
 */
public class JPEGEncodeParam implements ImageEncodeParam {
}
