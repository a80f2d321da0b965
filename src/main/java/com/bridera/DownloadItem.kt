/*
 * Mutable record for a download; startedAt defaults to construction time in epoch milliseconds.
 */
package com.bridera

data class DownloadItem (
    var fileName: String,
    var album: String,
    var localPath:String,
    var url:String,
    var startedAt:Long = System.currentTimeMillis(),
    var isLoaded:Boolean = false,
    var tries:Int = 0

)
