/*
 * Wraps vote-related server calls as blocking methods. Each call gets a Future from IDataAccessor
 * and waits on the calling thread: 5 seconds for results, 10 seconds for votes and skips. The
 * server's string "1" becomes true. Any exception, including a timeout, becomes false, or null for
 * results. Two private helpers find an option in a Query by resourceId to read or set its vote
 * count.
 */
package com.yh.dunno.services;

import com.google.inject.Singleton;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.models.Option;
import com.yh.dunno.models.Query;
import com.yh.dunno.models.Vote;
import com.yh.dunno.serverObjects.QueryResult;

import java.util.EnumSet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@Singleton
public class VoteService implements IVoteService
{
	private IQueryService queryService;
	private IDataAccessor dataAccessor;

	public VoteService()
	{
		LogHelper.debug("VoteService.ctor");

		// Both dependencies are resolved from the shared injector when the singleton is built, not
		// passed in.
		dataAccessor = StaticHelper.injector.getInstance(IDataAccessor.class);

		queryService = StaticHelper.injector.getInstance(IQueryService.class);
	}

	@Override
	public QueryResult getVotes(String queryId)
	{
		QueryResult queryResult;
		try
		{
			// A timeout, an interruption or a server failure all land in the catch and return
			// null, so callers must treat null as "no result". A null value from the future is
			// also returned as is.
			queryResult = dataAccessor.getQueryResult(queryId).get(5000, TimeUnit.MILLISECONDS);

			EnumSet<LogModule> modules = EnumSet.of(LogModule.USER_POSTS);
			LogHelper.info("VoteService.getVotes: queryResult = " + queryResult, modules);

			return queryResult;
		}
		catch (Exception e)
		{
			LogHelper.error("VoteService.getVotes: got exception: " + e.toString(), e);
			return null;
		}
	}

	@Override
	public boolean vote(String queryId, String optionId, int imageClickCount)
	{
		EnumSet<LogModule> modulesToLogInto = EnumSet.of(LogModule.VOTING);

		Vote vote = new Vote(queryId, optionId);
		// The click count travels with the vote; vote() does not check its range.
		vote.imageClickCount = imageClickCount;

		Future<String> future = dataAccessor.postVote(vote);

		Boolean votedOk;
		try
		{
			LogHelper.info("VoteService.vote: sending vote for option " + optionId + " to query " + queryId, modulesToLogInto);
			// Any reply other than "1", including null, means failure. A timeout also returns
			// false, so callers cannot tell a slow server from a refused vote.
			String resultVoteOk = future.get(10000, TimeUnit.MILLISECONDS);
			// "1" means success
			votedOk = "1".equals(resultVoteOk);
			LogHelper.info("VoteService.vote: vote success = " + votedOk, modulesToLogInto);
		}
		catch (Exception e)
		{
			LogHelper.error("VoteService.vote: vote not posted. exception = " + e.toString() + ". query = " + queryId + ", optionId = " + optionId, e);
			return false;
		}

		return votedOk;
	}

	@Override
	public boolean skip(String queryId)
	{
		EnumSet<LogModule> modulesToLogInto = EnumSet.of(LogModule.VOTING);

		Future<String> future = dataAccessor.sendSkip(queryId);
		Boolean skippedOk;
		try
		{
			LogHelper.info("VoteService.skip: sending skip for query " + queryId, modulesToLogInto);
			// Same rule as vote(): only "1" counts as a successful skip.
			String resultVoteOk = future.get(10000, TimeUnit.MILLISECONDS);
			// "1" means success
			skippedOk = "1".equals(resultVoteOk);
			LogHelper.info("VoteService.skip: skip success = " + skippedOk, modulesToLogInto);
		}
		catch (Exception e)
		{
			LogHelper.error("VoteService.skip: skip not sent. exception = " + e.toString() + ". query = " + queryId, e);
			return false;
		}

		return skippedOk;

	}

	/**
	 * Linear search that returns the votes of the first option whose resourceId matches. If none
	 * matches, it logs an error and returns 0.
	 */
	private Integer getVotesFromQuery(String optionId, Query query)
	{

		for (Option option : query.options)
		{
			if (optionId.equals (option.resourceId))
			{
				return option.votes;
			}
		}

		LogHelper.error("VoteService.getVotesFromQuery: weired situation", null);
		return 0;
	}

	/**
	 * Updates only the first matching option and stops. If there is no match, the query is left
	 * untouched and an error is logged.
	 */
	private void updateQueryVotes(Query query, String optionId, Integer votes)
	{
		for (Option option : query.options)
		{
			if (optionId.equals(option.resourceId))
			{
				option.votes = votes;
				return;
			}
		}

		LogHelper.error("VoteService.updateQueryVotes: weired situation", null);
	}
}
