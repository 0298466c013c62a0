/*
 * Base activity that gives subclasses shared helpers: the App instance, dp-to-pixel conversion,
 * default shared preferences and JSON HTTP calls made through Fuel. login and getAreas deliver
 * results asynchronously through callbacks. getIp suspends until its response arrives.
 */
package com.velvinix.sclient.base

import android.content.SharedPreferences
import android.preference.PreferenceManager
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.velvinix.sclient.app.App

import es.dmoral.toasty.Toasty

import org.json.JSONArray

open class BaseActivity : AppCompatActivity() {

    fun app(): App {
        return application as App
    }

    fun dip2px(dpValue: Int): Int {
        val scale = resources.displayMetrics.density
        // Adding 0.5 rounds to the nearest pixel; for example, 3 dp at density 1.5 gives 4.5 + 0.5
        // = 5.
        return (dpValue * scale + 0.5f).toInt()
    }

    /**
     * The preferences are looked up again on every access rather than cached.
     */
    val store: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(applicationContext)


    fun login(user: String, passwd: String, handler: (Result<FuelJson, FuelError>)->Unit) {
        "https://api.sclient.example/client/login".httpPost(listOf(
            "type" to "android",
            "name" to user,
            "passwd" to passwd
        )).responseJson { _, _, result ->
            handler(result)
        }

    }

    fun getAreas (handler: (JSONArray)->Unit) {
        "https://api.sclient.example/client/narea".httpGet().responseJson { _, _, result ->
            val (json, _) = result
            // A failed request yields null JSON, so the handler is skipped and an error toast is
            // shown instead.
            json?.let { handler(it.array()) } ?: Toasty.error(this, "系统错误！", Toast.LENGTH_SHORT, false).show()
        }
    }

    suspend fun getIp (handler: (String, String)->Unit) {
        val (_, _, result) = "https://api.sclient.example/client/ip".httpGet().responseJson()

        val (json, err) = result
        // A failed request returns silently without calling the handler.
        if (err != null && json == null) return

        // A missing "name" or "ip" key throws inside here, so the handler is never called.
        try {
            val jObj = json?.obj()
            if (jObj != null) {
                val n = jObj.getString("name")
                val i = jObj.getString("ip")
                handler(n, i)
            }

        } catch (e: Exception) {
            // malformed responses are ignored
        }
    }

}
