/*
 * Stand-in for the app's own server (DataAccessor's endpoints under baseUri), which can't be had
 * here. Written from DataAccessor's calls: it keeps users, posts, images, votes, skips, push tokens
 * and logs in memory and answers in the form that the app checks. The caller is the user named in
 * the Uid header. Start: java stubserver.StubServer PORT, then point the app at it with the system
 * property dunno.baseUri=http://localhost:PORT/.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.yh.dunno.models.Option;
import com.yh.dunno.models.Query;
import com.yh.dunno.models.User;
import com.yh.dunno.serverObjects.QueryResult;
import com.yh.dunno.serverObjects.VoteInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Each request is read on a cached thread pool, then answered while holding the lock on this
 * server, so the in-memory maps change for one request at a time. answer picks the endpoint by the
 * path without its leading slash: register_device.php and logs/add.php need no caller, and every
 * other path needs a Uid naming a registered user, or it gets 404. A null answer, including one
 * caused by any thrown exception, becomes a 404 with no body. Otherwise the reply is 200, with a
 * byte array sent as is, a String as UTF-8 and any other object as Jackson JSON. A vote that
 * matches an option marks the query as seen for the voter, as a skip does. queries/get.php then
 * leaves out seen queries and the caller's own, returning at most limit of them in the order they
 * were added.
 */
public class StubServer {

    /** Points a user earns for each vote, as SelectFragment reports. */
    public static final int POINTS_PER_VOTE = 100;

    public final Map<String, User> users = new HashMap<>();
    public final Map<String, Query> queries = new LinkedHashMap<>();
    public final Map<String, String> queryOwners = new HashMap<>();
    public final Map<String, byte[]> resources = new HashMap<>();
    public final Map<String, List<VoteInfo>> votes = new HashMap<>();
    /** Per user, the queries voted on or skipped. */
    public final Map<String, Set<String>> seenQueries = new HashMap<>();
    public final Map<String, String> pushTokens = new HashMap<>();
    public final List<JsonNode> logs = new ArrayList<>();

    private final ObjectMapper mapper = new ObjectMapper();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        StubServer stubServer = new StubServer();
        stubServer.start(Integer.parseInt(args[0]));
        System.out.println("stub server listening on port " + stubServer.getPort());
    }

    /** Port 0 takes a free port. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        String uid = exchange.getRequestHeaders().getFirst("Uid");
        String path = exchange.getRequestURI().getPath().substring(1);
        String method = exchange.getRequestMethod();
        Object answer;
        try {
            synchronized (this) {
                answer = answer(path, method, uid, params, body);
            }
        } catch (Exception e) {
            answer = null;
        }
        byte[] response = answer == null ? new byte[0]
                : answer instanceof byte[] ? (byte[]) answer
                : answer instanceof String ? ((String) answer).getBytes(StandardCharsets.UTF_8)
                : mapper.writeValueAsBytes(answer);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, response.length == 0 ? -1 : response.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response);
        }
    }

    /** The answer to send with 200, or null for 404. */
    private Object answer(String path, String method, String uid, Map<String, String> params, byte[] body)
            throws IOException {
        if (path.equals("register_device.php")) {
            String userId = newId();
            users.put(userId, new User());
            return userId;
        }
        if (path.equals("logs/add.php")) {
            mapper.readTree(body).forEach(logs::add);
            return "1";
        }
        User user = uid == null ? null : users.get(uid);
        if (user == null) {
            return null;
        }
        switch (path) {
            case "upload.php": {
                String resourceId = newId();
                resources.put(resourceId, body);
                return resourceId;
            }
            case "resources/get.php":
                return resources.get(params.get("rid"));
            case "add_query.php": {
                Query query = mapper.readValue(body, Query.class);
                query.queriId = newId();
                query.timeMilliseconds = System.currentTimeMillis();
                queries.put(query.queriId, query);
                queryOwners.put(query.queriId, uid);
                votes.put(query.queriId, new ArrayList<>());
                return query.queriId;
            }
            case "queries/delete.php": {
                String queryId = params.get("query_id");
                if (!uid.equals(queryOwners.get(queryId))) {
                    return null;
                }
                queries.remove(queryId);
                queryOwners.remove(queryId);
                votes.remove(queryId);
                return queryId;
            }
            case "queries/get.php": {
                int limit = Integer.parseInt(params.get("limit"));
                Set<String> seen = seenQueries.computeIfAbsent(uid, k -> new HashSet<>());
                List<Query> result = new ArrayList<>();
                for (Query query : queries.values()) {
                    if (result.size() < limit && !uid.equals(queryOwners.get(query.queriId))
                            && !seen.contains(query.queriId)) {
                        result.add(query);
                    }
                }
                return result;
            }
            case "queries/skip.php": {
                String queryId = params.get("query_id");
                if (!queries.containsKey(queryId)) {
                    return null;
                }
                seenQueries.computeIfAbsent(uid, k -> new HashSet<>()).add(queryId);
                return "1";
            }
            case "votes/add.php": {
                JsonNode vote = mapper.readTree(body);
                Query query = queries.get(vote.get("queryId").asText());
                Set<String> seen = seenQueries.computeIfAbsent(uid, k -> new HashSet<>());
                if (query == null || seen.contains(query.queriId)) {
                    return "0";
                }
                String optionId = vote.get("optionId").asText();
                for (Option option : query.options) {
                    if (option.resourceId.equals(optionId)) {
                        option.votes++;
                        VoteInfo voteInfo = new VoteInfo();
                        voteInfo.user = user;
                        voteInfo.time = System.currentTimeMillis();
                        voteInfo.option_id = optionId;
                        votes.get(query.queriId).add(voteInfo);
                        seen.add(query.queriId);
                        user.points += POINTS_PER_VOTE;
                        return "1";
                    }
                }
                return "0";
            }
            case "votes/get.php": {
                String queryId = params.get("query_id");
                if (!queries.containsKey(queryId)) {
                    return null;
                }
                QueryResult result = new QueryResult();
                result.query_id = queryId;
                result.votes = votes.get(queryId);
                return result;
            }
            case "device/update_push_token.php":
                pushTokens.put(uid, mapper.readTree(body).get("token").asText());
                return "success";
            case "user/profile.php":
                if (method.equals("POST")) {
                    User edited = mapper.readValue(body, User.class);
                    user.username = edited.username;
                    user.email = edited.email;
                }
                return user;
            default:
                return null;
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(keyValue[0], keyValue.length > 1
                        ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }
}
