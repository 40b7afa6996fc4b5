/*
 * Gives the send_item DAO and row type photo-group names.
 */
package com.evmevik.app.data.local

/**
 * The items of a photo group are send_item rows: SendWorker reads them through sendItemDao()
 * under these names.
 */
typealias PhotoSendItemDao = SendItemDao

typealias PhotoSendItemEntity = SendItemEntity
