/*
 * Produces one UUID per install and caches it in a static field shared by all instances. The first
 * constructor call loads it from a private preferences file. If none is stored, it derives one
 * from the Android ID, the telephony device id or a random UUID, then saves it so later launches
 * return the same value.
 */
package com.smart.box;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

class DeviceIdentifier {
    private static UUID deviceId=null;
    private static final String DEVICE_ID_KEY="device_id";
    private static final String PREFS_FILE="device_id.xml";

    DeviceIdentifier(Context context){
        // The outer null check skips the lock once the id is set. The inner check stops two
        // threads that both saw null from each computing and saving a value.
        if(deviceId==null){
            synchronized(DeviceIdentifier.class){
                if(deviceId==null){
                    final SharedPreferences prefs=context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                    String deviceIdTel=null;
                    final String id=prefs.getString(DEVICE_ID_KEY, null);
                    if(id!=null){
                        deviceId=UUID.fromString(id);
                    }else{
                        final String androidId=Settings.Secure.getString(context.getContentResolver(), "android_id");
                        try{
                            // A null Android ID, or the one excluded value, falls through to the
                            // telephony path.
                            if(androidId!=null && !"9774d56d682e549c".equals(androidId)){
                                deviceId=UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                            }else{
                                // The telephony id is read only when READ_PHONE_STATE is granted.
                                // Without that permission deviceIdTel stays null and a random UUID
                                // is used.
                                if(android.support.v4.app.ActivityCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE")==android.content.pm.PackageManager.PERMISSION_GRANTED){
                                    TelephonyManager tm=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                                    deviceIdTel=tm.getDeviceId();
                                }
                                // nameUUIDFromBytes always gives the same UUID for the same input,
                                // so an id derived from a device value repeats even if the saved
                                // file is cleared. A random one does not.
                                deviceId=deviceIdTel!=null ? UUID.nameUUIDFromBytes(deviceIdTel.getBytes("utf8")) : UUID.randomUUID();
                            }
                        }catch(UnsupportedEncodingException e){
                            throw new RuntimeException(e);
                        }
                        prefs.edit().putString(DEVICE_ID_KEY, deviceId.toString()).apply();
                    }
                }
            }
        }
    }

    public UUID getDeviceUuid(){
        return deviceId;
    }
}
