package com.evmevik.app.data.local

import androidx.room.TypeConverter

class DownloadStateConverter {
    @TypeConverter
    fun fromDownloadState(value: DownloadState): String = value.name

    @TypeConverter
    fun toDownloadState(value: String): DownloadState = DownloadState.valueOf(value)
}
