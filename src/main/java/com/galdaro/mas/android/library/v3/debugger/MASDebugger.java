/*
 * Gates debug output per event ID. log() fetches the debugger registered on MASClient; when one
 * exists, printLog checks a per-event switch or else the global default, then writes to the
 * Android log under one tag. Names registered through setEventName label NORMAL output and replace
 * the numeric ID in SHORT output. Instances come only from createDebugger, because the constructor
 * is private.
 */
package com.galdaro.mas.android.library.v3.debugger;

import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.galdaro.mas.android.library.v3.MASClient;

public class MASDebugger implements IMASDebugger {

    
    private static final String LOG_TAG = "MASClient";
    
    /**
     * Relationship between event ID and Name
     */
    private SparseArray<String> nameMapper = new SparseArray<String>();
    
    /**
     * NORMAL prints phase, name and description on separate lines. SHORT prints the phase and the
     * name or ID on one line and drops the description.
     */
    private EVENT_LOG_TYPE logType = EVENT_LOG_TYPE.NORMAL;
    /**
     * Per-event overrides. An ID with an entry here ignores allEventState, so setEventLog(7, true)
     * still prints event 7 after setAllEventsLog(false).
     */
    private SparseBooleanArray eventLogStates = new SparseBooleanArray();
    
    /**
     * Default for IDs without an override. It starts true, so every event prints until it is
     * switched off.
     */
    private boolean allEventState = true;
    
    private MASDebugger(){};
    
    
    @Override
    public void setEventName(int id, String name){
        if(nameMapper == null){
            nameMapper = new SparseArray<String>();
        }
        nameMapper.put(id, name);
    }
    
    @Override
    public void setLogType(EVENT_LOG_TYPE logType){
        this.logType = logType;
    }

    /**
     * Print log 
     * @param msg
     */
    public static void logAlways(final String msg){
        Log.d(LOG_TAG, msg);
    }
    
    /**
     * Print log if debug is Initialized
     * @param phase
     * @param evId
     * @param description
     */
    public static void log(final LOG_PHASE phase, final int evId, final String description){
        // A null debugger means none was registered, so the call is silently dropped. The cast
        // requires the registered debugger to be this class.
        MASDebugger deg = (MASDebugger) MASClient.MAS().getDebugger();
        if(deg != null){
            deg.printLog(phase, evId, description);
        }
    }
    /**
     * Print log 
     * @param phase
     * @param evId
     * @param description
     */
    private void printLog(final LOG_PHASE phase, final int evId, final String description){
        boolean canPrint;
        // indexOfKey tells an explicit false apart from a missing entry; get(evId) alone would
        // report both as false.
        if(eventLogStates.indexOfKey(evId) >= 0){
            canPrint = eventLogStates.get(evId);
        }else{
            canPrint = allEventState;
        }
        if(canPrint){
            switch(logType){
                case NORMAL:
                    // An ID with no registered name prints as "null" here, whereas the SHORT
                    // branch falls back to the number.
                    Log.d(LOG_TAG, " \n>>> "+phase.toString()+" "+nameMapper.get(evId)+"\n"+description+"\n");
                    break;
                case SHORT:
                    Log.d(LOG_TAG, " >>> "+phase.toString() + " : " + getShortEventLog(evId));
                    break;
            }
        }
    }
    

    @Override
    public void setEventLog(int eventId, boolean isEnabled){
        eventLogStates.put(eventId, isEnabled);
    }
    
    @Override
    public void setAllEventsLog(boolean isEnabled){
        allEventState = isEnabled;
    }
    
    /**
     * Create new debugger
     * @return New debugger
     */
    public static IMASDebugger createDebugger(){
        return new MASDebugger();
    }
    
    private String getShortEventLog(int evId){
        String result;
        if(nameMapper.indexOfKey(evId)>=0){
            result = nameMapper.get(evId);
        }else{
            result = String.valueOf(evId);
        }
        return result;
    }
}
