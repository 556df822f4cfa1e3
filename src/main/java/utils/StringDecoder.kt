package utils

/**
 * Stand-in: the app hides some of its strings and decodes them here. No working decoder is part of
 * this code, so the text is handed back unchanged.
 */
object StringDecoder {
    fun decode(text: String): String = text
}
