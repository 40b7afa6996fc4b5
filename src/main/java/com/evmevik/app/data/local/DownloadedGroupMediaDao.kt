package com.evmevik.app.data.local

import androidx.room.Dao

/**
 * DAO of downloaded_group_media. No code reads or writes that table yet, so it has no methods.
 */
@Dao
interface DownloadedGroupMediaDao
