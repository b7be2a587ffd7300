/*
 * Declares the server calls the app makes. Each returns a Future, so results arrive asynchronously
 * and get() blocks until the call finishes. In DataAccessor a failed call completes the Future
 * with null, or with an empty list for getQueries.
 */
package com.yh.dunno.services;

import com.yh.dunno.models.Device;
import com.yh.dunno.models.LogItem;
import com.yh.dunno.models.Query;
import com.yh.dunno.models.User;
import com.yh.dunno.models.Vote;
import com.yh.dunno.serverObjects.QueryResult;

import java.util.List;
import java.util.concurrent.Future;

public interface IDataAccessor {
    Future<String> registerDevice(final Device device);
    Future<String> sendQuery(final Query query);
    Future<String> deleteQuery(final String queryId);
    Future<String> uploadResource(final byte[] resource);
    Future<QueryResult> getQueryResult(final String queryId);
    /**
     * count is passed to the server as the limit query parameter.
     */
    Future<List<Query>> getQueries(final int count);
    Future<byte[]> getResource(final String rid);
    Future<String> postVote(final Vote vote);
    Future<String> sendSkip(final String queryId);
    Future<String> sendLog(final List<LogItem> logs);
    Future<String> updatePushToken(final String deviceId, final String token);
    Future<User> updateUserProfile(final User user);
    Future<User> getUserProfile();
}
