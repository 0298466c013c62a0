package com.velvinix.sclient

import android.preference.PreferenceManager
import android.widget.CheckBox
import android.widget.TextView

import com.velvinix.sclient.host.Host

import java.io.File

import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** The API stand-in's data file in the tests: the shipped one, changed by [edit]. */
val DATA = File("target/api-data.json")

fun data(edit: JSONObject.() -> Unit = {}) =
    DATA.writeText(JSONObject(File("stubs/server/data.json").readText()).apply(edit).toString())

fun JSONObject.area(name: String): JSONObject =
    getJSONArray("areas").let { areas -> (0 until areas.length()).map { areas.getJSONObject(it) }.first { it["name"] == name } }

/** The app started from its launcher on the data [edit] gives. */
fun started(edit: JSONObject.() -> Unit = {}): Host {
    data(edit)
    return Host(DATA).launch()
}

/** Logs in as demo; the security checkbox stays ticked from an earlier login. */
fun Host.signIn(): Host = (if ((view("chk_aqxk") as CheckBox).isChecked) this else click("chk_aqxk")).type("login_user", "demo").type("login_passwd", "demo123").click("Login_btn_Login")

fun signedIn(edit: JSONObject.() -> Unit = {}): Host = started(edit).signIn()

fun Host.text(name: String) = (view(name) as TextView).text.toString()

val store get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
