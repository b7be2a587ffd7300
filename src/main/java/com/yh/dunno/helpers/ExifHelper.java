/*
 * Reads rotation and size from a file's EXIF data. The constructor opens the ExifInterface once.
 * If that fails, the field stays null and each getter falls back: getRotation to -1, and the
 * OrDefault getters to their argument. getRotationOrDefault builds on getRotation by mapping -1 to
 * the caller's default.
 */
package com.yh.dunno.helpers;

import android.media.ExifInterface;

import com.yh.dunno.enums.LogModule;

import java.io.File;
import java.util.EnumSet;

public class ExifHelper {

    private File file;
    private ExifInterface exifInterface;
    private EnumSet<LogModule> logModules = EnumSet.of(LogModule.CAMERA);

    public ExifHelper(final File file) {
        this.file = file;
        init();
    }

    /**
     * A failure is logged and leaves exifInterface null instead of propagating, so the getters
     * need a null check.
     */
    private void init() {
        try {
            this.exifInterface = new ExifInterface(file.getPath());
        } catch (Exception e) {
            LogHelper.error("ExifHelper.init: failed to get EXIF info for " + file.getPath(), e);
        }
    }

    /**
     * @return - the clock-wise rotation degrees.
     *          possible values: 0, 90, 180, 270.
     *          on failure returns -1
     * */
    public int getRotation() {
        try {
            if (this.exifInterface == null) {
                LogHelper.info("ExifHelper.getRotation: EXIF info isn't available for " + file.getPath(), logModules);
                return -1;
            }
            // A default of 0 marks a missing tag, which is reported as -1. EXIF values 6, 3 and 8
            // map to 90, 180 and 270. Any other value, including 1 (normal) and the mirrored
            // variants, yields 0.
            final int orientation = this.exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            final int rotation;
            if (orientation == 0) {
                LogHelper.info("ExifHelper.getRotation: failed to get orientation tag from exif", logModules);
                return -1;
            }
            rotation =
                    orientation == 6 ? 90 :
                    orientation == 3 ? 180 :
                    orientation == 8 ? 270 :
                    0;
            LogHelper.info("ExifHelper.getRotation: got rotation " + rotation, logModules);
            return rotation;
        } catch (final Exception e) {
            LogHelper.error("ExifHelper.getRotation: got exception " + e.toString(), e);
            return -1;
        }
    }

    /**
     * For example, getRotationOrDefault(0) returns 0 when EXIF data or the orientation tag is
     * missing.
     */
    public int getRotationOrDefault(final int defaultRotation) {
        final int rotation = getRotation();
        return rotation == -1 ? defaultRotation : rotation;
    }

    /**
     * The default is also returned when the tag is absent. The value comes from EXIF, not from
     * decoded pixel dimensions.
     */
    public int getWidthOrDefault(final int defaultWidth) {
        if (this.exifInterface == null) {
            LogHelper.info("ExifHelper.getWidthOrDefault: EXIF info isn't available for " + file.getPath(), logModules);
            return defaultWidth;
        }
        return this.exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, defaultWidth);
    }

    public int getHeightOrDefault(final int defaultHeight) {
        if (this.exifInterface == null) {
            LogHelper.info("ExifHelper.getHeightOrDefault: EXIF info isn't available for " + file.getPath(), logModules);
            return defaultHeight;
        }
        return this.exifInterface.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, defaultHeight);
    }
}
