/*
 * Guice module that maps each service interface to its concrete class. When UserQueriesFragment or
 * LogHelper calls getInstance on an interface through StaticHelper.injector, it gets the class
 * bound here.
 */
package com.yh.dunno.helpers;

import com.google.inject.AbstractModule;
import com.yh.dunno.services.DataAccessor;
import com.yh.dunno.services.IDataAccessor;
import com.yh.dunno.services.IQueryService;
import com.yh.dunno.services.IResourceService;
import com.yh.dunno.services.IStorageService;
import com.yh.dunno.services.IUserService;
import com.yh.dunno.services.IVoteService;
import com.yh.dunno.services.QueryService;
import com.yh.dunno.services.ResourceService;
import com.yh.dunno.services.StorageService;
import com.yh.dunno.services.UserService;
import com.yh.dunno.services.VoteService;

public class BasicModule extends AbstractModule {

    @Override
    protected void configure() {
        // These bindings give no scope, so Guice builds a new instance on each request unless the
        // implementation class declares a scope itself.
        bind(IQueryService.class)     .to(QueryService.class);
        bind(IDataAccessor.class)           .to(DataAccessor.class);
        bind(IResourceService.class)        .to(ResourceService.class);
        bind(IStorageService.class)         .to(StorageService.class);
        bind(IVoteService.class)            .to(VoteService.class);
        bind(IUserService.class)            .to(UserService.class);
    }
}
