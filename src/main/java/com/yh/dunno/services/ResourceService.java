package com.yh.dunno.services;

import android.graphics.Bitmap;

import com.google.inject.Singleton;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.helpers.ImageHelper;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.threads.DefaultExecutorSupplier;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that stores resources as files named by resource id. "resources" holds kept files.
 * "resources_temp" holds uploads until keepResource moves them, and it is emptied on every
 * construction. Thumbnails are cached in memory.
 */
@Singleton
public class ResourceService implements IResourceService {

    /* dependencies */
    private IDataAccessor dataAccessor;        // data accessor
    private IStorageService storageService;     // file storage serivce

    // folder where resources are stored on the device for long term
    private String resourcesFolderName  =  "resources";

    // folder where resources are stored on the device for short term.
    private String resourcesTempFolderName  =  "resources_temp";

    // small cache of low quality images of the resources, read and changed from several threads
    private volatile Map<String,Bitmap> thumbnails;

    // the constructor's background tasks, which upload and the thumbnail changes wait for
    private Future<?> tempDirectoryCleaning;
    private Future<?> localResourcesReading;


    // log configuration
    private EnumSet<LogModule> logModules = EnumSet.of(LogModule.RESOURCES);


    /**
     * The directories must exist before either background task starts. Both tasks run on the
     * lightweight executor, and thumbnails stays null until readLocalResources has finished.
     * upload waits for the cleaning, and keepResource, set and delete for the reading.
     */
    public ResourceService(){
        LogHelper.debug("ResourceService.ctor");

        // perform service  injections
        this.dataAccessor = StaticHelper.injector.getInstance(IDataAccessor.class);                   // data server accessor
        this.storageService = StaticHelper.injector.getInstance(IStorageService.class);     // file  storage service layer

        // create the storage folders if not exists
        this.storageService.createDirectory(resourcesFolderName);
        this.storageService.createDirectory(resourcesTempFolderName);

        // perform the initialization sequence
        makeSureDirectoriesExist();

        cleanTempDirectory();

        // read locally stored images
        readLocalResources();

    }
    private void makeSureDirectoriesExist(){

    }

    /**
     * delete  the content of the temp folder
     */
    private void cleanTempDirectory(){
        // Runs in the background, so construction does not wait for it. Errors are only logged.
        tempDirectoryCleaning = DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().submit(new Runnable() {
            public void run() {
                try {
                    LogHelper.info("ResourceService.cleanTempDirectory: about to clean files in temp folder  " + resourcesTempFolderName, logModules);
                    storageService.cleanDirectory(resourcesTempFolderName);
                } catch (Exception e) {
                    LogHelper.error("ResourceService.cleanTempDirectory: got an exception: " + e.toString(), e);
                }
            }
        });

    }

    /**
     * perform one time read of all resources that were saved to device storage.
     * build a thumbnail cache  from the resources.
     */
    private void readLocalResources(){
        // Thumbnails are 100x100 and keyed by file name, which is the resource id. The map is
        // swapped in whole. On failure an empty map is set instead, so thumbnailsLoaded still
        // turns true.
        localResourcesReading = DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks().submit(new Runnable() {
            public void run() {
                try{
                    LogHelper.debug("ResourceService.readLocalResources: about to read local resources from folder " + resourcesFolderName);
                    List<File> files = storageService.listFiles(resourcesFolderName);
                    Map<String,Bitmap> map = new HashMap<String, Bitmap>();

                    // build thumbnails map from the resource files
                    for(File file:files){
                        Bitmap thumbnail = ImageHelper.getThumbnail(file, 100,100);
                        map.put(file.getName(),thumbnail);
                    }
                    // populate the resources
                    thumbnails = Collections.synchronizedMap(map);
                }
                catch (Exception e){
                    LogHelper.error("ResourceService.readLocalResources: got an exception: " + e.toString(), e);
                    thumbnails = Collections.synchronizedMap(new HashMap<String, Bitmap>());
                }
            }
        });
    }

    /**
     * given  resource id return the  resource file object.
     * @param resourceId
     * @return
     */
    public File getFile(String resourceId){
        // Does not check that the file exists.
        String path = resourcesFolderName + "/" + resourceId;
        File file = this.storageService.getFile(path);
        return file;
    }

    /**
     * get the resource which identified by  resource id
     * @param resourceId
     * @return
     */
    public byte[] get(String resourceId) {
        LogHelper.info("ResourceService.get: requested resource " + resourceId, this.logModules );
        String path = this.resourcesFolderName +"/" + resourceId;

        // The local copy comes first. A file that exists but loads as null falls through to the
        // server. Bytes fetched from the server are returned without being stored on the device.
        if(storageService.getFile(path).exists()){
            LogHelper.info("ResourceService.get: trying to retrieve resource " + resourceId + " from local storage", this.logModules);
            byte[] bytes = this.storageService.load(path);
            if (bytes != null) {
                LogHelper.info("ResourceService.get: return resource " + resourceId + " from local storage. size = " + bytes.length, this.logModules);
                return bytes;
            }
        }

        //2nd option is to try to get the resource from server.
        LogHelper.debug("ResourceService.get: about to retrieve resource " + resourceId + " from server");
        Future<byte[]> future  = dataAccessor.getResource(resourceId);
        try {
            // Waits up to 15 seconds. The result is null on timeout, on error, or when the server
            // sends nothing.
            byte[] resourceBytes = future.get( 15000, TimeUnit.MILLISECONDS);
            if(resourceBytes != null){
                LogHelper.info("ResourceService.get: return resource " + resourceId + " from server. size = " + resourceBytes.length, logModules);
            }
            else{
                LogHelper.error("ResourceService.get: got null bytes for resource " + resourceId, null);
            }
            return resourceBytes;
        } catch (Exception e) {
            LogHelper.error(e.toString(), e);
        }
        return null;
    }

    /**
     * return the thumbnail object for a requested resource.
     * @param resourceId
     * @return
     */
    public Bitmap getThumbnail(String resourceId) {
        try {
            LogHelper.debug("ResourceService.getThumbnail: requested resource " + resourceId);

            // An unknown id, or a call made before the thumbnails are loaded, throws inside the
            // try. The method then returns null.
            Bitmap bitmap = thumbnails.get(resourceId);
            LogHelper.info("ResourceService.getThumbnail: return resource " + resourceId + " from dictionary. bytes = " + bitmap.getByteCount(), logModules);
            return bitmap;
        }
        catch (Exception e){
            LogHelper.error("ResourceService.getThumbnail: got an exception " + e.toString(), e);
        }
        return null;
    }

    /**
     * store a resource that is associated with resource id locally on the device storage (not cache)
     * add the resource to the thumbnails cache.
     * @param resourceId
     * @param value
     * @return
     */
    public boolean set(String resourceId, byte[] value){
        try{
            // Writes straight to the permanent folder, not the temp one, so keepResource is not
            // needed for this path.
            String path = resourcesFolderName+"/"+resourceId;
            boolean success = save(value, path);
            if(success){
                // if succeeded to save to storage then put the resource also in the thumbnails hashmap
                waitFor(localResourcesReading);
                Bitmap thumbnail = ImageHelper.getThumbnail(this.storageService.getFile(path), 100,100);
                thumbnails.put(resourceId,thumbnail);
            }
            return success;

        } catch (Exception e) {
            LogHelper.error(e.toString(), e);
            return false;
        }
    }

    /**
     * delete the resource from storage.
     * @param resourceId
     * @return
     */
    public boolean delete(String resourceId){
        LogHelper.debug("ResourceService.delete: about to delete resource " + resourceId);
        String path = this.resourcesFolderName + "/" + resourceId;
        // The file and any thumbnail cached for this id are removed.
        boolean result = this.storageService.delete(path);
        waitFor(localResourcesReading);
        thumbnails.remove(resourceId);
        LogHelper.info("ResourceService.delete: result success for deleting resource " + resourceId + " = " + result, logModules);
        return result;
    }

    /**
     * upload the resource to server. also save a copy of the resource to resource temp folder on the device.
     * @param bytes
     * @return
     */
    public String upload(byte[] bytes){
        LogHelper.debug("ResourceService.upload: about to upload resource of size " + bytes.length);
        // bytes must not be null. Waits up to 10 seconds. The temp copy is what keepResource later
        // moves, so it must be written under the id the server returned.
        Future<String> future = this.dataAccessor.uploadResource(bytes);
        try {
            String resourceId = future.get(10, TimeUnit.SECONDS);
            LogHelper.info("ResourceService.upload: upload successfully. got resource id " + resourceId, this.logModules);
            // The cleaning at construction would delete a copy saved before it. Without the copy
            // keepResource fails, so the upload counts as failed.
            waitFor(tempDirectoryCleaning);
            if (!saveResourceToTempFolder(bytes, resourceId)) {
                return null;
            }
            return resourceId;
        } catch (Exception e) {
            LogHelper.error("ResourceService.upload: got an exception" + e.toString(), e);
        }
        return null;
    }

    /**
     * Fails when no temp copy exists, for example after a restart has emptied the temp folder. On
     * success the thumbnail is added straight away, so it is available without a reload.
     */
    public boolean keepResource(String resourceId){
        String src = this.resourcesTempFolderName + "/"  + resourceId;
        String dest = this.resourcesFolderName + "/" + resourceId;

        // try to move the resource from temp folder to the main resources folder.
        boolean result =  this.storageService.move(src,dest);
        if(result){
            // add resource to thumbnails cache.
            waitFor(localResourcesReading);
            Bitmap thumbnail = ImageHelper.getThumbnail(this.storageService.getFile(dest), 100,100);
            thumbnails.put(resourceId,thumbnail);
        }

        return result;
    }

    /**
     * determine if thumbnails are loaded
     */
    public boolean thumbnailsLoaded(){
        // Turns true once the background read has finished, whether it succeeded or failed.
        boolean isLoaded = thumbnails != null;
        LogHelper.info("ResourceService.thumbnailsLoaded: loaded = " + isLoaded, logModules);
        return isLoaded;
    }

    /**
     * Waits for one of the constructor's background tasks to finish.
     */
    private void waitFor(Future<?> task) {
        try {
            task.get();
        } catch (Exception e) {
            LogHelper.error("ResourceService.waitFor: got an exception: " + e.toString(), e);
        }
    }

    /**
     * save a resource to the resources temp folder on device.
     * @param resourceBytes
     * @param id
     * @return
     */
    private boolean saveResourceToTempFolder (byte[] resourceBytes, String id) {
        String path = resourcesTempFolderName +"/" + id;
        return save(resourceBytes, path);
    }

    /**
     * save the file to the specified location in storage
     * @param file
     * @param destination
     * @return
     */
    private boolean save(byte[] file, String destination){
        // A null array makes the log line throw, and the catch then returns false.
        try {
            // save the file
            this.storageService.Save(file, destination);
            LogHelper.info("ResourceService.save: resource of size " + file.length + " saved successfully to " + destination, logModules);
            return true;
        } catch (Exception e) {
            LogHelper.error( e.toString(), e);
            return false;
        }

    }

}
