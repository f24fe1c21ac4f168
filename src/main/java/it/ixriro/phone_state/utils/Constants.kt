/*
 * Holds two string constants in a companion object, usable without an instance.
 */
package it.ixriro.phone_state.utils

class Constants {
    companion object {
        const val EVENT_CHANNEL = "PHONE_STATE_STREAM"
        const val METHOD_CHANNEL = "PHONE_STATE_METHOD"

    }
}
