/*
 * Holds one integer counter whose updates are atomic across threads.
 */
package atomics

class AtomicCounter {
    val value = java.util.concurrent.atomic.AtomicInteger()
}
