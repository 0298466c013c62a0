/*
 * Shows the alert layout. OK opens LoginActivity from the application context; Close finishes this
 * screen and then ends the whole process.
 */
package com.velvinix.sclient.app.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import com.velvinix.sclient.R
import com.velvinix.sclient.base.BaseActivity

class AlertActivity: BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alert)

        findViewById<Button>(R.id.btnOK).setOnClickListener {
            startActivity(Intent(applicationContext, LoginActivity::class.java))
        }
        findViewById<Button>(R.id.btnClose).setOnClickListener {
            // finish() is called before System.exit(0), which terminates the process.
            finish()
            System.exit(0)
        }
    }
}
