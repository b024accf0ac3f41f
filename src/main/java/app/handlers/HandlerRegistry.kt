/*
 * Keeps a process-wide map from an integer type to its EventHandler, where registering a type
 * again replaces the earlier handler.
 */
package app.handlers

import android.util.SparseArray
import app.events.EventHandler

object HandlerRegistry {

    private val handlers = SparseArray<EventHandler>()

    fun register(handler: EventHandler) {
        handlers.append(handler.type, handler)
    }

    fun getHandler(type: Int): EventHandler? {
        return handlers.get(type)
    }
}
