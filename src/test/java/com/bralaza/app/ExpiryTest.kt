package com.bralaza.app

import androidx.work.WorkManager
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExpiryTest {
    private fun dump(label: String) {
        val wm = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        val infos = wm.getWorkInfosByTag(PeriodicExpiryWorker::class.java.name).get()
        println("DUMP $label t=${System.currentTimeMillis()} " + infos.joinToString { "${it.id.toString().take(6)}:${it.state}:${it.runAttemptCount}" })
    }

    @Before fun setUp() { dump("before-reset"); TestSupport.reset(); dump("after-reset") }

    @Test fun a() { exercise("a") }
    @Test fun b() { exercise("b") }

    private fun exercise(n: String) {
        TestSupport.signIn("c1")
        dump("$n signed")
        PeriodicExpiryWorker.runOnce(RuntimeEnvironment.getApplication())
        repeat(30) { TestSupport.idle(); Thread.sleep(50) }
        dump("$n after")
    }
}
