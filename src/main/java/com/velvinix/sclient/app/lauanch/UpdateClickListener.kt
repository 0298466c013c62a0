package com.velvinix.sclient.app.lauanch

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View

// The upgrade dialog's OK: opens the download page
class UpdateClickListener(val activity: Activity, val url: String) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
