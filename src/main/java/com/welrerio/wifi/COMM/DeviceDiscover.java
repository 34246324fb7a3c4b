/*
 * Finds modules on the local subnet by sending a fixed UDP probe text to port 48899 and collecting
 * the replies that parse as a Module, keyed by MAC address. The probe is broadcast first, then
 * sent per mode to every host address or to a given list. startScan opens the UDP client, installs
 * the reply listener and runs a DiscoverTask on the thread pool; the listener forwards each module
 * to the caller through a Handler. The task then waits on lock until a 100 ms timer sees the
 * timeout pass or the task is cancelled, and hands a copy of the found map to onScanFinished.
 * abort closes the client, cancels the task and stops the timer, and startScan calls it first, so
 * a new scan tears down the previous one.
 */
package com.welrerio.wifi.COMM;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import app.util.AppLog;
import app.util.NetworkUtils;
import app.util.SettingsStore;
import network.IpUtils;
import udp.UdpClient;
import app.network.NetworkBinder;
import welrerio.wifi.library.model.Module;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceDiscover {
    /**
     * Scan length in milliseconds; startScan overwrites it, and it sets both the progress scale
     * and the longest wait at the end of doInBackground.
     */
    int timeout = 3000;
    DiscoverListener listener;
    UdpClient udpClient ;
    /**
     * Local IPv4 address as an int; IpUtils derives from it the subnet prefix and the own address
     * string that the unicast loops skip.
     */
    int localIp ;

    public DeviceDiscover(int ip)
    {
        localIp = ip;
    }
    public interface DiscoverListener {

        /**
         * 进度改变事件
         */
        abstract void onProgressChanged(DeviceDiscover sender, int progress);

        /**
         * 扫描到设备事件
         * @param sender 发现器
         * @param module 模块
         */
        abstract void onFoundModule(DeviceDiscover sender, Module module) ;


        /**
         * 扫描结束
         */
        abstract void onScanFinished(DeviceDiscover sender,  HashMap<String, Module> foundModules);
    }
    /**
     * Monitor that doInBackground waits on; the timer task and onCancelled notify it to end that
     * wait early.
     */
    Object lock = new Object() ;
    /**
     * Replies keyed by MAC address; written from the receive listener and copied in onPostExecute,
     * both under the map's own monitor.
     */
    HashMap<String, Module> foundModules = new HashMap<String, Module>();
    /**
     * Read only by the deep-scan loop; abort sets it and startScan clears it again.
     */
    boolean aborted = false;

    AsyncTask<Void, Integer, Boolean> task ;
    Timer timer;
    TimerTask timerTask;



    /**
     * Runs one scan: onPreExecute resets the results and builds the timer, doInBackground sends
     * probes and waits, and onPostExecute reports. candidates is read only in fast mode, where it
     * is cast to a list of address strings.
     */
    class DiscoverTask extends AsyncTask<Void, Integer, Boolean> {
        DeviceDiscover owner;
        boolean deepScan = false;
        ArrayList candidates;
        DiscoverTask(DeviceDiscover discover,boolean deep, ArrayList ips)
        {
            this.owner = discover;
            this.deepScan = deep;
            this.candidates = ips;
        }
        protected void onPreExecute() {
            super.onPreExecute();
            AppLog.logDebug( "DeviceDiscover onPreExecute");
            foundModules.clear();
            // Progress and the timeout are measured from here, before doInBackground starts
            // sending.
            final long startTime = System.currentTimeMillis();

            timer = new Timer();
            timerTask = new TimerTask() {
                long timeElapsed;

                @Override
                public void run() {
                    timeElapsed = System.currentTimeMillis() - startTime;
                    if (timeElapsed <= owner.timeout) {
                        // Example: a timeout of 8000 with 2000 ms elapsed gives 2000*100/8000 = 25
                        // percent.
                        float percent = (float) timeElapsed * 100 / owner.timeout;
                        publishProgress((int) (percent));
                    } else {
                        try {
                            // Once the timeout has passed, the timer stops itself and clears
                            // timer, which also tells doInBackground to skip the wait if it has
                            // not started waiting yet.
                            timer.cancel();
                            timer = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        synchronized (owner.lock) {
                            // Wakes doInBackground if it is already blocked in lock.wait.
                            owner.lock.notify();
                        }
                    }
                }
            };

        }
        @Override
        protected Boolean doInBackground(Void... params) {
            AppLog.logDebug( "DeviceDiscover doInBackground");
            // The first run is immediate, and then one runs every 100 ms, publishing progress
            // until the timeout passes.
            timer.schedule(timerTask , new Date(), 100);

            String ip = IpUtils.intToIp(owner.localIp);
            String ipPrefix = IpUtils.getIpPrefix(owner.localIp);
            // The prefix is joined straight to a host number, so the broadcast and the deep-scan
            // addresses share the local subnet prefix.
            String   broadcastIp = ipPrefix + "255";
            try {
                // The broadcast goes out twice, with a 1000 ms pause and then a 500 ms pause. A
                // send failure is only logged, while an interrupt, as from abort's cancel(true),
                // ends the task with null.
                owner.udpClient.send("HF-A11ASSISTHREAD", broadcastIp, 48899);
                AppLog.logDebug( "DeviceDiscover SendData ip:" + broadcastIp);
                Thread.sleep(1000);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                return null;
            }
            try {
                owner.udpClient.send("HF-A11ASSISTHREAD", broadcastIp, 48899);
                AppLog.logDebug( "DeviceDiscover SendData ip:" + broadcastIp);
                Thread.sleep(500);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                return null;
            }
            if (deepScan) {
                AppLog.logDebug( "DeviceDiscover InDepth:" + owner.timeout);
                // Deep mode probes hosts 1 to 254 one by one, skipping the own address, with 10 ms
                // between sends, so the sweep takes about 2.5 s. Every exception, interrupts
                // included, is caught inside the loop, so only the aborted flag stops it early.
                for (int i = 1; i <= 254; i++) {
                    if (owner.aborted == true) {
                        break;
                    }
                    String hostIp = ipPrefix + String.valueOf(i);
                    if (hostIp.equalsIgnoreCase(ip)) continue;
                    try {
                        Thread.sleep(10);
                        owner.udpClient.send("HF-A11ASSISTHREAD", hostIp, 48899);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                AppLog.logDebug( "DeviceDiscover Fast:" + owner.timeout);
                try {
                    owner.udpClient.send("HF-A11ASSISTHREAD", broadcastIp, 48899);
                    AppLog.logDebug( "DeviceDiscover SendData ip:" + broadcastIp);
                    Thread.sleep(500);

                    // Fast mode adds a third broadcast and then probes each candidate address
                    // except the own one; an empty list sends nothing more.
                    for (String ipStr : (ArrayList<String>) candidates) {

                        if (ipStr.equalsIgnoreCase(ip)) continue;

                        owner.udpClient.send("HF-A11ASSISTHREAD", ipStr, 48899);
                        Thread.sleep(10);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    return null;
                }
            }

            synchronized (owner.lock) {
                try {
                    // If the timer has already cleared itself, the timeout has passed and there is
                    // nothing to wait for. Otherwise the wait ends on notify or after at most
                    // timeout ms from here.
                    if (owner.timer!=null)
                    owner.lock.wait(owner.timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // A cancelled task returns null, and AsyncTask then calls onCancelled instead of
            // onPostExecute.
            if (isCancelled())
                return null;
            else
                return true;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Only a scan that found nothing updates the not-found counter.
            if (foundModules.size() == 0){
                updateDiscoverCount();
            }
            AppLog.logDebug( "Discover task is completed!:" + String.valueOf(foundModules.size()));
            if (owner.listener != null) {
                // Replies may still arrive on the receive thread, so the listener gets a copy.
                HashMap<String, Module> found;
                synchronized (foundModules) {
                    found = new HashMap<>(foundModules);
                }
                owner.listener.onScanFinished(DeviceDiscover.this, found);
            }

            // Clearing task lets abort skip a task that has already completed.
            task = null;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // values[0] is the 0 to 100 percent published by the timer task.
            int progress = values[0];
            if (owner.listener != null) {
                owner.listener.onProgressChanged(owner,progress);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();

            // Frees doInBackground from its wait, so a cancelled task ends without sitting out the
            // timeout.
            synchronized (owner.lock) {
                owner.lock.notify();
            }
        }
    }

    /**
     * Counts empty scans that come within 50 s of each other. Example: if the last empty scan was
     * 30 s ago and the count is 2, it becomes 3; if it was 60 s ago, the count resets to 1. The
     * current time is then stored as the new last empty scan.
     */
    final void updateDiscoverCount() {
        SettingsStore store = SettingsStore.getInstance();
        long lastDiscoverTick =  store.getLastNotFoundTime();

        int count  = store.getRecentlyNotFoundCount();

        if((System.currentTimeMillis()-lastDiscoverTick) < 50*1000)
        {
            count++;
            store.setRecentlyNotFoundCount(count) ;
        }
        else
        {
            store.setRecentlyNotFoundCount(1) ;
        }

        lastDiscoverTick = System.currentTimeMillis();
        store.setLastNotFoundTime(lastDiscoverTick);
    }

    /**
     * 异步处理
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Message 0 carries one parsed Module from the receive listener. The Handler was built
            // with no Looper argument, so this runs on the looper of the thread that created the
            // DeviceDiscover, and onFoundModule is called there.
            switch (msg.what) {
                case 0:
                    Module module = (Module) msg.obj;
                    if (listener!=null)
                            listener.onFoundModule(DeviceDiscover.this,module) ;

                    break;
            }
        }
    };
    /**
     * Only startDeepScan calls this here. It takes the new timeout, tears down any running scan
     * and opens a fresh UdpClient. On Android 6.0 (API 23) and newer it passes the client's socket
     * to NetworkBinder.bindSocket, then installs the reply parser and starts the task.
     */
    private void startScan(int timeOut, ArrayList<String> ips,boolean deepScan ) throws SocketException {
        timeout = timeOut;
        abort();
        // abort sets aborted to true, so it must be reset here or the deep scan loop would stop
        // at once.
        aborted = false;
        udpClient = new UdpClient(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkBinder.getInstance().bindSocket(udpClient.getSocket()) ;
        }

        udpClient.startReceiving();
        udpClient.setReceiveListener(new UdpClient.ReceiveListener() {
            @Override
            public void onReceive(byte[] receiveData) {
                String info = new String(receiveData, 0, receiveData.length);

                AppLog.logDebug( "discover ReceiveData :" + info);
                // 忽略广播回显
                if (info.equals("HF-A11ASSISTHREAD")) {
                    return;
                }
                Module module = null;
                // The do/while(false) lets each failed check break out to the end. An unparsable
                // reply is dropped, and so is one whose module id makes isIgnoredName return
                // false.
                do {
                    module = Module.parse(info);
                    if (module == null) {
                        break;
                    }

                    if (!NetworkUtils.isIgnoredName( module.getModuleId())) break;

                    String moduleId = module.getMacAddress();
                    // A module seen again keeps its first entry here. Every reply is still
                    // forwarded, so onFoundModule can fire more than once for one module. The map
                    // is shared with the main thread, under its own lock.
                    synchronized (foundModules) {
                        if (!foundModules.containsKey(moduleId)) {
                            foundModules.put(moduleId, module);
                        }
                    }

                    // Handing the module over through the Handler moves the listener call off the
                    // receive listener's thread.
                    Message message = handler.obtainMessage(0);  // 创建一个Message
                    message.obj = module;
                    handler.sendMessage(message);    // 发送消息

                    break;
                } while (false);
            }
        });

        task = new DiscoverTask(this,deepScan,ips)  ;
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing on
        // the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Works with no scan running, since each step checks for null. Closing the client stops
     * further replies, cancel(true) interrupts the task's sleeps and wait, and cancelling the
     * timer ends progress updates.
     */
    public void abort()

    {
        aborted = true;
        AppLog.logDebug( "DeviceDiscover abort() ");

            try {
                if (udpClient!=null)
                    udpClient.close();
            } catch (Exception e) {

            }
        if (task != null) {
            if (!task.isCancelled()) {
                task.cancel(true);
            }
        }

            if (timer != null) {
                try {
                    timer.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }

    /**
     * Deep scan with an 8000 ms timeout and an empty candidate list, so only the broadcasts and
     * the 1 to 254 sweep are sent.
     */
    public void startDeepScan() throws SocketException {
        AppLog.logDebug( "开始深度扫描") ;

        ArrayList ips = new ArrayList();
        startScan(8000, ips,true);
    }



    public void setListener(DiscoverListener listener) {
        this.listener = listener;
    }
}
