/*
 * Checks that the score ring view takes its colours from styled attributes by drawing it into a
 * bitmap with native graphics and reading single pixels. render builds the attribute set, creates
 * the view and sets its state, measures and lays it out at exactly 200 by 200, then draws it onto
 * a bitmap of the same size.
 */
package de.garmemex.hitradioffh.menu

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import org.robolectric.RuntimeEnvironment
import de.garmemex.hitradioffh.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class)
class GamificationProgressViewTest {

    // the drawer header's score ring, styled through its declare-styleable attributes
    private fun render(percent: Int): Bitmap {
        // The three colours are opaque and distinct, and equal Color.BLUE, GREEN and RED, so one
        // pixel tells which attribute painted it.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.circleColor, "#ff0000ff")
            .addAttribute(R.attr.progressColor, "#ff00ff00")
            .addAttribute(R.attr.textColor, "#ffff0000")
            .build()
        val view = GamificationProgressView(RuntimeEnvironment.getApplication(), attrs)
        view.setGamificationState(120, percent)
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 200, 200)
        return Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test
    fun ringTakesItsColoursFromTheStyledAttributes() {
        // the left-hand point of the ring lies inside the arc
        assertEquals(Color.GREEN, render(100).getPixel(3, 100))
        // At 0 percent the same pixel shows the circle colour instead of the progress colour, so
        // the pair tells the two attributes apart.
        assertEquals(Color.BLUE, render(0).getPixel(3, 100))
    }
}
