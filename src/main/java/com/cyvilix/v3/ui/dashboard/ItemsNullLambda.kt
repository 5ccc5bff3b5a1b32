package com.cyvilix.v3.ui.dashboard

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Always yields null for any item, so it can serve as a content-type function that puts every row
 * in one shared type.
 */
object ItemsNullLambda : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {

    override fun invoke(item: Any?): Nothing? {
        return null
    }

}
