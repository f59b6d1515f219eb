// Stands in for the media player's track format.
package media

class TrackFormat(val sampleMimeType: String?, val channelCount: Int)
