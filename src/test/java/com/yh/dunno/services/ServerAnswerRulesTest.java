/*
 * Checks how the query and vote services treat what the server answers. A Proxy stands in for
 * IDataAccessor, and each interface method returns a completed future holding the answers entry
 * for its own name, so each test sets answers by method name. service rebuilds
 * StaticHelper.injector with BasicModule, except that IDataAccessor is bound to the proxy, and
 * returns the requested service from it.
 */
package com.yh.dunno.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.inject.Guice;
import com.google.inject.util.Modules;
import com.yh.dunno.AppTest;
import com.yh.dunno.helpers.BasicModule;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Option;
import com.yh.dunno.models.Query;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/** The services' rules on what the server answers, with a server whose answers the test sets. */
public class ServerAnswerRulesTest extends AppTest {

    /**
     * A 32-character id, the length the query service keeps.
     */
    private static final String ID = "0123456789abcdef0123456789abcdef";
    /**
     * Keyed by IDataAccessor method name; a method with no entry answers a future holding null.
     */
    private final Map<String, Object> answers = new HashMap<>();

    private <T> T service(Class<T> type) {
        // Methods declared by Object, such as equals, hashCode and toString, go to the map, so the
        // proxy still behaves as an ordinary object.
        IDataAccessor fake = (IDataAccessor) Proxy.newProxyInstance(IDataAccessor.class.getClassLoader(),
                new Class<?>[]{IDataAccessor.class}, (proxy, method, args) ->
                        method.getDeclaringClass() == Object.class ? method.invoke(answers, args)
                                : CompletableFuture.completedFuture(answers.get(method.getName())));
        // Modules.override keeps every binding of BasicModule but IDataAccessor, and storing the
        // injector in StaticHelper makes later lookups through it get the proxy too.
        StaticHelper.injector = Guice.createInjector(Modules.override(new BasicModule())
                .with(binder -> binder.bind(IDataAccessor.class).toInstance(fake)));
        return StaticHelper.injector.getInstance(type);
    }

    @Test
    public void queryIsKeptOnlyUnderA32CharacterIdAndDeletedOnlyOnTheServersEcho() {
        IQueryService queryService = service(IQueryService.class);
        File queries = new File(app().getFilesDir(), "queries");

        // "42" is not 32 characters long, so add must give null and write no file under queries.
        answers.put("sendQuery", "42");
        assertNull(queryService.add(new Query(new Option[]{new Option("a"), new Option("b")})));
        assertEquals(0, queries.list().length);

        answers.put("sendQuery", ID);
        assertEquals(ID, queryService.add(new Query(new Option[]{new Option("a"), new Option("b")})));
        assertTrue(new File(queries, ID).exists());

        // Replacing every '0' gives a different id, so this echo does not match and the query must
        // stay.
        answers.put("deleteQuery", ID.replace('0', '1'));
        assertFalse(queryService.delete(ID));
        assertTrue(new File(queries, ID).exists());

        // When the echo matches the id, delete succeeds and the stored file is removed.
        answers.put("deleteQuery", ID);
        assertTrue(queryService.delete(ID));
        assertFalse(new File(queries, ID).exists());
    }

    @Test
    public void voteCountsOnlyWhenTheServerAnswersOne() {
        IVoteService voteService = service(IVoteService.class);
        // Only an answer of "1" counts the vote; "0" makes vote return false.
        answers.put("postVote", "1");
        assertTrue(voteService.vote(ID, "option", 2));
        answers.put("postVote", "0");
        assertFalse(voteService.vote(ID, "option", 2));
    }
}
