/*
 * Names the five kinds of media a MediaMetadataEntity can hold.
 */
package com.evmevik.app.data.local

enum class MediaType {
    IMAGE, VIDEO, AUDIO, VOICE, DOCUMENT
}
