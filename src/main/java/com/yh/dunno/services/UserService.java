/*
 * Keeps the app's current user profile. The constructor first loads a cached copy from
 * preferences, or an empty User if none is stored, so getUser has a value at once. It then starts
 * a background fetch from the server. Replies from that fetch, or from a profile update, replace
 * currentUser, are saved back to preferences, and update the log-module bit field in the default
 * preferences and in StaticHelper.modules. currentUser is therefore written both by caller threads
 * and by background tasks.
 */
package com.yh.dunno.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.inject.Singleton;
import com.yh.dunno.constants.SettingKey;
import com.yh.dunno.enums.LogModule;
import com.yh.dunno.helpers.LogHelper;
import com.yh.dunno.helpers.SharedPreferencesHelper;
import com.yh.dunno.helpers.StaticHelper;
import com.yh.dunno.helpers.UserHelper;
import com.yh.dunno.models.User;
import com.yh.dunno.threads.DefaultExecutorSupplier;

import java.util.EnumSet;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@Singleton
public class UserService implements IUserService
{
	/**
	 * Not null once the constructor returns, because a failed preference load falls back to a new
	 * User; server replies swap in a new object rather than editing this one.
	 */
	private User currentUser;
	/**
	 * The same key is used to save server replies and to read them back at startup, so the next
	 * launch starts from the last profile received.
	 */
	private final String userPreferenceKey = "userPreferenceKey";
	private EnumSet<LogModule> logModules = EnumSet.of(LogModule.USER);

	private IDataAccessor dataAccessor;

	public UserService()
	{
		dataAccessor = StaticHelper.injector.getInstance(IDataAccessor.class);
		// Must run before the server load so that getUser returns the cached user while the
		// asynchronous fetch is still pending.
		loadUserFromPreferences();
		loadUserFromServer();
	}

	private void loadUserFromPreferences()
	{
		User userFromPreferences = SharedPreferencesHelper.loadObject(userPreferenceKey, User.class);

		if (userFromPreferences == null)
		{
			// This local set hides the field so this one message is also tagged INIT.
			EnumSet logModules =
					EnumSet.of(LogModule.USER,
							LogModule.INIT);

			LogHelper.info("UserService.loadUserFromPreferences: failed to load user from preferences. uid = " + StaticHelper.userId, logModules);
			userFromPreferences = new User();
		}
		currentUser = userFromPreferences;

		UserHelper.setDefaultUsernameIfMissing(currentUser);

	}

	@Override
	public void reportUserProfile(String username, String email)
	{
		// Only username and email are compared; a null currentUser counts as changed.
		boolean isParamsChanged = (currentUser == null ||
				!currentUser.username.equals(username) ||
				!currentUser.email.equals(email));

		if (isParamsChanged)
		{

			// The new values go on a separate object, so currentUser keeps its old values until
			// the server reply replaces it in onDataReceivedFromServer.
			User newUser = new User(currentUser);

			newUser.username = username;
			newUser.email = email;

			updateUserProfile(newUser);
		}
	}

	@Override
	public User getUser()
	{
		return currentUser;
	}

	@Override
	public void reportExpectedPoints(int points)
	{
		if (currentUser == null)
		{
			return;
		}

		// The added points are kept only in memory; they are not saved to preferences, and the
		// next server reply replaces currentUser along with this count.
		currentUser.points += points;

		LogHelper.info("UserService.reportExpectedPoints: increasing points by " + points + " to " + currentUser.points, logModules);
	}

	private void loadUserFromServer()
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				LogHelper.debug("UserService.loadUserFromServer: about to load user " + StaticHelper.userId);

				Future<User> future = dataAccessor.getUserProfile();

				try
				{
					LogHelper.info("UserService.loadUserFromServer: about to get profile for user " + StaticHelper.userId, logModules);
					// Blocks the worker thread for up to 15 seconds; a timeout or failure ends in
					// the catch, which only logs and leaves the cached user in place.
					User user = future.get(15000, TimeUnit.MILLISECONDS);
					if (user == null)
					{
						LogHelper.error("UserService.loadUserFromServer: failed to get profile for user " + StaticHelper.userId, null);
					}
					else
					{
						onDataReceivedFromServer(user);
					}
				}
				catch (Exception e)
				{
					LogHelper.error("UserService.loadUserFromServer: failed to get user " + StaticHelper.userId, e);
				}

			}
		};

		DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
				.execute(runnable);
	}

	private void updateUserProfile(final User newDataUser)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				IDataAccessor dataAccessor = StaticHelper.injector.getInstance(IDataAccessor.class);

				Future<User> future = dataAccessor.updateUserProfile(newDataUser);

				try
				{
					LogHelper.debug("UserService.updateUserProfile: about to update profile for user " + StaticHelper.userId + ". params = " + newDataUser);
					User user = future.get(15000, TimeUnit.MILLISECONDS);

					if (user == null)
					{
						// A null reply is dropped without logging, and currentUser keeps its
						// previous values.
						return;
					}

					LogHelper.info("UserService.updateUserProfile: profile for user " + StaticHelper.userId + " updated successfully", logModules);

					onDataReceivedFromServer(user);
				}
				catch (Exception e)
				{
					LogHelper.error("UserService.updateUserProfile: failed to update user " + StaticHelper.userId, e);
				}

			}
		};

		DefaultExecutorSupplier.getInstance().forLightWeightBackgroundTasks()
				.execute(runnable);
	}

	private void onDataReceivedFromServer(User user)
	{
		if (user == null)
		{
			return;
		}

		LogHelper.info("UserService.onDataReceivedFromServer: got user data from server. about to save to preferences", logModules);
		// Saved before currentUser is replaced, so preferences hold the latest server copy for the
		// next startup.
		SharedPreferencesHelper.saveObject(userPreferenceKey, user);
		currentUser = user;

		// Applied on both load paths, so the user read from preferences and the user received from
		// the server get the same treatment.
		UserHelper.setDefaultUsernameIfMissing(currentUser);

		CheckIfLogModulesNeedToBeUpdated();
	}

	private void CheckIfLogModulesNeedToBeUpdated()
	{
		Context context = StaticHelper.context;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// -1 is the value used when nothing is stored yet, so a first reply with any other bit
		// field triggers the update.
		long currentModulesValueInMemory = preferences.getLong(SettingKey.LOG_MODULES, -1);

		// Example: stored 3 and server 5 gives StaticHelper.modules rebuilt from 5 and 5 written
		// back; equal values skip all of this.
		if (currentModulesValueInMemory != currentUser.logModules)
		{
			LogHelper.info("UserService.onDataReceivedFromServer: got new value for log modules. old value = " + currentModulesValueInMemory + ", new value is " + currentUser.logModules, logModules);

			StaticHelper.modules = LogModule.fromBitField(currentUser.logModules);

			SharedPreferences.Editor editor = preferences.edit();

			editor.putLong(SettingKey.LOG_MODULES, currentUser.logModules);

			// commit writes synchronously, which is acceptable here because this runs on a
			// background task.
			editor.commit();
		}
	}
}
