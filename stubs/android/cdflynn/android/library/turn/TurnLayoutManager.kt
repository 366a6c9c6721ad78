/*
 * After every layout and scroll, each child is shifted sideways by r − √(r² − d²) plus
 * peekDistance and, when rotate is on, turned by asin(d/r). Here d is the distance of the child's
 * centre from the middle, capped at radius.
 */
package cdflynn.android.library.turn

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Stand-in for cdflynn's TurnLayoutManager (not served): a LinearLayoutManager that lays the items
 * out in a row (or column, by [orientation]) and bends it along a circle of [radius] pixels whose
 * centre lies on the [gravity] side (END: below a row, right of a column; START: above, left). Each
 * item moves toward that side by how far the circle falls away at its place, plus [peekDistance];
 * with [rotate] it also turns to follow the circle.
 */
open class TurnLayoutManager(
    context: Context,
    private val gravity: Int,
    orientation: Int,
    private val radius: Int,
    private val peekDistance: Int,
    private val rotate: Boolean
) : LinearLayoutManager(context, orientation, false) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        super.onLayoutChildren(recycler, state)
        bendChildren()
    }

    override fun scrollHorizontallyBy(dx: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int =
        super.scrollHorizontallyBy(dx, recycler, state).also { bendChildren() }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int =
        super.scrollVerticallyBy(dy, recycler, state).also { bendChildren() }

    private fun bendChildren() {
        val horizontal = orientation == HORIZONTAL
        val towardEnd = Gravity.getAbsoluteGravity(gravity, layoutDirection) and Gravity.RIGHT == Gravity.RIGHT
        val sign = if (towardEnd) 1f else -1f
        val middle = (if (horizontal) width else height) / 2f
        val r = radius.toDouble()
        for (i in 0 until childCount) {
            val child: View = getChildAt(i) ?: continue
            val along = (if (horizontal) child.left + child.right else child.top + child.bottom) / 2f - middle
            val distance = min(abs(along.toDouble()), r)
            val shift = sign * ((r - sqrt(r * r - distance * distance)).toFloat() + peekDistance)
            if (horizontal) child.translationY = shift else child.translationX = shift
            val degrees = if (rotate && r > 0) Math.toDegrees(asin(distance / r)).toFloat() * Math.signum(along) else 0f
            child.rotation = if (horizontal) sign * degrees else -sign * degrees
        }
    }
}
