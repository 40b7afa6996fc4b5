package com.evmevik.app.ui.chat

import com.evmevik.app.data.local.DownloadState
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

// Callable reference to VideoGrid's local displayUrl function.
internal object VideoGridDisplayUrlRef : FunctionReferenceImpl(
    3,
    Intrinsics.Kotlin::class.java,
    "displayUrl",
    "VideoGrid\$displayUrl(Ljava/lang/String;Lcom/evmevik/app/data/local/DownloadState;Ljava/lang/String;)Ljava/lang/String;",
    0
),
    Function3<String, DownloadState?, String?, Any?> {
    /**
     * Forwards all three arguments unchanged to displayUrl. The arity of 3 passed above must match
     * this Function3 signature.
     */
    override fun invoke(url: String, state: DownloadState?, localPath: String?): String? {
        return displayUrl(url, state, localPath)
    }
}
