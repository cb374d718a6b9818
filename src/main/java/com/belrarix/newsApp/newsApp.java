/*
 * Acts as the process-wide application object. onCreate publishes the instance, clears an old
 * metrics database once and builds the SyncManager. When the stored app-version marker differs, it
 * also imports the configured sections and channels, starts a sync and copies web assets. Other
 * code reaches it through the static getInstance, getSyncManager, toastMessage and getTracker.
 * Observers registered here receive the results of DeleteTask, which SyncManager starts after a
 * successful sync to drop rows older than the retention window and image files that are no longer
 * referenced.
 */
package com.belrarix.newsApp;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.belrarix.newsApp.activity.newsAppPreferencesActivity;
import com.belrarix.newsApp.classes.Channel;
import com.belrarix.newsApp.classes.Section;
import com.belrarix.newsApp.classes.dao.ChannelDao;
import com.belrarix.newsApp.classes.dao.SectionDao;
import com.belrarix.newsApp.loader.ImageLoader;
import com.belrarix.newsApp.loader.ImageLoaderManager;
import com.belrarix.newsApp.login.LoginManager;
import com.belrarix.newsApp.metric.MASInitializer;
import com.belrarix.newsApp.provider.newsAppDBClasses;
import com.belrarix.newsApp.utils.IOUtils;
import com.belrarix.newsApp.utils.UpdateToken;
import com.belrarix.newsApp.utils.Utils;
import com.galdaro.mas.android.library.uuid.PM_UUID;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Observer;
import java.util.Vector;

public class newsApp extends Application implements Subject {

    /**
     * Negative codes passed as the data argument of notifyObserver; only DELETE_FINISHED is sent
     * in this class.
     */
    public interface notifyValues {
        public static final int SYNC_STARTED = -2;
        public static final int SYNC_FINISHED = -3;
        public static final int DELETE_FINISHED = -4;

    }

    /**
     * Set at the start of onCreate and null before that, so getInstance, getSyncManager and
     * toastMessage must not be used earlier.
     */
    private static newsApp _instance;

    private SyncManager mSyncManager;

    private DeleteTask mDeleteTask;

    /**
     * Kept in registration order with duplicates allowed; whether it is empty decides in
     * onPostExecute whether a delete result is delivered now or left as a flag.
     */
    private Vector<Observer> observers;

    /**
     * Set when a delete removed media rows, or when a delete finished with no observers;
     * readDeleteStatus returns it once and clears it.
     */
    private boolean needRefreshForDelete=false;

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else because the SyncManager created below queries channels and
        // shows toasts through getInstance.
        _instance = this;

        LoginManager.createInstance();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        String metricLastVerion = settings.getString("fixMetricVersion",null);
        // Only the first four characters of the marker are compared as text with "4.0.4". For
        // "4.1.0.03181135", "4.1." sorts after it ('1' > '0' at index 2), so nothing is deleted. A
        // missing marker deletes the "metricMAS" database and writes the marker.
        if (metricLastVerion == null || metricLastVerion.substring(0,4).compareTo("4.0.4")<0)
        {
            Log.d("App","Borrado de la bbdd antigua.");
            settings.edit().putString("fixMetricVersion", "4.1.0.03181135").commit();
            deleteDatabase("metricMAS");
        }

        PM_UUID.init(getApplicationContext());

        Crashlytics.start(this);

        ImageLoaderManager.getSingleton(this);
        ImageLoader.getSingleton(this);

        observers = new Vector<Observer>();

        final String firstRunAppVersion = "4.1.0.03181135";
        String lastVersion = settings.getString("channelAppVersion", null);

        // Inicializar Métricas.
        MASInitializer.init(this);

        // Created before the import below, which can call its doSync.
        mSyncManager = new SyncManager();

        // The import runs whenever the stored marker differs from this constant, including the
        // first run when none is stored. The marker is written afterwards even if insertOrUpdate
        // returns false, so the import is not retried on the next start.
        if (!firstRunAppVersion.equalsIgnoreCase(lastVersion)) {
            /*
                Importamos las últimas secciones/canales si la versión ha cambiado
             */
            Section[] secs = SectionDao.newInstance( ConfigManager.getSections() ).findAllSections();

            //Obtenemos todos los canales, que estan asociados a una sección
            ArrayList<Channel> channelArray = new ArrayList<Channel>();
            for (int i = 0; i < secs.length; i++) {
                ArrayList<Channel> channelList = new ArrayList<Channel>(Arrays.asList(ChannelDao.newInstance( ConfigManager.getChannelsForSection(i) ).findAllChannels()));
                // ChannelDao: necesitamos devolver como mínimo sección y nombre de channelArray para generar nuestras filtered sections.
                for (Channel channelElement: channelList) {
                    // Section i's name becomes the list name of each of its channels; SyncManager
                    // groups synced channels into sections of its update event by this name.
                    channelElement.setListName(secs[i].getName());
                }
                channelArray.addAll(channelList);
            }
            Channel[] chs = channelArray.toArray(new Channel[channelArray.size()]);

            // ChannelDao: insertOrUpdate tiene que hacer el insertChannelsInChannelDB pero teniendo en cuenta setListName.
            if (ChannelDao.newInstance(getContentResolver()).insertOrUpdate(chs)) {
                // A sync starts only when insertOrUpdate reports true, and it is not marked as
                // manual.
                mSyncManager.doSync(false);
            }

            settings.edit().putString("channelAppVersion", firstRunAppVersion).commit();
            Log.d("App", "Copiando assets");
            // Copies the bundled "webapp" asset tree into the internal files directory, once per
            // version marker.
            IOUtils.copyAssetFileOrDir(this, "webapp", getFilesDir().getPath());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // setWebContentsDebuggingEnabled exists from KitKat on, hence the version check.
            WebView.setWebContentsDebuggingEnabled(false);
        }
    }

    public static newsApp getInstance() {
        return _instance;
    }

    public static SyncManager getSyncManager() {
        // Lazily recreated if null; it reads _instance, so it must be called after onCreate has
        // run.
        if (_instance.mSyncManager == null) {
            _instance.mSyncManager = new SyncManager();
        }
        return _instance.mSyncManager;
    }

    @Override
    public void addObserver(Observer o) {
        observers.add(o);
    }

    @Override
    public void removeObserver(Observer o) {
        // Removes only the first matching entry, so an observer added twice stays registered once.
        if (observers.indexOf(o)>=0) {
            observers.remove(o);
        }
    }

    @Override
    public void notifyObserver(Observer excludeObserver, Object data) {
        // Each registered observer, in registration order, gets data with a null Observable
        // argument.
        for (Observer currentObserver: observers) {
            currentObserver.update(null, data);
        }
    }

    private boolean isDeleting() {
        // mIsRunning is set in onPreExecute and cleared at the end of onPostExecute, so an
        // executed task counts as deleting until its results are delivered.
        return (mDeleteTask != null && mDeleteTask.isRunning());
    }

    @Override
    public void startDelete(final boolean displayMessage) {
        if (!isDeleting()) {
            // SyncManager calls this from its executor thread. The task is created and executed on
            // the main looper, where AsyncTask must be started and where its callbacks reach the
            // observers.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override
                public void run() {
                    mDeleteTask = new DeleteTask(displayMessage);
                    mDeleteTask.execute();
                }
            });
        }
    }

    @Override
    public boolean readDeleteStatus() {
        // One-shot read: a caller sees true once for each time the flag is set.
        boolean res = needRefreshForDelete;
        needRefreshForDelete = false;
        return res;
    }

    public class DeleteTask extends AsyncTask<Void, Integer, Void> {

        /**
         * -1 means no retention limit; otherwise, after onPreExecute, it holds a cutoff timestamp
         * in milliseconds.
         */
        private long mTimeThreshold;

        private ArrayList<String> mImages;

        private boolean mIsRunning = false;

        private boolean mDisplayMessage = false;

        public DeleteTask () {
        }

        public DeleteTask(boolean displayMessage) {
            mDisplayMessage = displayMessage;
        }

        @Override
        protected void onPreExecute () {
            mIsRunning = true;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            mTimeThreshold = Utils.parseIntWithDefaultValue(prefs.getString(newsAppPreferencesActivity.PREFS_STORE, "-1"), -1);
            if (mTimeThreshold > 0) {
                // Turns a retention span into a cutoff. A stored 3600000 at a clock of 90000000
                // gives 86400000, and rows with pubdate below that are deleted. A stored -1 is
                // left as is and skips deletion.
                mTimeThreshold = System.currentTimeMillis() - mTimeThreshold;
            }
        }

        @Override
        protected Void doInBackground (Void... params) {
            int numDelete=0;

            if (mTimeThreshold != -1) {
                // Borrado de elementos de la base de datos
                getApplicationContext().getContentResolver().delete(newsAppDBClasses.NewsItemDB.CONTENT_URI, "pubdate<?", new String[] {String.valueOf(mTimeThreshold)});
                // News items and media items are deleted by the same cutoff, but only the media
                // deletion count is kept, so publishProgress fires only when media rows went away.
                numDelete = getApplicationContext().getContentResolver().delete(newsAppDBClasses.MediaItemDB.CONTENT_URI, "pubdate<?", new String[] {String.valueOf(mTimeThreshold)});
            }

            if (numDelete > 0) {
                // Signals observers on the UI thread after the database step and before the image
                // scan.
                publishProgress(numDelete);
            }

            // Obtener las imágenes de noticias para eliminar solo las que no existan en la db
            String[] projection = new String[] { "_id", "image" };
            Cursor c = getApplicationContext().getContentResolver().query(newsAppDBClasses.NewsItemDB.CONTENT_URI, projection, null, null, null);

            if (c.moveToFirst()) {
                mImages = new ArrayList<String>(c.getCount());
                do {
                    // Image files are matched by name against the decimal String.hashCode of each
                    // URL still referenced, collected here as text.
                    mImages.add(String.valueOf(c.getString(1).hashCode()));
                } while (c.moveToNext());
            } else {
                mImages = new ArrayList<String>(0);
            }
            c.close();

            // Obtener la imágenes de las multimedia
            projection = new String[] { "_id", "image", "link" };
            c =getApplicationContext().getContentResolver().query(newsAppDBClasses.MediaItemDB.CONTENT_URI, projection, null, null, null);

            if (c.moveToFirst()) {
                do {
                    // A media item may have no image
                    if (c.getString(1) != null) mImages.add(String.valueOf(c.getString(1).hashCode()));
                    // Both the image and the link of each media item keep a file with that hash as
                    // its name.
                    mImages.add(String.valueOf(c.getString(2).hashCode()));
                } while (c.moveToNext());
            }
            c.close();

            // Iterar sobre la carpeta de almacenamiento de imágenes y eliminar si no existe la imagen.
            String folder = Utils.getExternalAppPath();

            if (folder == null) {
                // Falls back to internal storage when no external app path is available.
                folder = newsApp.getInstance().getApplicationContext().getFilesDir().getAbsolutePath();
            }

            try {
                File images = new File(folder + "/images");
                if (images != null && images.exists()) {
                    for (File inFile : images.listFiles()) {
                        // Only plain files whose names are absent from mImages are removed;
                        // subfolders are left alone. Any exception stops the scan and is only
                        // logged, and files removed before it stay removed.
                        if (inFile.isFile() && !mImages.contains(inFile.getName())) {
                            boolean deleted = inFile.delete();
                        }
                    }
                }
            } catch (Exception ex) {
                Log.d("newsApp", "Error al borra imagen de noticia");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            needRefreshForDelete = true;
            newsApp.this.notifyObserver( null, notifyValues.DELETE_FINISHED ); // refrescar observers visibles
        }

        @Override
        protected void onPostExecute (Void result) {
            // The toast shows only when the caller asked for it and a retention limit was in
            // force.
            if (mDisplayMessage && mTimeThreshold != -1) {
                Toast.makeText(newsApp.getInstance(), "Borrado Finalizado", Toast.LENGTH_SHORT).show();
            }

            // With nobody listening, the flag keeps the result for the next observer to read
            // through readDeleteStatus; otherwise observers get a DELETE token.
            if (newsApp.this.observers==null || newsApp.this.observers.size()==0) {
                // si no hay observadores cuando acaba el delete
                // dejamos el marker para cuando se registre alguien
                needRefreshForDelete = true;
            } else {
                newsApp.this.notifyObserver(null, UpdateToken.newInstance().setType( UpdateToken.TYPE_UPDATES.DELETE ));
                // si por el contrario hay observadores notificamos que hay cambios.
                // hecho este cambio un observador podra buscar el token para actualizar el tab que sea en caso de necesitarse
            }
            // Cleared last so that isDeleting stays true until observers have been told.
            mIsRunning = false;
        }

        public boolean isRunning() {
            return mIsRunning;
        }

    }

    public static void toastMessage( final int messageStringId, final int duration ) {
        newsApp.toastMessage( newsApp.getInstance().getString( messageStringId ), duration );
    }

    public static void toastMessage(final String message, final int duration ) {
        // Posting to the main looper lets SyncManager's worker threads show toasts; the message
        // appears later, not before this method returns.
        Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(newsApp.getInstance(), message, duration).show();
            }
        });
    }

    /**
     * The tracker is created once, on the first call made while an AnalyticsID is configured.
     * Otherwise this returns null, or the tracker that was made earlier.
     */
    public static synchronized Tracker getTracker() {
        String analyticsID = ConfigManager.getString(ConfigManager.CONFIG_TYPE.METRIC, "AnalyticsID");

        if (analyticsID != null) {
            if (getInstance().mTracker == null) {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(getInstance());
                getInstance().mTracker = analytics.newTracker(analyticsID);
            }
        }
        return getInstance().mTracker;
    }}
