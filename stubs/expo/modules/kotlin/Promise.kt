// Stand-in for Expo's module runtime (expo-modules-core), which can't be built here.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

/** Settles a JavaScript call; the host hands one in with each call. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}
