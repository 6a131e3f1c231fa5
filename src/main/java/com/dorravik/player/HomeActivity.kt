/*
 * Has no UI of its own: it logs its launch, starts MainActivity with REORDER_TO_FRONT so that an
 * existing instance is brought forward, and finishes itself at once.
 */
package com.dorravik.player

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class HomeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        DebugLog.write(this, "HOME", "HomeActivity invoked")

        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        )
        finish()
    }
}
