/*
 * A started service that runs a Timer at the saved check interval. While the time of day is before
 * the saved end time, each tick fetches the latest location, saves it, and ten seconds later sends
 * an "OK" check-in with the saved coordinates and checked-in project id. Otherwise each tick
 * broadcasts the check_in action. Failed check-ins are retried two minutes later with status
 * CHECKED_IN. Coordinates, last check time, interval and end time are shared with other code
 * through PreferenceUtils.
 */
package com.obmenia.lenzofleet.core.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;

import com.github.kevinsawicki.wishlist.LocationUtils;
import com.google.inject.Inject;
import com.obmenia.lenzofleet.ObmeniaApplication;
import com.obmenia.lenzofleet.core.client.DefaultClient;
import com.obmenia.lenzofleet.core.client.ObmeniaClient;
import com.obmenia.lenzofleet.core.domain.CheckIn;
import com.obmenia.lenzofleet.util.PreferenceUtils;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.util.SafeAsyncTask;

public class CheckInService extends Service {
    private Intent intent;

    /**
     * Holds only the latest check-in task; each checkIn call replaces it.
     */
    private SafeAsyncTask<Boolean> check_in_task;

    private Timer myTimer;

    /**
     * Passed to every DefaultClient built in checkIn.
     */
    @Inject
    private UdidProvider udidProvider;


    /**
     * Started-only service: returning null means it cannot be bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The reports end with the service.
        if (myTimer != null)
            myTimer.cancel();
        super.onDestroy();
    }

    /**
     * Minutes since local midnight, e.g. 14:35 gives 14*60+35 = 875; getIntervalEndTime must use
     * the same unit.
     */
    private long getTimeInMinutes() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);
        return hour * 60 + minutes;
    }

    @Override
    public int onStartCommand(Intent paramIntent, int flags, int startId) {
        // Every start command replaces the Timer with a new one; onDestroy cancels it.
        startScheduling();
        return super.onStartCommand(paramIntent, flags, startId);
    }

    /**
     * End time 0 counts as unset and gives false. Example: end 1020 (17:00) and now 875 gives
     * true; from 17:00 on it gives false.
     */
    private boolean checkEndInterval(){
        long end_time = PreferenceUtils.getIntervalEndTime();
        long current_time = getTimeInMinutes();
        return end_time != 0 && current_time < end_time;
    }

    /**
     * Cancelling the old Timer first keeps a single schedule, so repeated start commands do not
     * stack ticks.
     */
    private void startScheduling() {
        if (myTimer != null)
            myTimer.cancel();
        myTimer = new Timer();

        // First run comes after one interval, then one every interval in milliseconds. Once the
        // end time has passed, each tick sends the check_in broadcast until the service is
        // destroyed.
        myTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                if (checkEndInterval()) {
                    findLocation();
                    // Stamped when the lookup starts, before the check-in is sent; onException
                    // measures its retry window from this time.
                    PreferenceUtils.setLastCheckTime(System.currentTimeMillis());
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.obmenia.lenzofleet.check_in");
                    sendBroadcast(intent);
                }
            }
        }, PreferenceUtils.getCheckInterval(), PreferenceUtils.getCheckInterval());
    }

    private void finalCheck() {
        // The 10000 ms delay leaves time for the location save. A zero latitude or longitude, or
        // no saved point, skips the check-in.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (PreferenceUtils.getLatLong() != null &&
                        PreferenceUtils.getLatLong().latitude != 0 &&
                        PreferenceUtils.getLatLong().longitude != 0) {
                    final CheckIn in = new CheckIn();
                    in.setProject_id(PreferenceUtils.getCheckedInProjectId());
                    in.setStatus("OK");
                    in.setLat(PreferenceUtils.getLatLong().latitude);
                    in.setLon(PreferenceUtils.getLatLong().longitude);
                    checkIn(in);
                }
            }
        }, 10000L);
    }

    private void checkIn(final CheckIn in) {
        // Status defaults to "OK" only when the caller left it null.
        if (in != null && in.getStatus() == null) {
            in.setStatus("OK");
        }
        check_in_task = new SafeAsyncTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                ObmeniaClient client;
                client = new DefaultClient(udidProvider);
                PublicService publicService = new PublicService(client);
                // The request runs in call(); its Boolean result goes to onSuccess and any thrown
                // exception goes to onException.
                return publicService.checkIn(in, PreferenceUtils.getSelectedLocation());
            }

            @Override
            protected void onSuccess(final Boolean response) throws Exception {
                // A false reply retries in two minutes with no time limit, unlike the exception
                // path.
                if (!response){
                     onFailRepeat();
                }
                super.onSuccess(response);
            }

            @Override
            protected void onException(final Exception e) throws RuntimeException {
                // Retries while the next timed check is more than 3 minutes away. With a
                // 10-minute interval, that means up to 7 minutes after the last check.
                if (System.currentTimeMillis() + 180000L < PreferenceUtils.getLastCheckTime()
                        + PreferenceUtils.getCheckInterval()){
                    onFailRepeat();
                }
                super.onException(e);
            }
        };
        check_in_task.execute();
    }


    /**
     * Each retry waits 120000 ms (2 min) and sends CHECKED_IN with no project id, unless the saved
     * coordinates were cleared (0) meanwhile. A failed retry schedules another one.
     */
    private void onFailRepeat(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PreferenceUtils.getLatLong().latitude == 0 || PreferenceUtils.getLatLong().longitude == 0)
                    return;
                final CheckIn in = new CheckIn();
                in.setStatus("CHECKED_IN");
                in.setLat(PreferenceUtils.getLatLong().latitude);
                in.setLon(PreferenceUtils.getLatLong().longitude);
                checkIn(in);
            }
        }, 120000L);
    }

    /**
     * Runs the location lookup in the background and saves the result, or null when none is found.
     * onFinally runs whether the lookup succeeded or threw, so every lookup is followed by
     * finalCheck.
     */
    private void findLocation() {
        SafeAsyncTask<Location> roboAsyncTask = new SafeAsyncTask<Location>() {
            @Override
            public Location call() throws Exception {
                return LocationUtils.getLatestLocation(ObmeniaApplication.getAppContext());
            }

            @Override
            protected void onSuccess(final Location location) throws Exception {
                if (location != null) {
                    PreferenceUtils.saveLatLong(location);
                } else {
                    PreferenceUtils.saveLatLong(null);
                }
                super.onSuccess(location);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                finalCheck();
            }
        };

        roboAsyncTask.execute();
    }
}
