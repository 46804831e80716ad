// Stand-in for Expo's module runtime (expo-modules-core), which can't be built here.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  /** Handed in by the host before it calls definition(). */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}
