// Stands in for a task of the host's that does nothing when it runs.
package stubs

class InertTask
