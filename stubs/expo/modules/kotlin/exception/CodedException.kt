// Stand-in for Expo's module runtime (expo-modules-core), which can't be built here.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
