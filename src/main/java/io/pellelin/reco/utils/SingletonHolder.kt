package io.pellelin.reco.utils

/**
 * Companion base of the SDK's one-per-process classes. The first getInstance call builds the
 * instance from its argument with the creator; every later call returns that same instance and
 * ignores its argument.
 */
open class SingletonHolder<T, A>(private val creator: (A) -> T) {

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator(arg).also { instance = it }
        }
    }
}
