package app.flow

import app.util.ValueConsumer
import java.util.concurrent.Executor
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * Holds at most one collecting Job per consumer, keyed by the consumer's equals/hashCode.
 */
class FlowCollectionRegistry {
    private val lock = ReentrantLock()
    private val consumerJobs = mutableMapOf<ValueConsumer<*>, Job>()

    fun <T> addConsumer(executor: Executor, consumer: ValueConsumer<T>, flow: Flow<T>) {
        lock.withLock {
            // A second add for the same consumer is ignored, even with another flow or executor.
            // This holds even after its flow has completed, until removeConsumer is called.
            if (!consumerJobs.containsKey(consumer)) {
                // The scope has no parent, so the job runs until removeConsumer cancels it.
                consumerJobs[consumer] = CoroutineScope(executor.asCoroutineDispatcher())
                    .launch { flow.collect { consumer.accept(it) } }
            }
        }
    }

    /**
     * Removing an unknown consumer does nothing.
     */
    fun removeConsumer(consumer: ValueConsumer<*>) {
        lock.withLock {
            consumerJobs[consumer]?.cancel()
            consumerJobs.remove(consumer)
        }
    }
}
