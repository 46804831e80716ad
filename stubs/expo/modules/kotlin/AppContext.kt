// Stand-in for Expo's module runtime (expo-modules-core), which can't be built here.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
