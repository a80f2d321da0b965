/*
 * Holds one error message string, taken from the constructor argument.
 */
package com.bridera.event

class ErrorEvent(error: String) {
    var error : String = ""
    init {
        this.error = error
    }
}
