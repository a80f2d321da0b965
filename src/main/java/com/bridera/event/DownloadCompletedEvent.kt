/*
 * Holds a completed bundle's id and its download items as a list.
 */
package com.bridera.event

import com.bridera.DownloadItem

class DownloadCompletedEvent(bundleId: String, files: Map<Long, DownloadItem>) {
    var files : List<DownloadItem> = mutableListOf()
    var bundleId : String
    init {
        this.bundleId = bundleId
        // Items keep the map's key iteration order, and the keys are dropped.
        for (key in files.keys) {
            (this.files as MutableList<DownloadItem>).add(files[key]!!)
        }
    }
}
