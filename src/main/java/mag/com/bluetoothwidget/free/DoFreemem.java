/*
 * Starts a background thread that waits a given number of milliseconds, then walks the running
 * processes and kills any named mag.com.example.bluetoothwidget. The static onfreememory flag
 * stops a second thread from being started until the first one finishes.
 */
package mag.com.bluetoothwidget.free;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DoFreemem {
    /**
     * True when no thread is running; the constructor clears it, and run sets it back when it ends
     * normally or is interrupted.
     */
    public static boolean onfreememory = true;
    public static boolean stop = false;

    public DoFreemem(Context context, int sleep) {
        if (onfreememory) {
            onfreememory = false;
            Thread myThread ;
            Runnable mFree = new Freemem(context, sleep);
            myThread = new Thread(mFree);
            myThread.start();
        }
    }

    public class Freemem implements Runnable {
        int mparam = 0;
        Context mcontext;
        int csleep;

        public Freemem(Context context, int sleep) {
            mcontext = context;
            csleep = sleep;
            // Every new task sets the shared stop flag back to false.
            stop = false;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void run() {
            try {
                // csleep is a delay in milliseconds before the scan starts.
                Thread.sleep(csleep);
                ActivityManager am = (ActivityManager) mcontext.getSystemService(Context.ACTIVITY_SERVICE);

                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                Map<Integer, String> pidMap = new TreeMap<Integer, String>();
                for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : processes) {
                    pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
                    String procname = runningAppProcessInfo.processName;
                    // Only processes with exactly this name are killed; all other processes are
                    // skipped.
                    if (procname.equals("mag.com.example.bluetoothwidget")) {
                        android.os.Process.killProcess(runningAppProcessInfo.pid);
                        am.restartPackage(procname);
                    }
                }
                DoFreemem.onfreememory = true;
            } catch (InterruptedException e) {
                DoFreemem.onfreememory = true;
            }
        }
    }
}
