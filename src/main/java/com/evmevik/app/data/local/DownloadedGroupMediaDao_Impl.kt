package com.evmevik.app.data.local

import androidx.room.RoomDatabase
import kotlin.reflect.KClass

public class DownloadedGroupMediaDao_Impl(
  __db: RoomDatabase,
) : DownloadedGroupMediaDao {
  private val __db: RoomDatabase

  init {
    this.__db = __db
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
