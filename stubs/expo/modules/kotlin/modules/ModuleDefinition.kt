// Stand-in for Expo's module runtime (expo-modules-core), which can't be built here.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise

/** Keeps a module's name and its async functions by name; the host calls one with its arguments and a Promise. */
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name: String? = null
    private set
  val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  init {
    block()
  }

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    asyncFunctions[name] = { _, promise -> body(promise) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <A, B, C> AsyncFunction(name: String, body: (A, B, C, Promise) -> Unit) {
    // Runs the body on the caller's thread, unlike Expo, which runs async functions on a
    // background queue.
    asyncFunctions[name] = { args, promise -> body(args[0] as A, args[1] as B, args[2] as C, promise) }
  }
}
