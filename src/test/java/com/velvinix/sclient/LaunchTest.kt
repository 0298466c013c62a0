package com.velvinix.sclient

import android.content.Intent

import com.velvinix.sclient.app.lauanch.LaunchActivity
import com.velvinix.sclient.app.login.LoginActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun installedVersionOpensLogin() {
        started().use { host -> assertTrue(host.current is LoginActivity) }
    }

    @Test
    fun failedVersionRequestSaysSo() {
        started { remove("version") }.use { host ->
            assertTrue(host.current is LaunchActivity)
            assertEquals("系统错误！", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun otherVersionOffersUpgradePage() {
        started { getJSONObject("version").put("use", "1.0.1") }.use { host ->
            assertTrue(host.current is LaunchActivity)
            assertTrue(host.screen().contains("发现新版本，请升级"))
            host.click("升级")
            // opened collects only intents without a component, so a single entry means exactly
            // one outside page was asked for.
            assertEquals(Intent.ACTION_VIEW, host.opened.single().action)
            assertEquals("https://sclient.example/download", host.opened.single().dataString)
        }
    }
}
