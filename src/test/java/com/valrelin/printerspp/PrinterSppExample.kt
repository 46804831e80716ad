/*
 * Runs the native module through a small imitation of Expo's host under Robolectric and prints
 * what happens. Host reads the module's class from expo-module.config.json, builds it, hands it an
 * AppContext and keeps its definition. start and call then invoke the module's async functions by
 * name. The companion object sets up the shadow Bluetooth adapter beforehand and afterwards reads
 * what a print wrote to the device's socket. PrinterSppExample chains these steps: bond two
 * devices, list them, print one line, then show the bytes the socket received.
 */
package com.valrelin.printerspp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.io.File
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part: creates the module that expo-module.config.json names and calls its functions by name. */
class Host(context: Context?) {
  /**
   * Only the first entry of android.modules is used, and the class needs a no-argument
   * constructor; a missing file, key or class throws while the Host is being built.
   */
  val module = Class.forName(
    JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules").getString(0),
  ).getDeclaredConstructor().newInstance() as Module
  val definition = module.apply { appContext = AppContext(context) }.definition()

  /** Calls a function as JavaScript would; the future completes with the resolved value or the CodedException. */
  fun start(name: String, vararg args: Any?): CompletableFuture<Any?> {
    val result = CompletableFuture<Any?>()
    // getValue throws NoSuchElementException for a name the module never registered.
    definition.asyncFunctions.getValue(name)(args.toList(), object : Promise {
      override fun resolve(value: Any?) { result.complete(value) }

      // A rejection completes the future normally, with the exception as its value, so callers
      // must tell success from failure by type, as show does.
      override fun reject(exception: CodedException) { result.complete(exception) }
    })
    return result
  }

  /**
   * Waits at most ten seconds; a promise that never settles makes get throw TimeoutException.
   */
  fun call(name: String, vararg args: Any?): Any? = start(name, *args).get(10, TimeUnit.SECONDS)

  companion object {
    /** The Robolectric application with BLUETOOTH_CONNECT granted and the adapter on; the adapter holds [bonded]. */
    fun bluetooth(vararg bonded: Pair<String, String?>): BluetoothAdapter {
      val app = RuntimeEnvironment.getApplication()
      shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
      val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
      shadowOf(adapter).setEnabled(true)
      // A null name is kept, which gives a bonded device with no name.
      shadowOf(adapter).setBondedDevices(
        bonded.map { (address, name) -> adapter.getRemoteDevice(address).also { shadowOf(it).setName(name) } }.toSet(),
      )
      return adapter
    }

    /** What reached the printer's SPP socket. */
    fun sppBytes(adapter: BluetoothAdapter, address: String): ByteArray =
      shadowOf(adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink.let {
        // Reads only what is already buffered, so it never blocks: after printing Hello it returns
        // 5 bytes, and 0 if nothing was written.
        it.readNBytes(it.available())
      }
  }
}

/** The start: run with `mvn -q test -Dtest=PrinterSppExample`. */
@RunWith(RobolectricTestRunner::class)
class PrinterSppExample {
  @Test
  fun run() {
    val adapter = Host.bluetooth("00:11:22:33:44:55" to "Printer", "66:77:88:99:AA:BB" to null)
    val host = Host(RuntimeEnvironment.getApplication())
    println("module: ${host.definition.name}")
    println("listBonded: ${show(host.call("listBonded"))}")
    val receipt = "Hello, printer!\n".toByteArray()
    println("printRfcomm: ${show(host.call("printRfcomm", "00:11:22:33:44:55", 0, Base64.getEncoder().encodeToString(receipt)))}")
    val received = Host.sppBytes(adapter, "00:11:22:33:44:55")
    println("printer's socket received ${received.size} bytes: ${String(received).trim()}")
  }

  private fun show(result: Any?) = if (result is CodedException) "rejected ${result.code}: ${result.message}" else result.toString()
}
