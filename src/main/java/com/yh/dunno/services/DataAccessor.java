/*
 * Sends the app's server calls over HTTP and hands the results back as Futures. Each public method
 * submits a lambda to DefaultExecutorSupplier's background executor. Inside it, objectToString
 * turns the input into pretty-printed JSON and stringToByteArray turns that into UTF-8 bytes.
 * sendHttpRequest then calls baseUri plus a relative path, byteArrayToString decodes the response,
 * and Jackson reads it back for typed results. Errors are caught and logged inside each lambda, so
 * the Future completes normally with null, or with an empty list in getQueries. sendHttpRequest
 * reads StaticHelper.userId and versionName at send time and sends them as headers on every call.
 */
package com.yh.dunno.services;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.google.inject.Singleton;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Device;
import com.yh.dunno.models.LogItem;
import com.yh.dunno.models.Query;
import com.yh.dunno.models.User;
import com.yh.dunno.models.Vote;
import com.yh.dunno.serverObjects.QueryResult;
import com.yh.dunno.threads.DefaultExecutorSupplier;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * Guice binds one shared instance. Each request opens its own connection and ObjectMapper, so
 * concurrent tasks share only the baseUri string, which is never changed after construction.
 */
@Singleton
public class DataAccessor implements IDataAccessor {

    // The system property dunno.baseUri points the app at another server, such as the stub server.
    private String baseUri = System.getProperty("dunno.baseUri", "https://api.example/");

    /**
     * Device is serialized with default field visibility, so only public fields and public getters
     * reach the JSON. The raw response text is returned, or null on any failure, including a
     * status other than 200.
     */
    @Override
    public Future<String> registerDevice(final Device device) {
        return DefaultExecutorSupplier.getInstance().forBackgroundTasks().submit(() -> {
            try {
                EnumSet<LogModule> logModules = EnumSet.of(LogModule.CONNECTION, LogModule.INIT);
                String jsonBody = objectToString(device, JsonAutoDetect.Visibility.DEFAULT);
                LogHelper.info("DataAccessor.registerDevice: json body to be sent = " + jsonBody, logModules);
                // No extra headers are passed, so the request carries only the Uid and Version
                // headers that sendHttpRequest adds plus the connection's defaults.
                byte[] response = sendHttpRequest("register_device.php", "POST", stringToByteArray(jsonBody), null);
                String responseStr = byteArrayToString(response);
                LogHelper.info("DataAccessor.registerDevice: got response string = " + responseStr, logModules);
                return responseStr;
            } catch (Exception e) {
                LogHelper.error("DataAccessor.registerDevice: " + e.getMessage(), e);
                // Failures surface as a null result rather than an exception, so callers must
                // check the value from get() for null.
                return null;
            }
        });
    }

    /**
     * Follows the same flow as registerDevice against add_query.php, and returns the response
     * string untouched for the caller to interpret.
     */
    @Override
    public Future<String> sendQuery(final Query query) {
        return DefaultExecutorSupplier.getInstance().forBackgroundTasks().submit(() -> {
            try {
                EnumSet<LogModule> logModules = EnumSet.of(LogModule.CONNECTION, LogModule.POSTING);
                String jsonBody = objectToString(query, JsonAutoDetect.Visibility.DEFAULT);
                LogHelper.info("DataAccessor.sendQuery: json body to be sent = " + jsonBody, logModules);
                byte[] response = sendHttpRequest("add_query.php", "POST", stringToByteArray(jsonBody), null);
                String responseStr = byteArrayToString(response);
                LogHelper.info("DataAccessor.sendQuery: got response string = " + responseStr, logModules);
                return responseStr;
            } catch (Exception e) {
                LogHelper.error("DataAccessor.sendQuery: " + e.getMessage(), e);
                return null;
            }
        });
    }

    /**
     * Deletion is a GET with the id in the query string and no body, so sendHttpRequest leaves
     * doOutput off.
     */
    @Override
    public Future<String> deleteQuery(final String queryId) {
        return DefaultExecutorSupplier.getInstance().forBackgroundTasks().submit(() -> {
            try {
                EnumSet<LogModule> logModules = EnumSet.of(LogModule.CONNECTION, LogModule.USER_POSTS);
                byte[] response = sendHttpRequest("queries/delete.php?query_id=" + queryId, "GET", null, null);
                String responseStr = byteArrayToString(response);
                LogHelper.info("DataAccessor.deleteQuery: got response string = " + responseStr, logModules);
                return responseStr;
            } catch (Exception e) {
                LogHelper.error("DataAccessor.deleteQuery: " + e.getMessage(), e);
                return null;
            }
        });
    }

    /**
     * The bytes are sent as they are, not as JSON, and are labelled image/jpeg. Entries in the
     * header map are applied after Uid and Version, so an entry with either name would replace
     * those values.
     */
    @Override
    public Future<String> uploadResource(final byte[] resource) {
        return DefaultExecutorSupplier.getInstance().forBackgroundTasks().submit(() -> {
            try {
                EnumSet<LogModule> logModules = EnumSet.of(LogModule.CONNECTION, LogModule.RESOURCES);
                Map<String, String> headersMap = new HashMap<>();
                headersMap.put("Content-Type", "image/jpeg");
                byte[] response = sendHttpRequest("upload.php", "POST", resource, headersMap);
                String responseStr = byteArrayToString(response);
                LogHelper.info("DataAccessor.uploadResource: got response string = " + responseStr, logModules);
                return responseStr;
            } catch (Exception e) {
                LogHelper.error("DataAccessor.uploadResource: " + e.getMessage(), e);
                return null;
            }
        });
    }

    /**
     * The JSON response is bound to QueryResult's public fields query_id and votes. Any parse
     * error, including Jackson's default failure on an unknown property, is caught and yields
     * null.
     */
    @Override
    public Future<QueryResult> getQueryResult(final String queryId) {
        return DefaultExecutorSupplier.getInstance().forBackgroundTasks().submit(() -> {
            try {
                EnumSet<LogModule> logModules = EnumSet.of(LogModule.CONNECTION, LogModule.USER_POSTS);
                byte[] response = sendHttpRequest("votes/get.php?query_id=" + queryId, "GET", null, null);
                String responseStr = byteArrayToString(response);
                LogHelper.info("DataAccessor.getQueryResult: got response string = " + responseStr, logModules);
                QueryResult result = new ObjectMapper().readValue(responseStr, QueryResult.class);
                return result;
            } catch (Exception e) {
                LogHelper.error("DataAccessor.getQueryResult: " + e.getMessage(), e);
                return null;
            }
        });
    }

    /**
     * count becomes the limit parameter: for example, count 20 requests queries/get.php?limit=20.
     */
    @Override
    public Future<List<Query>> getQueries(final int count) {
        return DefaultExecutorSupplier.getInstance().forBackgroundTasks().submit(() -> {
            try {
                EnumSet<LogModule> logModules = EnumSet.of(LogModule.CONNECTION, LogModule.FEED_PREP);
                byte[] response = sendHttpRequest("queries/get.php?limit=" + count, "GET", null, null);
                String responseStr = byteArrayToString(response);
                LogHelper.info("DataAccessor.getQueries: got response string = " + responseStr, logModules);
                // The CollectionType tells Jackson the element class. Reading into a plain List
                // would produce maps, not Query objects.
                CollectionType listType = new ObjectMapper().getTypeFactory().constructCollectionType(ArrayList.class, Query.class);
                List<Query> list = new ObjectMapper().readValue(responseStr, listType);
                return list;
            } catch (Exception e) {
                LogHelper.error("DataAccessor.getQueries: " + e.getMessage(), e);
                // Unlike the other methods, failure here yields an empty list rather than null, so
                // callers can iterate over the result without a null check.
                return new ArrayList<>();
            }
        });
    }

    /**
     * Returns the raw response bytes without decoding or logging them, so binary content passes
     * through intact. Null means a status other than 200, or an error.
     */
    @Override
    public Future<byte[]> getResource(final String rid) {
        return DefaultExecutorSupplier.getInstance().forBackgroundTasks().submit(() -> {
            try {
                byte[] response = sendHttpRequest("resources/get.php?rid=" + rid, "GET", null, null);
                return response;
            } catch (Exception e) {
                LogHelper.error("DataAccessor.getResource: " + e.getMessage(), e);
                return null;
            }
        });
    }

    /**
     * Posts the Vote as JSON to votes/add.php and returns the response text as it is, or null on
     * failure.
     */
    @Override
    public Future<String> postVote(final Vote vote) {
        return DefaultExecutorSupplier.getInstance().forBackgroundTasks().submit(() -> {
            EnumSet<LogModule> logModules = EnumSet.of(LogModule.CONNECTION, LogModule.VOTING);
            try {
                String jsonBody = objectToString(vote, JsonAutoDetect.Visibility.DEFAULT);
                LogHelper.info("DataAccessor.sendQuery: json body to be sent = " + jsonBody, logModules);
                byte[] response = sendHttpRequest("votes/add.php", "POST", stringToByteArray(jsonBody), null);
                String responseStr = byteArrayToString(response);
                LogHelper.info("DataAccessor.postVote: got response string = " + responseStr, logModules);
                return responseStr;
            } catch (Exception e) {
                LogHelper.error("DataAccessor.postVote: " + e.getMessage(), e);
                return null;
            }
        });
    }

    /**
     * A POST with no body: the query id and StaticHelper.userId travel in the query string. For
     * example, query q1 and user u7 give queries/skip.php?query_id=q1&uid=u7. The user id is also
     * sent in the Uid header.
     */
    @Override
    public Future<String> sendSkip(final String queryId) {
        return DefaultExecutorSupplier.getInstance().forBackgroundTasks().submit(() -> {
            EnumSet<LogModule> logModules = EnumSet.of(LogModule.CONNECTION, LogModule.VOTING);
            try {
                String queryParams = "?query_id=" + queryId + "&uid=" + StaticHelper.userId;
                byte[] response = sendHttpRequest("queries/skip.php" + queryParams, "POST", null, null);
                String responseStr = byteArrayToString(response);
                LogHelper.info("DataAccessor.sendSkip: got response string = " + responseStr, logModules);
                return responseStr;
            } catch (Exception e) {
                LogHelper.error("DataAccessor.sendSkip: " + e.getMessage(), e);
                return null;
            }
        });
    }

    /**
     * The list is serialized as one JSON array. All logging here, failures included, goes through
     * LogHelper.debug without the exception object, whereas the other methods report errors with
     * LogHelper.error.
     */
    @Override
    public Future<String> sendLog(final List<LogItem> logs) {
        return DefaultExecutorSupplier.getInstance().forBackgroundTasks().submit(() -> {
            EnumSet<LogModule> logModules = EnumSet.of(LogModule.CONNECTION);
            try {
                String jsonBody = objectToString(logs, JsonAutoDetect.Visibility.DEFAULT);
                LogHelper.debug("DataAccessor.sendLog: json body to be sent = " + jsonBody);
                byte[] response = sendHttpRequest("logs/add.php", "POST", stringToByteArray(jsonBody), null);
                String responseStr = byteArrayToString(response);
                LogHelper.debug("DataAccessor.sendLog: got response string = " + responseStr);
                return responseStr;
            } catch (Exception e) {
                LogHelper.debug("DataAccessor.sendLog: " + e.getMessage());
                return null;
            }
        });
    }

    /**
     * Builds the body from an anonymous object whose two fields supply the deviceId and token
     * keys. For example, it yields {"deviceId":"d1","token":"t1"}, spread over lines by the pretty
     * printer.
     */
    @Override
    public Future<String> updatePushToken(final String deviceIdParam, final String tokenParam) {
        // The log module set is built on the calling thread and captured by the lambda.
        EnumSet<LogModule> logModules = EnumSet.of(LogModule.CONNECTION, LogModule.NOTIFICATIONS, LogModule.USER);
        return DefaultExecutorSupplier.getInstance().forBackgroundTasks().submit(() -> {
            try {
                // non-public fields are picked up through the ANY field visibility below
                Object obj = new Object(){
                    String deviceId = deviceIdParam;
                    String token = tokenParam;
                };
                String jsonBody = objectToString(obj, JsonAutoDetect.Visibility.ANY);
                LogHelper.info("DataAccessor.updatePushToken: json body to be sent = " + jsonBody, logModules);
                byte[] response = sendHttpRequest("device/update_push_token.php", "POST", stringToByteArray(jsonBody), null);
                String responseStr = byteArrayToString(response);
                LogHelper.info("DataAccessor.updatePushToken: got response string = " + responseStr, logModules);
                return responseStr;
            } catch (Exception e) {
                LogHelper.error("DataAccessor.updatePushToken: " + e.getMessage(), e);
                return null;
            }
        });
    }

    /**
     * Posts the User as JSON to user/profile.php and parses the reply as a User. The Future
     * therefore holds the profile as the server returns it, or null.
     */
    @Override
    public Future<User> updateUserProfile(final User user) {
        return DefaultExecutorSupplier.getInstance().forBackgroundTasks().submit(() -> {
            EnumSet<LogModule> logModules = EnumSet.of(LogModule.CONNECTION, LogModule.USER);
            try {
                String jsonBody = objectToString(user, JsonAutoDetect.Visibility.DEFAULT);
                LogHelper.info("DataAccessor.updateUserProfile: json body to be sent = " + jsonBody, logModules);
                byte[] response = sendHttpRequest("user/profile.php", "POST", stringToByteArray(jsonBody), null);
                String responseStr = byteArrayToString(response);
                LogHelper.info("DataAccessor.updateUserProfile: got response string = " + responseStr, logModules);
                User result = new ObjectMapper().readValue(responseStr, User.class);
                return result;
            } catch (Exception e) {
                LogHelper.error("DataAccessor.updateUserProfile: " + e.getMessage(), e);
                return null;
            }
        });
    }

    /**
     * Uses the same endpoint as updateUserProfile, but with GET and no body. The user is
     * identified only by the Uid header that sendHttpRequest adds.
     */
    @Override
    public Future<User> getUserProfile() {
        return DefaultExecutorSupplier.getInstance().forBackgroundTasks().submit(() -> {
            EnumSet<LogModule> logModules = EnumSet.of(LogModule.CONNECTION, LogModule.USER);
            try {
                byte[] response = sendHttpRequest("user/profile.php", "GET", null, null);
                String responseStr = byteArrayToString(response);
                LogHelper.info("DataAccessor.getUserProfile: got response string = " + responseStr, logModules);
                User result = new ObjectMapper().readValue(responseStr, User.class);
                return result;
            } catch (Exception e) {
                LogHelper.error("DataAccessor.getUserProfile: " + e.getMessage(), e);
                return null;
            }
        });
    }

    /**
     * Issues one request and returns the whole response body on status 200. Any other status, a
     * timeout or any other error gives null; exceptions are logged here, not thrown to the caller.
     */
    private byte[] sendHttpRequest(final String relativeUri, final String method, final byte[] body, final Map<String, String> headersMap){
        EnumSet<LogModule> logModules = EnumSet.of(LogModule.CONNECTION);
        String url = baseUri + relativeUri;
        HttpURLConnection con = null;
        try {
            URL u = new URL(url);
            con = (HttpURLConnection) u.openConnection();
            // Both timeouts are in milliseconds: 10 s to read and 15 s to connect. Exceeding
            // either raises SocketTimeoutException, which the first catch handles.
            con.setReadTimeout(10000);
            con.setConnectTimeout(15000);
            con.setRequestMethod(method);
            // Headers must be set before the body is written, because getOutputStream connects and
            // setRequestProperty then throws IllegalStateException.
            con.setRequestProperty("Uid", StaticHelper.userId);
            con.setRequestProperty("Version", StaticHelper.versionName);

            if(headersMap != null) {
                for(Map.Entry<String, String> entry : headersMap.entrySet())
                    con.setRequestProperty(entry.getKey(), entry.getValue());
            }

            // Stays 0 when there is no body, so the log line reports a body size of 0.
            int bodyByteSize = 0;
            if(body != null) {
                bodyByteSize = body.length;
                // Without doOutput a request body can't be written.
                con.setDoOutput(true);
                con.getOutputStream().write(body);
            }
            LogHelper.info("DataAccessor.sendHttpRequest: about to call " + method + " " + u + " with body size " + bodyByteSize, logModules);
            // Timing brackets only getResponseCode, which waits for the server's reply; the body
            // was already written above. For example, a difference of 250,000,000 ns is logged as
            // 250 ms.
            long nano1 = System.nanoTime();
            int resCode = con.getResponseCode();
            long nano2 = System.nanoTime();
            long diff = nano2 - nano1;
            LogHelper.info("DataAccessor.sendHttpRequest: call to " + u + " took " + TimeUnit.NANOSECONDS.toMillis(diff) + " ms, response code = " + resCode, logModules);

            // Only exactly 200 counts as success, so a 201 or 204 also returns null and is logged
            // as an error.
            if(resCode != 200) {
                LogHelper.error("DataAccessor.sendHttpRequest: call to " + url + " got response code = " + resCode, null);
                return null;
            }
            // The full response body is buffered in memory before it is returned.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            IOUtils.copy(con.getInputStream(), out);
            byte[] result = out.toByteArray();
            out.close();
            return result;
        } catch (SocketTimeoutException e) {
            LogHelper.error("DataAccessor.sendHttpRequest: call to " + url + " got timeout exception = " + e.getMessage(), e);
            return null;
        } catch (Exception e) {
            LogHelper.error("DataAccessor.sendHttpRequest: call to " + url + " got error = " + e.getMessage(), e);
            return null;
        } finally {
            // Runs on every path, including the early return for a status other than 200 and both
            // catches, so the connection is always released.
            if(con != null)
                con.disconnect();
        }
    }

    /**
     * Creates a fresh mapper per call, so the field visibility set here does not carry over to
     * other calls. DEFAULT keeps Jackson's normal rule of public fields only, while ANY also
     * includes non-public fields. The output is pretty-printed, so bodies and logs span several
     * lines. Returns null on failure.
     */
    private String objectToString(Object object, JsonAutoDetect.Visibility visibility) {
        try {
            ObjectMapper oMapper = new ObjectMapper();
            oMapper.setVisibility(PropertyAccessor.FIELD, visibility);
            return oMapper.writer().withDefaultPrettyPrinter().writeValueAsString(object);
        } catch (Exception e) {
            LogHelper.error("DataAccessor.objectToString: got error = " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * The charset-name overload declares UnsupportedEncodingException, hence the catch. A null
     * string also ends up here, as a caught exception, and returns null.
     */
    private byte[] stringToByteArray(String str) {
        try {
            return str.getBytes("UTF-8");
        } catch (Exception e) {
            LogHelper.error("DataAccessor.stringToByteArray: got error = " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * A null array, as sendHttpRequest returns on failure, passes through as null, so callers see
     * null rather than an exception.
     */
    private String byteArrayToString(byte[] arr) {
        if(arr == null)
            return null;
        try {
            return new String(arr, "UTF-8");
        } catch (Exception e) {
            LogHelper.error("DataAccessor.byteArrayToString: got error = " + e.getMessage(), e);
            return null;
        }
    }
}
