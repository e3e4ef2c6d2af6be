/*
 * Polls the service-status endpoint every few seconds on a background thread, started when
 * getInstance first builds the singleton, and records the outcome in the static flags reachable
 * and slow. bindLayouts reads those flags on the UI handler every delayMillis and shows or hides
 * the error and slow banners. The polling thread only writes the flags and the UI runnable only
 * reads them; the loop continues while isRunning() returns true.
 */
package app.webservice;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ServiceStatusMonitor {

    private static ServiceStatusMonitor instance;
    private static Thread monitorThread;
    /**
     * Checked at the top of each loop, so clearing it stops polling only after the current fetch
     * and sleep finish.
     */
    private static Boolean running = true;
    /**
     * Starts false, so the error banner shows until the first status check completes.
     */
    static Boolean reachable = false;
    static Boolean slow = false;
    final int pollIntervalMillis = 5000; // wait 5 seconds between status checks
    final int delayMillis = 500;
    Boolean active = true;

    public static ServiceStatusMonitor getInstance() {
        if (instance != null)
            return instance;

        instance = new ServiceStatusMonitor();
        return instance;
    }

    /**
     * Polling begins as soon as the object is built; getInstance keeps a second instance from
     * starting another thread.
     */
    ServiceStatusMonitor() {
        monitorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isRunning()) {
                    long startTime = System.currentTimeMillis();
                    RemoteDataLoader loader = new RemoteDataLoader();
                    try {
                        // fetchText throws on any failure or empty reply, which the catch treats
                        // as unreachable; its two requests both count towards the elapsed time.
                        loader.fetchText(ApiEndpoints.buildServiceStatusUrl(), null);
                        // With the 2500 ms threshold, a check taking 3000 ms sets reachable and
                        // slow, and one taking 1200 ms sets reachable only.
                        if (System.currentTimeMillis() - startTime > ApiEndpoints.getStatusThresholdMillis()) {
                            reachable = true;
                            slow = true;
                        } else {
                            reachable = true;
                            slow = false;
                        }
                    } catch (Exception ex) {
                        reachable = false;
                        slow = false;
                        ex.printStackTrace();
                    }
                    try {
                        // The interval counts from the end of the check, so the period is check
                        // time plus 5 s; an interrupt is only logged and polling continues.
                        Thread.sleep(pollIntervalMillis);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        monitorThread.start();
    }

    static Boolean isRunning() {
        return running;
    }

    /**
     * Every delayMillis while the activity lives, shows the error banner when the service is
     * unreachable and the slow banner when it answers slowly; both hidden otherwise.
     */
    public void bindLayouts(final Handler handler, final Activity activity, final LinearLayout connectionErrorLayout, final LinearLayout slowConnectionLayout, final FrameLayout connectionClicker) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Returning without re-posting ends the repeating chain once the monitor is
                // inactive or the activity is finishing.
                if (!active || activity.isFinishing()) return;
                connectionErrorLayout.setVisibility(reachable ? View.GONE : View.VISIBLE);
                // Slow is shown only when reachable, so the two banners are never visible
                // together.
                slowConnectionLayout.setVisibility(reachable && slow ? View.VISIBLE : View.GONE);
                handler.postDelayed(this, delayMillis);
            }
        });
    }

    public Boolean getReachable() {
        return reachable;
    }
}
