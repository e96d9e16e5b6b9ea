/*
 * Callback that receives each timed value, which may arrive as null.
 */
package app.events

import app.timeline.TimedValue

interface Listener {
    fun onValue(value: TimedValue?)
}
