// Stands in for the media player's codec types.
package codec

import media.TrackFormat

interface CodecScorer {
    fun score(codec: Any?): Int
}

class CodecDescriptor(val mimeType: String, private val maxChannelCount: Int) {
    fun supportsFormat(format: TrackFormat, initialize: Boolean): Boolean = format.channelCount <= maxChannelCount
}

object CodecSelector {
    // The MIME type a codec of another type can also decode the format as, if any.
    fun alternativeMimeType(format: TrackFormat): String? =
        if (format.sampleMimeType == "audio/eac3-joc") "audio/eac3" else null
}
