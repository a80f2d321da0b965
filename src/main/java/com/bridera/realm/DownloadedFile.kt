/*
 * A Realm model object recording where a finished download was saved and which URL it came from,
 * so the pair can be looked up again later.
 */
package com.bridera.realm

import io.realm.RealmObject

import java.io.File

/**
 * A file the download service has finished, recorded so that a later request for the same path
 * can skip it.
 */
open class DownloadedFile : RealmObject() {
    var localPath: String = ""
    var url: String = ""

    // Computed from the disk, not stored: a recorded file that was deleted is fetched again.
    val isExists: Boolean
        get() = File(localPath).exists()
}
