/*
 * Holds a Context given at construction and defines no other behavior.
 */
package com.jalnelin.geobiz.config;

import android.content.Context;

public class KeyboardVisiblity {
    Context context;

    public KeyboardVisiblity(Context context){
        this.context = context;
    }

}
