/*
 * Shared boolean holder that anonymous classes can change and lock on.
 */
package com.galnodor.schlock.android.util;

class MutableBoolean {
    public boolean value = true;
    
    public MutableBoolean(boolean value) {
        this.value = value;
    }
}
