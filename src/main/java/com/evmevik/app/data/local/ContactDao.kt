package com.evmevik.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    @Query("SELECT * FROM contacts ORDER BY name ASC")
    fun observeAllContacts(): Flow<List<ContactEntity>>

    @Query("SELECT COUNT(*) FROM contacts WHERE isOnHala = 0")
    suspend fun countContactsNotOnHala(): Int

    @Query("SELECT * FROM contacts WHERE phone = :phone LIMIT 1")
    suspend fun getByPhone(phone: String): ContactEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(contacts: List<ContactEntity>)

    @Query("DELETE FROM contacts WHERE phone NOT IN (:phones)")
    suspend fun deleteContactsNotIn(phones: List<String>)
}
