// Stand-in for the enterprise server's sign-in service, on loopback. Users file lines: `login:password:Full Name:email`;
// /api/login signs in the first user.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.*
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.*
import kotlinx.serialization.json.*

class EnterpriseServer(usersFile: Path, port: Int = 0) {
  private val users = usersFile.readLines().filter { it.isNotBlank() }.mapIndexed { i, line -> listOf("${i + 1}") + line.split(":") }
  private val grants = ConcurrentHashMap<String, Pair<List<String>, Long>>()
  val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
  val url get() = "http://127.0.0.1:${server.address.port}"

  init {
    route("/api/login") {
      302 to "${it["redirect_uri"]}?code=${grant("code", users[0], 60)}"
    }
    route("/api/login/token") { tokens(take("code", it["code"])) }
    route("/api/login/refresh") { tokens(take("refresh", it["refresh_token"])) }
    // The password route checks only username and password, and ignores grant_type and client_id,
    // unlike an OAuth 2 token endpoint, which rejects a request without grant_type.
    route("/auth/realms/toolbox/protocol/openid-connect/token") {
      tokens(users.firstOrNull { user -> user[1] == it["username"] && user[2] == it["password"] })
    }
    route("/api/users/me") {
      val (id, _, _, name, email) = grants["access " + it["authorization"]?.removePrefix("Bearer ")]
        ?.takeIf { it.second > System.currentTimeMillis() }?.first ?: return@route 401 to "{}"
      200 to """{"id":"$id","email":"$email","name":"$name"}"""
    }
  }

  private fun grant(kind: String, user: List<String>, seconds: Long) =
    UUID.randomUUID().toString().also { grants["$kind $it"] = user to System.currentTimeMillis() + seconds * 1000 }

  private fun take(kind: String, token: String?) = grants.remove("$kind $token")?.takeIf { it.second > System.currentTimeMillis() }?.first

  private fun tokens(user: List<String>?) = if (user == null) 401 to """{"error":"invalid_grant"}""" else 200 to
    """{"access_token":"${grant("access", user, 300)}","refresh_token":"${grant("refresh", user, 3600)}",""" +
    """"token_type":"Bearer","expires_in":300,"refresh_expires_in":3600}"""

  private fun route(path: String, handler: (Map<String, String?>) -> Pair<Int, String>) = server.createContext(path) { exchange ->
    val body = exchange.requestBody.readBytes().decodeToString()
    // Every route takes a JSON body as well as a form body, whereas an OAuth 2 token endpoint
    // accepts only form-encoded parameters.
    val params = if (body.startsWith("{")) Json.parseToJsonElement(body).jsonObject.mapValues { it.value.jsonPrimitive.content }
    else "${exchange.requestURI.rawQuery}&$body".split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    val (status, answer) = handler(params + ("authorization" to exchange.requestHeaders.getFirst("Authorization")))
    if (status == 302) exchange.responseHeaders.add("Location", answer)
    exchange.sendResponseHeaders(status, 0)
    exchange.responseBody.use { it.write(answer.toByteArray()) }
  }
}

fun main(args: Array<String>) = EnterpriseServer(Path(args[0]), args.getOrNull(1)?.toInt() ?: 8090).server.start()
