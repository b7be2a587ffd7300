/*
 * Declares resource operations by rid: a Bitmap thumbnail, File access, raw bytes get/set/delete,
 * keeping a resource, and an upload that returns a String.
 */
package com.yh.dunno.services;

import android.graphics.Bitmap;

import java.io.File;

public interface IResourceService {
    boolean thumbnailsLoaded();
    Bitmap getThumbnail(String rid);
    File getFile(String rid);
    byte[] get(String rid);
    boolean set(String rid, byte[] resource);
    boolean delete(String rid);
    boolean keepResource(String rid);
    String upload(byte[] resource);
}
