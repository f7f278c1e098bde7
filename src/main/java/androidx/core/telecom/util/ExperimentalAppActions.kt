/*
 * Marker annotation stored in compiled output but invisible to runtime reflection.
 */
package androidx.core.telecom.util

@Retention(AnnotationRetention.BINARY)
public annotation class ExperimentalAppActions
