/*
 * Dispatches many unrelated small jobs through one Runnable: the integer kind picks a branch of
 * run(), and the untyped payload is cast to the type that branch expects, so a kind paired with
 * the wrong payload fails with ClassCastException. Some branches repeat themselves by building a
 * fresh ActionRunnable with the same payload and kind and scheduling or executing it, as in index
 * backfill, garbage collection and the serial runner. Others hand work to queues, executors or
 * listeners, and a few only update state flags. The secondary constructors fix the kind for two
 * callers.
 */
package app.task

import analytics.AnalyticsDispatcher
import analytics.ListenerEvent

import async.TimerKind
import async.WorkQueue

import auth.UserIdentity

import callbacks.StreamCallback

import channel.EventEmitter

import checks.Verify

import core.TransactionContext
import core.TransactionJob

import countdown.CountdownLatchTask

import dispatch.DispatchTask

import flow.TaskQueueOwner

import fonts.FontPrefetch

import functions.CollectWork
import functions.TaskFunction

import lambdas.BackfillWork
import lambdas.TransactionCompletion

import local.GcCollector
import local.GcScheduler
import local.GcTarget
import local.IndexBackfillTask
import local.RowConsumer
import local.SqlDatabase

import localview.DocumentsView

import logging.Logs

import migrations.OverlayMigration

import playback.PlaybackFailure
import playback.PlaybackLoop
import playback.QueuedMessage

import remote.ConnectivityTracker
import remote.DatastoreClient
import remote.ManagedStream
import remote.RemoteCoordinator
import remote.StreamAction
import remote.StreamState

import render.FrameTracker
import render.RenderState

import screens.HostActivity
import screens.Operation
import screens.OperationRunner

import serial.SerialRunner

import shared.SlotHolder

import startup.PendingAction
import startup.StartupHook

import stubs.InertTask

import support.Diagnostics

import transport.CallTask
import transport.CallWrapper
import transport.IdleTimer

import views.ViewHost

import widgets.Updater

import work.QueuedWork

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.firebase.storage.s_2

import io.flutter.plugin.platform.j_2

// Runs one of several small tasks on its payload, chosen by kind.
class ActionRunnable(val payload: Any?, val kind: Int) : Runnable {
    /**
     * Pairs the runner with kind 12, whose branch calls perform(null) on it; the operation
     * argument is not stored.
     */
    constructor(runner: OperationRunner, operation: Operation) : this(runner, 12)

    override fun run() {
        when (kind) {
            0 -> {
                val sink = payload as EventEmitter
                sink.success(null)
            }

            // Runs the update function against a fresh TransactionContext built on the
            // coordinator's datastore client. The resulting task's completion is delivered on the
            // job's queue executor, where TransactionCompletion receives both the job and the same
            // context the function used.
            1 -> {
                val job = payload as TransactionJob
                val coordinator = job.remote as RemoteCoordinator
                val context = TransactionContext(coordinator.datastore as DatastoreClient)
                val task = (job.updateFunction as TaskFunction).apply(context)
                val scheduler = (job.queue as WorkQueue).executor
                task.addOnCompleteListener(scheduler, TransactionCompletion(15, job, context))
            }

            // Runs one backfill pass inside a persistence transaction and logs how many documents
            // it wrote. It then schedules this same holder and kind again after
            // IndexBackfillTask.delayMs, storing the new handle in holder.first, so each pass
            // chains the next.
            2 -> {
                val holder = payload as SlotHolder
                val written = (holder.third as IndexBackfillTask).persistence.runTransaction(
                    "Backfill Indexes",
                    BackfillWork(holder.third as IndexBackfillTask, 8)
                ) as Int
                val args = arrayOfNulls<Any>(1)
                args[0] = written
                Diagnostics.log(
                    1,
                    "IndexBackfiller",
                    "Documents written: %s",
                    args
                )
                holder.first = (holder.second as WorkQueue).schedule(
                    TimerKind.INDEX_BACKFILL, IndexBackfillTask.delayMs,
                    ActionRunnable(
                        holder, 2
                    )
                )
            }

            // Collects garbage in one transaction, marks the scheduler started, then re-arms
            // itself after GcTarget.intervalMs and stores the new handle in scheduler.task. If the
            // transaction throws, started is not set and no further pass is scheduled.
            3 -> {
                val scheduler = payload as GcScheduler
                val collector = (scheduler.collector as GcCollector)
                val work = CollectWork(4, collector, scheduler.target as GcTarget)
                collector.persistence.runTransaction("Collect garbage", work)
                scheduler.started = true
                scheduler.task = (scheduler.queue as WorkQueue).schedule(
                    TimerKind.GARBAGE_COLLECTION, GcTarget.intervalMs,
                    ActionRunnable(
                        scheduler, 3
                    )
                )
            }

            4 -> {
                val migration = payload as OverlayMigration
                // A single-element array lets RowConsumer set the flag from inside the row
                // callback.
                val migrationExists = arrayOf(false)
                val database = migration.database as SqlDatabase
                database.query("SELECT migration_name FROM data_migrations").forEach(
                    RowConsumer(
                        migrationExists,
                        1
                    )
                )
                // Overlays are rebuilt only when the consumer has set the flag; otherwise this
                // branch does nothing.
                if (migrationExists[0]) {
                    val uids: MutableSet<String> = HashSet()
                    // Gathers every user id that has queued mutations before any per-user work
                    // begins.
                    val cursor = database.query("SELECT DISTINCT uid FROM mutation_queues").cursor()
                    try {
                        while (cursor.moveToNext()) {
                            uids.add(cursor.getString(0))
                        }
                    } catch (th: Throwable) {
                        try {
                            cursor.close()
                        } catch (th2: Throwable) {
                            th.addSuppressed(th2)
                        }
                        throw th
                    }
                    cursor.close()

                    val documentCache = database.documentCache

                    // For each user, every document key touched by any of that user's mutation
                    // batches is collected. Overlays for those documents are then recalculated
                    // through a DocumentsView built on the user's queue, overlay cache and index
                    // manager.
                    for (uid in uids) {
                        val user = UserIdentity(uid)
                        val queue = database.mutationQueue(user, database.indexManager(user))
                        val documentKeys: MutableSet<Any> = HashSet<Any>()
                        val batches = queue.batches().iterator()
                        while (batches.hasNext()) {
                            documentKeys.addAll(batches.next().keys())
                        }
                        val overlayCache = database.overlayCache(user)

                        DocumentsView(
                            documentCache,
                            queue,
                            overlayCache,
                            database.indexManager(user),
                            4
                        ).recalculateOverlays(documentCache.documentsFor(documentKeys))
                    }
                    // The marker row is deleted only after all users are processed, so an
                    // exception part way through leaves the row in place.
                    database.execute(
                        "DELETE FROM data_migrations WHERE migration_name = ?",
                        "BUILD_OVERLAYS"
                    )
                }
            }

            5 -> {
                // Cancels the handle only if its runnable has neither started nor been cancelled,
                // then clears pending. A null handle skips straight to clearing.
                val timer = payload as IdleTimer
                val handle = timer.handle
                if (handle != null) {
                    val scheduled = handle.runnable
                    if (!scheduled.started && !scheduled.cancelled) {
                        handle.cancel()
                    }
                }
                timer.pending = null
            }

            6 -> {
                (payload as CallTask).runStep()
            }

            7 -> {
                val call = (payload as CallWrapper).call
                // Hands the call to its own executor with DispatchTask kind 11 instead of running
                // it on this thread.
                call.callExecutor.execute(DispatchTask(call, 11))
            }

            // Logs the stream's identity hash in hex under its class name, marks the stream open
            // and resets its backoff. A health-check timeout is armed only when none is pending,
            // so repeated open events do not stack timers.
            8 -> {
                val callback = payload as StreamCallback
                val stream = callback.stream as ManagedStream
                val simpleName = stream.javaClass.simpleName
                val args = arrayOfNulls<Any>(1)
                args[0] = System.identityHashCode(stream)
                Diagnostics.log(1, simpleName, "(%x) Stream is open", args)
                stream.state = StreamState.Open
                stream.backoff.reset()
                if (stream.healthCheckTask == null) {
                    stream.healthCheckTask = stream.workQueue.schedule(
                        TimerKind.HEALTH_CHECK_TIMEOUT, ManagedStream.healthCheckTimeoutMs,
                        StreamAction(stream, 1)
                    )
                }
            }

            // Clears the timer reference, requires the tracker to still be in state 1, reports the
            // unresponsive backend and moves to state 3. The check depends on this timer being
            // cancelled whenever the state leaves 1.
            9 -> {
                val tracker = payload as ConnectivityTracker
                tracker.timeoutTask = null
                Verify.require(
                    "Timer should be canceled if we " +
                            "transitioned to a different state.",
                    tracker.state == 1
                )
                tracker.reportIssue("Backend didn't respond within 10 seconds\n")
                tracker.updateState(3)
            }

            // Rethrows on whatever thread runs this. An OutOfMemoryError is replaced by a new one
            // that gives query-size guidance and keeps the original as its cause; any other
            // throwable is wrapped in a RuntimeException.
            10 -> {
                val th = payload as Throwable
                if (th is OutOfMemoryError) {
                    val outOfMemoryError =
                        OutOfMemoryError(
                            "Firestore (26.6.0) ran out of memory. " +
                                    "Check your queries to make sure " +
                                    "they are not loading an excessive amount of data."
                        )
                    outOfMemoryError.initCause(th)
                    throw outOfMemoryError
                }

                throw RuntimeException("Internal error in Cloud Firestore (26.6.0).", th)
            }

            // Must run on the holder's queue. If holder.second is still set, the holder is marked
            // done and the stored runnable runs; otherwise nothing happens.
            11 -> {
                val holder = payload as SlotHolder
                val queue = holder.third as WorkQueue
                queue.verifyOnQueue()

                if (holder.second != null) {
                    holder.markDone()
                    (holder.first as Runnable).run()
                }
            }

            12 -> {
                (payload as OperationRunner).perform(null)
            }

            // Sends ON_PAUSE when nothing is resumed, then ON_STOP only if nothing is started and
            // a pause was sent, so stop never precedes pause. Example: resumed 0 and started 0
            // dispatch both events; resumed 1 and started 0 dispatch neither unless a pause was
            // sent earlier.
            13 -> {
                val owner = payload as ProcessLifecycleOwner
                val registry = owner.registry
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }

            14 -> {
                val activity = payload as HostActivity
                activity.invalidateOptionsMenu()
            }

            15 -> {
                // The runnable runs at most once because it is cleared after running, so a second
                // run() finds null. If it throws, the field stays set.
                val action = payload as PendingAction
                val pending = action.runnable
                if (pending != null) {
                    pending.run()
                    action.runnable = null
                }
            }

            16 -> {
                StartupHook.trigger(payload as StartupHook)
            }

            17 -> {
                // Calls k() and always calls a() afterwards, even when k() throws.
                val b = payload as s_2
                try {
                    b.k()
                } finally {
                    b.a()
                }
            }

            18 -> {
                // Delivers the message to its target and marks it processed whether or not
                // delivery succeeds. A PlaybackFailure is logged, then rethrown wrapped in a
                // RuntimeException.
                val message = payload as QueuedMessage
                try {
                    synchronized(message) {}
                    try {
                        message.target.handleMessage(message.type, message.payload)
                    } finally {
                        message.markProcessed(true)
                    }
                } catch (e: PlaybackFailure) {
                    Logs.error(
                        "ExoPlayerImplInternal",
                        "Unexpected error delivering message on external thread.",
                        e
                    )
                    throw RuntimeException(e)
                }
            }

            19 -> {
                val dispatcher = payload as AnalyticsDispatcher
                // Event 1028 is sent while the listeners are still registered, and they are
                // released only afterwards.
                dispatcher.sendEvent(dispatcher.currentEventTime(), 1028, ListenerEvent(18))
                dispatcher.listeners.release()
            }

            20 -> {
                (payload as j_2).c(false)
            }

            21 -> {
                val tracker = payload as FrameTracker
                // Once the accumulated time reaches 300000 ms, the render state is flagged for
                // reset and the counter restarts at 0. Example: 299999 does nothing, while 300000
                // triggers the reset.
                if (tracker.elapsedMs >= 300000L) {
                    (tracker.owner.state as RenderState).resetRequested = true
                    tracker.elapsedMs = 0L
                }
            }

            22 -> {
                val host = payload as ViewHost
                val controller = host.controller
                // Refreshes only while the controller reports itself active.
                if (controller.isActive()) {
                    controller.refresh()
                }
            }

            23 -> {
                val owner = payload as TaskQueueOwner
                val pending = owner.pending
                // Drains pending work in order, running the head before removing it. The loop
                // stops as soon as a blocker is set, including one set by the item that just ran,
                // and later items stay queued. An item that throws stays at the head.
                while (!pending.isEmpty() && owner.blocker == null) {
                    (pending[0] as QueuedWork).runnable.run()
                    pending.removeAt(0)
                }
            }

            24 -> {
                val updater = payload as Updater
                updater.update()
            }

            25 -> {
                val latch = payload as CountdownLatchTask
                // Under the lock, and unless cancelled, this decrements remaining. Reaching
                // exactly 0 completes the latch; going below 0 records an IllegalStateException as
                // the error. Example: 1 becomes 0 and completes, and a further run gives -1 and
                // sets the error. The nested lock re-enters the same monitor.
                synchronized(latch.lock) {
                    if (!latch.cancelled) {
                        latch.remaining--
                        val remaining = latch.remaining
                        if (remaining <= 0) {
                            if (remaining < 0) {
                                val exc = IllegalStateException()
                                synchronized(latch.lock) {
                                    latch.error = exc
                                }
                            } else {
                                latch.complete()
                            }
                        }
                    }
                }

            }

            26 -> {
                val runner = payload as SerialRunner

                val executor = runner.executor
                val queue = runner.queue
                val running = runner.running
                // Only the pass that wins the compare-and-set runs a task, and a losing pass
                // returns without doing anything. After each task the flag is cleared, and if
                // tasks remain another pass is posted, so the queue drains one task per pass.
                // Example: three queued tasks take three passes.
                if (running.compareAndSet(false, true)) {
                    try {
                        queue.poll()?.run()
                    } finally {
                        running.set(false)
                        if (!queue.isEmpty()) {
                            // Tasks remain queued; schedule another pass
                            executor.execute(ActionRunnable(runner, 26))
                        }
                    }
                }
            }

            27 -> {
                (payload as FontPrefetch).engine.jni.prefetchDefaultFontManager()
            }

            else -> payload as InertTask
        }

    }

    constructor(loop: PlaybackLoop, message: QueuedMessage) : this(message, 18)
}
