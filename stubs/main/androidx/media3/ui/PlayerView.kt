// Stand-in for androidx.media3's PlayerView (not served by any registry here): a plain view that
// holds the player it shows and draws nothing of its own.
package androidx.media3.ui

import android.content.Context
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView(context: Context) : FrameLayout(context) {
    /**
     * Setting this attaches no surface or controls, unlike media3's PlayerView.
     */
    var player: Player? = null
}
