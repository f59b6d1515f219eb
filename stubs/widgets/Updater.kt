// Stands in for the host's widget updater.
package widgets

class Updater(private val work: Runnable) {
    fun update() = work.run()
}
