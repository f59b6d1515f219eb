// Stands in for the Flutter engine's key-event responder, handed in by its key channel.
package input

fun interface KeyEventResponder {
    fun onResponse(handled: Boolean)
}
