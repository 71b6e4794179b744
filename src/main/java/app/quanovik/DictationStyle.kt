/*
 * Three dictation styles, each with the string sent and stored for it; fromRaw maps unknown or
 * null strings to CLEAN.
 */
package app.quanovik

/**
 * Стиль диктовки; [raw] уходит на сервер как `style` и хранится в настройках.
 */
enum class DictationStyle(val raw: String) {
    VERBATIM("verbatim"),
    CLEAN("clean"),
    FORMAL("formal");

    companion object {
        /** An unknown or missing value gives CLEAN. */
        fun fromRaw(raw: String?): DictationStyle = entries.find { it.raw == raw } ?: CLEAN
    }
}
