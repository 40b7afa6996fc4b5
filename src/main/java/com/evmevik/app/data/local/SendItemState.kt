/*
 * Five states a SendItemEntity can hold in its state field.
 */
package com.evmevik.app.data.local

enum class SendItemState {
    PENDING,
    UPLOADING,
    UPLOADED,
    FAILED,
    CANCELLED
}
