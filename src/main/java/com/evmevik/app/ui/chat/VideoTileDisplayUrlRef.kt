package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.DownloadState
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Callable reference to VideoGrid's local displayUrl function.
internal object VideoTileDisplayUrlRef : FunctionReferenceImpl(
    3,
    Intrinsics.Kotlin::class.java,
    "displayUrl",
    "VideoGrid\$displayUrl(Ljava/lang/String;Lcom/evmevik/app/data/local/DownloadState;Ljava/lang/String;)Ljava/lang/String;",
    0
),
    Function3<String, DownloadState?, String?, Any?> {
    /**
     * Same forwarding as VideoGridDisplayUrlRef. Arguments pass straight through, and a null
     * result from displayUrl is returned as is.
     */
    override fun invoke(url: String, state: DownloadState?, localPath: String?): String? {
        return displayUrl(url, state, localPath)
    }
}
