/*
 * Keeps a process-wide publish/subscribe registry keyed by EventType. getInstance lazily creates
 * one shared bus with double-checked locking, and addListener and removeListener edit per-type
 * lists under a lock on the map. dispatch calls each listener registered for the type, in the
 * order they were added.
 */
package net.obnolin.applocker.service

import app.intruder.EventType

class EventBus {
    private val listeners = mutableMapOf<EventType, ArrayList<(Any) -> Unit>>()

    companion object {
        private var instance: EventBus? = null

        fun getInstance(): EventBus {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = EventBus()
                    }
                }
            }
            return instance!!
        }
    }

    fun addListener(type: EventType, listener: (Any) -> Unit) {
        synchronized(listeners) {
            val list = listeners.getOrPut(type) { arrayListOf() }
            list.add(listener)
        }
    }

    fun removeListener(type: EventType, listener: (Any) -> Unit) {
        synchronized(listeners) {
            listeners[type]?.run {
                this.remove(listener)
                // Drops the type's entry once its last listener is gone, so the map holds no empty
                // lists.
                if (this.isEmpty()) {
                    listeners.remove(type)
                }
            }
        }
    }

    fun dispatch(type: EventType, data: Any?) {
        // A null payload fails the cast at the first listener, so dispatch needs non-null data
        // whenever the type has listeners.
        listeners[type]?.forEach { listener -> listener(data as Any) }
    }
}
