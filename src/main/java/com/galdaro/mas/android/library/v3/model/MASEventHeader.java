/*
 * Builds the header string sent with an event. Callers set fields through chained setters and then
 * call create. create packs version, platform, device type, event ID and number into one int mask,
 * then joins it with the system ID, the hex-converted secret, device ID and optional position, and
 * the formatted date. The plain values are concatenated separately, and their MD5 in lowercase hex
 * is appended as the last field.
 */
package com.galdaro.mas.android.library.v3.model;

import com.galdaro.mas.android.library.utils.PMLibSecurity;
import com.galdaro.mas.android.library.v3.model.utils.MASStringJoiner;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class MASEventHeader {
    
    /**
     * Event id
     */
    private int eventId;
    private int number;
    private String secret;
    private String deviceId;
    private String position;
    private long date;
    private int systemId = 0;
    private int version = 3;
    private int platform = 1;
    private int deviceTypeId = 0;

    public MASEventHeader eventId(int eventId){
        this.eventId = eventId;
        return this;
    }
    
    public MASEventHeader number(int number){
        this.number = number;
        return this;
    }
    
    public MASEventHeader secret(String secret){
        this.secret = secret;
        return this;
    }

    public MASEventHeader deviceId(String deviceId){
        this.deviceId = deviceId;
        return this;
    }
    
    public MASEventHeader position(String position){
        this.position = position;
        return this;
    }
    
    public MASEventHeader date(long date){
        this.date = date;
        return this;
    }

    private static SimpleDateFormat formatter;
    
    public String getDateString(){
        if(formatter == null){
            formatter = new SimpleDateFormat(IMASEvent.EventConstants.KEY_DATE_FORMAT, Locale.US);
        }
        // java.sql.Date is a java.util.Date, so the shared formatter renders the epoch millis with
        // KEY_DATE_FORMAT in the default time zone.
        return formatter.format(new Date(date));
    }
    
    public String create(){
        String mask = createMask();
        String date = getDateString();
        String valuesOfuscated = MASStringJoiner.joinStrings(String.valueOf(systemId),
                                            mask,
                                            PMLibSecurity.encriptMetadataToHex(secret, 2),
                                            PMLibSecurity.encriptMetadataToHex(deviceId, 2),
                                            position == null? null : 
                                                PMLibSecurity.encriptMetadataToHex(position, 2),
                                            date
                        );
        // A null position adds nothing to the hashed text, while a null is passed to the joiner
        // above.
        String valuesNotOfuscated = mask + secret +  deviceId + (position==null? "" : position) + date;
        return MASStringJoiner.joinStrings(valuesOfuscated, hash(valuesNotOfuscated));
    }
    
    private String hash(String hash){
        
        return new String( Hex.encodeHex( DigestUtils.md5( hash ) ) ) ;
    }

    private String createMask() {
        int mask = 0;
        // Bit layout: version 29-31, platform 26-28, device type 23-25, eventId 15-22, number
        // 0-14. Fields are not masked, so a number above 32767 or an eventId above 255 spills into
        // the next field. The defaults with eventId 7 and number 5 give 1610612736 + 67108864 +
        // 229376 + 5 = 1677950981.
        mask |= version << 29;
        mask |= platform << 26;
        mask |= deviceTypeId << 23;
        mask |= eventId << 15;
        mask |= number << 0;

        return String.valueOf(mask);
    }
}
