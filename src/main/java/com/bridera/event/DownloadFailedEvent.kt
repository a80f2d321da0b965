/*
 * Pairs one failed download item with the reason text for the failure.
 */
package com.bridera.event

import com.bridera.DownloadItem

class DownloadFailedEvent(file: DownloadItem, reason: String) {
    var item: DownloadItem
    var reason : String
    init {
        this.item = file
        this.reason = reason
    }
}
