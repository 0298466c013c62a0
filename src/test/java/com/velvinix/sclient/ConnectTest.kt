package com.velvinix.sclient

import android.content.Context
import android.net.wifi.WifiManager
import android.view.View

import bbx.sclient.PreferenceKey

import com.velvinix.sclient.app.main.MainActivity
import com.velvinix.sclient.host.Host

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    private fun Host.connected() = until { text("button_conn") == "断开" && text("textview_ip") != "0.0.0.0" }

    /** Connects to the area in list row [row] (北京 127.0.0.2, 上海 127.0.0.3, 广州 offline). */
    private fun Host.connect(row: Int = 0) = also { click("button_select_area").item(row).click("button_conn") }

    @Test
    fun connectShowsTheArea() {
        signedIn().use { host ->
            host.click("button_conn")
            // With no area chosen, the connect button only shows a toast and starts nothing.
            assertEquals("请选择地区！", ShadowToast.getTextOfLatestToast())
            assertTrue(host.connect(1).connected())
            assertEquals("127.0.0.3", host.text("textview_ip"))
            assertEquals("上海", host.text("textView_areaname"))
            assertTrue(host.view("button_switch_ip").isEnabled)
            assertEquals("127.0.0.3", store.getString("HOST", null))
            assertEquals("demo", store.getString("USERNAME", null))
        }
    }

    @Test
    fun disconnectResetsTheScreen() {
        signedIn().use { host ->
            assertTrue(host.connect().connected())
            host.click("button_conn")
            assertTrue(host.until { host.text("button_conn") == "连接" })
            assertEquals("0.0.0.0", host.text("textview_ip"))
            assertEquals("- - - -", host.text("textView_areaname"))
            assertFalse(host.view("button_switch_ip").isEnabled)
        }
    }

    @Test
    fun switchIpReconnectsToASelectedArea() {
        signedIn().use { host ->
            host.click("button_select_area").click("selectMore").click("selectAll").click("selectOk").click("button_conn")
            assertTrue(host.connected())
            host.click("button_switch_ip")
            assertEquals("切换IP中", host.text("button_switch_ip"))
            assertTrue(host.until { host.text("button_switch_ip") == "重连" && host.connected() })
            // Either online area may be picked on the switch, so the IP is only checked against
            // the two.
            assertTrue(host.text("textview_ip") in listOf("127.0.0.2", "127.0.0.3"))
        }
    }

    @Test
    fun timedSwitchFiresUntilDisconnected() {
        signedIn().use { host ->
            host.click("autoReConn").type("txtReConnTime", "3").connect()
            assertTrue(host.until { host.text("button_switch_ip") == "切换IP中" })
            assertTrue(host.until { host.text("button_conn") == "断开" && host.text("button_switch_ip") == "重连" })
            host.click("button_conn")
            // Disconnecting drops the timer task. Running for 4 s, longer than the 3 s interval,
            // then shows that no switch fires afterwards.
            assertNull((host.current as MainActivity).reConnTimerTask)
            host.run(4000)
            assertEquals("连接", host.text("button_conn"))
            host.type("txtReConnTime", "").click("button_conn") // an empty interval counts as 30
            assertTrue(host.connected())
        }
    }

    @Test
    fun failedAttemptShowsTheLog() {
        signedIn().use { host ->
            data { area("北京").put("online", 0) }
            host.connect()
            assertTrue(host.until { host.view("connlog").visibility == View.VISIBLE })
            // The log view shows exactly the text the service stored under PreferenceKey.LOG.
            assertEquals(store.getString(PreferenceKey.LOG.value, null), host.text("connlog"))
            assertTrue(host.text("connlog").contains("127.0.0.2"))
            assertEquals("连接", host.text("button_conn"))
        }
    }

    @Test
    fun dropIsRetriedThreeTimes() {
        signedIn().use { host ->
            host.click("autoConn").connect()
            assertTrue(host.connected())
            host.type("editTextNumber", "") // an empty delay counts as 3
            data { area("北京").put("online", 0) }
            // The 25 s limit leaves room for three retries at the 3 s delay, each of which may
            // wait out the service's 5 s socket timeouts.
            assertTrue(host.until(25000) { host.view("connlog").visibility == View.VISIBLE })
            assertEquals(3, (host.current as MainActivity).reconn)
            assertEquals("连接", host.text("button_conn"))
        }
    }

    @Test
    fun dropTurnsWifiOffWithAutoClose() {
        signedIn().use { host ->
            val wifi = RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE) as WifiManager
            host.click("autoClose").connect()
            assertTrue(host.connected())
            assertTrue(wifi.isWifiEnabled)
            // The data edit makes the server end the held session. With autoClose set, that drop
            // turns Wi-Fi off.
            data { area("北京").put("online", 0) }
            assertTrue(host.until { !wifi.isWifiEnabled })
        }
    }

    @Test
    fun connectionInfo() {
        signedIn().use { host ->
            host.click("textview_ip")
            // Before any connection, tapping the IP gives only a toast and no dialog.
            assertEquals("尚未连接", ShadowToast.getTextOfLatestToast())
            assertTrue(host.connect().connected())
            host.click("textview_ip")
            assertEquals("当前连接信息(北京)", host.text("warnTitle"))
            assertEquals("127.0.0.2", host.text("userip_local"))
        }
    }
}
