package utils

/**
 * Base for a companion object that keeps one instance of its class, made from the first argument
 * passed to [getInstance].
 */
open class SingletonHolder<out T, in A>(private val creator: (A) -> T) {
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T = instance ?: synchronized(this) {
        instance ?: creator(arg).also { instance = it }
    }
}
