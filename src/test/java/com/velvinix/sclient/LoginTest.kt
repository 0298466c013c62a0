/*
 * Checks the login screen through Host: a good account, each kind of refusal, the clear and
 * password-visibility buttons, and the security-warning screen. Refusals are driven in one session
 * by changing the fields, the stored preferences and the data file between clicks. After each
 * click the test reads the latest toast, the preferences and whether the login button is enabled
 * again.
 */
package com.velvinix.sclient

import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.EditText

import com.velvinix.sclient.app.App
import com.velvinix.sclient.app.login.AlertActivity
import com.velvinix.sclient.app.login.LoginActivity
import com.velvinix.sclient.app.main.MainActivity

import java.security.Permission

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun rightAccountOpensMainScreen() {
        started().use { host ->
            host.click("chk_aqxk").type("login_user", " Demo ").type("login_passwd", "demo123").click("Login_btn_Login")
            assertTrue(host.current is MainActivity)
            assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
            // end_time is read from the userInfo the App keeps from the login answer, so it
            // matches the shipped data's expiry in seconds.
            assertEquals(1893427200L, (RuntimeEnvironment.getApplication() as App).userInfo!!.getLong("end_time"))
            assertEquals("demo", store.getString("user", null))
            assertEquals("demo123", store.getString("passwd", null))
            assertTrue(store.getBoolean("aqxk", false))
        }
    }

    @Test
    fun refusedLoginsSayWhy() {
        started().use { host ->
            host.type("login_user", "demo").type("login_passwd", "demo123").click("Login_btn_Login")
            // The warning checkbox is checked before the fields: with it unticked, even valid
            // credentials are refused with the warning toast.
            assertEquals("请详细阅读安全警告！", ShadowToast.getTextOfLatestToast())
            host.click("chk_aqxk").type("login_passwd", "").click("Login_btn_Login")
            assertEquals("账号密码不能为空！", ShadowToast.getTextOfLatestToast())
            // Stale credentials are stored first, so the next assertions show that a refused login
            // removes them.
            store.edit().putString("user", "demo").putString("passwd", "old").apply()
            host.type("login_passwd", "wrong").click("Login_btn_Login")
            assertEquals("账号或密码错误", ShadowToast.getTextOfLatestToast())
            assertNull(store.getString("user", null))
            assertNull(store.getString("passwd", null))
            // After a refusal the login button must be enabled again, or the user could not retry.
            assertTrue(host.view("Login_btn_Login").isEnabled)
            DATA.writeText("{") // the stand-in fails on it and answers nothing
            host.type("login_passwd", "demo123").click("Login_btn_Login")
            assertEquals("系统错误！", ShadowToast.getTextOfLatestToast())
            assertTrue(host.current is LoginActivity)
            // A request that gets no answer also re-enables the button and stays on the login
            // screen.
            assertTrue(host.view("Login_btn_Login").isEnabled)
        }
    }

    @Test
    fun clearAndPasswordToggles() {
        started().use { host ->
            host.type("login_user", "demo").type("login_passwd", "demo123")
            val passwd = host.view("login_passwd") as EditText
            assertTrue(passwd.transformationMethod is PasswordTransformationMethod)
            host.click("togglePwd")
            assertTrue(passwd.transformationMethod is HideReturnsTransformationMethod)
            host.click("togglePwd")
            assertTrue(passwd.transformationMethod is PasswordTransformationMethod)
            host.click("clearUser")
            assertEquals("", host.text("login_user"))
            assertEquals("", host.text("login_passwd"))
        }
    }

    @Test
    fun securityWarningGoesBackToLoginOrExits() {
        started().use { host ->
            host.click("btn_aqxk")
            assertTrue(host.current is AlertActivity)
            host.click("btnOK")
            assertTrue(host.current is LoginActivity)
            host.click("btn_aqxk")
            val alert = host.current!!
            var status: Int? = null
            // System.exit would end the test JVM. This manager allows every other permission,
            // records the exit code, and throws instead of exiting.
            System.setSecurityManager(object : SecurityManager() {
                override fun checkPermission(perm: Permission) {}
                override fun checkExit(code: Int) {
                    status = code
                    throw SecurityException("exit")
                }
            })
            try {
                host.view("btnClose").performClick()
            } catch (e: SecurityException) {
            } finally {
                // The manager is removed in finally, so later tests run without it even if the
                // click throws something else.
                System.setSecurityManager(null)
            }
            assertEquals(0, status)
            // Besides exiting with status 0, the close button finishes the warning screen.
            assertTrue(alert.isFinishing)
        }
    }
}
