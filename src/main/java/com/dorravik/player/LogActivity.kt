/*
 * Builds a full-screen black page in code, with no layout file, showing DebugLog.read's text in a
 * monospaced TextView inside a ScrollView. The ScrollView, not the text, takes focus, and
 * dispatchKeyEvent maps remote keys to scrolling: D-pad up/down move by a short step, channel or
 * page keys move by a page, and left/right jump to the top or bottom. Once laid out, the page
 * opens scrolled to the end of the log.
 */
package com.dorravik.player

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView

class LogActivity : Activity() {
    private lateinit var scroll: ScrollView
    private lateinit var textView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.statusBarColor = Color.BLACK
        window.navigationBarColor = Color.BLACK

        // Фокусируемый скролл для навигации пультом: стрелки UP/DOWN и
        // канальные клавиши для прокрутки на страницу.
        scroll = ScrollView(this).apply {
            setBackgroundColor(Color.BLACK)
            isFocusable = true
            isFocusableInTouchMode = true
            // FOCUS_BEFORE_DESCENDANTS keeps focus on the ScrollView itself rather than handing it
            // to the non-focusable text.
            descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        }

        textView = TextView(this).apply {
            setTextColor(Color.WHITE)
            textSize = 17f
            typeface = Typeface.MONOSPACE
            gravity = Gravity.START
            setPadding(dp(24), dp(24), dp(24), dp(48))
            text = buildString {
                appendLine("TV Lan — диагностический лог")
                appendLine("Пульт: ↑/↓ прокрутка, CH+/CH− страница, BACK назад")
                appendLine()
                append(DebugLog.read(this@LogActivity))
            }
            setTextIsSelectable(false)
            isFocusable = false
        }

        scroll.addView(
            textView,
            ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        )
        setContentView(scroll)

        // После разметки прокручиваем к концу лога.
        scroll.post {
            // The posted runnable can run after the activity has begun finishing, and in that case
            // the focus and scroll calls are skipped.
            if (!isFinishing && !isDestroyed) {
                scroll.requestFocus()
                scroll.fullScroll(View.FOCUS_DOWN)
            }
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events scroll; key-ups, and any event arriving before onCreate has set
        // scroll, get default handling.
        if (!::scroll.isInitialized || event.action != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event)
        }

        // For example, a view 1000 px tall at density 2 gives pageStep max(820, 520) = 820 and
        // lineStep max(280, 240) = 280 px.
        val pageStep = (scroll.height * 0.82f).toInt().coerceAtLeast(dp(260))
        val lineStep = (scroll.height * 0.28f).toInt().coerceAtLeast(dp(120))

        // Keys not listed, such as BACK, fall through to the superclass, so their default
        // behaviour is kept.
        return when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                scroll.smoothScrollBy(0, lineStep)
                true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                scroll.smoothScrollBy(0, -lineStep)
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                scroll.fullScroll(View.FOCUS_DOWN)
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                scroll.fullScroll(View.FOCUS_UP)
                true
            }
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_UP -> {
                scroll.smoothScrollBy(0, -pageStep)
                true
            }
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> {
                scroll.smoothScrollBy(0, pageStep)
                true
            }
            else -> super.dispatchKeyEvent(event)
        }
    }

    private fun dp(value: Int): Int {
        // Converts dp to pixels, truncating the fraction; at density 1.5, dp(24) gives 36.
        return (value * resources.displayMetrics.density).toInt()
    }
}
