// Stands in for the RPC library's dispatch of a call's events.
package dispatch

import transport.Call

class DispatchTask(private val call: Call, val kind: Int) : Runnable {
    override fun run() = call.listener.run()
}
