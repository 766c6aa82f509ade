/*
 * Sends an ordered broadcast with a "heartbeat" extra every five seconds while started. start
 * creates one Timer and a Handler bound to the calling thread's Looper. Each tick posts the
 * broadcast to that Handler, so it runs on the starting thread rather than the timer thread. stop
 * cancels the timer and clears it, so a later start can create a new one. start must be called on
 * a thread that has a Looper.
 */
package com.quaroren.buzz.model;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.quaroren.buzz.Buzz;

import java.util.Timer;
import java.util.TimerTask;

public class BuzzTimer extends IntentService {

    private static String TAG = "BuzzTimer";
    public static Handler handler;
    public static Timer timer;

    public BuzzTimer() {
        // Used to name the worker thread, important only for debugging.
        super("BuzzTimer");
    }


    /**
     * Calls made while the timer is running do nothing, because timer is non-null; the first tick
     * fires immediately.
     */
    public static void start(){
        if (timer == null) {

            handler = new Handler();
            timer = new Timer();
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            // Any exception from the broadcast is swallowed here, so it does not
                            // reach the handler's thread and later ticks continue.
                            try{
                                sendBroadcast();
                            }catch(Exception e){

                            }
                        }
                    });
                }
            };
            timer.schedule(doAsynchronousTask, 0, 5000); //execute in every 5s
        }

    }

    public static void stop(){
        if (timer != null) {
            // The handler is left as it is; the next start replaces it.
            timer.cancel();
            timer = null;
        }
    }


    public static void sendBroadcast(){

        Context ctx = Buzz.getAppContext();

        Intent in = new Intent();
        in.setAction("com.quaroren.buzz.RECEIVE");
        Bundle bundle = new Bundle();
        bundle.putString("heartbeat", "1");
        in.putExtras(bundle);
        // Sent with no receiver permission, to the action "com.quaroren.buzz.RECEIVE".
        ctx.sendOrderedBroadcast(in, null);
    }


    @Override
    protected void onHandleIntent(Intent intent) {


    }
}
