// Stands in for the database library's stream callback.
package callbacks

class StreamCallback(val stream: Any)
