/*
 * Builds a simulated phone-call screen as a SimulatedCallSurface, shaped by the resolved
 * CallUiStyle and the call stage. The style is mapped to a CallLayout, which picks the background
 * and wallpaper, the identity spacing and alignment, the button shapes and the button order. A
 * vertical root stacks a weighted spacer, the caller identity block, a second spacer, optional
 * tool rows or a dialpad, and finally the action buttons. Click closures share the local muted
 * flag and the keypad reference. Null callbacks leave their controls inert, and compact shrinks
 * every dp and text size by 0.47.
 */
package com.elmeren.generator.overlay

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import com.elmeren.generator.R
import com.elmeren.generator.data.CallUiStyle
import kotlin.math.roundToInt

/**
 * Color laid over the wallpaper by the root background when huawei is set and a wallpaper is
 * shown, either from the window or drawn dynamically.
 */
internal val WALLPAPER_SCRIM = 0x90000000.toInt()

/**
 * The first CallLayout argument is a drawable resource, or 0 for none; the second is the spacer
 * weight above the identity block.
 */
private fun callLayout(style: CallUiStyle): CallLayout = when (style) {
    CallUiStyle.AUTO, CallUiStyle.HUAWEI -> CallLayout(0, 1.15f)
    CallUiStyle.OPPO -> CallLayout(R.drawable.simulated_call_bg_oppo, 0.48f, keypadFirst = false)
    CallUiStyle.VIVO -> CallLayout(R.drawable.simulated_call_bg_vivo, 0.42f, leading = true, capsuleHangup = true)
    CallUiStyle.XIAOMI -> CallLayout(R.drawable.simulated_call_bg_xiaomi, 0.90f, avatar = true, keypadFirst = false)
    CallUiStyle.WECHAT -> CallLayout(R.drawable.simulated_call_bg_wechat, 1.15f, avatar = true, keypadFirst = false)
    CallUiStyle.SAMSUNG -> CallLayout(0, 0.50f, avatar = true, stackedIncoming = true)
}

fun createSimulatedCallView(
    context: Context,
    style: CallUiStyle,
    call: SimulatedCall,
    stage: SimulatedCallStage,
    onAccept: (() -> Unit)? = null,
    onEnd: (() -> Unit)? = null,
    onMuteChanged: ((Boolean) -> Unit)? = null,
    compact: Boolean = false,
    topInset: Int = 0,
    bottomInset: Int = 0,
    useWindowWallpaper: Boolean = false
): SimulatedCallSurface {
    // Shadows the parameter so every later check sees the resolved style.
    val style = style.resolved()
    val layout = callLayout(style)
    val huawei = style == CallUiStyle.HUAWEI
    // Compact scale; for example at density 2, dp(24) is 24 × 2 × 0.47 = 22.56, which rounds to 23
    // px.
    val s = if (compact) 0.47f else 1f
    val d = context.resources.displayMetrics.density
    // Takes the device density and the compact scale together, so all sizes in this builder shrink
    // as one.
    fun dp(value: Int) = (value * d * s).roundToInt()
    fun label(context: Context, scale: Float, text: String, size: Float, color: Int, bold: Boolean = false) =
        TextView(context).apply {
            this.text = text
            textSize = size * scale
            setTextColor(color)
            if (bold) setTypeface(typeface, Typeface.BOLD)
        }
    fun shape(density: Float, scale: Float, color: Int, radius: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = (radius * density * scale).roundToInt().toFloat()
    }
    // A dynamic wallpaper is made only for huawei and only when the window is not already
    // supplying one.
    val dynamicWallpaper = if (huawei && !useWindowWallpaper) SimulatedCallWallpaper.drawable(context) else null

    return SimulatedCallSurface(context).apply {
        // With the window wallpaper, no surface background is set, so the window shows through.
        if (!useWindowWallpaper) {
            background = if (huawei) {
                GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0xFF424449.toInt(), 0xFF232427.toInt()))
            } else if (layout.background == 0) {
                GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(0xFF9B582E.toInt(), 0xFF302720.toInt(), 0xFF161A21.toInt())
                )
            } else {
                ColorDrawable(0xFF454A54.toInt())
            }
        }
        // && binds tighter than ||, so a bitmap background is added only when the window wallpaper
        // is off.
        if (dynamicWallpaper != null || layout.background != 0 && !useWindowWallpaper) {
            addWallpaper(ImageView(context).apply {
                if (dynamicWallpaper != null) setImageDrawable(dynamicWallpaper)
                else setImageResource(layout.background)
                scaleType = ImageView.ScaleType.CENTER_CROP
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            })
        }
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // The insets are added on top of the fixed padding, which keeps the content clear of
            // the system bars.
            setPadding(dp(24), dp(18) + topInset, dp(24), dp(if (huawei) 56 else 44) + bottomInset)
            gravity = Gravity.CENTER_HORIZONTAL
            background = when {
                // The scrim appears only when there is a wallpaper to darken; the plain huawei
                // gradient gets no overlay.
                huawei && (useWindowWallpaper || dynamicWallpaper != null) -> ColorDrawable(WALLPAPER_SCRIM)
                huawei -> null
                else -> ColorDrawable(0x15000000)
            }
        }
        addCallContent(root)
        val topSpace = Space(context)
        // The top space and the weight-2 spacer below the identity split the free height. With
        // weight 0.48 the top gets 0.48 / 2.48, about 19%; with 1.15 it gets 1.15 / 3.15, about
        // 37%.
        root.addView(topSpace, LinearLayout.LayoutParams(1, 0, if (huawei) 0f else layout.identitySpace))
        // huawei uses a fixed top gap instead of a weight: 21% of the surface height minus the top
        // padding, floored at 0. For example, a height of 2000 with topInset 50 and dp(18) = 36
        // gives 420 − 86 = 334. The gap is recomputed only when the height changes.
        if (huawei) addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            val height = bottom - top
            if (height != oldBottom - oldTop) {
                topSpace.layoutParams = LinearLayout.LayoutParams(
                    1, ((height * 0.21f).roundToInt() - (topInset + dp(18))).coerceAtLeast(0)
                )
            }
        }

        val identity = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = if (layout.leading) Gravity.START else Gravity.CENTER_HORIZONTAL
        }
        if (layout.avatar) identity.addView(label(
            context, s, call.name.takeIf { it.isNotBlank() }?.let {
                // Takes the first code point rather than the first char, so a surrogate-pair
                // character is not split. A blank name shows "#".
                it.substring(0, it.offsetByCodePoints(0, 1))
            } ?: "#", 32f, Color.WHITE, true
        ).apply {
            gravity = Gravity.CENTER; background = shape(d, s, 0x29ffffff, 38)
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LinearLayout.LayoutParams(dp(70), dp(70)))
        fun addIdentity(view: TextView, top: Int = 0) {
            view.maxLines = 2; view.ellipsize = TextUtils.TruncateAt.END
            view.gravity = if (layout.leading) Gravity.START else Gravity.CENTER_HORIZONTAL
            identity.addView(view, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(top) })
        }
        // Falls back to the number when the name is blank; the separate number line then appears
        // only when a name exists, so the number is never shown twice.
        addIdentity(label(context, s, call.name.ifBlank { call.number }, 32f, Color.WHITE), if (layout.avatar) 15 else 0)
        if (call.name.isNotBlank()) addIdentity(label(context, s, call.number, 19f, 0xffd4deea.toInt()), 6)
        if (call.location.isNotBlank()) addIdentity(label(context, s, call.location, 14f, 0xffd4deea.toInt()), 4)
        // A slot of 0 or below yields no SIM label.
        val slot = call.simSlot.takeIf { it > 0 }?.let { "卡 $it" }
        // For huawei while connected, the stage line is dropped and the slot is shown next to the
        // timer instead.
        if (!huawei || stage != SimulatedCallStage.CONNECTED) {
            addIdentity(label(
                context, s, listOfNotNull(stage.label, slot).joinToString("  ·  "),
                14f, 0xffd4deea.toInt()
            ), 10)
        }
        var keypad: View? = null

        if (stage == SimulatedCallStage.CONNECTED) {
            val timer = Chronometer(context).apply {
                // base is set when the view is built, so elapsed time counts from construction,
                // not from attachment.
                base = SystemClock.elapsedRealtime(); textSize = 18f * s
                setTextColor(0xffd4deea.toInt()); gravity = if (layout.leading) Gravity.START else Gravity.CENTER_HORIZONTAL
                // Static surfaces, meaning compact or with no end callback, show a frozen zero and
                // never start the timer.
                if (compact || onEnd == null) text = "00:00"
            }
            // Ticking is tied to window attachment, so a detached view stops updating.
            if (!compact && onEnd != null) timer.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(view: View) = timer.start()
                override fun onViewDetachedFromWindow(view: View) = timer.stop()
            })
            if (huawei && slot != null) identity.addView(LinearLayout(context).apply {
                gravity = Gravity.CENTER
                addView(label(context, s, slot, 14f, 0xffd4deea.toInt()), LinearLayout.LayoutParams(-2, -2).apply { marginEnd = dp(8) })
                addView(timer, LinearLayout.LayoutParams(-2, -2))
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(5) }) else addIdentity(timer, 5)
        }
        root.addView(identity, LinearLayout.LayoutParams(-1, -2))
        root.addView(Space(context), LinearLayout.LayoutParams(1, 0, 2f))

        val endLabel = when (stage) {
            SimulatedCallStage.INCOMING -> "拒接"
            SimulatedCallStage.DIALING -> "取消"
            SimulatedCallStage.CONNECTED -> "挂断"
            SimulatedCallStage.UNANSWERED -> "结束"
        }
        val incoming = stage == SimulatedCallStage.INCOMING
        fun tool(icon: Int, text: String, action: (() -> Unit)? = null) = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            addView(ImageView(context).apply {
                setImageResource(icon); importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(29), dp(29)))
            addView(label(context, s, text, 12f, 0xffd4deea.toInt()), LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(5) })
            // Tools are dimmed only on an interactive surface (onEnd set) when they have no
            // action; on a static surface every tool keeps full opacity.
            alpha = if (action == null && onEnd != null) 0.48f else 1f
            // Tools without an action are disabled and get no content description beyond their
            // label.
            isEnabled = action != null
            if (action != null) { contentDescription = text; setOnClickListener { action() } }
        }
        fun toolRow(vararg items: View) = LinearLayout(context).apply {
            gravity = Gravity.CENTER
            items.forEach { addView(it, LinearLayout.LayoutParams(0, dp(60), 1f)) }
        }
        if (incoming && huawei) root.addView(toolRow(
            tool(R.drawable.sim_call_msg, "短信"), tool(R.drawable.sim_call_timer, "提醒")
        ), LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(12) })

        var muted = false
        if (stage == SimulatedCallStage.CONNECTED) {
            val dialpad = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE; gravity = Gravity.CENTER_HORIZONTAL }
            val display = label(context, s, "", 19f, Color.WHITE).apply {
                gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.START
            }
            dialpad.addView(display, LinearLayout.LayoutParams(-1, dp(28)))
            listOf("123", "456", "789", "*0#").forEach { row ->
                dialpad.addView(LinearLayout(context).apply {
                    gravity = Gravity.CENTER
                    row.forEach { key ->
                        addView(label(context, s, key.toString(), 20f, Color.WHITE).apply {
                            // Input is capped at 64 characters; START ellipsizing keeps the most
                            // recent keys visible.
                            gravity = Gravity.CENTER; setOnClickListener { if (display.length() < 64) display.append(key.toString()) }
                        }, LinearLayout.LayoutParams(dp(53), dp(34)))
                    }
                }, LinearLayout.LayoutParams(-1, -2))
            }
            root.addView(dialpad, LinearLayout.LayoutParams(-1, -2))

            if (huawei) {
                val extra = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
                extra.addView(toolRow(
                    tool(R.drawable.sim_call_ly, "录音"), tool(R.drawable.sim_call_stop, "等待"), tool(R.drawable.sim_call_add, "添加通话")
                ), LinearLayout.LayoutParams(-1, -2))
                // The action passed here makes the tile enabled and undimmed. The listener set
                // just below replaces it, so one click toggles muted once and also updates the
                // text.
                val muteTile = tool(R.drawable.sim_call_yy, "静音", onMuteChanged?.let { change -> { muted = !muted; change(muted) } })
                // Child 1 is the label, because tool adds the icon first.
                val muteText = muteTile.getChildAt(1) as TextView
                if (onMuteChanged != null) muteTile.setOnClickListener {
                    muted = !muted; onMuteChanged(muted)
                    muteText.text = if (muted) "取消静音" else "静音"
                    muteTile.contentDescription = muteText.text
                }
                extra.addView(toolRow(
                    tool(R.drawable.sim_call_sp, "视频通话"), muteTile,
                    tool(R.drawable.sim_call_persion, "联系人")
                ), LinearLayout.LayoutParams(-1, -2))
                root.addView(extra, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(8) })
                // The closure reads keypad, which is assigned once tool returns; clicks happen
                // only after that, so the cast succeeds.
                keypad = tool(R.drawable.sim_call_soft, "键盘", if (onEnd != null) {
                    {
                        val open = dialpad.visibility != View.VISIBLE
                        dialpad.visibility = if (open) View.VISIBLE else View.GONE
                        // Opening the dialpad hides the tool rows so the two share the same space.
                        extra.visibility = if (open) View.GONE else View.VISIBLE
                        val label = if (open) "收起键盘" else "键盘"
                        (keypad as LinearLayout).contentDescription = label
                        ((keypad as LinearLayout).getChildAt(1) as TextView).text = label
                    }
                } else null)
            } else {
                val row = LinearLayout(context).apply { gravity = Gravity.CENTER; setPadding(0, dp(10), 0, dp(22)) }
                val keypadButton = label(context, s, "键盘", 14f, Color.WHITE).apply {
                    gravity = Gravity.CENTER; background = shape(d, s, 0x25ffffff, 16)
                    if (onEnd != null) setOnClickListener {
                        dialpad.visibility = if (dialpad.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                        text = if (dialpad.visibility == View.VISIBLE) "收起键盘" else "键盘"
                    }
                }
                val mute = label(context, s, "静音", 14f, Color.WHITE).apply {
                    gravity = Gravity.CENTER; background = shape(d, s, 0x25ffffff, 16)
                    if (onMuteChanged != null) setOnClickListener {
                        muted = !muted; text = if (muted) "取消静音" else "静音"; onMuteChanged(muted)
                    }
                }
                // keypadFirst decides whether the keypad button comes before or after the mute
                // button.
                listOf(keypadButton, mute).let { if (layout.keypadFirst) it else it.reversed() }.forEach {
                    row.addView(it, LinearLayout.LayoutParams(dp(87), dp(44)).apply { marginStart = dp(8); marginEnd = dp(8) })
                }
                root.addView(row, LinearLayout.LayoutParams(-1, -2))
            }
        }
        val actions = LinearLayout(context).apply {
            // Stacked incoming layouts arrange the end and accept buttons vertically; all other
            // cases use one horizontal row.
            orientation = if (incoming && layout.stackedIncoming) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = if (incoming && !layout.stackedIncoming) Gravity.CENTER_HORIZONTAL else Gravity.CENTER
        }
        // With the Huawei keypad tile, the hang-up button sits between keypad and speaker.
        keypad?.let { actions.addView(it, LinearLayout.LayoutParams(0, dp(62), 1f)) }

        fun control(text: String, color: Int, accept: Boolean, action: (() -> Unit)?) {
            val wrapper = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
                if (action != null) { isFocusable = true; contentDescription = text; setOnClickListener { action() } }
            }
            // A wide 96 dp capsule is used only for the hang-up of a non-incoming call when
            // capsuleHangup is set; otherwise the button is 59 dp square.
            val buttonSize = if (incoming || !layout.capsuleHangup) 59 else 96
            wrapper.addView(FrameLayout(context).apply {
                // The ripple uses the rounded shape both as content and as its bounds, so the
                // touch feedback follows the button's corners.
                background = RippleDrawable(ColorStateList.valueOf(0x38ffffff), shape(d, s, color, 35), null)
                addView(ImageView(context).apply {
                    // Rotating the same phone icon by 135° turns the accept glyph into the
                    // end-call glyph.
                    setImageResource(R.drawable.ic_simulated_phone); rotation = if (accept) 0f else 135f
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }, FrameLayout.LayoutParams(dp(25), dp(25), Gravity.CENTER))
            }, LinearLayout.LayoutParams(dp(buttonSize), dp(59)))
            wrapper.addView(label(context, s, text, 13f, Color.WHITE), LinearLayout.LayoutParams(-2, -2).apply { topMargin = dp(6) })
            actions.addView(wrapper, LinearLayout.LayoutParams(-2, -2).apply {
                // Horizontal incoming rows place 28 dp on each side of every button; other layouts
                // rely on gravity alone.
                marginStart = dp(if (incoming && !layout.stackedIncoming) 28 else 0); marginEnd = marginStart
                // In the stacked layout the end button is added first, so the 12 dp bottom margin
                // separates it from the accept button below.
                bottomMargin = if (incoming && layout.stackedIncoming && !accept) dp(12) else 0
            })
        }
        // The end button is always added, and it carries the stage-specific label chosen above.
        control(endLabel, 0xfff04a54.toInt(), false, onEnd)
        if (incoming) control("接听", 0xff128a64.toInt(), true, onAccept)
        if (keypad != null) {
            // The speaker tool has no action, so it is dimmed whenever onEnd is set.
            actions.addView(tool(R.drawable.sim_call_laba, "免提"), LinearLayout.LayoutParams(0, dp(62), 1f))
        }
        root.addView(actions, LinearLayout.LayoutParams(-1, -2))
    }
}
