/*
 * A tracker tied to a backend; invoking a CloseAction unregisters its listener there.
 */
package windowlayout

import java.util.function.Consumer
import windowbackend.LayoutBackend

class LayoutTracker(val backend: LayoutBackend)

class CloseAction(val tracker: LayoutTracker, val listener: Consumer<Any?>) : () -> Unit {
    override fun invoke() = tracker.backend.unregister(listener)
}
