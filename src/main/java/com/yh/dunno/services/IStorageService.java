/*
 * Declares file storage keyed by uri strings. It covers saving text or bytes, loading, creating,
 * cleaning and listing directories, delete, move and File lookup; only listFiles declares a
 * checked exception.
 */
package com.yh.dunno.services;

import java.io.File;
import java.util.List;

public interface IStorageService {
    boolean Save(String serializedObject, String uri);
    boolean Save(byte[] binary, String uri);
    byte[] load(String uri);
    boolean createDirectory(String uri);
    void cleanDirectory(String uri);
    boolean delete(String uri);
    List<File> listFiles(String uri) throws Exception;
    String loadString(String uri);
    boolean move(final String sourcePath, final String destinationPath);
    File getFile(String uri);
}
