package com.yh.dunno.services;

import com.google.inject.Singleton;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.StaticHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Every path is relative to the app's internal files directory and is joined with "/". Missing
 * files show up as null, false or a logged error rather than as a thrown exception, except in
 * listFiles.
 */
@Singleton
public class StorageService implements IStorageService {


    // default charset to use for transalting strings to binary and vice versa
    private Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    // configure here which logs to use
    private EnumSet<LogModule> logModules = EnumSet.of(LogModule.STORAGE);

    // the root directory of the device storage as reported by the android OS.
    private File rootDirectory;


    public StorageService(){
        // StaticHelper.context must be set before the first instance is created.
        rootDirectory = StaticHelper.context.getFilesDir();
    }

    /**
     * return the contents of a local file as a byte array
     * @param path
     * @return
     */
    public byte[] load(String path){
        return readBytesFromFile(path);
    }

    /**
     * read a file and return a UTF-8 string.
     * @param path
     * @return
     */
    public String loadString(String path) {
        try {
            byte [] bytes = readBytesFromFile(path);
            // readBytesFromFile returns null for a missing file. The decode then throws, and the
            // method returns null.
            String s = new String(bytes, "UTF-8");
            return s;
        }
        catch (Exception e){
            LogHelper.error("StorageService.loadString: got exception " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * delete the local file at the specified path
     * @param path
     * @return true if deletion was successful.
     */
    public boolean delete(String path){
        // Returns false when nothing exists at the path or when it is a non-empty directory.
        File f = new File(rootDirectory + "/" + path);
        boolean result = f.delete();
        LogHelper.info("file at "+ f.getAbsolutePath() +" delete success = "  + result, this.logModules);
        return result;
    }

    /**
     * removes the content of a directory in local storage
     * @param path
     */
    public void cleanDirectory(String path) {
        try {
            File directory = new File(rootDirectory + "/" + path);
            // A missing path, or a path that is not a directory, is silently ignored.
            if(directory.exists() && directory.isDirectory()){
                FileUtils.cleanDirectory(directory); // delete the content of the dir
            }

        } catch (Exception e) {
            LogHelper.error("StorageService.cleanDirectory: got exception " + e.getMessage(), e);
        }
    }

    /**
     * move a file from one location to the other. if target folder(s) do not exist then create them.
     * @param sourcePath
     * @param targetPath
     * @return
     */
    public boolean move(String sourcePath, String targetPath){

        try{
            boolean result = false;
            File sourceFile = new File(rootDirectory + "/" + sourcePath);
            File targetFile = new File(rootDirectory + "/" + targetPath);
            LogHelper.debug("StorageService.move: about to move from " + sourceFile.getAbsolutePath() + " to " + targetFile.getAbsolutePath());
            // create all parent directories if don't exist.
            targetFile.getParentFile().mkdirs();

            // The empty placeholder makes the exists check pass, and on Android the rename
            // replaces it. If the rename fails, a placeholder made here is deleted again.
            boolean placeholderCreated = targetFile.createNewFile();

            if(targetFile.exists()){
                result = sourceFile.renameTo(targetFile);
            }
            if(!result && placeholderCreated){
                targetFile.delete();
            }
            LogHelper.info("StorageService.move: move operation success = " + result, this.logModules);
            return result;
        }
        catch (Exception e){
            LogHelper.error( e.toString(), e);
            return false;
        }
    }

    /**
     * save the file to the specified location in storage
     * @param file
     * @param destination
     * @return returns True if file was saved successfully to storage and False otherwise.
     */
    public boolean Save(byte[] file, String destination){
        try {
            boolean result = writeBytesToFile(new File(rootDirectory + "/" + destination), file);
            return result;
        } catch (Exception e) {
            LogHelper.error("StorageService.Save: got exception " + e.getMessage(), e);
            return false;
        }

    }

    /**
     * save the string to the specified location in storage
     * @param file
     * @param destination
     * @return returns True if string was saved successfully to storage and False otherwise.
     */
    public boolean Save(String file, String destination){
        try {
            // The platform default charset is always UTF-8 on Android, which matches what
            // loadString decodes.
            boolean result = writeStringToFile(new File(rootDirectory + "/" + destination), file, Charset.defaultCharset());
            return result;
        } catch (Exception e) {
            LogHelper.error("StorageService.Save: got exception " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * return all files in a specified folder.
     * @param path the folder location inside the user dir on the device.
     * @return a  list of file objects
     */
    public List<File> listFiles(String path) throws Exception {
        File folder = new File(rootDirectory + "/" + path);
        if(!folder.exists())
        {
            // Unlike the other methods, this one throws. Callers rely on their own catch to handle
            // a missing or non-directory folder.
            throw new Exception("folder not exist");
        }
        if(!folder.isDirectory()){
            throw new Exception("specified path not exist");
        }

        // Only regular files are returned; subdirectories are skipped.
        File[] filesArr = folder.listFiles();
        List<File> files = new ArrayList<File>();
        for(int i=0;i<filesArr.length;i++)
        {
            if(filesArr[i].isFile()){
                files.add(filesArr[i]);
            }
        }
        return files;
    }

    /**
     * given the path in internal storage return the object file
     * @param path
     * @return
     */
    public File getFile(String path){
        return new File(rootDirectory + "/" + path);
    }


    /**
     * create a new directory in internal storage with the specified name
     * @param path
     * @return true if creation succeeded and false otherwise
     */
    public boolean createDirectory(String path){
        // mkdir creates a single level, so the parent must already exist. Returns true if
        // anything, even a plain file, already exists at the path.
        File file = new File(rootDirectory + "/" + path);
        if(!file.exists()){
            boolean result = file.mkdir();
            return result;
        }
        else{
            return true;
        }
    }

    private boolean writeStringToFile(File file, String content, Charset charset) {
        if (file == null) {
            return false;
        }
        if (content == null) {
            return false;
        }

        // A null charset falls back to UTF-8.
        return writeBytesToFile(file, content.getBytes(charset == null ? DEFAULT_CHARSET : charset));
    }

    private boolean writeBytesToFile(File file, byte[] data) {
        if (file == null) {
            return false;
        }
        if (data == null) {
            return false;
        }
        try {
            // add missing directories
            file.getParentFile().mkdirs();

            // add missing file
            file.createNewFile();
            // Opens without append, so an existing file is overwritten from the start.
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            bufferedOutputStream.write(data, 0, data.length);
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
            fileOutputStream.close();
            return true;
        } catch (IOException e) {
            LogHelper.error("StorageService.writeBytesToFile: got exception " + e.getMessage(), e);
            return false;
        }
    }


    /**
     * read locally-stored file and return the bytes.
     * @param path
     * @return
     */
    private byte[] readBytesFromFile(String path){
        try{
            byte[] bytes = FileUtils.readFileToByteArray(new File(rootDirectory + "/" + path));
            return bytes;
        }
        catch (Exception e){
            LogHelper.error("StorageService.readBytesFromFile: got exception " + e.getMessage(), e);
            return null;
        }

    }

}
