/*
 * Transport of a stream, held as the nullable transport in StreamProperties.
 */
package com.calbera.mvmonitor

enum class StreamType {
    localLan,
    cloudProxy,
    unknown
}
