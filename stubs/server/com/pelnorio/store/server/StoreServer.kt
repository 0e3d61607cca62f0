/*
 * Stand-in for the store's web server (a server that can't be had here), for the start command
 * and tests. It serves on a loopback port, with the accounts it is given, what the app asks of a
 * store: the site check page, the redirect to the sign-in page, the sign-in form and its post,
 * the AJAX sign-in and the logout.
 */
package com.pelnorio.store.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StoreServer(private val accounts: Map<String, Account>) {

    data class Account(val password: String, val givenName: String, val familyName: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val sessions = ConcurrentHashMap<String, String>()
    private val csrfToken = UUID.randomUUID().toString()

    /** The loopback address itself, as the app takes only addresses with a domain or an IP. */
    val baseUrl: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    fun start(): StoreServer {
        server.createContext("/") { exchange ->
            exchange.use { handle(it) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** Accounts with a session now. */
    fun signedIn(): Collection<String> = sessions.values

    private fun handle(exchange: HttpExchange) {
        val form = if (exchange.requestMethod == "POST") parse(exchange.requestBody.readBytes().decodeToString()) else emptyMap()
        val query = parse(exchange.requestURI.rawQuery ?: "")
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /store" -> page(exchange, 200, "Store", "<div class=\"popup\">Welcome to the store</div>")
            "GET /" -> if (session(exchange) == null) {
                val redirect = URLEncoder.encode("$baseUrl/", "UTF-8")
                redirect(exchange, "$baseUrl/signin?redirect_uri=$redirect")
            } else {
                page(exchange, 200, "Home", "<header>Store</header>")
            }
            "GET /signin" -> page(exchange, 200, "Sign in", signInForm(query["redirect_uri"] ?: "$baseUrl/"))
            "POST /signin" -> {
                val account = check(form)
                if (account == null) {
                    page(exchange, 401, "Sign in", signInForm(form["redirect_uri"] ?: "$baseUrl/"))
                } else {
                    signIn(exchange, form.getValue("username"), account)
                    redirect(exchange, form["redirect_uri"] ?: "$baseUrl/")
                }
            }
            "POST /login/authenticate.ajax" -> {
                val account = check(form)
                if (account == null) {
                    page(exchange, 403, "Sign in", "<input type=\"hidden\" name=\"_csrf\" value=\"$csrfToken\">")
                } else {
                    signIn(exchange, form.getValue("username"), account)
                    page(exchange, 200, "Signed in", "")
                }
            }
            "POST /j_web_application_logout" -> {
                session(exchange)?.let { sessions.remove(it) }
                exchange.responseHeaders.add("Set-Cookie", "SESSION=; Path=/; Max-Age=0")
                page(exchange, 200, "Signed out", "")
            }
            else -> page(exchange, 404, "Not found", "")
        }
    }

    private fun check(form: Map<String, String>): Account? =
        accounts[form["username"]]?.takeIf { it.password == form["password"] }

    private fun signIn(exchange: HttpExchange, username: String, account: Account) {
        val session = UUID.randomUUID().toString()
        sessions[session] = username
        listOf("SESSION=$session", "given_name=${account.givenName}", "family_name=${account.familyName}")
            .forEach { exchange.responseHeaders.add("Set-Cookie", "$it; Path=/") }
    }

    private fun session(exchange: HttpExchange): String? =
        exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(";") }
            .map { it.trim() }
            .firstOrNull { it.startsWith("SESSION=") }
            ?.removePrefix("SESSION=")
            ?.takeIf { sessions.containsKey(it) }

    private fun signInForm(redirectUri: String) = """
        <form method="post" action="/signin">
        <input type="hidden" name="redirect_uri" value="$redirectUri">
        <input name="username"><input type="password" name="password"><button>Sign in</button>
        </form>"""

    private fun redirect(exchange: HttpExchange, location: String) {
        exchange.responseHeaders.add("Location", location)
        exchange.sendResponseHeaders(302, -1)
    }

    private fun page(exchange: HttpExchange, status: Int, title: String, body: String) {
        val bytes = "<html><head><title>$title</title></head><body>$body</body></html>".toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun parse(text: String): Map<String, String> =
        text.split("&").filter { it.contains("=") }.associate {
            val (key, value) = it.split("=", limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }
}
