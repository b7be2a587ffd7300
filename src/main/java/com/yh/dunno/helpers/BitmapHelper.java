/*
 * Thin wrappers over Bitmap and BitmapFactory for encoding to bytes, decoding from files or byte
 * arrays, rotating and scaling. toByteArray also logs the encoded size under the CAMERA module.
 */
package com.yh.dunno.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.yh.dunno.enums.LogModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.EnumSet;

public class BitmapHelper {

    /**
     * Public and non-final, so any caller can change this shared default.
     */
    public static int DEFAULT_JPEG_QUALITY = 90;

    /**
     * quality is the 0–100 setting given to Bitmap.compress. The PNG format ignores it.
     */
    public static byte[] toByteArray(final Bitmap bitmap, final Bitmap.CompressFormat compressFormat, final int quality) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(compressFormat, quality, stream);
        final byte[] byteArray = stream.toByteArray();
        final EnumSet<LogModule> logModules = EnumSet.of(LogModule.CAMERA);
        LogHelper.info("BitmapHelper.toByteArray: quality = " + quality + ", image size bytes = " + byteArray.length, logModules);
        return byteArray;
    }

    /**
     * BitmapFactory.decodeFile returns null when the file can't be decoded, so callers must handle
     * a null bitmap.
     */
    public static Bitmap fromFile(final File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    public static Bitmap fromFile(final File file, final BitmapFactory.Options options) {
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    public static Bitmap fromByteArray(final byte[] byteArray) {
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }

    /**
     * createBitmap sizes the result to the rotated bounds, so rotating a 640x480 bitmap by 90
     * degrees gives 480x640. Passing true applies filtering.
     */
    public static Bitmap rotate(final Bitmap bitmap, final int degrees) {
        final Matrix matrix = new Matrix();
        matrix.preRotate(degrees);
        return Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(),bitmap.getHeight(),matrix,true);
    }

    public static Bitmap scale(final File file, final int dstWidth, final int dstHeight) {
        return scale(BitmapFactory.decodeFile(file.getPath()), dstWidth, dstHeight);
    }

    /**
     * Stretches to exactly dstWidth x dstHeight without keeping the aspect ratio.
     * ImageHelper.scale derives the height from the width instead.
     */
    public static Bitmap scale(final Bitmap bitmap, final int dstWidth, final int dstHeight) {
        return Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight, true);
    }
}
