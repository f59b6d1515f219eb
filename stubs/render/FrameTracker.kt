// Stands in for the renderer's frame tracker and the state it can ask to reset.
package render

class RenderState {
    var resetRequested = false
}

class RenderOwner(val state: Any)

class FrameTracker(val owner: RenderOwner) {
    var elapsedMs = 0L
}
