package com.velvinix.sclient.app.main

import android.os.Handler

import java.util.TimerTask

class ReConnTimerTask(val handler: Handler) : TimerTask() {
    // Each tick asks the activity's handler to click switch IP on the main thread
    override fun run() {
        handler.sendEmptyMessage(0)
    }
}
