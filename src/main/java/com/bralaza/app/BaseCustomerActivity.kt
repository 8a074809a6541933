package com.bralaza.app

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar

/**
 * Base of the customer's shopping screens: applies the chosen language and sets up the screen's
 * toolbar with its title and back navigation.
 */
open class BaseCustomerActivity : AppCompatActivity() {

    /**
     * The language is applied when the context is attached, before any resource is loaded. A later
     * change does not reach this screen until it is recreated.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase))
    }

    protected fun setupToolbar(title: String) {
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = title
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Up navigation goes through the back dispatcher, so any back callback registered on this
        // screen still runs.
        toolbar.setNavigationOnClickListener { onBackPressedDispatcher.onBackPressed() }
    }
}
