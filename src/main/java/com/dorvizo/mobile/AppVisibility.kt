package com.dorvizo.mobile

/** Whether the app is currently in the foreground. */
object AppVisibility {
    /**
     * Volatile so a write on one thread is seen by reads on other threads.
     */
    @Volatile
    var foreground: Boolean = false
}
