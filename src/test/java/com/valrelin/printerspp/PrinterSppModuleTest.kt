/*
 * Checks the module's two functions through Host against Robolectric's Bluetooth shadows. The
 * cases are listing bonded devices, printing base64 data over the SPP socket or a given channel,
 * and the rejection codes for a missing permission, Bluetooth turned off, bad input and a second
 * print to the same address. Each test shapes the adapter with Host.bluetooth, or skips that call
 * to leave BLUETOOTH_CONNECT ungranted. It then compares the resolved value or the rejection's
 * code.
 */
package com.valrelin.printerspp

import expo.modules.kotlin.exception.CodedException
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrinterSppModuleTest {
  private val printer = "00:11:22:33:44:55"
  /**
   * Built on first use, after the test has done its Bluetooth setup.
   */
  private val host by lazy { Host(RuntimeEnvironment.getApplication()) }

  /**
   * A resolved value here throws ClassCastException and fails the test.
   */
  private fun code(result: Any?) = (result as CodedException).code

  @Test
  fun listBondedNamesEachDeviceAndUsesTheAddressForOneWithoutName() {
    Host.bluetooth(printer to "Printer", "66:77:88:99:AA:BB" to null)
    assertEquals("PrinterSpp", host.definition.name)
    // The device whose name is null is listed under its address.
    assertEquals(
      setOf(mapOf("address" to printer, "name" to "Printer"), mapOf("address" to "66:77:88:99:AA:BB", "name" to "66:77:88:99:AA:BB")),
      (host.call("listBonded") as List<*>).toSet(),
    )
  }

  @Test
  fun printRfcommWritesTheDecodedBytesToTheSppSocket() {
    val adapter = Host.bluetooth()
    // SGVsbG8= decodes to the five bytes of Hello, which is the count that bytes reports; the
    // printer need not be bonded.
    assertEquals(mapOf("ok" to true, "bytes" to 5), host.call("printRfcomm", printer, 0, "SGVsbG8="))
    assertArrayEquals("Hello".toByteArray(), Host.sppBytes(adapter, printer))
  }

  @Test
  fun withoutBluetoothConnectBothFunctionsAreDenied() {
    // Host.bluetooth is never called here, so the permission stays ungranted.
    assertEquals("permission-denied", code(host.call("listBonded")))
    assertEquals("permission-denied", code(host.call("printRfcomm", printer, 0, "SGVsbG8=")))
  }

  @Test
  fun bluetoothOffIsAnIoError() {
    shadowOf(Host.bluetooth()).setEnabled(false)
    assertEquals("io-error", code(host.call("listBonded")))
  }

  @Test
  fun badInputIsRejected() {
    Host.bluetooth()
    assertEquals("not-found", code(host.call("printRfcomm", "not-an-address", 0, "SGVsbG8=")))
    // A lone A is not valid base64, and the decode failure comes back as io-error.
    assertEquals("io-error", code(host.call("printRfcomm", printer, 0, "A")))
  }

  @Test
  fun aSecondPrintToTheSameAddressMeanwhileIsBusy() {
    Host.bluetooth()
    val first = host.start("printRfcomm", printer, 0, "SGVsbG8=")
    val second = host.start("printRfcomm", printer, 0, "SGVsbG8=")
    // Which of the two calls wins is not fixed, so the checks count the results instead of
    // matching them in order.
    val results = listOf(first, second).map { it.get() }
    assertEquals(1, results.count { it == mapOf("ok" to true, "bytes" to 5) })
    assertEquals("busy", code(results.single { it is CodedException }))
  }

  @Test
  fun aPositiveChannelAndTheFallbackToChannelOneBypassTheSppSocket() {
    val adapter = Host.bluetooth()
    assertEquals(mapOf("ok" to true, "bytes" to 5), host.call("printRfcomm", printer, 3, "SGVsbG8="))
    // A closed SPP socket fails to connect.
    adapter.getRemoteDevice(printer).createRfcommSocketToServiceRecord(UUID.randomUUID()).close()
    assertEquals(mapOf("ok" to true, "bytes" to 5), host.call("printRfcomm", printer, 0, "SGVsbG8="))
    // An empty SPP socket shows that both prints went over a channel connection.
    assertEquals(0, Host.sppBytes(adapter, printer).size)
  }
}
