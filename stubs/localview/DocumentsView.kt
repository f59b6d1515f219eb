// Stands in for the database library's local documents view.
package localview

import local.DocumentCache
import local.IndexManager
import local.MutationQueue
import local.OverlayCache

class DocumentsView(
    val documentCache: DocumentCache,
    private val mutationQueue: MutationQueue,
    private val overlayCache: OverlayCache,
    val indexManager: IndexManager,
    val kind: Int,
) {
    // Saves each document's overlay from the latest pending batch that writes it: batches come oldest
    // first, so a later one replaces an earlier one's overlay.
    fun recalculateOverlays(documents: Map<String, String?>) {
        for (batch in mutationQueue.batches()) {
            for ((path, value) in batch.writes) if (path in documents) overlayCache.saveOverlay(path, batch.batchId, value)
        }
    }
}
