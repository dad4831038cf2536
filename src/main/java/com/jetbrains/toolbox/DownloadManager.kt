/*
 * Hands out download sessions that run blocking GETs on the IO dispatcher. A session keeps the
 * client as ClientProvider built it at creation, so a proxy change affects only later sessions.
 * Because a session is a coroutine context element under Key, it can also be put into a context,
 * as AccountProviderImpl does around handle.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.ClientProvider
import com.jetbrains.toolbox.util.sha256
import java.io.IOException
import kotlin.coroutines.*
import kotlinx.coroutines.*
import okhttp3.*

class DownloadManager(private val clientProvider: ClientProvider) {
  fun createSession() = DownloadSession(clientProvider.client)
}

class DownloadSession(private val client: OkHttpClient) : AbstractCoroutineContextElement(DownloadSession) {
  companion object Key : CoroutineContext.Key<DownloadSession>

  // GETs url from byte offset on; a failed request, or a body without the given sha256 checksum, throws.
  suspend fun getAsync(url: String, offset: Long, sha256: String?, authHeader: String? = null): Pair<Headers, ByteArray> =
    withContext(Dispatchers.IO) {
      val request = Request.Builder().url(url).apply {
        // Range is sent only for a positive offset; e.g. offset 100 asks for bytes=100- and offset
        // 0 asks for the whole body.
        if (offset > 0) header("Range", "bytes=$offset-")
        authHeader?.let { header("Authorization", it) }
      }.build()
      /**
       * use closes the response on every path, including the throws below.
       */
      client.newCall(request).execute().use {
        if (!it.isSuccessful) throw IOException("GET $url: ${it.code} ${it.message}")
        val body = it.body!!.bytes()
        if (sha256 != null && body.sha256() != sha256) throw IOException("Checksum mismatch for $url")
        it.headers to body
      }
    }
}
