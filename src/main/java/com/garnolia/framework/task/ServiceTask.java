/*
 * Runs one ServiceRequest off the main thread and hands the outcome back to the caller.
 * doInBackground calls fetchResult on the worker thread, which turns the request, or any failure,
 * into a CommandResult. onPostExecute then passes that result to deliverResult on the main thread.
 * deliverResult packs the result and the task key into a Bundle for the ResultReceiver, then fires
 * the TaskCallback. The key lets a receiver that serves several tasks tell which request a result
 * belongs to.
 */
package com.garnolia.framework.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.garnolia.framework.exception.ServiceException;
import com.garnolia.framework.rest.CommandResult;
import com.garnolia.framework.rest.JsonRestCommand;
import com.garnolia.framework.services.ServiceRequest;


/**
 * This tasks sends the request to a service and performs the async task on a separate thread
 */
public class ServiceTask extends AsyncTask{

    private TaskCallback callback;
    private ResultReceiver receiver;
    private ServiceRequest service;
    private String key;

    /**
     * This is the async task object
     *
     * @param receiver - to get the results back to
     * @param key - An identification for the task to match the results to the service request
     * @param service  - the service to run
     * @param callback - a callback method to call when done
     */
    public ServiceTask(String key, ResultReceiver receiver, ServiceRequest service, TaskCallback callback){
        this.callback = callback;
        this.receiver=receiver;
        this.service=service;
        this.key=key;
    }

    /**
     * fetch the result from the server
     *
     * @param params the parameters to send
     * @return the command result
     */
    protected CommandResult fetchResult(Object... params) {
        CommandResult result = null;

        try {
            // Only JSON responses are executed; any other format becomes an error result holding a
            // ServiceException, so the caller still gets a reply.
            if (service.getResponseType().equals(ServiceRequest.DataFormat.JSON)) {
                result = new JsonRestCommand(service.getHost(), service.getUrl()).executeCommand(service);
            } else {
                result = new CommandResult(new ServiceException("Unsupported response type " + service.getResponseType()));
            }
        }
        catch (Exception ex) {
            // Every exception from building or running the command is wrapped rather than thrown,
            // so the background step ends with a result and not an exception.
            result = new CommandResult(ex);
        }

        return result;
    }

    /**
     * This will deliver the result back to the callers receiver
     *
     * @param result the result returned from the web service
     */
    protected void deliverResult(CommandResult result) {
        Bundle resultBundle = new Bundle();
        resultBundle.putSerializable(CommandResult.COMMAND_RESULT, result);
        resultBundle.putString(CommandResult.COMMAND_KEY, key);

        try {
            if (receiver != null) {
                // The result code depends only on isError, 3 for success and 2 for an error, with
                // the same Bundle either way.
                if (!result.isError()) {
                    receiver.send(3, resultBundle);
                } else {
                    receiver.send(2, resultBundle);
                }
            }

            if (callback != null) {
                callback.onComplete();
            }

        } catch (IllegalStateException ex) {
            // If receiver.send throws IllegalStateException, the callback is skipped as well,
            // since both calls sit in the same try.
            Log.e("TAG", "Call back is no longer available");
        }
    }

    // do stuff in the background
    @Override
    protected Object doInBackground(Object[] params) {
        return fetchResult(params);
    }

    // do stuff on completion
    @Override
    protected void onPostExecute(Object result){
        deliverResult((CommandResult)result);
    }
}
