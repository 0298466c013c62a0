// Stand-in for the SSTP VPN client (bbx.sclient: VpnAction, PreferenceKey, SstpVpnService), which
// would outgrow all its callers. It builds no tunnel: on ACTION_CONNECT it logs in to the chosen
// area over TCP (HOST:443, the line "LOGIN user passwd", answered "OK" or "ERR reason") with HOST,
// USERNAME and PASSWORD from the default preferences and holds that session; it reports through
// LocalBroadcastManager as the real client does, with the reason of a failure or drop under
// PreferenceKey.LOG.
package bbx.sclient

import android.content.Intent
import android.net.VpnService
import android.preference.PreferenceManager

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.net.InetSocketAddress
import java.net.Socket

import kotlin.concurrent.thread

enum class VpnAction(val value: String) {
    ACTION_CONNECT("bbx.sclient.action.CONNECT"),
    ACTION_DISCONNECT("bbx.sclient.action.DISCONNECT"),
    ACTION_CONNECTED("bbx.sclient.action.CONNECTED"),
    ACTION_UPDATE("bbx.sclient.action.UPDATE"),
    ACTION_ERROR("bbx.sclient.action.ERROR")
}

enum class PreferenceKey(val value: String) {
    LOG("bbx.sclient.LOG")
}

class SstpVpnService : VpnService() {
    @Volatile
    private var session: Socket? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            VpnAction.ACTION_CONNECT.value -> thread { connect() }
            VpnAction.ACTION_DISCONNECT.value -> thread {
                close()
                send(VpnAction.ACTION_UPDATE)
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        close()
        super.onDestroy()
    }

    private fun connect() {
        close()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val host = prefs.getString("HOST", "")
        val socket = Socket()
        val reply = try {
            socket.connect(InetSocketAddress(host, 443), 5000)
            socket.soTimeout = 5000
            val user = prefs.getString("USERNAME", "")
            val passwd = prefs.getString("PASSWORD", "")
            socket.getOutputStream().write("LOGIN $user $passwd\n".toByteArray())
            socket.getInputStream().bufferedReader().readLine() ?: "ERR closed by server"
        } catch (e: Exception) {
            "ERR ${e.message}"
        }
        if (reply != "OK") {
            socket.close()
            return fail("连接 $host 失败: ${reply.removePrefix("ERR ")}")
        }
        socket.soTimeout = 0
        session = socket
        send(VpnAction.ACTION_CONNECTED)
        // The session lasts until either side closes it; the server closing it is a drop
        thread {
            try {
                while (socket.getInputStream().read() >= 0) {
                }
            } catch (e: Exception) {
            }
            if (session === socket) {
                session = null
                socket.close()
                fail("$host 连接已断开")
            }
        }
    }

    private fun close() {
        val socket = session
        session = null
        socket?.close()
    }

    private fun fail(log: String) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(PreferenceKey.LOG.value, log).commit()
        send(VpnAction.ACTION_ERROR)
    }

    private fun send(action: VpnAction) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(action.value))
    }
}
