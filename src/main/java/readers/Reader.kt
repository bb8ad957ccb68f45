/*
 * A suspending lookup of a value by an Input key.
 */
package readers

import datastore.Input

interface Reader {
    suspend fun read(input: Input): Any?
}
