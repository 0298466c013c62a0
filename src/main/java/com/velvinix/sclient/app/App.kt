package com.velvinix.sclient.app

import android.app.Application

import org.json.JSONObject

class App : Application() {
    private var user:JSONObject? = null

    override fun onCreate() {
        super.onCreate()
    }

    fun setUser(user:JSONObject?){
        this.user = user
    }
    // Not getUser(): ContextWrapper already has a hidden member of that name
    val userInfo:JSONObject?
        get() {
        return this.user
    }
}
