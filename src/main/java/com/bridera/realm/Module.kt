/*
 * Realm module whose schema holds DownloadedFile as its only model class.
 */
package com.bridera.realm

import io.realm.annotations.RealmModule

@RealmModule(classes = [DownloadedFile::class])
class Module
