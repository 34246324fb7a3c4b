/*
 * Sends BLE scan results to an ordered list of handlers, and runs each handler's @PeriodCheck
 * methods on a shared scheduler. start builds a DeviceScanner, registers the observer and
 * reschedules periodic methods for handlers already added, while addHandler schedules them as each
 * handler arrives. Scan dispatch goes through lockUtils' read lock. Handler changes and every
 * periodic call go through its write lock, and isStart gates both. shutdown stops the scanner and
 * cancels all tasks but keeps the handler list, so a later start schedules the same handlers
 * again.
 */
package com.welrerio.hagallbjarkan.core;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.welrerio.hagallbjarkan.annotation.PeriodCheck;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.scan.DeviceScanner;
import com.welrerio.hagallbjarkan.scan.ScanObserver;
import com.welrerio.hagallbjarkan.utils.LockUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import androidx.core.util.Consumer;

public class DisBoard {
    private final String TAG = DisBoard.class.getName();

    /**
     * Receives scanner exceptions; it is set by start and stays null before the first start.
     */
    private Consumer<Throwable> consumer;

    /**
     * Replaced on every start; while it is still null, shutdown does nothing.
     */
    private DeviceScanner deviceScanner;

    /**
     * Kept in insertion order, which decides which handler gets the first chance to claim a scan
     * record.
     */
    private final LinkedList<BaseHandler> baseHandlers = new LinkedList<>();

    /**
     * Periodic tasks per handler, kept so they can be cancelled before rescheduling or on remove
     * and shutdown.
     */
    private final Map<BaseHandler, List<ScheduledFuture<?>>> scheduledFutures = new HashMap<>();

    private final LockUtils lockUtils = new LockUtils();

    /**
     * Checked by scan dispatch and by every periodic task: start sets it and shutdown clears it.
     */
    private boolean isStart = false;

    private final ScanObserver observer = new ScanObserver() {
        @Override
        public void onScan(ScanResult result) {
            // Results arriving before start or after shutdown are ignored, as are results without
            // a ScanRecord; a handler sees the raw advertising bytes together with the full
            // result.
            lockUtils.readLock(() -> {
                if(!isStart) return;
                ScanRecord scanRecord = result.getScanRecord();
                if(scanRecord == null) return;

                // the first handler that accepts the record stops the dispatch
                for (BaseHandler baseHandler : baseHandlers) {
                    if(baseHandler.onFilter(scanRecord.getBytes(), result)) {
                        break;
                    }
                }
            });
        }

        @Override
        public void onException(Throwable throwable) {
            // Reads consumer under the DisBoard monitor rather than through lockUtils.
            synchronized (DisBoard.this) {
                Log.i(TAG, " throwable " + throwable.getMessage());
                if(consumer != null) {
                    consumer.accept(throwable);
                }
            }
        }
    };

    /**
     * Four threads shared by all handlers' periodic tasks; shutdown cancels the tasks but leaves
     * this pool for a later start.
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(4);

    @Keep
    public DisBoard() {
    }

    private void startHandlePeriodCheck(BaseHandler baseHandler) {
        List<ScheduledFuture<?>> scheduledFuturesList = this.scheduledFutures.get(baseHandler);

        if(scheduledFuturesList == null) {
            scheduledFuturesList = new ArrayList<>();
        } else {
            for (ScheduledFuture<?> scheduledFuture : scheduledFuturesList) {
                if(scheduledFuture != null) {
                    scheduledFuture.cancel(true);
                }
            }
        }

        Class<? extends BaseHandler> aClass = baseHandler.getClass();

        Method[] methods = aClass.getDeclaredMethods();

        List<ScheduledFuture<?>> finalScheduledFuturesList = scheduledFuturesList;
        // every method annotated with @PeriodCheck runs repeatedly at its own interval
        for (Method method : methods) {
            PeriodCheck annotation = method.getAnnotation(PeriodCheck.class);

            if(annotation == null) continue;

            final int milliseconds = annotation.milliseconds();

            // Exceptions from invoke are caught and logged because a task that throws would stop
            // its fixed-delay schedule; while isStart is false the run returns without calling the
            // method.
            ScheduledFuture<?> scheduledFuture = executorService.scheduleWithFixedDelay(() -> lockUtils.writeLock(() -> {
                if(!isStart) return;
                try {
                    method.invoke(baseHandler);
                } catch (Throwable e) {
                    Log.e(TAG, String.valueOf(e.getMessage()));
                }
            }), 0, milliseconds, TimeUnit.MILLISECONDS);

            finalScheduledFuturesList.add(scheduledFuture);
        }

        this.scheduledFutures.put(baseHandler, finalScheduledFuturesList);
    }

    @Keep
    public void addHandler(BaseHandler... baseHandler) {

        // A handler already in the list, or one that still has tasks recorded, is skipped. Each
        // new handler gets onAdd and ADD status and is scheduled at once; its tasks only call into
        // it after start.
        lockUtils.writeLock(() -> {
            for (BaseHandler item : baseHandler) {
                if(this.baseHandlers.contains(item)) continue;
                if(this.scheduledFutures.containsKey(item)) continue;
                this.baseHandlers.add(item);
                item.onAdd();
                item.setHandlerStatus(BaseHandler.HandlerStatus.ADD);
                startHandlePeriodCheck(item);
            }
        });
    }

    @Keep
    public void removeHandler(BaseHandler baseHandler) {
        // Matching uses equals, and addHandler rejects duplicates, so at most one entry is
        // removed; its tasks are cancelled and its entry dropped. Without a match nothing changes.
        lockUtils.writeLock(() -> {
            for (Iterator<BaseHandler> iterator = baseHandlers.iterator(); iterator.hasNext(); ) {
                BaseHandler handler = iterator.next();
                if(handler.equals(baseHandler)) {
                    iterator.remove();
                    handler.onRemove();
                    baseHandler.setHandlerStatus(BaseHandler.HandlerStatus.REMOVE);
                    List<ScheduledFuture<?>> scheduledFuturesList = this.scheduledFutures.get(baseHandler);
                    if(scheduledFuturesList != null) {
                        for (ScheduledFuture<?> scheduledFuture : scheduledFuturesList) {
                            scheduledFuture.cancel(true);
                        }
                        this.scheduledFutures.remove(baseHandler);
                    }
                }
            }
        });
    }

    @Keep
    public void shutdown(Context context) {
        // Acts only after some start has created the scanner.
        lockUtils.writeLock(() -> {
            if(this.deviceScanner != null) {
                // Cleared before the tasks are cancelled, so a periodic run already waiting on the
                // lock returns without invoking once the lock is released.
                isStart = false;
                this.deviceScanner.removeEvent(this.observer);
                this.deviceScanner.shutdown(context);

                for (BaseHandler item : this.baseHandlers) {
                    item.onShutdown();
                    item.setHandlerStatus(BaseHandler.HandlerStatus.SHUTDOWN);
                    List<ScheduledFuture<?>> scheduledFuturesList = this.scheduledFutures.get(item);
                    if(scheduledFuturesList != null) {
                        for (ScheduledFuture<?> scheduledFuture : scheduledFuturesList) {
                            scheduledFuture.cancel(true);
                        }
                    }
                    // The entry is dropped for every handler, so the next start builds fresh task
                    // lists.
                    this.scheduledFutures.remove(item);
                }
            }
        });
    }

    @Keep
    public void start(Context context, Consumer<Throwable> consumer) {
        // Calls made while already started are ignored. The handler loop follows
        // startHandlePeriodCheck, cancelling leftovers and scheduling each handler again, but it
        // sets ADD status without calling onAdd.
        lockUtils.writeLock(() -> {
            if(isStart) return;
            isStart = true;
            this.consumer = consumer;
            this.deviceScanner = new DeviceScanner();
            this.deviceScanner.addEvent(this.observer);
            this.deviceScanner.boot(context);

            for (BaseHandler item : this.baseHandlers) {
                item.setHandlerStatus(BaseHandler.HandlerStatus.ADD);

                List<ScheduledFuture<?>> scheduledFuturesList = this.scheduledFutures.get(item);

                if(scheduledFuturesList == null) {
                    scheduledFuturesList = new ArrayList<>();
                } else {
                    for (ScheduledFuture<?> scheduledFuture : scheduledFuturesList) {
                        if(scheduledFuture != null) {
                            scheduledFuture.cancel(true);
                        }
                    }
                }

                Class<? extends BaseHandler> aClass = item.getClass();

                Method[] methods = aClass.getDeclaredMethods();

                List<ScheduledFuture<?>> finalScheduledFuturesList = scheduledFuturesList;

                for (Method method : methods) {
                    PeriodCheck annotation = method.getAnnotation(PeriodCheck.class);

                    if(annotation == null) continue;

                    final int milliseconds = annotation.milliseconds();

                    ScheduledFuture<?> scheduledFuture = executorService.scheduleWithFixedDelay(() -> lockUtils.writeLock(() -> {
                        if(!isStart) return;
                        try {
                            method.invoke(item);
                        } catch (Throwable e) {
                            Log.e(TAG, String.valueOf(e.getMessage()));
                        }
                    }), 0, milliseconds, TimeUnit.MILLISECONDS);

                    finalScheduledFuturesList.add(scheduledFuture);
                }

                this.scheduledFutures.put(item, finalScheduledFuturesList);
            }
        });
    }

    @Keep
    public <T extends BaseHandler> T summon(Class<T> tClass) {
        // Matches the exact runtime class, so subclasses of tClass are not returned. Returns the
        // first match in list order, or null if there is none; the unchecked cast holds because
        // the class equals tClass.
        return (T) lockUtils.readLock(() -> {
            for (BaseHandler baseHandler : this.baseHandlers) {
                if(baseHandler.getClass().equals(tClass)) {
                    return (T) baseHandler;
                }
            }
            return null;
        });
    }
}
