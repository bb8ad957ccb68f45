/*
 * Runs each command at once, synchronously, on the calling thread.
 */
package executors

import java.util.concurrent.Executor

class CallbackExecutor : Executor {
    override fun execute(command: Runnable) = command.run()
}
