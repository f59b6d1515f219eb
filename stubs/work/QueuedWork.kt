// Stands in for the host's queued work item.
package work

class QueuedWork(val runnable: Runnable)
