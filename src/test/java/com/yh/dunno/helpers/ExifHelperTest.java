/*
 * Checks ExifHelper's reading of the orientation tag. A fresh JPEG without the tag gives -1 from
 * getRotation and the given default from getRotationOrDefault. Each EXIF orientation value in the
 * table gives its clockwise rotation in degrees.
 */
package com.yh.dunno.helpers;

import static org.junit.Assert.assertEquals;

import android.media.ExifInterface;

import com.yh.dunno.AppTest;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class ExifHelperTest extends AppTest {

    @Test
    public void orientationTagGivesTheClockwiseRotation() throws IOException {
        File file = new File(app().getFilesDir(), "photo.jpg");
        Files.write(file.toPath(), jpeg(8));
        // With no orientation tag, getRotation gives -1, and getRotationOrDefault gives the
        // default passed in.
        assertEquals(-1, new ExifHelper(file).getRotation());
        assertEquals(0, new ExifHelper(file).getRotationOrDefault(0));

        // Each pair is an EXIF orientation value and the rotation expected for it; value 1 is an
        // upright image, so 0.
        int[][] orientations = {{6, 90}, {3, 180}, {8, 270}, {1, 0}};
        for (int[] orientation : orientations) {
            // Each round rewrites the tag in the same file, and a new ExifHelper is built so it
            // reads the new value.
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation[0]));
            exif.saveAttributes();
            assertEquals(orientation[1], new ExifHelper(file).getRotationOrDefault(0));
        }
    }
}
