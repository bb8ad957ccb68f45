// Stand-in for the device's window-layout backend, which these machines lack;
// report() plays the device telling an activity's listeners of a layout.
package windowbackend

import android.app.Activity
import java.util.concurrent.*
import java.util.function.Consumer

class LayoutBackend {
    val listeners = ConcurrentHashMap<Consumer<Any?>, Pair<Activity, Executor>>()

    fun register(activity: Activity, executor: Executor, listener: Consumer<Any?>) {
        listeners[listener] = activity to executor
    }

    fun unregister(listener: Consumer<Any?>) {
        listeners.remove(listener)
    }

    fun report(activity: Activity, layout: Any?) {
        for ((listener, to) in listeners) if (to.first === activity) to.second.execute { listener.accept(layout) }
    }
}
