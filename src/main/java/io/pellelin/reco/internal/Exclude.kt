/*
 * Declares a marker annotation for fields, kept at runtime so reflection can read it.
 */
package io.pellelin.reco.internal

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
internal annotation class Exclude
