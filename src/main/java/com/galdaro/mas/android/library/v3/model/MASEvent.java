/*
 * Implements the event contract. Values live in one map keyed by name, with side sets marking keys
 * that getOrderedValues skips or passes through PMLibSecurity. A per-name set of IDs makes
 * counters count distinct items. A timer guarded by timeLock sums the milliseconds during which at
 * least one resume is outstanding, and finish writes that sum into the map as a Long. Events are
 * built through newInstance with an ID, a position flag and a ParamOrders array, and take the
 * current time as their date. They are finally rendered either as ordered strings or as indented
 * JSON.
 */
package com.galdaro.mas.android.library.v3.model;

import com.galdaro.mas.android.library.utils.PMLibSecurity;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Model that encapsulates all extra parameters in addition to the default parameters
 * that are common for all events.
 */

public class MASEvent implements IMASEvent, IMASEvent.EventConstants{
    
    /**
     * When real MASEvent instance is used
     * @return
     */
    public int getEventId(){
        return eventId;
    }
    
    @Override
    public IMASEvent setDate(long date) {
        this.date = date;
        return this;
    }
    
    /**
     * Getter
     * @return
     */
    public long getDate() {
        return date;
    }
    
    public String getPosition(){
        return position;
    }
    
    public void setPosition(String pos){
        this.position = pos;;
    }
    
    public boolean needPosition(){
        return needPosition;
    }
    
    @Override
    public IMASEvent setCurrentDate(){
        return setDate(System.currentTimeMillis());
    }
    
    /**
     * Add a new extra parameter to the event
     */
    @Override
    public IMASEvent addExtraParameter(String key, Object value) {
        extraParameters.put(key, value);
        return this;
    }
   
    @Override
    public IMASEvent addExtraParameters(HashMap<String, Object> parameters) {
        // Each entry goes through addExtraParameter, so existing keys are overwritten and the
        // hidden and ofuscated sets are left as they are.
        for(String key : parameters.keySet()){
            addExtraParameter(key, parameters.get(key));
        }
        return this;
    }
    /**
     * {@inheritDoc}
     */
    @Override
    public IMASEvent addOfuscatedExtraParameter(String paramName, Object value) {
        // Defaults the number handed to encriptMetadataToHex to 2, the same value MASEventHeader
        // passes.
        return addOfuscatedExtraParameterWithNumber(paramName, value, 2);
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public IMASEvent addOfuscatedExtraParameterWithNumber(String paramName,
            Object value, int number) {
        // Both collections are created lazily and stay null on events that never use this call;
        // getOrderedValues checks for that null.
        if(ofuscatedParameters == null){
            ofuscatedParameters = new HashSet<String>();
        }
        if(ofuscatedNumbers == null){
            ofuscatedNumbers = new HashMap<String, Integer>();
        }
        ofuscatedParameters.add(paramName);
        ofuscatedNumbers.put(paramName, number);
        return addExtraParameter(paramName, value);
        
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public IMASEvent addHiddenExtraParameter(String paramName,Object value) {
        if(hiddenParameters == null){
            hiddenParameters = new HashSet<String>();
        }
        hiddenParameters.add(paramName);
        return addExtraParameter(paramName, value);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IMASEvent addCounterExtraParameter(String paramName) {
        // Starts the counter as Integer 0, the value incCounter expects to find.
        extraParameters.put(paramName, 0);
        return this;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public IMASEvent concatExtraParameter(String key, String parame, String separator) {
        // The key must be absent or already hold a StringBuffer from this method, otherwise the
        // cast throws. For example, "a" and then "b" with "," leaves "a,b".
        StringBuffer value = (StringBuffer) extraParameters.get(key);
        if(value == null){
            value = new StringBuffer(parame);
            extraParameters.put(key, value);
        }else{
            value.append(separator).append(parame);
        }
        return this;
    }

    @Override
    public IMASEvent concatExtraParameter(String key, int[] parame, String separator) {
        if(parame != null){
            StringBuffer value = (StringBuffer) extraParameters.get(key);
            // start skips the first number when a new buffer is made, so no separator leads: {1,2}
            // then {3} with "|" give "1|2|3". An empty first array stores an empty buffer, after
            // which {5} gives "|5".
            int start = 0;
            if(value == null){
                value = new StringBuffer();
                extraParameters.put(key, value);
                if(parame.length > 0){
                    value.append(parame[0]);
                    start++;
                }
            }
            if(parame.length > 0){
                for (int ii = start; ii < parame.length; ii++) {
                    value.append(separator).append(parame[ii]);
                }
            }
        }
        return this;
    }

    
    /**
     * {@inheritDoc}
     */
    @Override
    public IMASEvent incCounter(String key) {
        // Requires an Integer under the key, normally from addCounterExtraParameter; a missing key
        // fails when unboxing.
        Integer value = (Integer) extraParameters.get(key);
        extraParameters.put(key, value.intValue()+1);
        return this;
    }
    

    /**
     * {@inheritDoc}
     */
    @Override
    public IMASEvent incCounter(String counterName, String uniqueId) {
        // Counts distinct IDs: Set.add returns false for an ID already seen, so calling with
        // ("a","x") twice raises counter "a" only once.
        if(counterCollections == null){
            counterCollections = new HashMap<String, Set<String>>();
        }
        if(counterCollections.containsKey(counterName)){
            if(counterCollections.get(counterName).add(uniqueId)){
                incCounter(counterName);
            }
        }else{
            counterCollections.put(counterName, new HashSet<String>());
            counterCollections.get(counterName).add(uniqueId);
            incCounter(counterName);
        }
        return this;
    }
    
    public String getExtraParameter(String key){
        Object value = extraParameters.get(key);
        return value == null? null : value.toString();
    }
        
    public String getExtraParameter(String key, String defValue){
        Object value = extraParameters.get(key);
        return value != null? value.toString() : defValue;
    }
    
    /**
     * {@inheritDoc}
     */
    public IMASEvent start(){
        // Restarts timing outright, with one user running from now, regardless of earlier resumes.
        // totalDuration is kept here; only finish clears it.
        synchronized(timeLock ){
            startTime = System.currentTimeMillis();
            lastPlayTime = startTime;
            users = 1;
        }
        return this;
    }
    
    /**
     * {@inheritDoc}
     */
    public IMASEvent resume(){
        synchronized(timeLock){
            // resume before start acts as start. A later resume restarts the clock only when no
            // user is active, so overlapping resumes just raise the count.
            if(startTime == 0){
                start();
            }else{
                if(users == 0){
                    lastPlayTime = System.currentTimeMillis();
                }
                users++;
            }
            
        }
        return this;
    }
    
    /**
     * {@inheritDoc}
     */
    public IMASEvent pause(){
        synchronized(timeLock){
            if(users > 0){
                users--;
                // Time is added only when the last user pauses. Start at 1000, resume at 1200,
                // pause at 1500 and pause at 1800 add one interval of 800.
                if(users == 0){
                    totalDuration = totalDuration + (System.currentTimeMillis() - lastPlayTime);    
                }
            }
        }
        return this;
    }
    
    /**
     * {@inheritDoc}
     */
    public IMASEvent forcePause(){
        synchronized(timeLock){
            // Closes the running interval once however many users are active, then zeroes the
            // count so later pauses add nothing.
            if(users > 0){
                totalDuration = totalDuration + (System.currentTimeMillis() - lastPlayTime);
            }
            users = 0;
        }
        return this;
    }

    /**
     * {@inheritDoc}
     */
    public IMASEvent finish(){
        return finish(KEY_TIMESPAN);
    }
    /**
     * {@inheritDoc}
     */
    public IMASEvent finish(String key){
        // A Long under the key is taken as an earlier timespan and replaced; any other type
        // already stored there is refused.
        if(extraParameters.containsKey(key) 
                        && !(extraParameters.get(key) instanceof Long)){
            throw new IllegalArgumentException("The key [ "+key+" ] is already in use.");
        }
        // Without a running start nothing is written. Otherwise a still-open interval is included:
        // start at 1000, pause at 1500, resume at 2000 and finish at 2300 store 800. Clearing
        // startTime makes a second finish write nothing until start or resume.
        if(startTime != 0){
            long end = users > 0?totalDuration+(System.currentTimeMillis()-lastPlayTime):totalDuration;
            extraParameters.put(key, end);
            startTime = 0;
            totalDuration = 0;
        }
        return this;
    }
    
    @Override
    public IMASEvent copy() {
        // The copy keeps the ID, the position flag, the same order array and the same value
        // objects, so a StringBuffer from concatExtraParameter is shared. Its date is the time of
        // copying, and its hidden, ofuscated, counter and timer state start empty.
        IMASEvent evenCopy = MASEvent.newInstance(eventId, needPosition, parametersOrder);
        evenCopy.addExtraParameters(extraParameters);
        return evenCopy;
    }
    
    /**
     * Return the order values of event
     * @return
     */
    public String[] getOrderedValues() {
        // The array is sized for every key in the order, but hidden keys are skipped without
        // advancing counter, so each hidden key leaves one null slot at the end.
        String[] orderedValues = new String[parametersOrder.length];
        int counter = 0;
        for (String key : parametersOrder) {
            if(hiddenParameters != null && hiddenParameters.contains(key)){
                continue;
            }else if(ofuscatedParameters != null && ofuscatedParameters.contains(key)){
                // An absent key yields an empty string, which is still passed through
                // encriptMetadataToHex like any other value.
                String value = getExtraParameter(key, "");
                if(value != null){
                    value = PMLibSecurity.encriptMetadataToHex(value, ofuscatedNumbers.get(key));
                }
                orderedValues[counter++] = value;
                
            }else{
                orderedValues[counter++] = getExtraParameter(key, "");
            }
        }
        return orderedValues;
    }
    
    @Override
    public String toString(){
        String result = "";
        // The formatter is static and created on first use, so all events share one instance.
        if(dateFormatter == null){
            dateFormatter = new SimpleDateFormat(KEY_DATE_FORMAT, Locale.US);
        }
        try {
            // Extras go in first, so the id, date and position written after them replace extras
            // of those names. The long date is formatted as epoch milliseconds.
            JSONObject json = new JSONObject(extraParameters);
            json.put(KEY_ID, eventId);
            json.put(KEY_DATE, dateFormatter.format(date));
            json.put(KEY_POSITION, position);
            result = json.toString(4);
        } catch (Exception e) {
            e.printStackTrace();
            result = "[ ERROR ]";
        }
        return result;
    }

    /*
     * Private Members
     */
    
    private String position;
    /**
     * Holds Integer counters, StringBuffer concatenations, Long timespans and any caller value
     * under one namespace of keys.
     */
    private HashMap<String, Object> extraParameters;
    private long date;
    private String[] parametersOrder;
    private HashMap<String, Set<String>> counterCollections;
    private Set<String> hiddenParameters;
    private Set<String> ofuscatedParameters;
    /**
     * Per-key number for encriptMetadataToHex, filled together with ofuscatedParameters.
     */
    private Map<String, Integer> ofuscatedNumbers;
    private static SimpleDateFormat dateFormatter;
    /**
     * Exposed through needPosition() and carried over by copy; nothing in this class branches on
     * it.
     */
    private boolean needPosition;
    private int eventId;

    /**
     * Protected constructor that sets default parameters values.
     */
    protected MASEvent(int id, boolean needPosition, String[] orderParams){
        this.eventId = id;
        this.needPosition = needPosition;
        this.parametersOrder = orderParams;
        // The date is the construction time until setDate changes it.
        setCurrentDate();
        extraParameters = new HashMap<String, Object>();
    }
    
    /**
     * Static method to init a new instance of this event.
     * @param id
     * @return
     */
    public static IMASEvent newInstance(int id, boolean needPosition, String[] order){
        return new MASEvent(id,needPosition, order);
    }
    
    private long startTime = 0;
    private long lastPlayTime = 0;
    /**
     * Number of outstanding resumes; time accumulates into totalDuration only while this is above
     * zero.
     */
    private long users = 0; 
    private long totalDuration = 0; 
    
    /**
     * Serialises changes to startTime, lastPlayTime, users and totalDuration in start, resume,
     * pause and forcePause.
     */
    private final Object timeLock = new Object();
    
    /*
     * End Private Members
     */
}
