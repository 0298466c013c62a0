/*
 * Runs the login screen. The consent checkbox is restored from store under "aqxk", and the
 * username text drives the clearUser toggle. Tapping login requires consent and non-empty fields,
 * then calls login with a callback. On status "200" it saves the response data through
 * app().setUser and the credentials in store, then moves to MainActivity. Every failure path
 * re-enables the login button.
 */
package com.velvinix.sclient.app.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import android.widget.ToggleButton

import com.velvinix.sclient.R
import com.velvinix.sclient.app.main.MainActivity
import com.velvinix.sclient.base.BaseActivity

import es.dmoral.toasty.Toasty

class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Defaults to false on first run; the login handler below only ever writes true.
        val aqxk: Boolean = store.getBoolean("aqxk",false)
        val chkAQXK = findViewById<CheckBox>(R.id.chk_aqxk)
        chkAQXK.isChecked = aqxk

        findViewById<EditText>(R.id.login_user).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val clearUser = findViewById<ToggleButton>(R.id.clearUser)
                // The toggle is checked exactly while the field is non-empty, so typing the first
                // character checks it.
                clearUser.isChecked = !TextUtils.isEmpty(s)
            }
        })

        // Unchecking clears both fields. Clearing the username makes the watcher set isChecked
        // false again, which is already false and so fires no further change.
        findViewById<ToggleButton>(R.id.clearUser).setOnCheckedChangeListener { buttonView, isChecked ->
            if(!isChecked) {
                findViewById<EditText>(R.id.login_user).setText(null)
                findViewById<EditText>(R.id.login_passwd).setText(null)
            }
        }

        findViewById<ToggleButton>(R.id.togglePwd).setOnCheckedChangeListener { buttonView, isChecked ->
            if(isChecked) {
                findViewById<EditText>(R.id.login_passwd).transformationMethod = HideReturnsTransformationMethod.getInstance()
            }else{
                findViewById<EditText>(R.id.login_passwd).transformationMethod = PasswordTransformationMethod.getInstance()
            }
        }

        findViewById<Button>(R.id.btn_aqxk).setOnClickListener {
            val intent = Intent(this@LoginActivity, AlertActivity::class.java)
            // REORDER_TO_FRONT brings an existing AlertActivity forward instead of stacking a new
            // one.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            )
            startActivity(intent)
        }

        findViewById<Button>(R.id.Login_btn_Login).setOnClickListener {
            // This check runs before the button is disabled, so returning here needs no re-enable.
            if(!findViewById<CheckBox>(R.id.chk_aqxk).isChecked) {
                Toasty.error(this@LoginActivity,"请详细阅读安全警告！",Toast.LENGTH_SHORT,false).show()
                return@setOnClickListener
            }
            // The flag is saved before the credentials are checked, so the box comes back ticked
            // even if this login fails.
            store.edit().putBoolean("aqxk",true).apply()

            val loginBtn = findViewById<Button>(R.id.Login_btn_Login)
            // Disabling the button blocks repeat taps while a request is outstanding; each failure
            // branch below turns it back on.
            loginBtn.isEnabled = false
            // The username is trimmed and lowercased, so " Bob " becomes "bob"; the password is
            // only trimmed and keeps its case.
            val user = findViewById<EditText>(R.id.login_user).text.trim().toString().toLowerCase()
            val passwd = findViewById<EditText>(R.id.login_passwd).text.trim().toString()
            if(user.isNotEmpty() && passwd.isNotEmpty()) {
                login(user,passwd) { result ->
                    val (result, error) = result
                    if (null == error && null != result) {
                        //ok
                        val resp = result.obj()
                        // Comparing as strings accepts both numeric 200 and the text "200".
                        if (resp["status"].toString() != "200") {
                            Toasty.error(this@LoginActivity,resp["info"].toString(),Toast.LENGTH_SHORT,false).show()
                            // A rejected login drops any previously stored credentials.
                            store.edit().remove("user").remove("passwd").apply()
                            findViewById<Button>(R.id.Login_btn_Login).isEnabled = true
                            return@login
                        }
                        // The data object is kept in the application for later screens. finish()
                        // then keeps Back from returning to login.
                        app().setUser(resp.getJSONObject("data"))
                        Toasty.success(this@LoginActivity,"登录成功",Toast.LENGTH_SHORT,false).show()
                        store.edit()
                            .putString("user",user)
                            .putString("passwd", passwd)
                            .apply()
                        val nextIntent = Intent(this@LoginActivity, MainActivity::class.java)
                        startActivity(nextIntent)
                        finish()
                    }else{
                        // This branch covers transport or parsing failure, where error is set or
                        // no result came back.
                        Toasty.error(this@LoginActivity,"系统错误！",Toast.LENGTH_SHORT,false).show()
                        findViewById<Button>(R.id.Login_btn_Login).isEnabled = true
                    }
                }
            }else{
                Toasty.error(this@LoginActivity,"账号密码不能为空！",Toast.LENGTH_SHORT,false).show()
                findViewById<Button>(R.id.Login_btn_Login).isEnabled = true
            }
        }
    }
}
