/*
 * Downloads batches of files through the system DownloadManager and reports when each batch is
 * finished. onStartCommand parses a JSON array of links, skips files already recorded in Realm,
 * and enqueues the rest. Every item from one call goes into a bundle under that call's bundle id.
 * The shared queue maps live download ids to items. A completion broadcast records successful
 * files in Realm and marks them loaded, while a polling thread retries failed or paused downloads
 * under a new id. After each change, bundles whose items are all loaded are posted on EventBus and
 * dropped; downloadManager is set only in onStartCommand.
 */
package com.bridera

import android.annotation.TargetApi
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.widget.Toast

import com.bridera.event.DownloadCompletedEvent
import com.bridera.event.DownloadFailedEvent
import com.bridera.event.ErrorEvent
import com.bridera.realm.DownloadedFile

import io.realm.Realm

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import okhttp3.OkHttpClient

import org.greenrobot.eventbus.EventBus
import org.json.JSONArray

class DownloadService : Service() {
    /**
     * Maps each bundle id to its items, keyed by download id or, for files already present, by a
     * negative key; a bundle is removed once all its items are loaded.
     */
    private var bundles = ConcurrentHashMap<String, MutableMap<Long, DownloadItem>>()
    /**
     * Download ids still in progress, written by onStartCommand, the broadcast receiver and the
     * polling thread.
     */
    var queue : ConcurrentHashMap<Long, DownloadItem> = ConcurrentHashMap()
    private var downloadsDir : File? = null
    lateinit var downloadManager: DownloadManager
    private var runThread = true
    var lock : Object = Object()
    /**
     * Notification id used by showNotification; it is incremented after each notice, so a new
     * notice does not replace an earlier one.
     */
    private var lastId = 1

    companion object {
        /**
         * Counters shared across calls. onStartCommand resets both when the queue is empty, so
         * they cover the current run of downloads.
         */
        var totalFiles: Int = 0
        var downloadedFiles: Int = 0

        /**
         * links must be a JSON array of objects, each with a "link" and an optional "name" and
         * "album". The timestamp suffix gives each call a distinct bundle id, so two calls with
         * the same bundleId keep separate bundles.
         */
        fun start(c : Context, links : String, bundleId : String = "download"){
            val intent = Intent(c, DownloadService::class.java)
            intent.putExtra("links", links)
            intent.putExtra("bundle_id", "${bundleId}_${System.currentTimeMillis()}")
            c.startService(intent)
        }
    }

    /**
     * Every 5 seconds, checks each queued id. A failed or paused download is removed from the
     * queue and from DownloadManager, then either re-enqueued or, on its third counted failure,
     * reported.
     */
    private var errorCheckingThread = Thread(Runnable {
        while (runThread) {
            if (!runThread) break
            Thread.sleep(5000)
            val toRemove = ArrayList<Long>()
            // Keys are copied to an array first, since the loop adds and removes queue entries
            // while it runs.
            queue.keys.toLongArray().forEach {
                if (isDownloadFailed(it)) {
                    val item = queue[it] ?: return@forEach
                    item.tries++
                    if(item.tries == 3){
                        // The reason is read here, before the old id is removed from
                        // DownloadManager below.
                        EventBus.getDefault().post(DownloadFailedEvent(item.copy(), getReason(it)))
                    }else {
                        val id = startFileDownload(Uri.parse(item.url), item.fileName, item.album)
                        // startedAt is reset so the new download gets a fresh 10-second grace
                        // period in isDownloadFailed.
                        queue[id] = item.copy(startedAt = System.currentTimeMillis())
                        // The bundle that held the old id now holds the item under the new one.
                        synchronized(this@DownloadService) { bundles.values.forEach { b -> if (b.remove(it) != null) b[id] = queue[id]!! } }
                    }
                    queue.remove(it)
                    downloadManager.remove(it)
                }
            }

        }
    })


    private lateinit var receiver: BroadcastReceiver

    override fun onCreate() {
        super.onCreate()
        // The receiver is kept in the field so onDestroy can unregister it.
        registerReceiver(object: BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // A missing extra gives 0, which is never a queue key, so nothing happens.
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0) ?: return
                // The completion broadcast covers every download on the device, so only ids in
                // this queue are handled.
                // It is also sent for a failed download, which the polling thread retries instead.
                if (queue.containsKey(id) && isDownloadSuccessful(id)) {
                    // Records the local path and url so that later onStartCommand calls can find
                    // the file through checkIfFileWasLoaded and skip it.
                    val defaultRealm = Realm.getDefaultInstance()
                    defaultRealm.executeTransaction(object : Realm.Transaction {
                        override fun execute(realm: Realm) {
                            defaultRealm.createObject(DownloadedFile::class.java).apply {
                                localPath = queue[id]!!.localPath
                                url = queue[id]!!.url
                            }
                        }
                    })
                    defaultRealm.close()
                    queue.remove(id)
                    // Order matters: the item must be marked loaded in its bundle before
                    // checkBundlesAndSendEvent runs, or that bundle would not be reported
                    // complete.
                    removeIdFromBundles(id)
                    checkBundlesAndSendEvent()
                    downloadedFiles++
                    if (queue.isEmpty()) {
                        Toast.makeText(this@DownloadService, getString(R.string.download_complete), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }.also { receiver = it }, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        // The thread starts once per service instance; onDestroy ends its loop by clearing
        // runThread.
        errorCheckingThread.start()
    }

    /**
     * Returns true when DownloadManager no longer knows the id, or when the download is failed or
     * paused and started at least 10 seconds ago. For example, a paused download started 4 seconds
     * ago returns false and is checked again on a later poll.
     */
    private fun isDownloadFailed(id : Long) : Boolean {
        val query = DownloadManager.Query()
        query.setFilterById(id)
        val c = downloadManager.query(query)
        if(!c.moveToFirst()) { c.close(); return true }
        val status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))
        c.close()
        val now = System.currentTimeMillis()
        // The completion broadcast may have removed the entry meanwhile.
        val item = queue[id] ?: return false
        val diff = now - item.startedAt
        return ((status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_PAUSED) && diff >= 10000)
    }

    private fun isDownloadSuccessful(id: Long): Boolean {
        val c = downloadManager.query(DownloadManager.Query().setFilterById(id))
        val successful = c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
        c.close()
        return successful
    }

    /**
     * Maps COLUMN_REASON to a message; an id no longer in DownloadManager gives an empty string.
     */
    private fun getReason(id: Long) : String {
        val query = DownloadManager.Query()
        query.setFilterById(id)
        val c = downloadManager.query(query)
        if(!c.moveToFirst()) { c.close(); return "" }
        val reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON))
        c.close()
        return when (reason) {
            DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "Unhandled http code"
            DownloadManager.ERROR_HTTP_DATA_ERROR -> "Http data error"
            DownloadManager.ERROR_INSUFFICIENT_SPACE -> "Unsufficient space"
            DownloadManager.PAUSED_WAITING_TO_RETRY -> "Unable to download the file"
            DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "Unable to connect internet"
            DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "Wait for wifi connection"
            DownloadManager.PAUSED_UNKNOWN -> "Unknown"
            DownloadManager.ERROR_CANNOT_RESUME -> "Cannot resume"
            DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "File already exists"
            else -> "Unknown"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        runThread = false
        unregisterReceiver(receiver)
    }


    override fun onBind(intent: Intent): IBinder? {
        return null
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The intent is null when the system restarts the sticky service; nothing is enqueued
        // then.
        if (intent == null) return START_STICKY
        try {
            if(queue.isEmpty()) {
                totalFiles = 0
                downloadedFiles = 0
            }
            var bundleId = "download"
            // Intents not built by start may lack bundle_id and then use the fixed key "download".
            if(intent.hasExtra("bundle_id")) bundleId = intent.getStringExtra("bundle_id")
            downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val extra = intent.getStringExtra("links") ?: "[]"
            val jsonArray = JSONArray(extra)
            downloadsDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "PicTime")
            if (!downloadsDir!!.exists())
                downloadsDir!!.mkdir()
            val okHttpClient = OkHttpClient()
            // Every array entry is counted up front; entries rejected below are subtracted again.
            totalFiles += jsonArray.length()
            val bundle = mutableMapOf<Long, DownloadItem>()

            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.getJSONObject(i)
                val link = Uri.parse(item.getString("link"))
                // Without a name, the file is named after the link's photoid query parameter plus
                // ".jpg".
                val name :String = if(item.has("name")) item.getString("name")
                else link.getQueryParameter("photoid") + ".jpg"
                var album = ""
                if(item.has("album")) album = item.getString("album")
                val albumDir = if (album != "") File(downloadsDir, album) else downloadsDir!!
                // Rejects an album or name that resolves outside its folder once canonicalized.
                // For example, album "a/../../b" fails the first check, and name "../x" fails the
                // second.
                if ((album != "" && !isInsideDir(downloadsDir!!, albumDir)) || !isInsideDir(albumDir, File(albumDir, name))) {
                    totalFiles--
                    continue
                }
                if(item.has("album")) {
                    val folder = File(downloadsDir, album)
                    if (!folder.exists()) {
                        folder.mkdir()
                    }
                }
                // This matches the destination that startFileDownload gives DownloadManager, and
                // it is the key stored in Realm.
                val path = "${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).path}/PicTime/${if(album != "") album + "/" else ""}$name"
                if(checkIfFileWasLoaded(path)) {
                    downloadedFiles++
                    val downloadItem = DownloadItem(name, album, path, item.getString("link"))
                    downloadItem.isLoaded = true
                    // Files already on the device get negative keys, as they have no download id
                    bundle[(-bundle.size-1).toLong()] = downloadItem
                }else {
                    // The start toast is shown only when no other download is already running.
                    if (queue.isEmpty()) {
                        Toast.makeText(this, getString(R.string.download_started), Toast.LENGTH_LONG).show()
                    }
                    val id = startFileDownload(link, name, album)
                    queue[id] = DownloadItem(name, album, path, item.getString("link"))
                    bundle[id] = queue[id]!!
                }
            }
            synchronized(lock) {
                bundles[bundleId] = bundle
            }
            // If every file was already present, the run is finished at once, and
            // checkBundlesAndSendEvent posts this bundle's event immediately.
            if(queue.isEmpty()) {
                Toast.makeText(this, getString(R.string.download_complete), Toast.LENGTH_LONG).show()
            }
            checkBundlesAndSendEvent()
        }catch (e : Exception) {
            // Any parse, storage or enqueue error ends the loop and posts a single ErrorEvent.
            EventBus.getDefault().post(ErrorEvent(getString(R.string.download_error_text)))
        }
        return START_STICKY
    }

    private fun showNotification(message : String) {
        val resultIntent = Intent(this, MainActivity::class.java)
        val resultPendingIntent = PendingIntent.getActivity(
            this,
            0,
            resultIntent,
            0
        )
        // Android 8 and later need a channel, so one is created before building; older versions
        // get an empty id.
        val channelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        } else {
            // If earlier version channel ID is not used
            ""
        }

        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val builder = NotificationCompat.Builder(this, channelId)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentText(message)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setAutoCancel(true)
            .setSound(uri)
            .setContentIntent(resultPendingIntent)
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(lastId, builder.build())
        lastId++
    }

    @TargetApi(26)
    private fun createNotificationChannel(): String {
        val channelId = "pic-time"
        val channelName = "Pic-time downloads"
        val notificationChannel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE)
        notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(notificationChannel)
        return channelId
    }

    /**
     * Compares canonical paths, which resolve ".." and symlinks. The appended separator stops a
     * sibling such as "dir2" from matching "dir", and base itself does not count as inside.
     */
    private fun isInsideDir(base: File, file: File): Boolean {
        val basePath = base.canonicalPath
        return file.canonicalPath.startsWith(basePath + File.separator)
    }

    /**
     * True only when Realm holds a record for this exact path and its isExists is true; an
     * unrecorded path gives false.
     */
    private fun checkIfFileWasLoaded(localPath : String): Boolean {
        val defaultInstance = Realm.getDefaultInstance()
        val realmQuery = defaultInstance.where(DownloadedFile::class.java)
        realmQuery.equalTo("localPath", localPath)
        val downloadedFile : DownloadedFile? = realmQuery.findFirst()
        val result = downloadedFile?.isExists ?: false
        defaultInstance.close()
        return result
    }

    @Synchronized
    internal fun checkBundlesAndSendEvent() {
        bundles.keys.forEach { k ->
            if(bundles[k] == null) return@forEach
            var allLoaded = true
            bundles[k]!!.keys.forEach {
                if(!bundles[k]!![it]!!.isLoaded) allLoaded = false
            }
            if(allLoaded) {
                EventBus.getDefault().post(DownloadCompletedEvent(k, bundles[k]!!))
                bundles.remove(k)
            }
        }
    }

    @Synchronized
    internal fun removeIdFromBundles(id: Long) {
        bundles.keys.forEach { k ->
            if(bundles[k] == null) return@forEach
            if(bundles[k]!![id] == null) return@forEach
            bundles[k]!![id]!!.isLoaded = true
        }
    }

    /**
     * DownloadManager saves to Downloads/PicTime/album/filename, or skips the album folder when
     * album is empty. Returns the new download id, which serves as the queue key.
     */
    private fun startFileDownload(uri : Uri, filename : String, album: String) : Long {
        val dmRequest = DownloadManager.Request(uri)
        val path = if(album == "") album else "$album/"
        dmRequest.setDestinationInExternalPublicDir(
            Environment.DIRECTORY_DOWNLOADS,
            "PicTime/$path$filename"
        )
        dmRequest.setDescription(album)
        dmRequest.setTitle(filename)
        dmRequest.allowScanningByMediaScanner()
        dmRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        dmRequest.setVisibleInDownloadsUi(true)
        return downloadManager.enqueue(dmRequest)
    }
}
