/*
 * Builds every screen in code instead of from XML layouts, using shared colours and dp sizing. The
 * flow starts with page, which installs a scrolling root on the Activity and returns its vertical
 * column. Each later helper takes a LinearLayout, appends a styled view with its own top margin
 * and returns the view, so calls build the screen top to bottom in the order they are made. Card
 * and row return new containers that the same helpers can fill, which allows nesting.
 */
package com.selvato.aichat

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.InputType
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.switchmaterial.SwitchMaterial
import java.util.Locale

/** Helper pequeño de UI: arma layouts programáticos. */
object Ui {
    /**
     * Literals that begin with 0xFF exceed Int.MAX_VALUE, so Kotlin types them as Long, and
     * toInt() is needed to get the Int colour that Android views take.
     */
    val YELLOW = 0xFFE6FF3A.toInt()
    val DARK = 0xFF06201A.toInt()
    val TEXT = 0xFFE9F5EF.toInt()
    val MUTED = 0xFF94ADA2.toInt()
    val GREEN = 0xFF12A678.toInt()
    val OK = 0xFF3DFFA8.toInt()
    val RED = 0xFFFF7A70.toInt()
    val WHITE = 0xFFFFFFFF.toInt()

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating toward zero, so 16
     * dp at density 2.75 gives 44.0 and then 44 px.
     */
    fun dp(c: Context, v: Int): Int = (v * c.resources.displayMetrics.density).toInt()

    /**
     * Width is -1 (MATCH_PARENT) and height is -2 (WRAP_CONTENT). Each call returns a new params
     * object, so no two views share margins.
     */
    private fun lp(c: Context, top: Int = 0) =
        LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(c, top) }

    /** Contenedor de página: scroll con insets del sistema y barra de título opcional. */
    fun page(a: Activity, titleBar: Boolean = true): LinearLayout {
        // The extra 36 dp of bottom padding keeps the last control clear of the screen edge when
        // the page is scrolled to the end.
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(a, 16), dp(a, 16), dp(a, 16), dp(a, 36))
        }
        val sv = ScrollView(a).apply {
            // Fill-viewport stretches the column to at least the screen height, so the background
            // still covers short pages.
            isFillViewport = true
            setBackgroundResource(R.drawable.bg_app)
            addView(col, ViewGroup.LayoutParams(-1, -2))
            // Pads the ScrollView with the union of the system-bar and keyboard insets, so fields
            // stay reachable above the IME. It returns the insets unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, i ->
                val b = i.getInsets(WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.ime())
                v.setPadding(b.left, b.top, b.right, b.bottom)
                i
            }
        }
        // This replaces the Activity's whole content view, so page should be called once per
        // screen, before any other helper.
        a.setContentView(sv)
        if (titleBar) {
            col.addView(LinearLayout(a).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                addView(TextView(a).apply {
                    text = "‹"; textSize = 34f; setTextColor(YELLOW)
                    contentDescription = "Volver"
                    setPadding(0, 0, dp(a, 16), dp(a, 6))
                    isClickable = true; isFocusable = true
                    // The back arrow just finishes the Activity. It does no saving, so screens
                    // have to persist values themselves before this.
                    setOnClickListener { a.finish() }
                })
                addView(TextView(a).apply {
                    // The title text is copied from the Activity title once, when the page is
                    // built.
                    text = a.title; textSize = 22f; setTextColor(WHITE)
                    setTypeface(typeface, Typeface.BOLD)
                })
            })
        }
        return col
    }

    /** Tarjeta. green=true usa el fondo verde. */
    fun card(col: LinearLayout, green: Boolean = false): LinearLayout {
        val v = LinearLayout(col.context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(if (green) R.drawable.bg_card_green else R.drawable.bg_card)
            setPadding(dp(col.context, 18), dp(col.context, 18), dp(col.context, 18), dp(col.context, 18))
        }
        // The card goes into col with a 14 dp top margin. The caller fills the returned inner
        // layout, not col.
        col.addView(v, lp(col.context, 14))
        return v
    }

    fun header(col: LinearLayout, text: String): TextView {
        val t = TextView(col.context).apply {
            this.text = text; textSize = 18f; setTextColor(WHITE)
            setTypeface(typeface, Typeface.BOLD)
        }
        col.addView(t, lp(col.context, 22))
        return t
    }

    fun label(col: LinearLayout, text: String): TextView {
        val t = TextView(col.context).apply {
            this.text = text.uppercase(Locale.ROOT); textSize = 11f; letterSpacing = 0.12f
            setTextColor(MUTED)
        }
        col.addView(t, lp(col.context, 4))
        return t
    }

    fun text(col: LinearLayout, text: String, size: Float = 14f): TextView {
        val t = TextView(col.context).apply {
            this.text = text; textSize = size
            // Sizes of 13 or below are treated as secondary text: with size 12f the colour is
            // MUTED, and with the default 14f it is TEXT.
            setTextColor(if (size <= 13f) MUTED else TEXT)
            setLineSpacing(0f, 1.15f)
            setTextIsSelectable(true)
        }
        col.addView(t, lp(col.context, 6))
        return t
    }

    /** Campo de entrada. number=true para números, secret=true para claves. */
    fun input(col: LinearLayout, label: String, value: String, lines: Int = 1,
              number: Boolean = false, secret: Boolean = false): EditText {
        col.addView(TextView(col.context).apply {
            text = label; textSize = 13f; setTextColor(0xFFD6E8DF.toInt())
            setTypeface(typeface, Typeface.BOLD)
        }, lp(col.context, 14))
        val e = EditText(col.context).apply {
            setText(value); setTextColor(WHITE); setHintTextColor(0xFF6F877C.toInt())
            textSize = 15f
            setBackgroundResource(R.drawable.bg_input)
            setPadding(dp(col.context, 14), dp(col.context, 12), dp(col.context, 14), dp(col.context, 12))
            // The branches are checked in order, so number beats secret and secret beats lines.
            // For example, secret=true with lines=3 gives a single-line password field, and
            // minLines is then never set.
            when {
                // TYPE_CLASS_NUMBER on its own accepts only unsigned whole numbers, which matches
                // how num parses them.
                number -> inputType = InputType.TYPE_CLASS_NUMBER
                secret -> inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                lines > 1 -> {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    // Top-start gravity keeps the cursor on the first line of a tall multi-line
                    // box instead of centring it vertically.
                    minLines = lines; gravity = Gravity.TOP or Gravity.START
                }
                else -> inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            }
        }
        col.addView(e, lp(col.context, 6))
        return e
    }

    /** Botón Material. style: primary (amarillo), green, ghost, danger. */
    fun button(col: LinearLayout, text: String, style: String = "primary",
               onClick: () -> Unit): MaterialButton {
        val c = col.context
        val b = MaterialButton(c).apply {
            this.text = text; isAllCaps = false; textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            cornerRadius = dp(c, 26); minHeight = dp(c, 52)
            // Any style string other than the three listed, including a misspelled one, falls into
            // the yellow primary look.
            when (style) {
                "green" -> { backgroundTintList = ColorStateList.valueOf(GREEN); setTextColor(WHITE) }
                "ghost" -> { backgroundTintList = ColorStateList.valueOf(0x14FFFFFF)
                    strokeColor = ColorStateList.valueOf(0x40FFFFFF.toInt()); strokeWidth = dp(c, 1)
                    setTextColor(WHITE) }
                "danger" -> { backgroundTintList = ColorStateList.valueOf(0x14FF7A70)
                    strokeColor = ColorStateList.valueOf(0x80FF7A70.toInt()); strokeWidth = dp(c, 1)
                    setTextColor(0xFFFFB0A9.toInt()) }
                else -> { backgroundTintList = ColorStateList.valueOf(YELLOW); setTextColor(DARK) }
            }
            setOnClickListener { onClick() }
        }
        col.addView(b, lp(c, 10))
        return b
    }

    /** Interruptor con texto; onChange recibe el nuevo estado. */
    fun switch_(col: LinearLayout, text: String, checked: Boolean, onChange: (Boolean) -> Unit): SwitchMaterial {
        val s = SwitchMaterial(col.context).apply {
            this.text = text; textSize = 15f; setTextColor(TEXT)
            // The checked state is set before the listener is attached, so building the switch
            // never calls onChange.
            isChecked = checked
            minHeight = dp(col.context, 48)
            setOnCheckedChangeListener { _, v -> onChange(v) }
        }
        col.addView(s, lp(col.context, 4))
        return s
    }

    fun row(col: LinearLayout, top: Int = 12): LinearLayout {
        val r = LinearLayout(col.context).apply {
            // Turning off baseline alignment lets children of different heights, such as tiles, be
            // measured without lining up their first text baselines.
            orientation = LinearLayout.HORIZONTAL; isBaselineAligned = false
        }
        col.addView(r, lp(col.context, top))
        return r
    }

    /** Pill de estado; dot es el color del punto. */
    fun chip(row: LinearLayout, text: String, dot: Int): TextView {
        val c = row.context
        // The span covers only index 0 to 1, which is the dot character. Only the dot takes the
        // dot colour, and the label stays white.
        val spanned = SpannableString("●  $text").apply {
            setSpan(ForegroundColorSpan(dot), 0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        val t = TextView(c).apply {
            this.text = spanned; textSize = 13f; setTextColor(WHITE)
            setTypeface(typeface, Typeface.BOLD)
            setBackgroundResource(R.drawable.bg_chip)
            setPadding(dp(c, 14), dp(c, 8), dp(c, 14), dp(c, 8))
        }
        // Chips are wrap-content and sit side by side in a row, with 8 dp of space after each one.
        val p = LinearLayout.LayoutParams(-2, -2).apply { rightMargin = dp(c, 8) }
        row.addView(t, p)
        return t
    }

    /** Tile de menú: icono arriba, título y subtítulo debajo. */
    fun tile(row: LinearLayout, icon: Int, title: String, sub: String, last: Boolean, onClick: () -> Unit) {
        val c = row.context
        val v = LinearLayout(c).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_card)
            setPadding(dp(c, 16), dp(c, 16), dp(c, 16), dp(c, 16))
            isClickable = true; isFocusable = true
            setOnClickListener { onClick() }
        }
        v.addView(ImageView(c).apply {
            setImageResource(icon)
            setColorFilter(YELLOW)
            setBackgroundResource(R.drawable.bg_icon)
            setPadding(dp(c, 10), dp(c, 10), dp(c, 10), dp(c, 10))
        }, LinearLayout.LayoutParams(dp(c, 46), dp(c, 46)))
        v.addView(TextView(c).apply {
            text = title; textSize = 16f; setTextColor(WHITE)
            setTypeface(typeface, Typeface.BOLD)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(c, 12) })
        v.addView(TextView(c).apply { text = sub; textSize = 12f; setTextColor(MUTED); maxLines = 2 })
        // Width 0 with weight 1 splits the row evenly among the tiles. Every tile except the one
        // marked last gets a 12 dp right gap, so the row ends flush with no trailing gap.
        val p = LinearLayout.LayoutParams(0, -1, 1f).apply { if (!last) rightMargin = dp(c, 12) }
        row.addView(v, p)
    }

    fun space(col: LinearLayout, h: Int = 12) {
        // An empty view 1 px wide acts as a vertical spacer h dp tall.
        col.addView(View(col.context), LinearLayout.LayoutParams(1, dp(col.context, h)))
    }

    /**
     * Surrounding spaces are ignored. Empty text, non-integers and values outside Int range fall
     * back to def, so " 42 " gives 42 and "4.5" gives def.
     */
    fun num(e: EditText, def: Int): Int = e.text.toString().trim().toIntOrNull() ?: def
}
