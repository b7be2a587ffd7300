/*
 * Bitmap utilities for decoding an image with its EXIF rotation applied, making thumbnails,
 * scaling by width while keeping the aspect ratio, and cropping the centre. Both width-based
 * scalers compute the height with getScaledHeightByWidth.
 */
package com.yh.dunno.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;

import java.io.File;

public class ImageHelper {

    /**
     * Public, non-final defaults that this class doesn't read itself.
     */
    static public int DEFAULT_IMAGE_HEIGHT = 853;
    static public int DEFAULT_IMAGE_WIDTH = 640;

    /**
     * Decodes at full size, reads the orientation tag and rotates about the centre. A missing tag
     * counts as normal, giving 0 degrees, and mirrored or transposed values get no rotation. Any
     * exception, including a failed decode that makes bitmap null, is logged and null is returned.
     */
    public static Bitmap bitmapFromFileKeepingOrientaion(File path) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            final Bitmap bitmap = BitmapFactory.decodeFile(path.getPath(), options);
            final ExifInterface ei = new ExifInterface(path.getPath());
            final String orientationString = ei.getAttribute(ExifInterface.TAG_ORIENTATION);
            final int orientation = orientationString != null ? Integer.parseInt(orientationString) : ExifInterface.ORIENTATION_NORMAL;
            int rotationAngle = 0;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)  rotationAngle = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
            final Matrix matrix = new Matrix();
            // createBitmap fits the output to the rotated bounds, so 90 and 270 degrees swap width
            // and height.
            matrix.setRotate(rotationAngle, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
            final Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            return rotatedBitmap;
        } catch (Exception e) {
            LogHelper.error("ImageHelper.bitmapFromFileKeepingOrientaion: got exception " + e.toString(), e);
        }
        return null;
    }

    public static Bitmap getThumbnail(File imagePath, int width, int height) {
        // extractThumbnail scales and centre-crops to exactly width x height.
        return ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imagePath.getPath()), width, height);
    }

    public static Bitmap scale(Bitmap srcBitmap, float newWidth) {
        return Bitmap.createScaledBitmap(
                srcBitmap,
                (int)newWidth,
                getScaledHeightByWidth(
                        srcBitmap.getHeight(),
                        srcBitmap.getWidth(),
                        newWidth
                ),
                true
        );
    }

    /**
     * Same as scale, except it decodes the file first.
     */
    public static Bitmap scaleAndKeepDimensions(final File drawablePath, float newWidth) {
        final Bitmap bitmap = BitmapFactory.decodeFile(drawablePath.getPath());
        return Bitmap.createScaledBitmap(
                bitmap,
                (int) newWidth,
                getScaledHeightByWidth(
                        bitmap.getHeight(),
                        bitmap.getWidth(),
                        newWidth
                ),
                true
        );
    }

    /**
     * The factor is newWidth / srcWidth. For example, a 1280x960 source at newWidth 640 gives a
     * factor of 0.5 and a height of 480. The cast truncates toward zero.
     */
    private static int getScaledHeightByWidth(int srcHeight, int srcWidth, float newWidth) {
        float newHeightFactor = newWidth / srcWidth;
        return (int)(srcHeight * newHeightFactor);
    }

    /**
     * Crops the centre of the bitmap to the requested size.
     */
    public static Bitmap cropLandscapeToPortrait(final Bitmap bitmap, final int reqWidth, final int reqHeight) {
        // Each offset is half of the excess on its axis. For example, cropping 1280x720 to 405x720
        // starts at (437, 0). A requested size larger than the bitmap makes an offset negative,
        // and createBitmap then throws IllegalArgumentException.
        return Bitmap.createBitmap(bitmap,
                (bitmap.getWidth()-reqWidth)/2,
                (bitmap.getHeight()-reqHeight)/2,
                reqWidth,
                reqHeight);
    }
}
