/*
 * Shows the launch layout, then asks a remote endpoint for the current app version over Fuel. The
 * reply's "use" field is compared with the installed R.string.app_version. A match goes on to
 * LoginActivity; a difference shows an upgrade dialog instead. The request runs asynchronously, so
 * onCreate returns before the callback runs.
 */
package com.velvinix.sclient.app.lauanch

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.json.FuelJson
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.king.app.dialog.AppDialog
import com.king.app.dialog.AppDialogConfig
import com.velvinix.sclient.R
import com.velvinix.sclient.app.login.LoginActivity
import com.velvinix.sclient.base.BaseActivity

import es.dmoral.toasty.Toasty

import kotlinx.coroutines.runBlocking

class LaunchActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        runBlocking<Unit> {
            super.onCreate(savedInstanceState)
            setContentView(R.layout.activity_launch)

            "https://api.client-service.example/client/version?type=android"
                .httpGet().responseJson{_:Request,_:Response,result:Result<FuelJson,FuelError> ->
                    val (result, error) = result
                    // A failed request leaves result null, so an error toast appears and the
                    // activity stays on the launch screen with no navigation.
                    if (null != result) {
                        val data = result.obj().getJSONObject("data")
                        // Each org.json getString throws JSONException when its key is absent,
                        // rather than returning null.
                        val use = data.getString("use")
                        var url = data.getString("url")
                        val info = data.getString("info")
                        val version = getString(R.string.app_version)
                        // Offer an upgrade when the server's version differs from the installed one
                        if (null == use || use == version) {
                            login()
                        }else{
                            // Hiding both cancel and title leaves OK as the only action, which
                            // hands url to UpdateClickListener; login is never reached on this
                            // path. For example, use "1.2" against app_version "1.1" lands here.
                            AppDialog.INSTANCE.showDialog(this@LaunchActivity,AppDialogConfig(this@LaunchActivity).apply {
                                setTitle("")
                                setOk("升级")
                                setContent(info)
                                setHideCancel(true)
                                setHideTitle(true)
                                setOnClickOk(UpdateClickListener(this@LaunchActivity,url))
                            })
                        }
                    }else{
                        Toasty.error(this@LaunchActivity,"系统错误！",Toast.LENGTH_SHORT,false).show()
                    }
                }
        }
    }

    private fun login() {
        // Finishing after the start keeps Back from returning to the launch screen.
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
