/*
 * Keeps the user's bookmarks, highlights, notes, playlists and playback position in step with a
 * server, using a local sync database as the record of what each side has seen. Local edits reach
 * the sync db through the public add and remove methods and through the broadcast receiver, which
 * write sync items flagged requiresSync. synchronize then pulls each enabled type from the server
 * page by page, applies new records to UserContentManager and UserSettings, and pushes the flagged
 * items back. initialize must run before postInitialize, which sets the flag that lets a sync
 * start and requests the first one. Per-type switches in UserSettings decide which types are
 * pulled and pushed, and a single isSyncing flag keeps runs from overlapping.
 */
package com.jalrafen.audiobible.data.sync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.jalrafen.audiobible.app.BibleApplication
import com.jalrafen.audiobible.data.bible.BiblePosition
import com.jalrafen.audiobible.data.bible.Library
import com.jalrafen.audiobible.data.settings.UserSettings
import com.jalrafen.audiobible.data.usercontent.Bookmark
import com.jalrafen.audiobible.data.usercontent.Highlight
import com.jalrafen.audiobible.data.usercontent.Playlist
import com.jalrafen.audiobible.data.usercontent.Tag
import com.jalrafen.audiobible.data.usercontent.UserContent
import com.jalrafen.audiobible.data.usercontent.UserContentManager
import com.jalrafen.audiobible.data.usercontent.UserNote
import com.jalrafen.audiobible.login.LoginManager
import com.jalrafen.audiobible.login.UserContentItem
import com.jalrafen.audiobible.manager.IManager
import com.jalrafen.audiobible.manager.Managers
import com.jalrafen.audiobible.storage.StorageManager
import com.jalrafen.audiobible.util.FileUtils
import com.jalrafen.audiobible.util.TimeUtils

import java.io.File
import java.io.IOException

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.slf4j.LoggerFactory

/**
 * As a Kotlin object, all state below is process-wide. It is both a manager driven through
 * IManager's initialize, postInitialize and shutdown calls and the coroutine scope for every
 * background step launched here.
 */
object SyncManager: IManager, CoroutineScope {
    private val log = LoggerFactory.getLogger(SyncManager::class.java)

    /**
     * Each read builds a new context, so every launch gets its own fresh Job on the IO dispatcher
     * rather than sharing one parent. Work runs off the main thread and only moves to Main where
     * withContext asks for it.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + Job()

    /**
     * Null until initialize runs. Every use goes through ?., so before then reads yield null and
     * writes are skipped without error.
     */
    internal var database: SyncItemDatabase? = null
    /**
     * Shows "Never" until a sync in this process either loads the stored lastSyncTime property or
     * finishes and writes a new one.
     */
    var lastSyncTime:String = "Never"
        private set

    private var bInitialized = false
    override val isInitialized: Boolean
        get() { return bInitialized }

    /**
     * Guards against overlapping runs. synchronize sets it on the calling thread before launching,
     * and the finally block clears it on Main, also after a failure.
     */
    private var isSyncing = false
    fun isSyncing(): Boolean { return isSyncing }
    fun setSyncing(bSyncing: Boolean) {
        log?.info("isSyncing = $bSyncing")
        isSyncing = bSyncing
    }

    /**
     * Read from UserSettings on every access, so a change to the master switch takes effect at the
     * next broadcast or sync request without a restart.
     */
    private val isEnabled:Boolean
        get() {
            val isEnabled = UserSettings.getBoolean("contentSyncEnabled")
            return isEnabled
        }

    /**
     * Set false by initialize and true by postInitialize. isRequiredManagerInitialized checks it,
     * so no sync can start between the two calls.
     */
    private var systemInitialized = false

    /**
     * Unregistering the single receiver object drops all five intent filters it was registered
     * with in initialize. Clearing bInitialized lets a later initialize register them again.
     */
    override fun shutdown() {
        if (isInitialized) {
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).unregisterReceiver(
                LocalBroadcastReceiver
            )
            bInitialized = false
        }
    }

    override fun doUpdate() {}

    /**
     * Marks the system as ready and requests a sync. synchronize still checks every other
     * condition and may skip the run.
     */
    override fun postInitialize() {
        systemInitialized = true
        if (isInitialized) {
            synchronize()
        }
    }

    /**
     * Only the first call after startup or shutdown opens the database and registers the receiver.
     * A repeat call only resets systemInitialized, which blocks syncing until postInitialize runs
     * again.
     */
    override fun initialize() {

        systemInitialized = false

        if (!isInitialized) {
            bInitialized = true

            //Load the sync database.
            val con = BibleApplication.getContext()
            database = SyncItemDatabase.getSyncItemDatabase(con)

            // The same receiver object is registered for each action, and its onReceive dispatches
            // on intent.action.
            LocalBroadcastManager.getInstance(BibleApplication.getContext()).apply {
                //Listen for player position changes
                registerReceiver(LocalBroadcastReceiver, IntentFilter("playerPositionUpdated"))

                registerReceiver(LocalBroadcastReceiver, IntentFilter("enteredBackground"))
                registerReceiver(LocalBroadcastReceiver, IntentFilter("enteredForeground"))

                //Register for user login and logout notifications
                registerReceiver(LocalBroadcastReceiver, IntentFilter("UserloggedInNotification"))
                registerReceiver(LocalBroadcastReceiver, IntentFilter("UserloggedOutNotification"))
            }
        }
    }

    /**
     * Library, LoginManager, StorageManager and UserContentManager must all report initialized,
     * besides this manager's own two flags.
     */
    private fun isRequiredManagerInitialized(): Boolean {
        //Confirm all of the required managers are initialized before trying to do anything.
        return (isInitialized && systemInitialized && Managers.isInitialized(Library::class.java) && Managers.isInitialized(LoginManager::class.java) && Managers.isInitialized(StorageManager::class.java) && Managers.isInitialized(UserContentManager::class.java))
    }

    /**
     * The argument is a UserSettings key such as "contentSyncNotes", not a sync item type.
     */
    private fun isSyncEnabledFor(type: String): Boolean {
        return UserSettings.getBoolean(type)
    }

    private fun notifyContentSyncStarted(){
        val intent = Intent(CONTENT_SYNC_STARTED)
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).apply {
            sendBroadcast(intent)
        }
    }

    /**
     * Listeners read the two boolean extras: whether any record was pulled, and whether any of
     * those were playlists.
     */
    private fun notifyContentSyncFinished(bContentUpdated: Boolean, bPlaylistsUpdated: Boolean){
        val intent = Intent(CONTENT_SYNC_FINISHED)
        intent.putExtra(CONTENT_SYNC_UPDATED_FIELD, bContentUpdated)
        intent.putExtra(CONTENT_SYNC_UPDATED_PLAYLISTS_FIELD, bPlaylistsUpdated)
        LocalBroadcastManager.getInstance(BibleApplication.getContext()).apply {
            sendBroadcast(intent)
        }
    }

    /**
     * Logs each condition separately so a skipped sync can be traced. All five must hold: manager
     * initialized, master switch on, no run in progress, required managers ready and user logged
     * in.
     */
    private val isReadyToSync: Boolean
        get() {

            log?.info("Sync requested: sync manager is " + if (isInitialized) "enabled" else "not enabled")
            log?.info("Sync is " + if (!isEnabled ) "not enabled" else "enabled")
            log?.info("Sync is currently " + if (isSyncing) "running" else "not running")
            log?.info("User is " + if (LoginManager.manager().isLoggedIn) "logged into server" else "is not logged in")
            log?.info("Required managers are " + if (isRequiredManagerInitialized()) "ready" else "not ready")

            return isInitialized && isEnabled && !isSyncing && isRequiredManagerInitialized() && LoginManager.manager().isLoggedIn
        }

    /**
     * Runs one full pass. It checks readiness, marks the run as syncing and broadcasts the start.
     * Then, on the IO scope, it pulls every type from the server, pushes local changes and stores
     * the finish time. Finally it clears the flag and broadcasts the result on Main.
     */
    fun synchronize() {

        if (isReadyToSync) {

            setSyncing(true)

            notifyContentSyncStarted()

            // The counters live outside the try, so the finally block reports whatever had been
            // counted before a failure.
            launch {
                var bPlaylistsUpdated = false
                var bContentUpdated = false
                var numRecordsUpdatedFromServer = 0
                var numRecordsUpdatedToServer = 0

                try {
                    val startTime = System.currentTimeMillis()

                    log?.info("Starting sync:  Database version = " + database?.getVersion())

                    //See if we have synced before...  This will be the last sync date/time.
                    val lastSyncTimeProp = database?.syncPropertyDao()?.getProperty("lastSyncTime")

                    //If this is the first sync, reset the "content tracker" data and populate the
                    //sync db with anything we already have locally.
                    lastSyncTimeProp?.let {
                        // A stored lastSyncTime means this device has synced before. Its value is
                        // only kept for display; the server queries below use the per-type
                        // timestamps instead.
                        log?.info("Last sync time " + it)

                        lastSyncTime = it.value
                    } ?: run {
                        // With no lastSyncTime property the run is treated as a first sync. This
                        // also happens again after a run that failed before it stored the time.
                        log?.info("This is the first sync.")

                        //Reset the content tracker values:
                        val fileName = BibleApplication.getContext().filesDir?.parent + "/shared_prefs/userContentTracker.xml"
                        // The file path is built from the parent of filesDir, and deleting the
                        // file removes every value stored in it at once.
                        File(fileName).delete()

                        // Runs before the pull, so local content is already in the sync db when
                        // server records are compared with it.
                        updateSyncDBWithLocalItems()
                    }

                    //get all playlists from server
                    //if any different timestamp than sync db, then update sync db item
                    //retrieve associated zip file for any item that doesn't match
                    numRecordsUpdatedFromServer =
                        updateByType(kPlaylistType, "contentSyncPlaylists")
                    // Playlists are pulled first so this count holds only playlist records.
                    // Example: 2 playlists, then 3 bookmarks and 0 of the rest, give
                    // bPlaylistsUpdated true, a total of 5 and bContentUpdated true.
                    bPlaylistsUpdated = (numRecordsUpdatedFromServer > 0)
                    numRecordsUpdatedFromServer +=
                    updateByType(kBookmark, "contentSyncBookmarks") +
                    updateByType(kHighlight, "contentSyncHighlights") +
                    updateByType(kNote, "contentSyncNotes") +
                    updateByType(kSettings, "contentSyncReadingPosition")

                    bContentUpdated = (numRecordsUpdatedFromServer > 0)

                    // Pulling happens before pushing. A pulled record clears requiresSync on its
                    // sync item, so a pending local change for the same key is replaced by the
                    // server data and is not pushed.
                    log?.info("$numRecordsUpdatedFromServer items retrieved during sync with server.")

                    //get any changed items in sync db and send to server if syncing is enabled for the type
                    numRecordsUpdatedToServer =
                        pushChangesByType(kBookmark, "contentSyncBookmarks") +
                        pushChangesByType(kPlaylistType, "contentSyncPlaylists") +
                        pushChangesByType(kHighlight, "contentSyncHighlights") +
                        pushChangesByType(kNote, "contentSyncNotes") +
                        pushChangesByType(kSettings, "contentSyncReadingPosition")

                    log?.info("$numRecordsUpdatedToServer item changes sent to the server during sync.")

                    // The finish time is stored only after every pull and push has returned. An
                    // exception earlier skips this step and leaves the previous value in place.
                    val date = TimeUtils.millisToDateString(System.currentTimeMillis())

                    database?.syncPropertyDao()?.setProperty("lastSyncTime", date)

                    lastSyncTime = date

                    log?.info("Sync finished $date local device time.")

                    // The difference is in milliseconds, which is the unit millisToDurationString
                    // is given.
                    val syncDurationSeconds = System.currentTimeMillis() - startTime
                    log?.info("Time to process sync = " + TimeUtils.millisToDurationString(syncDurationSeconds, false))
                } catch (e: Exception) {
                    // Any exception stops the rest of the pass, and the counts gathered so far are
                    // still reported by the finally block. Per-type timestamps already stored
                    // stay, so the next run resumes from them.
                    log?.error("Sync Error: " + e.message)
                } finally {
                    // A failed sync ends too, so that the next request runs.
                    withContext(Dispatchers.Main) {
                        setSyncing(false)
                        notifyContentSyncFinished(bContentUpdated, bPlaylistsUpdated)
                    }
                }
            }
        }
        else {
            log?.info("Skipping sync request.")
        }
    }

    /**
     * Sends every sync item of the given type that is flagged as needing sync, one request each,
     * and returns how many the server answered. UKTypeKey is the UserSettings switch for the type.
     */
    internal fun pushChangesByType(type: String, UKTypeKey: String): Int{

        var numRecordsUpdatedToServer = 0

        if (isSyncEnabledFor(UKTypeKey)) {

            var outgoingItems: List<SyncItem>? = database?.syncItemDao()?.fetchRequiredSyncItemListForType(type)

            outgoingItems = outgoingItems ?: emptyList<SyncItem>()

            if (outgoingItems.isNotEmpty()) {
                log?.info("Pushing " + outgoingItems.size + " " + type + " changes")

                // A failure on one item is logged and the loop moves on, so the rest of the batch
                // is still sent.
                for (item in outgoingItems) {
                    try {
                        val updateItem = UserContentItem()
                        updateItem.itemID = item.itemID
                        updateItem.itemType = item.itemType
                        updateItem.name = item.name
                        updateItem.isDeleted = item.isGone ?: false
                        updateItem.data = item.data
                        updateItem.isFile = item.file ?: false
                        // The path is joined with the playlists folder for every type, but only
                        // playlist items are marked as files.
                        updateItem.localFilename = UserContentManager.manager().playlistsPath + "/" + item.localFilename
                        val tags = item.tags
                        // An item with no tags holds "": it is sent with none, not with a tag named "".
                        updateItem.tags = tags?.split(';')?.filter { it.isNotEmpty() }

                        val updatedItem = LoginManager.manager().updateUserContent(updateItem)

                        // Only a non-null reply clears requiresSync and stores the server's
                        // timestamp and ID. With a null reply the item stays flagged and is sent
                        // again at the next sync.
                        updatedItem?.apply {
                            item.timestamp = updatedItem.timestamp
                            item.requiresSync = false
                            item.itemID = updatedItem.itemID

                            numRecordsUpdatedToServer++

                            //write the changes to the sync db
                            database?.syncItemDao()?.saveSyncItem(item)
                        }
                    }
                    catch (e: Exception) {
                        log?.error("Error pushing sync content to server: " + e.message)
                    }
                }
            }
            else {
                log?.info("No outgoing $type changes.")
            }
        }
        else {
            log?.info("$type content syncing not enabled.  Not pushing changes to server for this type.")
        }

        return numRecordsUpdatedToServer
    }

    /**
     * Copies the device's current bookmarks, highlights, notes and playlists into the sync db as
     * pending items. Keys are the position as a dot string, or the playlist uuid. Each list is
     * skipped when UserContentManager returns null for it.
     */
    internal fun updateSyncDBWithLocalItems() {
        log?.info("Updating sync db with local items")

        var numUpdatedItems = 0

        //Bookmarks
        var bookmarks = UserContentManager.manager().bookmarks
        if (bookmarks != null) {
            for (bm in bookmarks) {
                val posStr = bm.position.toDotString()
                val content = bm.text
                if (updateLocalContentRecord(kBookmark, posStr, content)) {
                    numUpdatedItems++
                }
            }
        }
        log?.info("Added $numUpdatedItems local bookmarks to the sync database.")

        //Highlights
        numUpdatedItems = 0
        val highlights = UserContentManager.manager().highlights
        if (highlights != null) {
            for (highlight in highlights) {
                val posStr = highlight.position.toDotString()
                // A highlight's data is its color number as text, which processServerHighlight
                // reads back with toInt.
                val color = highlight.color.toString()
                if (updateLocalContentRecord(kHighlight, posStr, color)) {
                    numUpdatedItems++
                }
            }
        }
        log?.info("Added $numUpdatedItems local highlights to the sync database.")

        //Notes
        numUpdatedItems = 0
        var notes = UserContentManager.manager().userNotes
        if (notes != null) {
            for (note in notes) {
                val posStr = note.position.toDotString()
                val content = note.text
                if (updateLocalContentRecord(kNote, posStr, content)) {
                    numUpdatedItems++
                }
            }
        }
        log?.info("Added $numUpdatedItems local notes to the sync database.")

        //Playlists
        numUpdatedItems = 0
        val playlists = UserContentManager.manager().allPlaylists
        if (playlists != null) {
            for (playlist in playlists) {
                // Playlists are keyed by uuid and carry their display name in data, the same
                // layout updateContentRecordPlaylist writes.
                val posStr = playlist.uuid
                val content = playlist.name
                val filename = playlist.filename

                if (updateLocalContentRecord(kPlaylistType, posStr, content, filename)) {
                    numUpdatedItems++
                }
            }
        }
        log?.info("Added $numUpdatedItems local playlists to the sync database.")
    }

    /**
     * Returns true only when it created and saved a record. The lookup by type and name falls back
     * to createSyncItem, and only an item whose ID is zero or below is filled in, so a record
     * already in the sync db is left as it is.
     */
    private fun updateLocalContentRecord(type: String, name: String, data: String, localFilename: String = ""): Boolean
    {
        var itemIsNew = false
        //first retrieve the existing item from the sync db
        val item = database?.syncItemDao()?.fetchSyncItem(type, name) ?: createSyncItem(type, name)
        item.takeIf { it.ID <= 0 }?.also {
            it.requiresSync = true
            it.data = data
            it.isGone = false
            it.localFilename = localFilename

            // Only playlists pass a file name, so only they get the file flag.
            if (localFilename.isNotEmpty()) it.file = true
            itemIsNew = true
        }

        if (itemIsNew) {
            database?.syncItemDao()?.saveSyncItem(item)
        }

        return itemIsNew
    }

    /**
     * Pulls all records of one type newer than the type's stored server timestamp, applies them,
     * and returns how many came back. With no stored timestamp, an empty string is sent.
     */
    internal fun updateByType(type: String, UKTypeKey: String): Int{

        var updatedItemCount = 0

        if (isSyncEnabledFor(UKTypeKey)) {

            val property = database?.syncPropertyDao()
                ?.getProperty(type + "_timestamp")

            var lastTimestamp = ""
            property?.let { lastTimestamp = it.value }

            log?.info("Processing sync content: $type with last server timestamp $lastTimestamp")

            // Pages through the server's reply. Each call returns the items, the timestamp to
            // continue from and whether more items remain.
            do {
                //Get the items of this type from the server
                val (contentItems, timeStamp, bHasMoreItems) = LoginManager.manager()
                    .getUserContentByType(type, lastTimestamp)

                if (contentItems.isNotEmpty()) {
                    processServerContent(type, contentItems)

                    updatedItemCount += contentItems.size

                    //Update the timestamp
                    database?.syncPropertyDao()?.setProperty(type + "_timestamp", timeStamp)
                    // The timestamp is saved after each page, so a run that fails on a later page
                    // resumes after the pages already applied. An empty page leaves it unchanged.
                    lastTimestamp = timeStamp
                }
                else {
                    //Nothing to report
                    log?.info("No new $type items.")
                }
            } while (bHasMoreItems)

            log?.info("Retrieved $updatedItemCount $type records from the server.")
        } else {
            log?.info("Not syncing $type, option disabled.")
        }

        return updatedItemCount
    }

    /**
     * Applies each server record to the sync db and to the app content. Records of another type,
     * or with no name, are logged and skipped.
     */
    private fun processServerContent(type: String, items: List<UserContentItem>) {
        log?.info("Processing " + items.size + " " + type + " records from the server.")

        for (remoteItem: UserContentItem in items) {

            //Sanity Check
            if(remoteItem.itemType != type) {
                log?.error("Error processing server content: type mismatch - $type != ${remoteItem.itemType}")
                continue
            }

            if(remoteItem.name.isNotEmpty()) {
                var syncItem = database?.syncItemDao()?.fetchSyncItem(type, remoteItem.name)
                syncItem = syncItem ?: createSyncItem(type, remoteItem.name)

                // Read before the item is overwritten, so the handlers can tell whether the
                // deletion was already applied on this device and avoid removing it twice.
                val bAlreadyDeleted = syncItem.isGone ?: false

                // A record is applied when the sync item is new (ID 0), has no server ID yet, or
                // has a different timestamp. An equal timestamp means it was already applied, so
                // it is skipped.
                if (syncItem.ID == 0L || syncItem.itemID == null || syncItem.itemID!!.isEmpty() || syncItem.timestamp != remoteItem.timestamp) {
                    // Cleared because the item now matches the server, so there is nothing to push
                    // back.
                    syncItem.requiresSync = false
                    syncItem.itemID = remoteItem.itemID
                    syncItem.timestamp = remoteItem.timestamp
                    syncItem.data = remoteItem.data
                    syncItem.isGone = remoteItem.isDeleted
                    syncItem.file = remoteItem.isFile

                    //Join the tags with a ';':
                    syncItem.tags = remoteItem.tags.joinToString(separator = ";") { serverTagName -> serverTagName }

                    // The app content is updated before the sync item is saved. If a handler
                    // throws, the exception ends the sync and this sync item is not saved.
                    processServerItem(syncItem, bAlreadyDeleted, remoteItem.tags, remoteItem)

                    database?.syncItemDao()?.saveSyncItem(syncItem)
                }
            }
            else {
                log?.error("Error processing server content: type =" + type + " : missing name.")
            }
        }
    }

    /**
     * Dispatches on the record's type. Settings need neither the deletion state nor tags, and only
     * playlists need the server item to download their file.
     */
    private fun processServerItem(item: SyncItem, wasDeleted: Boolean, tags: List<String>, serverItem: UserContentItem) {
        when (item.itemType) {
            kBookmark -> {
                processServerBookmark(item, wasDeleted, tags)
            }
            kHighlight -> {
                processServerHighlight(item, wasDeleted, tags)
            }
            kNote -> {
                processServerNote(item, wasDeleted, tags)
            }
            kSettings -> {
                processServerSettings(item)
            }
            kPlaylistType -> {
                processServerPlaylist(item, wasDeleted, tags, serverItem)
            }
            else -> {
                log?.error("Error processing server content: id = " + item.itemID + " : type = " + item.itemType + " : timestamp = " + item.timestamp)
            }
        }
    }

    /**
     * Turns server tag names into local Tag objects, creating any that do not exist yet, and
     * assigns the whole list to the content item.
     */
    internal fun setUserContentTags(tagNames:List<String>, contentItem: UserContent) {
        val userContentManager = UserContentManager.manager()

        //Fix the server tag names so they match what's expected on device.
        //The server tag names separate tag and subtag with ';', whereas locally a
        //colon (':') is used, so swap out the ';' with ':' when saving the tags to the local client.
        val updatedTagNames = tagNames.map { ut -> ut.replace(';', ':') }

        //Convert the incoming tag names into tag objects so we can save them to the correct
        //content items:
        val tags: List<Tag> = updatedTagNames.map {
                // Example: "Books;Genesis" becomes "Books:Genesis". If getTag finds no tag with
                // that name, a new one is created and stored through setTag before it is used.
                utn ->
            userContentManager.getTag(utn) ?: Tag().apply {
                name = utn
                userContentManager.setTag(this)
            }
        }

        userContentManager.setUserContentTags(tags, contentItem, true)
    }

    /**
     * The sync item's name is the verse position as a dot string, and a name that parses to an
     * empty position is ignored. A deletion removes the bookmark only if the record was not
     * already marked deleted before this pull. Otherwise the bookmark is written with the server
     * text and tags.
     */
    private fun processServerBookmark(item: SyncItem, bAlreadyDeleted: Boolean, tags: List<String>) {

        val bp = BiblePosition.fromDotString(item.name)
        if (!bp.isEmpty) {
            val bDeleted = item.isGone ?: false
            if (bDeleted) {
                if (!bAlreadyDeleted) {
                    UserContentManager.manager().removeBookmark(bp, true)
                }
            } else {
                val userContent = Bookmark()
                userContent.position = bp
                userContent.text = item.data

                UserContentManager.manager().setBookmark(userContent, true)

                //Set tags on content item:
                setUserContentTags(tags, userContent)
            }
        }
    }

    /**
     * Same flow as bookmarks, with the color stored as text in data.
     */
    private fun processServerHighlight(item: SyncItem, bAlreadyDeleted: Boolean, tags: List<String>) {
        val bp = BiblePosition.fromDotString(item.name)
        if (!bp.isEmpty)
        {
            val bDeleted = item.isGone ?: false
            if (bDeleted) {
                if (!bAlreadyDeleted) {
                    UserContentManager.manager().removeHighlight(bp, true)
                }
            } else {
                val userContent = Highlight()
                userContent.position = bp
                // Null data gives color 0. Text that is not a whole number throws
                // NumberFormatException, which ends the sync through the catch in synchronize.
                userContent.color = item.data.takeUnless { it == null }?.toInt() ?: 0
                UserContentManager.manager().setHighlight(userContent, true)

                setUserContentTags(tags, userContent)
            }
        }
    }

    /**
     * Same flow as bookmarks, using the note text from data.
     */
    private fun processServerNote(item: SyncItem, bAlreadyDeleted: Boolean, tags: List<String>) {
        val bp = BiblePosition.fromDotString(item.name)
        if (!bp.isEmpty) {
            val bDeleted = item.isGone ?: false
            if (bDeleted) {
                if (!bAlreadyDeleted) {
                    UserContentManager.manager().removeUserNote(bp, true)
                }
            } else {
                val userContent = UserNote()
                userContent.position = bp
                userContent.text = item.data

                UserContentManager.manager().setUserNote(userContent, true)

                setUserContentTags(tags, userContent)
            }
        }
    }

    /**
     * The name of a settings record selects which playback value its data carries. kPlayerMode
     * data is the number written by setPlayerMode.
     */
    private fun processServerSettings(item: SyncItem) {
        when(item.name) {
            kPlayerPosition -> {
                setPlayerPosition(item.data ?: "")
            }
            kCurrentPlaylist -> {
                UserSettings.setString("currentPlaylist", item.data)
            }
            kCurrentPlaylistPosition -> {
                setCurrentPlaylistPosition(item.data ?: "")
            }
            kPlayerMode -> {
                // Mode 1 is playlist and 2 is range; anything else is a single position, matching
                // updatePlayerSettings.
                UserSettings.setInt("currentPlaybackState", item.data?.toInt() ?: 0)
            }
            else -> {
                log?.warn("Unknown server setting: " + item.name + " for id " + item.itemID)
            }
        }
    }

    /**
     * Example: "psalms;2;5" sets currentPlaylist to psalms, psalms_section to 2 and psalms_item to
     * 5. Any other number of parts is logged, and a section or item that is not an integer throws.
     */
    private fun setCurrentPlaylistPosition(data: String) {
        //Is the position data correct?
        val posData = data.split(';')

        //Expect 3 values: playlist, section and item.
        if (posData.size == 3) {
            val playList = posData[0]
            val section = posData[1].toInt()
            val item = posData[2].toInt()

            UserSettings.setString("currentPlaylist", playList)
            UserSettings.setInt(playList + "_section", section)
            UserSettings.setInt(playList + "_item", item)
        }
        else {
            log?.error("Invalid playlist position received during sync: $data")
        }
    }

    /**
     * One part sets currentBiblePosition if it parses to a non-empty position. Three parts store
     * start and end as the currentRange array and the third part as currentRangeIndex. Any other
     * count is logged and ignored.
     */
    private fun setPlayerPosition(data: String) {
        //Is the position data correct?
        val posData = data.split(';')

        //1 value for a single position, 3 values for a range (start, end, index).
        if (posData.size == 1) {
            val position = BiblePosition.fromDotString(posData[0])
            if (!position.isEmpty) {
                UserSettings.setObject("currentBiblePosition", position)
            }
        }
        else if (posData.size == 3) {
            val startPos = BiblePosition.fromDotString(posData[0])
            val endPos = BiblePosition.fromDotString(posData[1])
            val psi = posData[2].toInt()

            val range = arrayOf(startPos, endPos)

            UserSettings.setObject("currentRange", range)
            UserSettings.setInt("currentRangeIndex", psi)
        }
        else {
            log?.error("Invalid player position received during sync: $data")
        }
    }

    /**
     * A deleted record removes the playlist found by the key in name, unless that deletion was
     * already applied. Otherwise the playlist file is downloaded, extracted to a temporary file
     * next to its target, parsed, and added on the main thread with its tags.
     */
    private fun processServerPlaylist(item: SyncItem, bAlreadyDeleted: Boolean, tags: List<String>, serverItem: UserContentItem) {
        if (item.isGone == true) {
            if (!bAlreadyDeleted) {

                //Look up the playlist via the ID, not the name
                val playlist = UserContentManager.manager().getPlaylist(item.name)
                playlist?.let { UserContentManager.manager().removePlaylist(playlist, true) }
            }
        } else {
            try {
                val userContentManager = UserContentManager.manager()

                userContentManager?.apply {

                    LoginManager.manager().getUserFile(serverItem)?.run {

                        val downloadedFile = File(this)
                        //Read the file
                        if (downloadedFile.exists()) {

                            // An existing playlist keeps its file name. A new one gets a name
                            // generated from the display name held in data.
                            var playlistfile: String? = null
                            val oldPlaylist = userContentManager.getPlaylist(item.name)
                            oldPlaylist?.also {
                                log?.info("Updating existing playlist: ${oldPlaylist.name}" )
                                playlistfile = FileUtils.combine(userContentManager.playlistsPath, oldPlaylist.filename)
                            }

                            playlistfile ?: run  {
                                log?.info("Adding new playlist" )
                                playlistfile = FileUtils.combine(userContentManager.playlistsPath, userContentManager.generatePlaylistFilename(item.data))
                            }

                            try {
                                //Extract the file to a temp location
                                val tmpPlaylist = "$playlistfile.tmp"
                                if(FileUtils.extractFile(0, this, tmpPlaylist)) {

                                    val tmpPlaylistContent: String = FileUtils.read(tmpPlaylist)
                                    val p = Playlist(tmpPlaylistContent)
                                    // The parsed playlist is pointed at the final path, not the
                                    // .tmp file. addPlaylist runs in a new coroutine on Main, so
                                    // it may finish after this method has returned and the sync
                                    // item is saved.
                                    p.filename = playlistfile
                                    launch {
                                        withContext(Dispatchers.Main) {
                                            userContentManager.addPlaylist(p, true, true)

                                            SyncManager.setUserContentTags(tags, p)
                                        }
                                    }
                                }
                                else {
                                    log?.warn("Invalid playlist downloaded during sync: " + item.name + " : " + item.data)
                                }

                                //Delete the temp file:
                                try {
                                    val tmp = File(tmpPlaylist)
                                    tmp.delete()
                                } catch (e: Exception) {
                                    log?.error("Sync Error: Error deleting tmp playlist file: ${e.message}")
                                }
                            }
                            catch (e: IOException) {
                                log?.error("Sync Error: Playlist unzip error: ${e.message}")
                            }

                            // The download is removed whether or not extraction worked, as long as
                            // no exception other than IOException escaped first.
                            downloadedFile.delete()
                        }
                    } ?: run {
                        log?.error("Unable to download playlist file from server: " + item.name)
                    }
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Every action is ignored while the master sync switch is off. Background, foreground and
     * login each request a full sync, which still runs only if isReadyToSync allows it.
     */
    object LocalBroadcastReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            //Confirm that sync is enabled
            if(isEnabled) {
                when (intent.action) {
                    "enteredBackground",
                    "enteredForeground" -> {
                        log?.info(intent.action)

                        //Automatically start a sync event
                        synchronize()
                    }
                    "playerPositionUpdated" -> {
                        // The reading position is recorded only when its own switch is also on.
                        if(isSyncEnabledFor("contentSyncReadingPosition")) {
                            //Store the local player position for sync
                            updatePlayerSettings()
                        }
                    }
                    "UserloggedInNotification" -> {
                        log?.info("User logon.")

                        //Automatically start a sync event
                        synchronize()
                    }
                    "UserloggedOutNotification" -> {
                        log?.info("User logout.")

                        //The last sync date/time is not reset on logout.
                    }
                }
            }
        }
    }

    /**
     * Stores the position for the current playback mode in a background coroutine: 1 records the
     * playlist position, 2 the range, and anything else the single verse position. The item is
     * pushed at the next sync.
     */
    private fun updatePlayerSettings() {
        val syncEnabled = isSyncEnabledFor("contentSyncReadingPosition")

        if(syncEnabled) {
            launch {
                //Store the position that matches the current playback state
                when (UserSettings.getInt("currentPlaybackState")) {
                    1 -> updatePlaylistPosition()
                    2 -> updatePlayerRange()
                    else -> updatePlayerPosition()
                }
            }
        }
    }

    /**
     * Writes "start;end;index" as the player position record, which setPlayerPosition on the
     * receiving side splits back into three parts. Nothing is written if the index is negative or
     * the array does not hold exactly two positions.
     */
    internal fun updatePlayerRange() {
        val range = UserSettings.getObject(
            "currentRange",
            Array<BiblePosition>::class.java
        )
        val rangeIndex = UserSettings.getInt("currentRangeIndex")

        if (range != null) {
            if (rangeIndex > -1 && range.size == 2) {

                //Cache the player position in the sync database
                val item =
                    (database?.syncItemDao()?.fetchSyncItem(kSettings, kPlayerPosition)
                        ?: createSyncItem(kSettings, kPlayerPosition)).apply {
                            data = "${range[0].toDotString()};${range[1].toDotString()};$rangeIndex"
                            requiresSync = true
                        }

                //If an item is already in the database, it is saved without checking whether
                //anything has changed.
                database?.syncItemDao()?.saveSyncItem(item)

                setPlayerMode(2)
            }
        }
    }

    /**
     * Writes two records, the playlist name and "name;section;item", so the receiving side can
     * restore both. A negative section or item writes nothing.
     */
    internal fun updatePlaylistPosition() {
        val playlist = UserSettings.getString("currentPlaylist")

        if (playlist != null) {
            //Determine which item and which section we are at:
            val section =
                UserSettings.getInt(playlist + "_section")
            val item =
                UserSettings.getInt(playlist + "_item")

            if (section > -1 && item > -1) {
                //Cache the current playlist and its position in the sync database
                val csyncItem =
                    database?.syncItemDao()?.fetchSyncItem(kSettings, kCurrentPlaylist) ?:
                    createSyncItem(kSettings, kCurrentPlaylist)

                csyncItem.apply {
                    data = playlist
                    requiresSync = true
                }

                database?.syncItemDao()?.saveSyncItem(csyncItem)

                val posItem =
                    database?.syncItemDao()?.fetchSyncItem(kSettings, kCurrentPlaylistPosition) ?:
                    createSyncItem(kSettings, kCurrentPlaylistPosition)

                posItem.apply {
                    data = "$playlist;$section;$item"
                    requiresSync = true
                }

                database?.syncItemDao()?.saveSyncItem(posItem)
                setPlayerMode(1)
            }
        }
    }

    /**
     * Writes the single verse position as a dot string, a one-part value that setPlayerPosition
     * reads as a single position.
     */
    internal fun updatePlayerPosition() {
        val position = UserSettings.getObject("currentBiblePosition", BiblePosition::class.java)

        if (position != null) {

            val item = (database?.syncItemDao()?.fetchSyncItem(kSettings, kPlayerPosition) ?:
            createSyncItem(kSettings, kPlayerPosition)).apply {
                data = position.toDotString()
                requiresSync = true
            }

            //If an item is already in the database, it is saved without checking whether
            //anything has changed.
            database?.syncItemDao()?.saveSyncItem(item)

            setPlayerMode(0)
        }
    }

    /**
     * Records which of the three position records is current, so the receiving side sets
     * currentPlaybackState to match. Every call marks the record for sync, even when the mode has
     * not changed.
     */
    private fun setPlayerMode(mode: Int) {
        val modeItem = database?.syncItemDao()?.fetchSyncItem(kSettings, kPlayerMode) ?:
        createSyncItem(kSettings, kPlayerMode)

        modeItem.apply {
            data = mode.toString()
            requiresSync = true
        }

        database?.syncItemDao()?.saveSyncItem(modeItem)
    }

    /**
     * Runs in a background coroutine, so callers return before the record is saved. The playlist's
     * uuid is the key and its display name goes in data. A removal keeps the record, marked as
     * gone, so the deletion can be pushed.
     */
    private fun updateContentRecordPlaylist(localFile: String, uuid: String, name: String, bIsDeleted: Boolean, tags: String) {
        launch{

            //first retrieve the existing item from the sync db and update with any changes
            var item = database?.syncItemDao()?.fetchSyncItem(kPlaylistType, uuid)
            item = item ?: createSyncItem(kPlaylistType, uuid)

            item.apply {
                isGone = bIsDeleted
                file = true
                requiresSync = true
                data = name //Note the name is stored in the data field of the sync entry.
                localFilename = localFile
                this.tags = tags
            }

            database?.syncItemDao()?.saveSyncItem(item)
        }
    }

    fun addPlaylist(playlist: Playlist, tags: String) {
        val localFile = playlist.filename
        val uuid = playlist.uuid
        val name = playlist.name

        updateContentRecordPlaylist(localFile, uuid, name, false, tags)
    }

    /**
     * A removal sends no tags.
     */
    fun removePlaylist(playlist: Playlist) {
        val localFile = playlist.filename
        val uuid = playlist.uuid
        val name = playlist.name

        updateContentRecordPlaylist(localFile, uuid, name, true, "")
    }

    /**
     * Same pattern for bookmarks, highlights and notes, keyed by the position's dot string. A
     * removal keeps the content and clears the tags but sets the gone flag.
     */
    private fun updateContentRecord(type: String, bp: BiblePosition, content: String, bIsDeleted: Boolean, tags: String) {
        launch {
            //first retrieve the existing item from the sync db and update with any changes
            var item = database?.syncItemDao()?.fetchSyncItem(type, bp.toDotString())
            item = item ?: createSyncItem(type, bp.toDotString())

            item?.apply{
                isGone = bIsDeleted
                requiresSync = true
                data = content
                this.tags = tags
            }

            database?.syncItemDao()?.saveSyncItem(item!!)
        }
    }

    fun addBookmark(content: Bookmark, tags: String) {
        val bp = content.position
        val text = content.text

        updateContentRecord(kBookmark, bp, text, false, tags)
    }

    fun removeBookmark(content: Bookmark) {
        val bp = content.position
        val text = content.text

        updateContentRecord(kBookmark, bp, text, true, "")
    }

    fun addHighlight(content: Highlight, tags: String) {
        val bp = content.position
        // Highlights send the color number as text.
        val text = content.color.toString()

        updateContentRecord(kHighlight, bp, text, false, tags)
    }

    fun removeHighlight(content: Highlight) {
        val bp = content.position
        val text = content.color.toString()

        updateContentRecord(kHighlight, bp, text, true, "")
    }

    fun addNote(content: UserNote, tags: String) {
        val bp = content.position
        val text = content.text

        updateContentRecord(kNote, bp, text, false, tags)
    }

    fun removeNote(content: UserNote) {
        val bp = content.position
        val text = content.text

        updateContentRecord(kNote, bp, text, true, "")
    }

    /**
     * Broadcast action and extra names for listeners outside this manager.
     */
    const val CONTENT_SYNC_UPDATED_FIELD = "ContentSyncUpdatedField"
    const val CONTENT_SYNC_UPDATED_PLAYLISTS_FIELD = "ContentSyncPlaylistsUpdatedField"
    const val CONTENT_SYNC_STARTED = "ContentSyncStartedNotification"
    const val CONTENT_SYNC_FINISHED = "ContentSyncFinishedNotification"

    /**
     * Item types used both as server type names and as sync db keys.
     */
    private const val kPlaylistType = "playlist"
    private const val kNote = "note"
    private const val kHighlight = "highlight"
    private const val kBookmark = "bookmark"
    /**
     * Names of the records stored under the "setting" type.
     */
    private const val kCurrentPlaylistPosition = "currentplaylistposition"
    private const val kCurrentPlaylist = "currentplaylist"
    private const val kPlayerMode = "playermode"
    private const val kPlayerPosition = "playerposition"
    private const val kSettings = "setting"
}
