/*
 * Declares the Room database over eleven entity tables and exposes one DAO per accessor. Callers
 * reach it only through getInstance, which builds it lazily so that every DAO in the process works
 * on the same database object.
 */
package com.evmevik.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The app's Room database, schema version 4. Its generated implementation is HalaDatabase_Impl.
 */
@Database(
    entities = [
        ChatEntity::class, MessageEntity::class, ContactEntity::class, HiddenMessageEntity::class,
        LocallyDeletedChatEntity::class, LocallyClearedChatEntity::class, PendingSyncEntity::class,
        DownloadedGroupMediaEntity::class, MediaMetadataEntity::class, DownloadJobEntity::class,
        SendItemEntity::class
    ],
    version = 4
)
abstract class HalaDatabase : RoomDatabase() {
    abstract fun pendingSyncDao(): PendingSyncDao
    abstract fun chatDao(): ChatDao
    abstract fun messageDao(): MessageDao
    abstract fun contactDao(): ContactDao
    abstract fun downloadedGroupMediaDao(): DownloadedGroupMediaDao
    abstract fun mediaMetadataDao(): MediaMetadataDao
    abstract fun downloadJobDao(): DownloadJobDao
    abstract fun sendItemDao(): SendItemDao

    companion object {
        @Volatile
        private var instance: HalaDatabase? = null

        /**
         * One instance per process over the app's database file, opened on first use.
         */
        fun getInstance(context: Context): HalaDatabase =
            instance ?: synchronized(this) {
                // The @Volatile field lets the unlocked first read see an instance that another
                // thread has stored. The second null check inside synchronized stops two threads
                // that both saw null from each building a database. applicationContext keeps the
                // singleton from holding an Activity.
                instance ?: Room.databaseBuilder(context.applicationContext, HalaDatabase::class.java, "hala_database")
                    .build().also { instance = it }
            }
    }
}
