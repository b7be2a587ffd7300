/*
 * Lets callers run an AsyncTask by passing a callback object instead of subclassing. Each
 * lifecycle hook forwards to the interface, so the worker-thread and UI-thread split is
 * AsyncTask's own. With a null implementation the task does nothing and yields null. Progress
 * updates are not forwarded.
 */
package com.yh.dunno.tasks;

import android.os.AsyncTask;

public class GenericAsyncTask<I, P, R> extends AsyncTask<I, P, R>{

	@Override
	protected R doInBackground(I... params) {
		if (interfaceImplementation != null){
			return interfaceImplementation.doInBackground(params);
		} else {
			return null;
		}
	}
	
	@Override
	protected void onPreExecute() {
		if (interfaceImplementation != null){
			interfaceImplementation.onPreExecute();
		}
	}
	
	@Override
	protected void onPostExecute(R result) {
		// The super call runs first, then the callback receives whatever doInBackground returned,
		// including null.
		super.onPostExecute(result);
		if (interfaceImplementation != null){
			interfaceImplementation.onPostExecute(result);
		}
	}
	
	private final GenericAsyncTaskInterface<I, P, R>  interfaceImplementation;
	
	public GenericAsyncTask(GenericAsyncTaskInterface<I, P, R> interfaceImplementation){
		this.interfaceImplementation = interfaceImplementation;
	}
	
	public interface GenericAsyncTaskInterface<I, P, R>{
		R doInBackground(I... params);
		void onPostExecute(R result);
		void onPreExecute();
	}

}
