/*
 * Checks the main screen's account panel, the area drawer in single and multi mode, the settings
 * rules, logout and the back key, all through Host on the shipped data. Areas are edited in the
 * data file mid-test and then reloaded or reread after a restart. Settings and selections are
 * checked by closing the host and signing in again on the same data file. Preferences survive that
 * restart because the application is shared, which is also why signIn skips the warning checkbox
 * when it is already ticked.
 */
package com.velvinix.sclient

import android.content.Intent
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Switch

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import bbx.sclient.VpnAction

import com.velvinix.sclient.host.Host
import com.velvinix.sclient.model.Area

import java.text.SimpleDateFormat

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * The area drawer opens from the END edge, so that edge is the one checked.
     */
    private val Host.drawerOpen get() = (view("pageMaindrawer") as DrawerLayout).isDrawerOpen(GravityCompat.END)
    /**
     * Rows are read through the list's adapter, so they reflect the current search filter and mode
     * rather than the data file.
     */
    private val Host.rows get() = (view("listveiw") as ListView).adapter.let { a -> (0 until a.count).map { a.getItem(it) as Area } }
    /**
     * The old host is closed before a new one launches and signs in on the same data file, so only
     * stored state carries over.
     */
    private fun Host.restart() = also { close() }.let { Host(DATA).launch().signIn() }

    @Test
    fun accountPanelShowsTheLogin() {
        signedIn().use { host ->
            assertEquals("账        号: demo", host.text("textview_user"))
            assertEquals("连  接  数: 2", host.text("textview_conns"))
            // The expiry is stored in seconds and formatted in the default time zone, so the
            // expected text multiplies it by 1000 and formats it the same way.
            assertEquals("到期时间: " + SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1893427200000L), host.text("textview_endtime"))
        }
    }

    @Test
    fun singleAreaSelection() {
        signedIn().use { host ->
            host.click("button_select_area")
            assertTrue(host.drawerOpen)
            // Typing in the search box filters the rows at once, with no button press.
            host.type("editTextSearch", "上")
            assertEquals(listOf("上海"), host.rows.map { it.name })
            host.click("clearsearch")
            assertEquals("", host.text("editTextSearch"))
            // Clearing the search brings back all four single-mode rows. Multi mode below lists
            // three.
            assertEquals(4, host.rows.size)
            data { getJSONArray("areas").put(JSONObject("{\"name\":\"成都\",\"ip\":\"127.0.0.6\",\"online\":1,\"hybrid\":0}")) }
            // reloadlist fetches the areas again, so the row added to the data file shows up.
            host.click("reloadlist")
            assertEquals(5, host.rows.size)
            // Tapping an offline area leaves the drawer open and stores nothing.
            host.item(2) // 广州, offline
            assertTrue(host.drawerOpen)
            assertNull(store.getString("area", null))
            host.item(1)
            assertFalse(host.drawerOpen)
            assertEquals("上海", store.getString("area", null))
            assertEquals("上海", host.text("button_select_area"))
        }
    }

    @Test
    fun multiAreaSelectionAndItsReturn() {
        signedIn().use { host ->
            host.click("button_select_area").click("selectMore")
            assertEquals(listOf("北京", "上海", "广州"), host.rows.map { it.name })
            host.click("selectOk")
            assertEquals("请选择地区！", ShadowToast.getTextOfLatestToast())
            host.item(1).click("selectOk")
            assertEquals("上海", store.getString("area", null))
            host.click("button_select_area").click("selectAll")
            // selectAll ticks only the online areas, leaving 广州 unticked.
            assertEquals(listOf(true, true, false), host.rows.map { it.checked })
            host.click("selectOk")
            assertEquals("已选择 2 个地区", host.text("button_select_area"))
            // A multi selection is stored as the areas' names joined by commas, in list order.
            assertEquals("北京,上海", store.getString("area", null))
            host.restart().use { again ->
                assertEquals("已选择 2 个地区", again.text("button_select_area"))
                assertTrue((again.view("selectMore") as CheckBox).isChecked)
            }
            data { area("上海").put("online", 0) }
            // Once 上海 goes offline, the restored selection keeps only the online area, and the
            // button shows its name instead of a count.
            host.restart().use { again -> assertEquals("北京", again.text("button_select_area")) }
        }
    }

    @Test
    fun settingsRules() {
        signedIn().use { host ->
            host.type("editTextNumber", "2")
            // A delay below 3 s is refused with a toast and reset to 3.
            assertEquals("自动重连不能小于3秒！", ShadowToast.getTextOfLatestToast())
            assertEquals("3", host.text("editTextNumber"))
            host.type("txtReConnTime", "2")
            // A reconnect interval below the allowed range is reset to 30 without a toast.
            assertEquals("30", host.text("txtReConnTime"))
            host.click("autoConn")
            assertTrue(host.view("editTextNumber").isEnabled)
            // Turning autoClose on unticks and disables autoConn and its delay field, since the
            // two ways of handling a drop exclude each other.
            host.click("autoClose")
            assertFalse((host.view("autoConn") as Switch).isChecked)
            assertFalse(host.view("autoConn").isEnabled)
            assertFalse(host.view("editTextNumber").isEnabled)
            host.click("autoClose").click("autoConn").type("editTextNumber", "5").click("autoReConn").click("button_conn")
            host.restart().use { again ->
                assertEquals("5", again.text("editTextNumber"))
                assertTrue((again.view("autoConn") as Switch).isChecked)
                assertTrue((again.view("autoReConn") as Switch).isChecked)
            }
        }
    }

    @Test
    fun logoutClearsTheStoreAndCloses() {
        signedIn().use { host ->
            host.click("button_exit").click("是")
            assertTrue(host.until { host.current == null })
            // Logging out removes every stored preference, not just the account.
            assertTrue(store.all.isEmpty())
            // the closed screen no longer takes the VPN service's broadcasts
            assertFalse(LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(Intent(VpnAction.ACTION_UPDATE.value)))
        }
    }

    @Test
    fun backClosesTheDrawerThenMovesBack() {
        signedIn().use { host ->
            host.click("button_select_area").back()
            assertFalse(host.drawerOpen)
            // The first back press only closes the drawer. The second sends the task to the
            // background rather than finishing the screen.
            assertFalse(shadowOf(host.current).isTaskMovedToBack)
            host.back()
            assertTrue(shadowOf(host.current).isTaskMovedToBack)
        }
    }
}
