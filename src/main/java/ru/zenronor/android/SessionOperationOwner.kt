/*
 * Runs suspend blocks in a supervised child scope of the parent; reset cancels every running
 * operation and installs a fresh scope.
 */
package ru.zenronor.android

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive

class SessionOperationOwner(private val parent: CoroutineScope) {
    /**
     * Supervisor job: a failed operation does not cancel its siblings.
     */
    private var job: CompletableJob = SupervisorJob(parent.coroutineContext[Job])
    var scope: CoroutineScope = CoroutineScope(parent.coroutineContext + job)
        private set

    fun reset() {
        job.cancel()
        job = SupervisorJob(parent.coroutineContext[Job])
        scope = CoroutineScope(parent.coroutineContext + job)
    }

    suspend fun <T> perform(block: suspend CoroutineScope.() -> T): T {
        coroutineContext.ensureActive()
        val operation = scope.async(block = block)
        return try {
            operation.await()
        } catch (error: Throwable) {
            // If the awaiting caller is cancelled, the operation is cancelled too instead of
            // running on in the shared scope.
            if (!operation.isCompleted) operation.cancel()
            throw error
        }
    }
}
