/*
 * Covers the timer, call, stream and latch kinds of ActionRunnable: 5 to 9, 11, 25 and 26. Most
 * tests build the payload in a chosen state, run one ActionRunnable, and assert on the payload's
 * fields and on ShadowLog output. delayedTaskRunsOnceAndOnlyOnTheQueue also moves work onto the
 * WorkQueue's own thread through CompletableFuture, because kind 11 checks which thread it runs
 * on. The serial runner test replaces the runner's executor with a list, so each further pass it
 * hands on can be run by hand.
 */
package app.task

import async.*
import callbacks.StreamCallback
import countdown.CountdownLatchTask
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import remote.*
import scheduling.ScheduledRunnable
import serial.SerialRunner
import shared.SlotHolder
import transport.*
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class TimerAndStreamTasksTest {
    private val ran = ArrayList<String>()

    @Test
    fun idleTimerCancelsOnlyAHandleThatHasNeitherStartedNorBeenCancelled() {
        val waiting = ScheduledRunnable { ran.add("waiting") }
        val started = ScheduledRunnable { ran.add("started") }.apply { run() }
        for (runnable in listOf(waiting, started)) {
            // Kind 5 clears pending in both cases but cancels the handle only when its runnable
            // has not started.
            val timer = IdleTimer().apply { handle = TimerHandle(runnable); pending = Runnable {} }
            ActionRunnable(timer, 5).run()
            assertNull(timer.pending)
        }
        assertTrue(waiting.cancelled)
        assertFalse(started.cancelled)
    }

    @Test
    fun callStepRunsAndDispatchRunsOnTheCallsExecutor() {
        ActionRunnable(CallTask { ran.add("step") }, 6).run()
        // Kind 7 hands the dispatch to the call's executor, which records "on executor" before
        // running it.
        ActionRunnable(CallWrapper(Call({ ran.add("on executor"); it.run() }, { ran.add("dispatched") })), 7).run()
        assertEquals(listOf("step", "on executor", "dispatched"), ran)
    }

    @Test
    fun openedStreamSchedulesOneHealthCheck() {
        val stream = ManagedStream(WorkQueue())
        stream.backoff.delayMs = 5000
        ActionRunnable(StreamCallback(stream), 8).run()
        val check = stream.healthCheckTask!!
        // A second open keeps the first health check instead of scheduling another.
        ActionRunnable(StreamCallback(stream), 8).run()
        assertSame(check, stream.healthCheckTask)
        assertEquals(StreamState.Open to 0L, stream.state to stream.backoff.delayMs)
        // The log line starts with the stream's identity hash in hex, in parentheses.
        assertEquals("(%x) Stream is open".format(System.identityHashCode(stream)), ShadowLog.getLogsForTag("ManagedStream")[0].msg)
        (check.first as Runnable).run()
        assertEquals(StreamState.Healthy, stream.state)
    }

    @Test
    fun connectTimeoutMovesOnlyAConnectingTrackerOn() {
        // Only a tracker in state 1 moves on; here it goes to state 3. A second run throws because
        // the state is no longer 1.
        val tracker = ConnectivityTracker(1)
        ActionRunnable(tracker, 9).run()
        assertEquals(3, tracker.state)
        assertEquals("Backend didn't respond within 10 seconds\n", ShadowLog.getLogsForTag("OnlineStateTracker")[0].msg)
        val error = assertThrows(IllegalStateException::class.java) { ActionRunnable(tracker, 9).run() }
        assertEquals("Timer should be canceled if we transitioned to a different state.", error.message)
    }

    @Test
    fun delayedTaskRunsOnceAndOnlyOnTheQueue() {
        val queue = WorkQueue()
        // Scheduling happens on the queue thread so that the future is stored before the delay-0
        // task can run.
        val handle = CompletableFuture.supplyAsync({ queue.schedule(TimerKind.HEALTH_CHECK_TIMEOUT, 0, Runnable { ran.add("task") }) }, queue.executor).get()
        CompletableFuture.runAsync(ActionRunnable(handle, 11), queue.executor).get()
        // The scheduled run and the explicit run together record "task" once, and second ends up
        // null.
        assertEquals(listOf("task"), ran)
        assertNull(handle.second)
        // Kind 11 off the queue thread fails verifyOnQueue.
        assertThrows(IllegalStateException::class.java) { ActionRunnable(SlotHolder(null, null, queue), 11).run() }
    }

    @Test
    fun countdownCompletesAtZeroAndFailsBelowUnlessCancelled() {
        val latch = CountdownLatchTask(2)
        // From 2, the first run leaves the latch incomplete and the second completes it. The third
        // goes below zero and sets an IllegalStateException as error, while completed stays true.
        val completed = List(3) { ActionRunnable(latch, 25).run(); latch.completed }
        assertEquals(listOf(false, true, true), completed)
        assertTrue(latch.error is IllegalStateException)
        val cancelled = CountdownLatchTask(1).apply { cancelled = true }
        // A cancelled latch is not counted down, so remaining stays 1.
        ActionRunnable(cancelled, 25).run()
        assertEquals(1, cancelled.remaining)
    }

    @Test
    fun serialRunnerRunsOneTaskAPassAndNeverTwoPassesAtOnce() {
        val passes = ArrayList<Runnable>()
        val runner = SerialRunner { passes.add(it) }
        runner.queue.addAll(listOf(Runnable { ran.add("a") }, Runnable { ran.add("b") }))
        runner.running.set(true)
        ActionRunnable(runner, 26).run()
        runner.running.set(false)
        // Between them, the two runs take only "a" off the queue and hand one further pass to the
        // executor. Running that pass takes "b" and hands on no more.
        ActionRunnable(runner, 26).run()
        assertEquals(listOf("a"), ran)
        passes.single().run()
        assertEquals(listOf("a", "b") to 1, ran to passes.size)
    }
}
