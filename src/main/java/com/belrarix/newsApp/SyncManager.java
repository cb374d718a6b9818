package com.belrarix.newsApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.belrarix.newsApp.MAS.RSSMASHelper;
import com.belrarix.newsApp.XMLParser.XMLParser;
import com.belrarix.newsApp.activity.newsAppPreferencesActivity;
import com.belrarix.newsApp.classes.Channel;
import com.belrarix.newsApp.login.LoginEvent;
import com.belrarix.newsApp.login.LoginManager;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.belrarix.newsApp.utils.Utils;
import com.squareup.otto.Subscribe;

import java.util.Arrays;
import java.util.Date;
import java.util.Observable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Esta clase es la encargada de lanzar la sincronización abstrayendo al resto de la app del mecanismo a usar. **/
public class SyncManager extends Observable {

    /**
     * Every debug line goes through Log() below, which checks this flag.
     */
    private static final String LOG_TAG = SyncManager.class.getSimpleName();
    private static final boolean verbose = true;
    private AutoSyncThread mAutoSyncThread;
    /**
     * Static, so the task counter and its lock are shared by every SyncManager instance.
     */
    private static final Object mLock = new Object();
    private static int mNumberOfTasksAlive = 0;
    private ThreadPoolExecutor mExecutor;

    JSONObject mMASUpdateJson;

    // la primera vez llega un evento de login y no queremos sincronizar la primera vez que el usuario lanza la aplicación.
    private boolean firstLoginIgnored = false;

    public SyncManager() {
        // One core thread, one max thread and an unbounded queue, so channels are parsed one at a
        // time in the order they were queued. Core threads do not time out by default, so the
        // keep-alive has no effect here.
        mExecutor = new ThreadPoolExecutor(1, //core thread pool size
            1, //maximum thread pool size
            1, //keep alive time for idle threads
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
        // Registers this object so loginEventOcurred receives LoginEvent posts.
        LoginManager.register(this);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        LoginManager.unregister(this);
    }

    @Subscribe
    public void loginEventOcurred( LoginEvent event ) {
        // The first event is swallowed; only later LOGGED or UNLOGGED events start an automatic
        // (non-manual) sync, and other states are ignored.
        if ( !firstLoginIgnored ) {
            firstLoginIgnored = true;
        } else {
            switch (event.mCurrentState ) {
                case LOGGED:
                case UNLOGGED:
                    doSync(false); // refrescamos, el usuario ha metido login o se ha salido.
                    break;
            }
        }
    }

    /**
     * Payload sent to observers. channelId stays -1 for start and finish messages.
     */
    public static final class SyncResponse {
        public enum SyncNotifyValues {
                SYNC_START, SYNC_CHANNEL_SUCCESS, SYNC_CHANNEL_ERROR, SYNC_FINISH
        }

        public SyncNotifyValues message;

        public int channelId = -1;

        public static SyncResponse sendStartMessage() {
            SyncResponse msg = new SyncResponse();
            msg.message = SyncNotifyValues.SYNC_START;
            return msg;
        }

        public static SyncResponse sendFinishMessage() {
            SyncResponse msg = new SyncResponse();
            msg.message = SyncNotifyValues.SYNC_FINISH;
            return msg;
        }

        public static SyncResponse sendChannelSynced( int channelId, boolean error ) {
            SyncResponse msg = new SyncResponse();
            if ( error ) {
                msg.message = SyncNotifyValues.SYNC_CHANNEL_ERROR;
            } else {
                msg.message = SyncNotifyValues.SYNC_CHANNEL_SUCCESS;
            }
            msg.channelId = channelId;
            return msg;
        }
    }

    @Override
    public void notifyObservers(Object data) {
        // Observable.notifyObservers does nothing unless the changed flag is set. Channel and
        // finish messages are sent from the executor thread, so observers run there.
        setChanged();
        super.notifyObservers(data);
    }

    /**
     * Counts tasks queued or running, not only those currently executing.
     */
    public boolean isSyncing() {
        synchronized (mLock) {
            return mNumberOfTasksAlive > 0;
        }
    }

    private class SyncRunnable implements Runnable {

        Channel mChannel;

        private long mTimeThreshold;

        private Context mContext;

        public SyncRunnable(Channel element, long timeThreshold, Context context) {
            mChannel = element;
            mTimeThreshold = timeThreshold;
            mContext = context;
        }

        @Override
        public void run() {
            XMLParser mXMLParser = new XMLParser(mChannel, mTimeThreshold, mContext);
            // Efectuar sincronización
            int ret = mXMLParser.parse();
            Date lastModified = new Date();

            // A non-negative parse result counts as success. Either branch decrements the task
            // counter exactly once.
            if (ret >= 0) {
                onSyncingSuccess( mChannel, mXMLParser.getChannelUpdateJSON() );
            } else {
                onSyncingError( mChannel );
            }
        }

    }

    public class AutoSyncThread extends Thread {

        private static final int CHECK_EVERY = 15; // 15 segundos

        private boolean mIsStopped = false;

        public void abort() {
            mIsStopped = true;
        }

        @Override
        public void run() {
            while (!mIsStopped) {
                try {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(newsApp.getInstance());
                    // Interval in milliseconds; the default 900000 is 15 minutes. A non-numeric
                    // value gives -1, which turns auto sync off.
                    String value = prefs.getString(newsAppPreferencesActivity.PREFS_SYNC, "900000");
                    long lastSync = prefs.getLong(newsAppPreferencesActivity.PREFS_LASTSYNC, -1);

                    long timeThreshold = Utils.parseIntWithDefaultValue(value, -1);

                    // With lastSync -1 the first sync still runs even when auto sync is off,
                    // because currentTime > lastSync + timeThreshold always holds then.
                    if (timeThreshold > 0 || lastSync == -1) { // Auto sync activo o es el primer sync
                        long currentTime = System.currentTimeMillis();
                        // Example: lastSync 1,000,000 and threshold 900,000 means the next sync
                        // fires once the clock passes 1,900,000.
                        if (currentTime > (lastSync + timeThreshold)) {
                            if (lastSync == -1) {
                                newsApp.toastMessage(R.string.toast_first_sync, Toast.LENGTH_LONG);
                            } else if (timeThreshold > 0) {
                                newsApp.toastMessage(R.string.toast_auto_sync, Toast.LENGTH_SHORT);
                            }
                            doSync(false);
                            // doSync returns as soon as the tasks are queued. lastSync is only
                            // written on a successful finish, so this pause (300 s with the sleep
                            // below) keeps a failing sync from retrying every 15 s.
                            sleep(285 * 1000); // 285 segundos
                        }
                    }
                    Log("Checked at " + System.currentTimeMillis());
                    sleep( CHECK_EVERY * 1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public void start() {
        if (mAutoSyncThread == null) {
            mAutoSyncThread = new AutoSyncThread();
            mAutoSyncThread.start();
        }
    }

    /**
     * abort() must come before interrupt() so the woken thread sees the stop flag.
     */
    public void stop() {
        if (mAutoSyncThread != null) {
            mAutoSyncThread.abort();
            mAutoSyncThread.interrupt();
            mAutoSyncThread = null;
        }
    }

    /**
     * Inicia la sincronización de los canales
     * */
    public void doSync(boolean pManualSync) {
        // A new sync is refused while any channel task is still pending.
        if ( isSyncing() ) {
            Log("Ignorando doSync por haber una en curso");
            return;
        }

        // Cargar todos los canales activos de la base de datos
        Cursor c = newsApp.getInstance().getContentResolver()
                .query(newsAppDBClasses.ChannelDB.CONTENT_URI, new String[] { "_id", "name", "feedType", "data", "channel_properties", "listname" },
                        "enable=1 AND (feedType=0 OR feedType=1 OR feedType=6)", null, "_id asc"); // Recuperar los canales online

        // Iterar sobre los canales y ejecutar la sincronización
        if (c != null) {

            LoginManager.doUpdate();

            startUpdateEvent(pManualSync);

            syncChannelsFromCursor( c );
            c.close();
        }
    }

    /**
     * Rebuilt for each sync: "f" holds the start time in ms and "s" is 1 for a manual sync and 0
     * otherwise. It takes its place on the executor, after the end of a sync that is still
     * finishing, so that one sends its own.
     */
    private void startUpdateEvent(boolean pManualSync) {
        final JSONObject update = new JSONObject();
        try {
            update.put("f", System.currentTimeMillis());
            update.put("s", pManualSync ? 1:0 );
        } catch ( JSONException ex ) {
            ex.printStackTrace();
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mMASUpdateJson = update;
            }
        });
    }

    /**
     * Channels are grouped by listname. These fields hold the section being collected until
     * onSyncingFinish puts it into the sync's event and clears them; they are written from the
     * executor thread.
     */
    private String currentSectionName = "";
    private JSONArray currentSectionJSONArray = new JSONArray();

    private void onSyncingStart( Channel channel, long timeThreshold, Context context ) {
        mExecutor.execute(new SyncRunnable(channel, timeThreshold, context));
        Log("Remaining [ " + mNumberOfTasksAlive + " ] Añadido : " + channel.toString());
    }

    private void onSyncingSuccess(Channel channel, JSONObject channelJSON ) {
        boolean lastTask = false;
        synchronized (mLock) {
            mNumberOfTasksAlive--;
            lastTask = mNumberOfTasksAlive == 0;
        }

        Log("Remaining [ " + mNumberOfTasksAlive + " ] Sincronizado ** OK ** : " + channel.toString());

        // Grouping relies on channels with the same listname being adjacent in _id order, because
        // the query sorts by _id.
        if ( !currentSectionName.equals( channel.getListName() ) ) {
            putCurrentSection();
            currentSectionJSONArray = new JSONArray();
            currentSectionName = channel.getListName();
        }

        currentSectionJSONArray.put( channelJSON );

        notifyObservers(SyncResponse.sendChannelSynced(channel.getId(), false));

        // Only the task that brings the counter to zero finishes the sync.
        if (lastTask) {
            onSyncingFinish(false);
        }
    }

    private void putCurrentSection() {
        if ( currentSectionJSONArray.length()>0 ) {
            try {
                JSONObject setctionUpdateJSON;
                // Reuses the existing "c" object so earlier sections are kept. A repeated
                // section name replaces the earlier array.
                if ( mMASUpdateJson.has("c") ) {
                    setctionUpdateJSON = mMASUpdateJson.getJSONObject("c");
                } else {
                    setctionUpdateJSON = new JSONObject();
                }

                setctionUpdateJSON.put( currentSectionName, currentSectionJSONArray);
                mMASUpdateJson.put( "c", setctionUpdateJSON );

            } catch ( JSONException ex ) {
                ex.printStackTrace();
            }
        }
    }

    private void onSyncingError(Channel channel) {
        boolean lastTask = false;
        synchronized (mLock) {
            mNumberOfTasksAlive--;
            lastTask = mNumberOfTasksAlive == 0;
        }
        Log("Remaining [ " + mNumberOfTasksAlive + " ] Sincronizado ** ERROR ** : " + channel.toString());
        notifyObservers(SyncResponse.sendChannelSynced(channel.getId(), true));
        if (lastTask) {
            // pError reflects only the task that finished last.
            onSyncingFinish(true);
        }
    }

    /**
     * Notifica el fin de la sincronización y, si ha sido correcta, lanza el borrado y envía las métricas
     */
    private void onSyncingFinish(boolean pError) {
        // The last section goes into this sync's event, and the next sync starts with none.
        putCurrentSection();
        currentSectionName = "";
        currentSectionJSONArray = new JSONArray();

        notifyObservers(SyncResponse.sendFinishMessage());

        // A failed sync shows a toast only when there is no connection.
        if( pError && !Utils.isConnected()) {
            newsApp.toastMessage(R.string.toast_sync_sin_conexion, Toast.LENGTH_SHORT);
        } else if ( !pError ) {
            // El sync ha sido correcto mostramos toast
            newsApp.toastMessage(R.string.toast_sync_ok, Toast.LENGTH_SHORT);
            // Cuando se hace la sicronizacion comprobamos si hay noticias para borrar...
            newsApp.getInstance().startDelete(false);

            // Guardamos en las preferencias cuando ha finalizado el ultimo sincronizado...
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(newsApp.getInstance()).edit();
            // AutoSyncThread reads this value to schedule the next automatic sync.
            editor.putLong(newsAppPreferencesActivity.PREFS_LASTSYNC, System.currentTimeMillis());
            editor.commit();

            RSSMASHelper.sendRssUpdate( mMASUpdateJson );
        }
    }

    private void syncChannelsFromCursor(Cursor c) {
        Channel channel;

        if (c.moveToFirst()) {
            Context context = newsApp.getInstance();
            SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(context);
            // The retention period in ms becomes a cutoff time. Example: 86,400,000 at now =
            // 1,000,000,000,000 gives 999,913,600,000. A value of -1 passes through unchanged.
            long timeThreshold = Utils.parseIntWithDefaultValue(prefs.getString(newsAppPreferencesActivity.PREFS_STORE, "-1"), -1);
            if (timeThreshold > 0) {
                timeThreshold = System.currentTimeMillis() - timeThreshold;
            }
            // Sent only when the cursor has rows, so an empty channel set produces no start or
            // finish messages.
            notifyObservers( SyncResponse.sendStartMessage() );

            int idID  = c.getColumnIndex( "_id"                );
            int idName        = c.getColumnIndex( "name"               );
            int idFeedType    = c.getColumnIndex( "feedType"           );
            int idIUrl        = c.getColumnIndex( "data"               );
            int idChProps     = c.getColumnIndex( "channel_properties" );
            int idListName    = c.getColumnIndex( "listname"           );

            // Every channel is counted before the first is queued, so a task that fails at once
            // cannot bring the counter to zero and finish the sync early.
            synchronized (mLock) {
                mNumberOfTasksAlive += c.getCount();
            }

            do {
                channel = new Channel();
                channel.setId( c.getInt( idID ));
                channel.setName( c.getString( idName ));
                channel.setFeedType( c.getInt( idFeedType ));
                channel.setUrl( c.getString( idIUrl ));
                channel.setChannelProperties(c.getString(idChProps));
                channel.setListName(c.getString(idListName));

                onSyncingStart(channel, timeThreshold, context);

            } while (c.moveToNext());
        }
    }

    /**
     * Añadir una lista de canales a la cola de sincronización a partir de sus identificadores
     *
     * @param pIds Lista con las ids de los canales para los que se quiere iniciar la sincronización
     * */
    public void addChannelsToSync(int[] pIds) {
        if (pIds == null || pIds.length == 0) {
            return;
        }

        // Example: [3, 7] becomes "(3, 7)" for the IN clause. An empty array is rejected above
        // because "()" would not be valid SQL.
        String ids = Arrays.toString(pIds).replace("[", "(").replace("]", ")");

        Cursor c = newsApp.getInstance().getContentResolver()
                .query( newsAppDBClasses.ChannelDB.CONTENT_URI,
                        new String[] { "_id", "name", "feedType", "data", "channel_properties", "listname" },
                        "enable=1 AND (feedType=0 OR feedType=1 OR feedType=6) AND _id in " + ids, null, "_id asc");

        if (c != null) {
            // Like doSync, a new sync (not a manual one) starts its RSS update event; channels
            // added while one runs join its event.
            if (!isSyncing()) {
                startUpdateEvent(false);
            }
            syncChannelsFromCursor(c);
            c.close();
        }
    }

    private void Log(String entry) {
        if ( verbose ) {
            Log.d(LOG_TAG, entry);
        }
    }
}
