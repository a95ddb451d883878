/*
 * Runs a request on an AsyncTask worker and turns its result into onSuccess or onError calls for
 * subclasses. execute stores the ApiProvider, which getApi reads and whose shouldStop decides
 * whether results are dropped. The result of loadDataFromNetwork is expected to be a map with
 * "status" and "message" entries, and only status "OK" reaches onSuccess.
 */
package com.symelio.commons;

import android.os.AsyncTask;
import android.util.Log;

import java.util.Map;

public abstract class RequestBase<T> {
	private ApiProvider<T> apiProvider;
	private static final String TAG="BC " +RequestBase.class.getSimpleName();
	
	
	protected void execute(final ApiProvider<T> apiProvider){
		this.apiProvider = apiProvider;
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){
			@Override
			protected Void doInBackground(Void... data){
				try{
					Object response = loadDataFromNetwork();
                    // shouldStop is checked only after loading, so stopping suppresses callbacks
                    // but does not cancel the load.
                    if (!apiProvider.shouldStop()) {
                        onRequestSuccess(response);
                    } else {
                        Log.d(TAG, "Should stop, ignoring " + RequestBase.this.getClass().getSimpleName() + " response.");
                    }
				} catch (Exception e){
                    if (!apiProvider.shouldStop()) {
                        onRequestFailure(e);
                    } else {
                        Log.d(TAG, "Should stop, ignoring " + RequestBase.this.getClass().getSimpleName() + " error.");
                    }
				}			
				return null;
			}
		};
		task.execute();	
	}
	
	
	public void onRequestFailure(Exception e){
		String error = e.getMessage();
		Log.e(TAG, getClass().getSimpleName() + " failure: " + error);
		onError(error);
	}
	
	public void onRequestSuccess(Object response){
		if(response != null){
			String status, message;
			Log.d(TAG, getClass().getSimpleName() + " received response of " + response.toString().length() + " characters.");
			Log.v(TAG, getClass().getSimpleName() + " data: " + response);

			try {
				// A response that is not a Map throws ClassCastException here, which is caught
				// below and reported as a generic error.
				Map<String, Object> resMap = (Map<String, Object>)response;
				status = (String)resMap.get("status");
				message = (String)resMap.get("message");	

				if("OK".equals(status)){
					onSuccess(resMap);
				} else {
					Log.e(TAG, getClass().getSimpleName() + " received error from server, status = " + status + ", message = " + message);
                    onError(message == null ? "" : message);
				}
			} catch (Exception e){
                String error = "Unexpected error in BackendRequest";
				Log.e(TAG, error, e);
                onError(error);
			}

		} else {
            String error = getClass().getSimpleName() + " received NULL in reponse object";
            Log.w(TAG, error);
            onError(error);
        }
	}
	
	
	protected abstract Object loadDataFromNetwork();
	protected abstract void onSuccess(Map<String, Object> data);
	protected abstract void onError(String reason);



    /**
     * apiProvider is only set by execute, so call this after execute.
     */
    protected T getApi(){
        return apiProvider.getApi();
    }


    public static interface ApiProvider<TT>{
        TT getApi();
        boolean shouldStop();
    }
}
