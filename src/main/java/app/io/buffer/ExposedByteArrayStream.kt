package app.io.buffer

import java.io.ByteArrayOutputStream

class ExposedByteArrayStream : ByteArrayOutputStream {
    constructor() : super()
    constructor(size: Int) : super(size)

    // The backing array itself, not a copy; it may be longer than size().
    val buffer: ByteArray? get() = buf
    /**
     * Same backing array as buffer, typed non-null because buf is always allocated by the
     * constructors.
     */
    val bufferNonNull: ByteArray get() = buf
}
