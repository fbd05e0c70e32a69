package io.pellelin.reco.utils

import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import io.pellelin.reco.internal.Exclude

/**
 * Makes Gson skip every field marked with Exclude, such as InitContext's Android context.
 */
internal class AnnotationExclusionStrategy : ExclusionStrategy {

    override fun shouldSkipField(f: FieldAttributes): Boolean = f.getAnnotation(Exclude::class.java) != null

    override fun shouldSkipClass(clazz: Class<*>): Boolean = false
}
