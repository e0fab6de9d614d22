package com.smart.box;

import android.content.Context;

public class ConfigResolver {

    static String resolveConfig(Context context, String jsonEncoded){
        String preparedJSON=jsonEncoded.trim();
        TextBuffer buffer=new TextBuffer(context, preparedJSON);
        int lastE=preparedJSON.length()-1;
        buffer.removeCharAt(lastE-36);
        buffer.removeCharAt(lastE-48);
        buffer.removeCharAt(lastE-60);
        buffer.removeCharAt(lastE-18);
        return buffer.toString();
    }

}
