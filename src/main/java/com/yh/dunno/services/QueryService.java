package com.yh.dunno.services;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.events.Event;
import com.yh.dunno.events.EventPublisher;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Option;
import com.yh.dunno.models.Query;
import com.yh.dunno.threads.DefaultExecutorSupplier;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Singleton that keeps the user's own queries in an in-memory map backed by one JSON file per
 * query under the "queries" folder. Dependencies come from the static injector at construction
 * time.
 */
@Singleton
public class QueryService implements  IQueryService{


    /**
     * local cache of user's queries for faster access
     */
    private Map<String,Query> userQueries;

    /**
     * The background load that assigns userQueries; userQueries() waits for it.
     */
    private Future<?> userQueriesLoad;

    private String queriesFolderName  =  "queries";

    /* dependencies */
    private IDataAccessor dataAccessor;
    private IStorageService storageService;
    private IResourceService resourceService;

    private EventPublisher<Query> queryAddedEvent;
    private EventPublisher<String> queryRemovedEvent;



    /**
     * The folder is created before the load starts. The load runs on a background executor, so
     * userQueries stays null until it finishes, and every method that reads or writes the cache
     * waits for that load through userQueries().
     */
    public QueryService(){

        LogHelper.debug("QueryService.ctor");

        // injections
        this.dataAccessor  = StaticHelper.injector.getInstance(IDataAccessor.class);
        this.storageService  = StaticHelper.injector.getInstance(IStorageService.class);
        this.resourceService = StaticHelper.injector.getInstance(IResourceService.class);

        // create storage folders.
        this.storageService.createDirectory(this.queriesFolderName);

        // read local data
        loadUserQueriesFromDeviceStorage();

        // create events
        this.queryAddedEvent = new EventPublisher<Query>();
        this.queryRemovedEvent = new EventPublisher<String>();

    }

    /**
     * add query to server and to local cache on device
     * @param query
     * @return
     */
    public String add(Query query) {
        Query resultQuery = null;

        // upload query to server and get query instance with id if succeed.
        resultQuery  = addQueryToServer(query);
        // A query that never received an id is rejected here, and nothing is cached, stored or
        // announced. The caller gets null on every failure path.
        if(resultQuery == null || resultQuery.queriId == null || resultQuery.queriId.isEmpty()){
            LogHelper.error("QueryService.add: got unidentified query id from server. failed to save query on server", null);
            return null;
        }

        // save query to local storage
        userQueries().put(resultQuery.queriId, resultQuery);

        // save query to local cache
        saveQueryToLocalDevice(resultQuery);

        // raise event
        this.queryAddedEvent.raiseEvent(resultQuery);

        // return result
        return resultQuery.queriId;
    }

    /**
     * delete a query
     * @param queryId
     * @return true if query deleted successfully
     */
    public boolean delete(String queryId) {
        // Waits up to 10 seconds. The delete counts as done only when the server echoes back the
        // same 32-character id. Any other answer leaves the cache and files untouched.
        Future<String> future = dataAccessor.deleteQuery(queryId);
        try {
            String result = future.get(10, TimeUnit.SECONDS);
            if(result!=null && result.length() == 32 && queryId.equals(result)){
                // log delete success
                EnumSet logModules = EnumSet.of(LogModule.USER_POSTS);
                LogHelper.info("QueryService.delete: successfully delete query " +result + " on server side", logModules);

                // only if delete action was successful proceed to delete locally
                Query query = userQueries().get(queryId);

                // delete query file from the device storage
                String filePath = this.queriesFolderName + "/" + queryId;
                // The query must be in the cache and carry at least two options. Otherwise an
                // exception lands in the catch and false is returned, although the server has
                // already deleted the query.
                storageService.delete(filePath);

                // raise event
                this.queryRemovedEvent.raiseEvent(queryId);

                // delete images from resource service.
                resourceService.delete(query.options[0].resourceId);
                resourceService.delete(query.options[1].resourceId);

                // remove query from local cache
                userQueries().remove(queryId);
                return true;
            }
            else{
                LogHelper.error("QueryService.delete: failed to delete query " +queryId + " on server side", null);
            }
        } catch (Exception e) {
            LogHelper.error("QueryService.delete: failed to delete query " +queryId + " on server side", e);
        }
        return false;
    }

    /**
     * return the row query from local cache
     * @param queryId
     * @return
     */
    public Query get(String queryId) {
        // Returns null when the id is not cached, and logs that as an error.
        if(userQueries().containsKey(queryId)){
            return userQueries.get(queryId);
        }
        else{
            LogHelper.error("QueryService.get: not found. query id = " + queryId, null);
            return null;
        }
    }

    /**
     * load a query object from storage
     * @param fileName
     * @return
     */
    private Query loadQueryFromDevice(String fileName){
        // The file name is the query id. Any read or parse failure yields null.
        try{
            String path = this.queriesFolderName + "/" + fileName;
            String file = storageService.loadString(path);
            ObjectMapper mapper = new ObjectMapper();
            Query query = mapper.readValue(file, Query.class);
            return query;
        }
        catch (Exception e){
            LogHelper.error("QueryService.LoadQueryFromDevice: got exception " + e.getMessage(), e);
            return null;
        }
    }

    private boolean saveQueryToLocalDevice(Query query){
        try {
            ObjectMapper mapper = new ObjectMapper();

            String json = mapper.writer().withDefaultPrettyPrinter().writeValueAsString(query);
            String path =  this.queriesFolderName + "/" + query.queriId;
            storageService.Save(json, path);

            // Mark the resources as "to  keep".
            // they are now remained permanently on the device.
            for(Option o : query.options){
                resourceService.keepResource(o.resourceId);
            }

            return true;
        } catch (Exception e) {
            LogHelper.error("QueryService.saveQueryToLocalDevice: got an exception: " + e.toString(), e);
            return false;
        }

    }

    /**
     * read user's queries from local storage into cache
     */
    private void loadUserQueriesFromDeviceStorage(){
        EnumSet logModules = EnumSet.of(LogModule.USER_POSTS);

        userQueriesLoad = DefaultExecutorSupplier.getInstance().forBackgroundTasks().submit(new Runnable() {
            public void run() {
                // The map is filled privately and swapped in with a single assignment, so readers
                // never see it half-filled. An unreadable file makes loadQueryFromDevice return
                // null, and that file is passed over.
                Map<String,Query> queries = new HashMap<String, Query>();
                try {
                    List<File> files = storageService.listFiles(queriesFolderName);
                    for (File file : files) {
                        Query query = loadQueryFromDevice(file.getName());
                        if (query != null) {
                            queries.put(query.queriId,query);
                        }
                    }

                    // cache queries as the user current queries set
                    userQueries = queries;

                    LogHelper.info("QueryService.loadUserQueriesFromDeviceStorage: return " + queries.size() + " queries", logModules);
                } catch (Exception e) {
                    LogHelper.error("QueryService.loadUserQueriesFromDeviceStorage: got exception " + e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Waits for the background load, so the cache is used only once it is assigned.
     */
    private Map<String,Query> userQueries() {
        try {
            userQueriesLoad.get();
        } catch (Exception e) {
            LogHelper.error("QueryService.userQueries: got exception " + e.getMessage(), e);
        }
        return userQueries;
    }

    /**
     * return user's queries stored  locally
     * @return
     */
    public List<Query> getUserQueries() {
        // Returns a copy, so callers cannot change the cache through the list.
        List<Query> queries = new ArrayList<Query>(userQueries().values());
        return queries;
    }

    /**
     * request a selection of queries from the server.
     * @param count
     * @return
     */
    public List<Query> getSelectionQueries(int count){
        EnumSet logModules = EnumSet.of(LogModule.FEED_PREP);
        Future<List<Query>> queriesFuture = dataAccessor.getQueries(count);
        List<Query> queries = null;
        try {
            // Waits up to 10 seconds. A timeout, an error or a null result from the server all end
            // in an empty list, never null.
            queries = queriesFuture.get(10000, TimeUnit.MILLISECONDS);
            LogHelper.info("QueryService.getSelectionQueries: got " + queries.size() + " queries", logModules);
        } catch (Exception e) {
            LogHelper.error("QueryService.getSelectionQueries: " + e.toString(), e);
            queries = new ArrayList<Query>();
        }
        return queries;
    }

    /**
     * Returns an event to which one can subscribe and be notified every time a query is successfully added
     * @return
     */
    public Event<Query> queryAddedEvent(){
        return queryAddedEvent;
    }

    /**
     * Returns an event to which one can subscribe and be notified every time a query is successfully deleted
     * @return
     */
    public Event<String> queryRemovedEvent(){
        return queryRemovedEvent;
    }

    /**
     * update an existing query
     * @return True if query was updated successfully.
     */
    public boolean update(Query query){
        // Local only: nothing is sent to the server. An existing entry with the same id is
        // replaced.
        try{
            userQueries().put(query.queriId,query);
            return saveQueryToLocalDevice(query);
        }
        catch (Exception e){
            LogHelper.error("QueryService.update: got an exception " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * add query to the server.
     * return the actual query instance from server
     * @param query
     * @return
     */
    private Query addQueryToServer(Query query){
        // upload query to server and get query instance with id if succeed.
        Future<String> queryIdFuture = this.dataAccessor.sendQuery(query);
        String queryId = "";
        try {
            // Waits up to 5 seconds and accepts the id only if it is exactly 32 characters long.
            // The timestamp is set only at that moment. Otherwise the query comes back with
            // whatever id it already had, and add() decides whether to accept it.
            queryId = queryIdFuture.get(5, TimeUnit.SECONDS);
            if(queryId!=null && queryId.length() == 32 ){
                query.queriId    = queryId;
                query.timeMilliseconds = System.currentTimeMillis();
            }

            EnumSet logModules = EnumSet.of(LogModule.POSTING);
            LogHelper.info("QueryService.addQueryToServer: got query id " + queryId, logModules);
            return query;
        } catch (Exception e) {
            LogHelper.error("QueryService.addQueryToServer: got an exception " + e.getMessage(), e);
            return  null;
        }
    }

}
