// Stands in for the host's view and its controller.
package views

class ViewController(var active: Boolean) {
    var refreshCount = 0

    fun isActive() = active

    fun refresh() {
        refreshCount++
    }
}

class ViewHost(val controller: ViewController)
