/*
 * Rebuilds a config string: it trims the input, deletes four characters at fixed distances before
 * its last index through TextBuffer, and returns the remaining text.
 */
package com.smart.box;

import android.content.Context;

public class ConfigResolver {

    static String resolveConfig(Context context, String jsonEncoded){
        String preparedJSON=jsonEncoded.trim();
        TextBuffer buffer=new TextBuffer(context, preparedJSON);
        int lastIndex=preparedJSON.length()-1;
        buffer.removeCharAt(lastIndex-36);
        buffer.removeCharAt(lastIndex-48);
        buffer.removeCharAt(lastIndex-60);
        buffer.removeCharAt(lastIndex-18);
        return buffer.toString();
    }

}
