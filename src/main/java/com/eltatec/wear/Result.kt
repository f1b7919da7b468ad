/*
 * Outcome of the last Start tap on the watch, shown under the button.
 */
package com.eltatec.wear

enum class Result { PHONE_OK, WATCH_LOCAL, NEED_PERMISSION }
