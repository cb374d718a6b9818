/*
 * Declares the contract for an analytics event: a map of named extra values plus a timer, with
 * constants describing which keys each event type reports and in what order. Callers fill values
 * through the add, concat and incCounter methods. They time the activity with start, resume/pause
 * pairs and finish. MASEvent then renders the values listed in a ParamOrders array, in that order,
 * with keys drawn from ParamNames. The timer is reference-counted: every resume needs a matching
 * pause before time stops accumulating, while forcePause stops it at once. Fluent methods return
 * the same event so calls can be chained.
 */
package com.galdaro.mas.android.library.v3.model;

import java.util.HashMap;

/**
 * Interface tha encapsulates all extra parameters and common parameters
 * for an event.
 *
 */
public interface IMASEvent {

    /**
     * Durring the req of the event add a new extra parameter
     * @param key
     * @param value
     * @return Self
     */
    IMASEvent addExtraParameter(String key, Object value);
    
    /**
     * Copy all information and return new instance
     * @return instance with all information but not equal instance
     */
    IMASEvent copy();

    /**
     * Initialize.
     * @return this event
     */
    IMASEvent setDate(long date);
    
    /**
     * Initialize EventDate with current date and time
     * @return this event
     */
    IMASEvent setCurrentDate();

    /**
     * Informs the time of when this event started
     * @return
     */
    IMASEvent start();
    /**
     * Informs the time of when this events also started
     * @return this instance
     */
    IMASEvent resume();
    /**
     * Informs the time that this event notifies to stop but can be needed for other
     * part of the same App
     * @return this instance.
     */
    IMASEvent pause();
    /**
     * Forces to stop a resource using the force
     * @return this instance.
     */
    IMASEvent forcePause();
    /**
     * sets the time of when this event ends.
     * @return this instance.
     */
    IMASEvent finish();
    /**
     * sets the time of when this event ends with diferent key
     * @param key when a diferent key is used if is needed to differentiate this metadata from the timespan
     * @return this instance.
     */
    IMASEvent finish(String key);
    
    /**
     * Add a counter extra parameter to the event
     * @param key
     * @return
     */
    IMASEvent addCounterExtraParameter(String key);
    
    /**
     * Add a counter Extra 
     * @param counterName
     * @param uniqueId
     * @return
     */
    public IMASEvent incCounter(String counterName, String uniqueId);
    /**
     * Increment a counter.
     * @param key
     * @return
     */
    IMASEvent incCounter(String key);
    /**
     * Append a value to an extra parameter, using the separator between values
     * @return this instance
     */
    IMASEvent concatExtraParameter(String key, String parame, String separator);
    /**
     * Int-array form of the call above. Each number is appended with the separator in front of it,
     * and a null array changes nothing.
     */
    IMASEvent concatExtraParameter(String key, int[] parame, String separator);
    /**
     * Add an Extra that is kept in the event but left out of the ordered values
     * @param key
     * @param value
     * @return
     */
    IMASEvent addHiddenExtraParameter(String key, Object value);
    /**
     * Add an Extra whose ordered value is encrypted
     * @param key
     * @param value
     * @return
     */
    IMASEvent addOfuscatedExtraParameter(String key, Object value); IMASEvent addOfuscatedExtraParameterWithNumber(String key, 
                                   Object value, int number );
    /**
     * Add an Extra parameter map to the exting one
     * @param parameters
     * @return
     */
    IMASEvent addExtraParameters(HashMap<String, Object> parameters);
    
    public static interface EventStackId{
        final String KEY_GROUP_READSECTION = "kReadSection";
        final String KEY_READ_ARTICLE = "readArticleOrder";
    }
    
    /**
     * Each array fixes the slot sequence of MASEvent.getOrderedValues. Every key gets one output
     * position, filled from the extra of that name or with an empty string when it is absent.
     * Reordering or inserting keys therefore shifts every later position.
     */
    public static interface ParamOrders{
        /**
         * With this order, getOrderedValues returns a zero-length array whatever extras were
         * added.
         */
        public final static String[] EMPTY_ORDER = new String[]{};
        /**
         * The only order that carries the *_NAME keys, PUB_DATE, ACCES_TYPE and USER; every other
         * order uses IDs only.
         */
        public final static String[] DOWNLOAD_ORDER = new String[]{
            ParamNames.TPU_IDSYS, ParamNames.TPU_ID, ParamNames.TPU_NAME,
            ParamNames.PUB_ID, ParamNames.PUB_NAME, ParamNames.PUB_DATE,
            ParamNames.EDC_ID, ParamNames.EDC_NAME,
            ParamNames.ADDON_ID, ParamNames.ADDON_NAME, ParamNames.ACCES_TYPE,
            ParamNames.USER
        };

        /**
         * TIMESPAN is the same string as EventConstants.KEY_TIMESPAN, so the value finish() stores
         * under its default key lands in this slot. Here TITLE comes before SECTION.
         */
        public final static String[] READ_ARTICLE_ORDER = new String[]{
            ParamNames.TPU_IDSYS, ParamNames.TPU_ID, 
            ParamNames.PUB_ID, ParamNames.EDC_ID, 
            ParamNames.ADDON_ID, 
            ParamNames.ART_ID,
            ParamNames.TIMESPAN,
            ParamNames.TITLE, 
            ParamNames.SECTION, 
            ParamNames.URL
        };

        /**
         * The longest order, with thirteen slots. POSITION equals EventConstants.KEY_POSITION:
         * here the extra of that name is emitted, while toString replaces it with the event's own
         * position field.
         */
        public final static String[] READ_AD_ORDER = new String[]{
            ParamNames.TPU_IDSYS, ParamNames.TPU_ID,
            ParamNames.PUB_ID, ParamNames.EDC_ID,
            ParamNames.ADDON_ID,
            ParamNames.ART_ID,
            ParamNames.ADDATA_ID,
            ParamNames.METADATA, 
            ParamNames.TIMESPAN, 
            ParamNames.SECTION, 
            ParamNames.POSITION,
            ParamNames.CLICKED,
            ParamNames.URL
        };
        

        /**
         * Same six identifying keys as the article order, followed by TITLE, SOCIAL_ID and URL.
         */
        public final static String[] SHARE_ORDER = new String[]{
            ParamNames.TPU_IDSYS, ParamNames.TPU_ID,
            ParamNames.PUB_ID, ParamNames.EDC_ID,
            ParamNames.ADDON_ID,
            ParamNames.ART_ID,
            ParamNames.TITLE,
            ParamNames.SOCIAL_ID,
            ParamNames.URL
        };

        /**
         * Unlike READ_ARTICLE_ORDER, SECTION precedes TITLE here, and URLTYPE and CATEGORIZE
         * follow URL.
         */
        public final static String[] READ_URL_ORDER = new String[]{
            ParamNames.TPU_IDSYS, ParamNames.TPU_ID,
            ParamNames.PUB_ID, ParamNames.EDC_ID,
            ParamNames.ADDON_ID,
            ParamNames.ART_ID,
            ParamNames.SECTION,
            ParamNames.TITLE,
            ParamNames.URL,
            ParamNames.URLTYPE,
            ParamNames.CATEGORIZE
        };

        /**
         * The six identifying keys followed only by CATEGORIZE.
         */
        public final static String[] CATEGORIZE_ORDER = new String[]{
            ParamNames.TPU_IDSYS, ParamNames.TPU_ID,
            ParamNames.PUB_ID, ParamNames.EDC_ID,
            ParamNames.ADDON_ID,
            ParamNames.ART_ID,
            ParamNames.CATEGORIZE
        };

        /**
         * Has no ART_ID and ends with TIMESPAN, so a finish() value stored under the default key
         * fills the last slot.
         */
        public final static String[] READ_SECTIONS_ORDER = new String[]{
            ParamNames.TPU_IDSYS, ParamNames.TPU_ID,
            ParamNames.PUB_ID, ParamNames.EDC_ID,
            ParamNames.ADDON_ID,
            ParamNames.SECTION,
            ParamNames.TIMESPAN
        };

    }
    
    /**
     * These strings are the keys of the extras map and of the JSON from toString. They are
     * case-sensitive, so "artId" and "artIDs", or "URL" and a lowercase "url", are different keys.
     */
    public static interface ParamNames{
        public static final String TPU_IDSYS = "tpuIDsys";
        public static final String USUARIO = "usuario";
        public static final String USER = "user";

        public static final String TPU_ID = "tpuID";
        public static final String TPU_NAME = "tpuName";

        public static final String PUB_ID = "pubID";
        public static final String PUB_NAME = "pubName";
        public static final String PUB_DATE = "pubDate";
        
        public static final String EDC_ID = "edcID";
        public static final String EDC_NAME = "edcName";

        public static final String ADDON_ID = "addonID";
        public static final String ADDON_NAME = "addonName";
        public static final String ACCES_TYPE = "accesType";

        public static final String ART_ID = "artId";
        public static final String ART_IDS = "artIDs";
        public static final String ADDATA_ID = "addataId";
        public static final String METADATA = "metadata";
        public static final String SECTION = "section";
        /**
         * Same string as EventConstants.KEY_TIMESPAN, so finish() writes straight into this
         * parameter.
         */
        public static final String TIMESPAN = "timespan";
        public static final String TITLE = "title";
        public static final String URL = "URL";
        public static final String PAGEITEM_ID = "pageItemId";
        /**
         * Same string as EventConstants.KEY_POSITION.
         */
        public static final String POSITION = "position";
        public static final String CLICKED = "clicked";
        public static final String SOCIAL_ID = "socialId";
        public static final String URLTYPE = "urlType";
        public static final String CATEGORIZE = "categorize";
        
    }
    
    /**
     * Event blueprint
     */
    public static interface EventConstants{

        /**
         * Event when the application goes to a deactivate state
         */
        public final static int EVENT_ID_APP_DEACTIVATE = 3;

        /**
         * Event when the application goes to a activate state
         */
        public final static int EVENT_ID_APP_ACTIVATE = 2;
        
        /**
         * Event when a device is detected, configured and ready run
         */
        public final static int EVENT_ID_DEVICE = 1;
        
        /**
         * Event when the application read an article
         */
        public final static int EVENT_ID_READ_ARTICLE = 7;
        
        /**
         * Event IDs are passed to MASEvent.newInstance and returned by getEventId. If one is also
         * given to MASEventHeader.eventId, it occupies bits 15 to 22 of the mask and must stay
         * below 256 to leave the neighbouring fields intact.
         */
        public final static int EVENT_ID_READ_AD = 25;

        /**
         * Event when user clicked on Share button
         */
        public final static int EVENT_ID_SHARE = 26;

        /**
         * Event when a URL is read
         */
        public final static int EVENT_ID_READ_URL = 28;

        /**
         * Event when user scrolled to a different section
         */
        public final static int EVENT_ID_READ_SECTIONS = 29;
        
        /**
         * Event for a push notification
         */
        public final static int EVENT_PUSH_NOTIFICATION = 21;

        /**
         * Like the other IDs, this value is written under KEY_ID by MASEvent.toString.
         */
        public final static int EVENT_ID_CATEGORIZE = 23;
        
        /**
         * Date key, this is always add to the event even the date type. 
         */
        public final static String KEY_DATE = "date";
        /**
         * Position key, this is always add to the toString.
         */
        public final static String KEY_POSITION = "position";
        /**
         * SimpleDate Format of date
         */
        public final static String KEY_DATE_FORMAT = "dd-MM-yyyy HH:mm:ss.SSS z";
        /**
         * Pattern for two numbers. With String.format, each %f prints six decimal places, so 1.5
         * and 2 give "1.500000, 2.000000".
         */
        public final static String KEY_POSITION_FORMAT = "%f, %f";
        /**
         * toString writes the event ID under this key after the extras, so an extra named "id" is
         * replaced in the JSON output.
         */
        public final static String KEY_ID = "id";
        
        /**
         * If some timespan is added automatic way put this as key contains value in milliseconds
         */
        public final static String KEY_TIMESPAN = "timespan";
    }
    
}
