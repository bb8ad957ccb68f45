/*
 * Sends each received layout into the producer's channel, but only when id is 1.
 */
package listeners

import channels.ProducerCoroutine
import java.util.function.Consumer

class LayoutListener(val id: Int, val producer: ProducerCoroutine<Any?>) : Consumer<Any?> {
    override fun accept(layout: Any?) {
        if (id == 1) producer.trySend(layout)
    }
}
