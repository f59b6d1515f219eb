/*
 * Drives ActionRunnable through its numbered kinds under Robolectric, one kind and payload type
 * per case, and checks what each kind does with its payload. The kinds cover forwarding to an
 * event sink, running a step at most once, rethrowing failures with their cause, moving the
 * process lifecycle, invalidating a menu and draining a queue. The run helper builds a fresh
 * ActionRunnable for each kind it is given and runs them in order, so run(x, 16, 16) runs kind 16
 * twice on one payload. The shared ran list records what reached each target, and several
 * assertions compare its order.
 */
package app.task

import analytics.*
import androidx.lifecycle.*
import app.io.buffer.ExposedByteArrayStream
import channel.EventEmitter
import com.google.firebase.storage.s_2
import flow.TaskQueueOwner
import fonts.*
import io.flutter.plugin.platform.j_2
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import playback.*
import render.*
import screens.*
import startup.*
import storagebridge.*
import stubs.InertTask
import views.*
import widgets.Updater
import work.QueuedWork

@RunWith(RobolectricTestRunner::class)
class OtherTasksTest {
    private val ran = ArrayList<Any?>()
    private val emitter = object : EventEmitter {
        override fun success(event: Any?) { ran.add(event) }
        override fun error(code: String, message: String?, details: Any?) { ran.addAll(listOf(code, message, details)) }
    }

    private fun run(payload: Any?, vararg kinds: Int) = kinds.forEach { ActionRunnable(payload, it).run() }

    @Test
    fun handedOnTasksReachTheirTargets() {
        // Kind 0 on an emitter sends success(null), which is the null at the head of the expected
        // list.
        run(emitter, 0)
        run(OperationRunner().apply { queue.add { ran.add("operation") } }, 12)
        // Each of kinds 16 and 15 runs twice here, yet "hook" and "pending" are each expected
        // once, so the second run adds nothing.
        run(StartupHook { ran.add("hook") }, 16, 16)
        run(PendingAction { ran.add("pending") }, 15, 15)
        // j_2's callback is expected to receive false.
        run(j_2 { ran.add(it) }, 20)
        run(Updater { ran.add("update") }, 24)
        run(FontPrefetch(FlutterEngine(FlutterJni { ran.add("fonts") })), 27)
        // An InertTask under kind 99 records nothing, but a String under kind 99 throws
        // ClassCastException.
        run(InertTask(), 99)
        assertEquals(listOf(null, "operation", "hook", "pending", false, "update", "fonts"), ran)
        assertThrows(ClassCastException::class.java) { run("text", 99) }
    }

    @Test
    fun failuresAreRethrownWithTheirCause() {
        val oom = OutOfMemoryError()
        // Kind 10 wraps an OutOfMemoryError in a new OutOfMemoryError and wraps any other
        // throwable in a RuntimeException; assertSame shows the original becomes the cause.
        assertSame(oom, assertThrows(OutOfMemoryError::class.java) { run(oom, 10) }.cause)
        val other = IllegalStateException()
        assertSame(other, assertThrows(RuntimeException::class.java) { run(other, 10) }.cause)
        // Kind 17 runs the step and then the cleanup; the step's exception still escapes, and
        // "cleanup" is still recorded.
        val step = s_2({ throw IllegalStateException() }, { ran.add("cleanup") })
        assertThrows(IllegalStateException::class.java) { run(step, 17) }
        assertEquals(listOf("cleanup"), ran)
    }

    @Test
    fun processLifecyclePausesThenStops() {
        // Pairs are (resumedCounter, startedCounter) and the registry starts at RESUMED. (0, 0)
        // leads to CREATED, (0, 1) to STARTED, and (1, 0) leaves it at RESUMED.
        val states = listOf(0 to 0, 0 to 1, 1 to 0).map { (resumed, started) ->
            ProcessLifecycleOwner().apply { resumedCounter = resumed; startedCounter = started; run(this, 13) }.registry.state
        }
        assertEquals(listOf(Lifecycle.State.CREATED, Lifecycle.State.STARTED, Lifecycle.State.RESUMED), states)
    }

    @Test
    fun hostActivityMenuIsInvalidated() {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        val menu = shadowOf(activity).optionsMenu.apply { add("stale") }
        run(activity, 14)
        // The menu is rebuilt without the stale item only once the main looper runs what is
        // posted.
        shadowOf(activity.mainLooper).idle()
        assertEquals(0, menu.size())
    }

    @Test
    fun playbackMessageIsMarkedProcessedEvenWhenDeliveryFails() {
        val delivered = QueuedMessage({ type, payload -> ran.add("$type $payload") }, 1, "x").also { run(it, 18) }
        val failing = QueuedMessage({ _, _ -> throw PlaybackFailure("bad") }, 2, null)
        assertTrue(assertThrows(RuntimeException::class.java) { run(failing, 18) }.cause is PlaybackFailure)
        // The two trues are delivered.isProcessed and failing.isDelivered, so the failing message
        // is marked even though its delivery threw.
        assertEquals(listOf("1 x", true, true), ran + delivered.isProcessed + failing.isDelivered)
        assertEquals(1, ShadowLog.getLogsForTag("ExoPlayerImplInternal").size)
    }

    @Test
    fun analyticsReleaseEventIsTheLastThatListenersHear() {
        val dispatcher = AnalyticsDispatcher(listOf(AnalyticsListener { _, id, event -> ran.add("$id ${event.kind}") }))
        run(dispatcher, 19)
        // This send comes after kind 19 released the listeners, so the only event heard is the one
        // from kind 19, with id 1028 and kind 18.
        dispatcher.sendEvent(0, 1, ListenerEvent(1))
        assertEquals(listOf("1028 18"), ran)
    }

    @Test
    fun hostStateTasksActOnlyWhenDue() {
        val state = RenderState()
        // 299_999 is one millisecond under the threshold. At 300_000 the reset is requested and
        // elapsedMs returns to 0.
        val tracker = FrameTracker(RenderOwner(state)).apply { elapsedMs = 299_999 }
        run(tracker, 21)
        assertFalse(state.resetRequested)
        tracker.elapsedMs = 300_000
        run(tracker, 21)
        assertEquals(true to 0L, state.resetRequested to tracker.elapsedMs)
        // Kind 22 refreshes only the controller built with true, which gives counts 1 and 0.
        val controllers = listOf(ViewController(true), ViewController(false)).onEach { run(ViewHost(it), 22) }
        assertEquals(listOf(1, 0), controllers.map { it.refreshCount })
    }

    @Test
    fun taskQueueDrainsUntilBlockedAndKeepsAFailingHead() {
        val owner = TaskQueueOwner()
        // "b" sets the blocker while it runs, so the drain stops before "c".
        owner.pending.addAll(listOf("a", "b", "c").map { QueuedWork { ran.add(it); if (it == "b") owner.blocker = it } })
        run(owner, 23)
        assertEquals(listOf("a", "b"), ran)
        owner.blocker = null
        owner.pending.add(0, QueuedWork { throw IllegalStateException() })
        assertThrows(IllegalStateException::class.java) { run(owner, 23) }
        // The failing head is not removed, so it and "c" remain pending.
        assertEquals(2, owner.pending.size)
    }

    @Test
    fun failureHandlerReportsOnceAndStopsTheStream() {
        val stream = FirestoreStreamHandler(emitter)
        // The Firestore case reports error code "firebase_firestore" with code "unknown" in the
        // details, and cancels the stream, which nulls its events.
        FailureHandler(stream, emitter, 0).onFailure(IllegalStateException("denied"))
        assertEquals(listOf("firebase_firestore", "denied", mapOf("code" to "unknown", "message" to "denied")), ran)
        assertNull(stream.events)

        ran.clear()
        val upload = TaskEventHandler(StorageTask())
        FailureHandler(upload, emitter, 1).onFailure(IllegalStateException("lost"))
        FailureHandler(upload, emitter, 1).onFailure(IllegalStateException("lost"))
        // Two failures produce one event, with taskState 4; ran.single() would throw if there were
        // a second.
        assertEquals(4, (ran.single() as Map<*, *>)["taskState"])
        assertTrue(upload.task.destroyed)
    }

    @Test
    fun exposedStreamSharesItsBuffer() {
        val stream = ExposedByteArrayStream()
        stream.write(byteArrayOf(1, 2, 3))
        // bufferNonNull returns the same array as buffer. The array may be longer than the written
        // bytes, so only size() bytes are compared.
        val bytes = stream.bufferNonNull
        assertSame(bytes, stream.buffer)
        assertEquals(listOf<Byte>(1, 2, 3), bytes.take(stream.size()))
    }
}
