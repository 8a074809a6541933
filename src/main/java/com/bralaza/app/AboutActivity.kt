package com.bralaza.app

import android.content.Context
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat

/** About screen showing the app version; follows the app's language. */
class AboutActivity : AppCompatActivity() {

    /**
     * Wraps the context before attaching so resources resolve in the app's chosen language.
     */
    public override fun attachBaseContext(newBase: Context) =
        super.attachBaseContext(LocaleHelper.onAttach(newBase))

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        try {
            // PackageInfoCompat reads the version code on every API level; the catch covers a
            // missing package record.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            findViewById<TextView>(R.id.tvVersion).text = getString(
                R.string.about_version_fmt,
                pInfo.versionName,
                PackageInfoCompat.getLongVersionCode(pInfo)
            )
        } catch (e: Exception) {
            // Any failure reading package info falls back to a fixed string so the screen still
            // opens.
            findViewById<TextView>(R.id.tvVersion).text = getString(R.string.about_version_fallback)
        }

    }
}
