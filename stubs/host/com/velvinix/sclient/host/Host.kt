// Stand-in for Android's host (the system that runs the app), on Robolectric: it launches the
// manifest's launcher activity, lets time pass on the main looper as it does on a device, opens
// the activities and starts the service that the app asks for (one instance of each service, kept), and
// runs the API stand-in (stubs/server/api.py) on the given data file. It plays a user's part
// only when asked: click, type, tap a list row, back; and reads the screen back as text.
package com.velvinix.sclient.host

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.github.kittinunf.fuel.core.FuelManager

import java.io.Closeable
import java.io.File
import java.time.Duration
import java.util.concurrent.ThreadPoolExecutor

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

class Host(data: File) : Closeable {
    private val activities = mutableListOf<ActivityController<out Activity>>()
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private var toastsSeen = 0
    /** Intents the app sent out of itself (a web page to open). */
    val opened = mutableListOf<Intent>()

    init {
        serve(data)
        // The user granted the VPN permission before: VpnService.prepare() asks nothing
        ShadowVpnService.setPrepareResult(null)
    }

    val current: Activity?
        get() = activities.lastOrNull()?.get()

    val dialog: Dialog?
        get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Starts the manifest's launcher activity, as the home screen does. */
    fun launch(): Host {
        val app = RuntimeEnvironment.getApplication()
        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        return settle()
    }

    /** Lets [ms] of time pass, as on a device: the main looper's clock follows the real one. */
    fun run(ms: Long): Host {
        val end = System.currentTimeMillis() + ms
        do step() while (System.currentTimeMillis() < end)
        return this
    }

    /** Runs until [done] holds (true) or [ms] pass (false). */
    fun until(ms: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            step()
            if (done()) return true
        }
        return false
    }

    /** Runs until no request of the app is under way and the screen has not changed for half a second (at most 15 s). */
    fun settle(): Host {
        val requests = FuelManager.instance.executorService as ThreadPoolExecutor
        var last = ""
        var since = System.currentTimeMillis()
        val end = since + 15000
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - since < 500) {
            step()
            val now = texts()
            if (now != last || requests.activeCount > 0) {
                last = now
                since = System.currentTimeMillis()
            }
        }
        return this
    }

    private fun step() {
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        // Robolectric draws no frames; a frame's draw pass moves scroll animations (the drawer's)
        current?.window?.decorView?.let { find(it) { view -> view.computeScroll(); false } }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: break
            val service = services.getOrPut(intent.component!!.className) {
                Robolectric.buildService(Class.forName(intent.component!!.className).asSubclass(Service::class.java)).create()
            }
            service.withIntent(intent).startCommand(0, 0)
        }
        while (true) {
            val intent = app.nextStartedActivity ?: break
            if (intent.component == null) opened.add(intent) else open(intent)
        }
        activities.filter { it.get().isFinishing }.forEach {
            val top = it === activities.last()
            activities.remove(it)
            it.pause().stop().destroy()
            if (top) activities.lastOrNull()?.restart()?.resume()
        }
    }

    private fun open(intent: Intent) {
        val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
        activities.lastOrNull()?.takeIf { !it.get().isFinishing }?.pause()?.stop()
        activities.add(controller)
        controller.setup()
    }

    /** The view with this id name or (on a showing dialog first) this text. */
    fun view(name: String): View {
        val id = RuntimeEnvironment.getApplication().resources.getIdentifier(name, "id", "com.velvinix.sclient")
        for (root in listOfNotNull(dialog?.window?.decorView, current?.window?.decorView)) {
            (if (id != 0) root.findViewById<View>(id) else null)?.let { return it }
            find(root) { it is TextView && it.isShown && it.text.toString() == name }?.let { return it }
        }
        throw NoSuchElementException("no view '$name' on ${current?.javaClass?.simpleName}")
    }

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    fun click(name: String): Host {
        view(name).performClick()
        return settle()
    }

    fun type(name: String, text: String): Host {
        (view(name) as EditText).setText(text)
        return settle()
    }

    /** Taps row [position] of the list [name]. */
    fun item(position: Int, name: String = "listveiw"): Host {
        val list = view(name) as ListView
        val row = list.getChildAt(position - list.firstVisiblePosition) ?: list.adapter.getView(position, null, list)
        list.performItemClick(row, position, list.adapter.getItemId(position))
        return settle()
    }

    fun back(): Host {
        current?.onBackPressed()
        return settle()
    }

    /** What the screen shows: the activity, then each visible text, then a new toast. */
    fun screen(): String {
        val toast = if (ShadowToast.shownToastCount() > toastsSeen) "toast: ${ShadowToast.getTextOfLatestToast()}\n" else ""
        toastsSeen = ShadowToast.shownToastCount()
        return "== ${current?.javaClass?.simpleName ?: "(app closed)"}\n" + texts() + toast +
            opened.joinToString("") { "opened: ${it.action} ${it.data}\n" }
    }

    private fun texts(): String {
        val out = StringBuilder()
        fun dump(view: View) {
            if (!view.isShown) return
            if (view is TextView) {
                val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
                val state = if (view is CompoundButton) (if (view.isChecked) "[x] " else "[ ] ") else ""
                val text = if (view.text.isEmpty() && view is EditText) "(${view.hint ?: ""})" else view.text
                if (text.isNotEmpty() || name.isNotEmpty())
                    out.append("  $name: $state$text${if (view.isEnabled) "" else " (disabled)"}\n")
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) dump(view.getChildAt(i))
        }
        current?.window?.decorView?.let(::dump)
        dialog?.window?.decorView?.let { out.append("  -- dialog\n"); dump(it) }
        return out.toString()
    }

    override fun close() {
        activities.reversed().forEach { it.pause().stop().destroy() }
        activities.clear()
        services.values.forEach { it.destroy() }
        services.clear()
    }

    companion object {
        private var server: Process? = null
        private var serverData: File? = null

        /** Starts the API stand-in once for this JVM; it reads [data] on every request. */
        fun serve(data: File) {
            if (server?.isAlive == true) {
                check(data.absoluteFile == serverData) { "the API stand-in runs on $serverData" }
                return
            }
            val process = ProcessBuilder("python3", "stubs/server/api.py", data.path,
                "target/test-tls/server.crt", "target/test-tls/server.key")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start()
            check(process.inputStream.bufferedReader().readLine() != null) { "the API stand-in did not start" }
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            server = process
            serverData = data.absoluteFile
        }
    }
}
