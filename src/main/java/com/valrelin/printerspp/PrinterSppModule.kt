/*
 * Exposes an Expo native module named PrinterSpp with two async functions: one lists bonded
 * Bluetooth devices, and the other decodes base64 bytes and writes them to a device over a classic
 * RFCOMM socket. Each call does its Bluetooth work on a new thread and settles its promise from
 * there. Both functions pass through requireAdapter, which checks the context, the permission and
 * whether Bluetooth is enabled. Printing then goes through openSocket, writes the bytes, waits
 * DRAIN_MS and closes the socket, while holding a per-address lock from a static map. Failures
 * reach JavaScript as CodedException codes: permission-denied, not-found, io-error or busy.
 */
package com.valrelin.printerspp

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.IOException
import java.lang.reflect.Method
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

class PrinterSppModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("PrinterSpp")

    // listBonded(): [{ address, name }]
    AsyncFunction("listBonded") { promise: Promise ->
      Thread {
        try {
          val adapter = requireAdapter()
          promise.resolve(
            adapter.bondedDevices.map {
              // A device with a null name falls back to its address, so name is always a string.
              mapOf("address" to it.address, "name" to (it.name ?: it.address))
            }
          )
        } catch (e: SecurityException) {
          promise.reject(PrintError("permission-denied", "Permissão Bluetooth negada: ${e.message}"))
        } catch (e: CodedException) {
          promise.reject(e)
        } catch (e: Exception) {
          promise.reject(PrintError("io-error", "Falha ao listar pareados: ${e.message}"))
        }
      }.start()
    }

    // printRfcomm(address, channel, bytesB64): { ok, bytes }
    // channel <= 0 = auto (UUID SPP padrão; fallback canal 1 se a conexão falhar).
    AsyncFunction("printRfcomm") { address: String, channel: Int, bytesB64: String, promise: Promise ->
      Thread {
        // Uma impressão por vez em cada endereço.
        val lock = targetLocks.getOrPut(address) { ReentrantLock() }
        // tryLock does not wait: a second call for the same address while one is running is
        // rejected at once as busy.
        if (!lock.tryLock()) {
          promise.reject(PrintError("busy", "Impressão em andamento neste aparelho ($address)"))
          return@Thread
        }
        try {
          val adapter = requireAdapter()
          // getRemoteDevice throws IllegalArgumentException for a malformed address, so the check
          // maps that case to not-found first.
          if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            throw PrintError("not-found", "Endereço Bluetooth inválido: $address")
          }
          val device = adapter.getRemoteDevice(address)
          val bytes = try {
            // An empty string decodes to an empty array, so the print still runs and resolves with
            // bytes 0.
            Base64.decode(bytesB64, Base64.DEFAULT)
          } catch (e: IllegalArgumentException) {
            throw PrintError("io-error", "bytesB64 não é base64 válido")
          }

          try {
            // Any discovery still running is cancelled before the connection attempt.
            adapter.cancelDiscovery()
          } catch (_: SecurityException) {
            // Falha ao cancelar a busca é ignorada.
          }

          val socket = openSocket(device, channel)
          try {
            // The sleep sits inside use, so the stream stays open during the drain, and every
            // successful print takes at least 2000 ms longer.
            socket.outputStream.use { out ->
              out.write(bytes)
              out.flush()
              // Drenagem: espera antes de fechar o socket.
              Thread.sleep(DRAIN_MS)
            }
          } finally {
            try {
              socket.close()
            } catch (_: IOException) {
            }
          }
          // bytes is the decoded length: for example, "AAAA" resolves with bytes 3.
          promise.resolve(mapOf("ok" to true, "bytes" to bytes.size))
        } catch (e: SecurityException) {
          promise.reject(PrintError("permission-denied", "Permissão Bluetooth negada: ${e.message}"))
        } catch (e: CodedException) {
          promise.reject(e)
        } catch (e: IOException) {
          promise.reject(PrintError("io-error", "Falha RFCOMM com $address: ${e.message}"))
        } catch (e: Exception) {
          promise.reject(PrintError("io-error", "Erro inesperado: ${e.message}"))
        } finally {
          // The same thread that acquired the lock releases it, which ReentrantLock requires, on
          // every path after a successful tryLock.
          lock.unlock()
        }
      }.start()
    }
  }

  private fun requireAdapter(): BluetoothAdapter {
    val context: Context = appContext.reactContext ?: throw PrintError("io-error", "Contexto Android indisponível")
    // On API 31 and later BLUETOOTH_CONNECT is checked at runtime; on older versions there is no
    // check here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      val granted = context.checkSelfPermission(
        Manifest.permission.BLUETOOTH_CONNECT,
      ) == PackageManager.PERMISSION_GRANTED
      if (!granted) {
        throw PrintError("permission-denied", "BLUETOOTH_CONNECT não concedida")
      }
    }
    val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
    val adapter = manager?.adapter ?: throw PrintError("not-found", "Bluetooth indisponível neste aparelho")
    if (!adapter.isEnabled) {
      throw PrintError("io-error", "Bluetooth desligado")
    }
    return adapter
  }

  private fun openSocket(device: BluetoothDevice, channel: Int): BluetoothSocket {
    // A positive channel connects directly with no fallback, so channel 3 tries only channel 3.
    // Zero or a negative channel tries the SPP UUID first and then channel 1.
    if (channel > 0) return openSocketDirect(device, channel)
    return try {
      // The socket connects inside the try, so a failed UUID/SDP connect closes it and falls back to channel 1.
      device.createRfcommSocketToServiceRecord(SPP_UUID).also { connectOrClose(it) }
    } catch (e: IOException) {
      // Conexão via UUID falhou: canal 1 direto.
      openSocketDirect(device, 1)
    }
  }

  /** Canal RFCOMM direto via createRfcommSocket(channel) — sem SDP. */
  @Suppress("BlockingSystemCall")
  private fun openSocketDirect(device: BluetoothDevice, channel: Int): BluetoothSocket {
    // This reflective lookup can fail with a non-IO exception, which printRfcomm reports under its
    // unexpected-error message.
    val createRfcommSocket: Method = device.javaClass.getMethod(
      "createRfcommSocket",
      Int::class.javaPrimitiveType,
    )
    val socket = createRfcommSocket.invoke(device, channel) as BluetoothSocket
    connectOrClose(socket)
    return socket
  }

  /** Conecta o socket; se a conexão falhar, fecha-o antes de repassar o erro. */
  private fun connectOrClose(socket: BluetoothSocket) {
    try {
      socket.connect()
    } catch (e: IOException) {
      try {
        socket.close()
      } catch (_: IOException) {
      }
      throw e
    }
  }

  private class PrintError(code: String, message: String) : CodedException(code, message, null)

  companion object {
    private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private const val DRAIN_MS = 2000L
    /**
     * Entries are keyed by the address string as passed in and are never removed.
     */
    private val targetLocks = ConcurrentHashMap<String, ReentrantLock>()
  }
}
