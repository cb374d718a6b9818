/*
 * Runs a background sender that, after an optional start delay, loops until stopped, waiting for
 * network and then turning the next stored event into a message with the persisted counter, device
 * id and secret. Each message is posted through MASSenderRunnable on this same thread. A success
 * advances the counter and deletes the event. A failure logs and pauses five seconds, leaving the
 * event stored. setInitWait must be called before start() for the delay to apply, and the network
 * receiver is unregistered once the loop ends.
 */
package com.galdaro.mas.android.library.v3.sender;

import android.content.Context;

import com.galdaro.mas.android.library.utils.MASNetworkReceiver;
import com.galdaro.mas.android.library.utils.PersistedCounter;
import com.galdaro.mas.android.library.utils.ThreadUtils;
import com.galdaro.mas.android.library.v3.debugger.IMASDebugger;
import com.galdaro.mas.android.library.v3.debugger.MASDebugger;
import com.galdaro.mas.android.library.v3.model.MASEventDB;
import com.galdaro.mas.android.library.v3.model.utils.MASEventMapper;
import com.galdaro.mas.android.library.v3.saver.IMASSaver;

public class MASSenderThread extends Thread {

    private static final String DEFAULT_SERVICE_URL = "https://events.analytics.example/registrareventos";

    private boolean fakeSend;

    private static final String STORE_KEY = "com.galdaro.mas.android.library.counter";
    private static final String VALUE_KEY = "sendEventCounter";

    private PersistedCounter counter;

    private IMASSaver dataProvider;

    private String secret, deviceId;

    private String serviceUrl = DEFAULT_SERVICE_URL;

    private MASNetworkReceiver networkStatusReader;

    private boolean stopped = false;

    private long initWaitMillis;
    private Object initWaiter;

    public MASSenderThread(String secret, String deviceId, IMASSaver dataProvider, Context context, boolean fakeSend) {
        super();

        this.secret = secret;
        this.deviceId = deviceId;
        this.dataProvider = dataProvider;
        this.fakeSend = fakeSend;

        // Its value goes into every message and is advanced only after a successful send, so a
        // retried event reuses the same number.
        counter = new PersistedCounter(context, STORE_KEY, VALUE_KEY, 10);
        networkStatusReader = MASNetworkReceiver.register(context);

        setName("MAS - SenderThread [0]");
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public boolean isStopped() {
        return stopped;
    }

    /**
     * The flag is checked only at the top of the loop, so a send or sleep in progress finishes
     * before run() exits.
     */
    public void stopIt() {
        stopped = true;
    }

    /**
     * run() checks initWaiter once on entry, so calling this after the thread has started has no
     * effect on the delay.
     */
    public void setInitWait(long timeInMilliseconds) {
        initWaitMillis = timeInMilliseconds;
        initWaiter = new Object();
    }

    /**
     * Zeroing the delay under the lock covers both timings: a waiting thread is woken by notify,
     * and a thread that has not yet reached the lock sees 0 and skips the wait.
     */
    public void skipInitWait() {
        if (initWaiter != null) {
            synchronized (initWaiter) {
                initWaiter.notify();
                initWaitMillis = 0;
            }
        }
    }

    @Override
    public void run() {
        //Esperamos x tiempo
        if (initWaiter != null) {
            synchronized (initWaiter) {
                try {
                    // wait(0) would block forever, so a skipped wait is not entered
                    if (initWaitMillis > 0) {
                        initWaiter.wait(initWaitMillis);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Clearing the waiter turns later skipInitWait calls into no-ops.
            initWaiter = null;

        }

        while (!isStopped()) {
            // When no network is reported, the else branch sleeps five seconds and checks again.
            if(networkStatusReader.waitForNetworkIsAvailable()) {
                //Hay conexion a internet, leemos un evento
                final MASEventDB nextEvent = dataProvider.getNextEvent();

                //Generamos el mensaje y lo metemos en la cola
                final String message = MASEventMapper.toMetricString(nextEvent, counter.getValue(), deviceId, secret);

                // The callbacks capture this iteration's event, so success deletes and logs
                // exactly the event that was sent.
                MASSenderRunnable mas = MASSenderRunnable.newInstance(serviceUrl, fakeSend, message, new MASSenderRunnable.IMASSenderRunnable() {
                    @Override
                    public void onSendSucceded() {
                        counter.increment();
                        dataProvider.deleteEvent(nextEvent);
                        MASDebugger.log(fakeSend ? IMASDebugger.LOG_PHASE.FAKE_SENT : IMASDebugger.LOG_PHASE.SENT, nextEvent.getEventId(), nextEvent.toString());
                    }

                    @Override
                    public void onSendFailed() {
                        MASDebugger.log(IMASDebugger.LOG_PHASE.SEND_FAILED, nextEvent.getEventId(), nextEvent.toString());
                        // This pauses before the loop tries again, so a failing server is not
                        // retried in a tight loop.
                        ThreadUtils.silentSleep(5000);
                    }
                });
                // Calling run() directly keeps the send synchronous, and the next event is read
                // only after a callback returns.
                mas.run();
            } else {
                //No hay conexion a internet, esperamos
                ThreadUtils.silentSleep(5000);
            }
        }
        networkStatusReader.unregister();
    }
}
