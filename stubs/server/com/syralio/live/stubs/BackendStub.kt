// Stand-in for the Syralio backend, the room list and the LiveKit token service, which can't be reached here.
// A small in-memory HTTP server (JDK com.sun.net.httpserver, org.json) on 127.0.0.1 and a free port, started
// in-process by the tests and by StartSyralio; the app reaches it through the syralio.server setting.
// Admin decisions (Central Syralio, another program) are made by changing `accounts` directly.
package com.syralio.live.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class BackendStub {
    class Account(val id: String, val email: String, var password: String, var name: String, var gender: String, var role: String) {
        // Set directly by tests, standing in for Central Syralio's admin decisions
        var restricted = false; var creatorApproved = false; var withdrawalApproved = false; var notice = ""
        val following = linkedSetOf<String>(); val blocked = linkedSetOf<String>()   // e-mails, as seen by this account
        val likers = linkedSetOf<String>(); val favoriters = linkedSetOf<String>()   // e-mails of who liked / favourited
        val comments = mutableListOf<Pair<String, String>>()                         // (author e-mail, text)
        var kycStatus = ""; var faceStatus = ""
    }
    class Room(val id: String, var host: String, var title: String, var category: String, var owner: String, var heartbeat: Long = System.currentTimeMillis())
    class Message(val from: String, val to: String, val text: String, val at: Long = System.currentTimeMillis())
    private class Fail(val code: Int, val text: String) : Exception(text)

    val accounts: MutableMap<String, Account> = linkedMapOf()
    val rooms: MutableMap<String, Room> = linkedMapOf()
    val messages: MutableList<Message> = mutableListOf()
    val reports: MutableList<Map<String, String>> = mutableListOf()
    val support: MutableList<Map<String, String>> = mutableListOf()
    val media: MutableList<Map<String, String>> = mutableListOf()
    val verifications: MutableList<Map<String, String>> = mutableListOf()
    val payments: MutableList<Map<String, String>> = mutableListOf()
    lateinit var url: String
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var lastId = 0

    fun start(): BackendStub {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.createContext("/") { handle(it) }
        pool = Executors.newCachedThreadPool().also { http.executor = it }
        http.start(); server = http
        url = "http://127.0.0.1:${http.address.port}"
        return this
    }

    fun stop() { server?.stop(0); pool?.shutdownNow(); server = null }

    fun addAccount(email: String, password: String, name: String, role: String = "viewer", gender: String = "Mulher"): Account = synchronized(this) {
        Account("u${++lastId}", email.trim(), password, name, gender, role).also { accounts[it.email] = it }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val fields = form(exchange.requestURI.rawQuery) + form(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val (code, answer) = try {
            200 to synchronized(this) { route(exchange.requestMethod, path, fields) }
        } catch (fail: Fail) {
            fail.code to JSONObject().put(if (path.startsWith("/api/auth/")) "error" else "message", fail.text)
        } catch (error: Exception) {
            500 to JSONObject().put("error", "Erro interno").put("message", "Erro interno do servidor")
        }
        val bytes = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun form(text: String?): Map<String, String> = text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    private fun route(method: String, path: String, f: Map<String, String>): JSONObject = when {
        method == "GET" && path == "/api/token" -> token(f)
        method == "GET" && path == "/api/rooms" -> JSONObject().put("rooms", JSONArray(live().map { JSONObject().put("id", it.id).put("host", it.host).put("title", it.title).put("owner", it.owner) }))
        method != "POST" -> throw Fail(404, "Endereço não encontrado")
        path == "/api/auth/register" -> register(f)
        path == "/api/auth/login" -> login(f)
        path == "/api/auth/google" -> google(f)
        path == "/api/discover" -> discover(f)
        path == "/api/feed-action" -> feedAction(f)
        path == "/api/social" -> social(f)
        path == "/api/messages" -> messages(f)
        path == "/api/status" -> status(f)
        path == "/api/report" -> { reports += f; msg("Denúncia enviada para a equipe Syralio.") }
        path == "/api/support" -> { support += f; msg("Recebemos sua mensagem. Protocolo #${support.size}") }
        path == "/api/media" -> { known(f["email"]); if (f["data"].isNullOrBlank()) throw Fail(400, "Arquivo vazio"); media += f; msg("Arquivo enviado").put("id", "m${media.size}") }
        path == "/api/verification" -> verification(f)
        path == "/api/payment" -> payment(f)
        path == "/api/room" -> room(f)
        else -> throw Fail(404, "Endereço não encontrado")
    }

    private fun msg(text: String) = JSONObject().put("message", text)
    private fun find(email: String?) = email?.trim().orEmpty().let { e -> if (e.isEmpty()) null else accounts[e] ?: accounts.values.firstOrNull { it.email.equals(e, true) } }
    private fun known(email: String?, text: String = "Conta não encontrada") = find(email) ?: throw Fail(404, text)
    private fun live() = System.currentTimeMillis().let { now -> rooms.values.filter { now - it.heartbeat <= 90_000 } }
    private fun roomOf(account: Account) = live().firstOrNull { it.owner.equals(account.email, true) }
    private fun session(a: Account) = JSONObject().put("token", UUID.randomUUID().toString()).put("name", a.name).put("email", a.email).put("gender", a.gender).put("role", a.role)
    private fun role(value: String?) = if (value == "creator") "creator" else "viewer"

    private fun register(f: Map<String, String>): JSONObject {
        val email = f["email"].orEmpty().trim(); val password = f["password"].orEmpty(); val name = f["name"].orEmpty().trim()
        if (email.isEmpty() || password.length < 6 || name.isEmpty()) throw Fail(400, "Preencha nome, e-mail e uma senha com 6 caracteres")
        if (find(email) != null) throw Fail(409, "Este e-mail já está cadastrado")
        return session(addAccount(email, password, name, role(f["role"]), f["gender"].orEmpty()))
    }

    private fun login(f: Map<String, String>): JSONObject {
        val account = find(f["email"]) ?: throw Fail(401, "E-mail não cadastrado")
        if (account.password.isEmpty() || account.password != f["password"]) throw Fail(401, "Senha incorreta")
        return session(account)
    }

    private fun google(f: Map<String, String>): JSONObject {
        val payload = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(f["id_token"].orEmpty().split('.')[1].replace('+', '-').replace('/', '_').trimEnd('=')), Charsets.UTF_8))
        }.getOrNull() ?: throw Fail(401, "Token Google inválido")
        val email = payload.optString("email").trim()
        if (email.isEmpty()) throw Fail(401, "Token Google inválido")
        find(email)?.let { return session(it) }
        if (f["gender"].isNullOrBlank()) throw Fail(428, "PROFILE_REQUIRED")
        return session(addAccount(email, "", payload.optString("name").ifBlank { email.substringBefore('@') }, role(f["role"]), f["gender"]!!))
    }

    private fun discover(f: Map<String, String>): JSONObject {
        val viewer = f["viewer"].orEmpty().trim(); val query = f["query"].orEmpty().trim()
        val cursor = f["cursor"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0; val limit = f["limit"]?.toIntOrNull()?.coerceAtLeast(1) ?: 8
        val me = find(viewer)
        fun followers(a: Account) = accounts.values.count { it.following.contains(a.email) }
        val matches = accounts.values.filter { !it.email.equals(viewer, true) }.map { it to roomOf(it) }.filter { (a, room) ->
            query.isEmpty() || a.name.contains(query, true) || room != null && (room.title.contains(query, true) || room.category.contains(query, true))
        }.sortedWith(compareBy<Pair<Account, Room?>> { it.second == null }.thenByDescending { followers(it.first) })
        val page = matches.drop(cursor).take(limit)
        val items = page.map { (a, room) ->
            JSONObject().put("id", a.id).put("email", a.email).put("name", a.name).put("online", room != null).put("room", room?.id ?: "")
                .apply { if (room != null) put("title", room.title).put("category", room.category) }
                .put("followers", followers(a)).put("following", me?.following?.contains(a.email) == true)
                .put("likes", a.likers.size).put("comments", a.comments.size).put("favorites", a.favoriters.size)
        }
        return msg(if (items.isEmpty()) "Nenhum resultado encontrado." else "${matches.size} ${if (matches.size == 1) "criador encontrado" else "criadores encontrados"}")
            .put("creators", JSONArray(items)).put("nextCursor", cursor + items.size).put("hasMore", cursor + items.size < matches.size)
    }

    private fun feedAction(f: Map<String, String>): JSONObject {
        val user = known(f["email"])
        val creator = accounts.values.firstOrNull { it.id == f["id"] } ?: throw Fail(404, "Criador não encontrado")
        val text = when (f["action"]) {
            "like" -> if (creator.likers.add(user.email)) "Curtida registrada" else "Você já curtiu este criador"
            "favorite" -> if (creator.favoriters.add(user.email)) "Adicionado aos favoritos" else "Já está nos seus favoritos"
            "comment" -> f["text"].orEmpty().trim().let { if (it.isEmpty()) throw Fail(400, "Escreva um comentário"); creator.comments += user.email to it; "Comentário publicado" }
            else -> throw Fail(400, "Ação inválida")
        }
        return msg(text).put("likes", creator.likers.size).put("comments", creator.comments.size).put("favorites", creator.favoriters.size)
    }

    private fun social(f: Map<String, String>): JSONObject {
        val from = known(f["from"]); val to = known(f["to"], "Usuário não encontrado")
        val text = when (f["action"]) {
            "status" -> "OK"
            "follow" -> { from.following += to.email; "Agora você segue ${to.name}" }
            "unfollow" -> { from.following -= to.email; "Você deixou de seguir ${to.name}" }
            "block" -> { from.blocked += to.email; "Usuário bloqueado" }
            "unblock" -> { from.blocked -= to.email; "Usuário desbloqueado" }
            else -> throw Fail(400, "Ação inválida")
        }
        return msg(text).put("following", to.email in from.following).put("blocked", to.email in from.blocked)
    }

    private fun messages(f: Map<String, String>): JSONObject {
        val from = known(f["from"]); val to = known(f["to"], "Usuário não encontrado")
        val text = when (f["action"] ?: "list") {
            "list" -> "Conversa carregada"
            "send" -> {
                if (to.email in from.blocked || from.email in to.blocked) throw Fail(403, "Vocês não poderão trocar mensagens até o desbloqueio.")
                val body = f["text"].orEmpty().trim(); if (body.isEmpty()) throw Fail(400, "Escreva uma mensagem")
                messages += Message(from.email, to.email, body); "Mensagem enviada"
            }
            else -> throw Fail(400, "Ação inválida")
        }
        val talk = messages.filter { it.from == from.email && it.to == to.email || it.from == to.email && it.to == from.email }
        return msg(text).put("messages", JSONArray(talk.map { JSONObject().put("from", it.from).put("to", it.to).put("text", it.text).put("at", it.at) }))
    }

    private fun status(f: Map<String, String>): JSONObject {
        val a = known(f["email"])
        val parts = listOfNotNull(
            "Sua conta está restrita para transmissões.".takeIf { a.restricted },
            "Seu cadastro de criador está aguardando aprovação.".takeIf { a.role == "creator" && !a.creatorApproved },
            "Cadastro de criador aprovado.".takeIf { a.creatorApproved },
            "Seu saque foi aprovado.".takeIf { a.withdrawalApproved },
            a.notice.trim().takeIf { it.isNotEmpty() })
        a.withdrawalApproved = false
        return msg(parts.joinToString(" ").ifEmpty { "OK" })
    }

    private fun verification(f: Map<String, String>): JSONObject {
        val a = known(f["email"]); verifications += f
        if (f.containsKey("face_media_id") || f["stage"].orEmpty().contains("facial", true)) a.faceStatus = "pending" else a.kycStatus = "pending"
        return msg("Dados enviados para análise")
    }

    private fun payment(f: Map<String, String>): JSONObject {
        known(f["email"])
        if (f["kind"] == "creator_withdrawal") { payments += f + ("status" to "pending"); return msg("Solicitação de saque enviada para análise") }
        payments += mapOf("kind" to "recharge") + f
        return msg("Pagamento registrado")
    }

    private fun room(f: Map<String, String>): JSONObject {
        val id = f["room"].orEmpty()
        return when (f["action"]) {
            "heartbeat" -> { (live().firstOrNull { it.id == id } ?: throw Fail(404, "Sala não está ao vivo")).heartbeat = System.currentTimeMillis(); msg("Sala ativa") }
            "close" -> { rooms.remove(id); msg("Transmissão encerrada") }
            else -> throw Fail(400, "Ação inválida")
        }
    }

    /**
     * The token is an unsigned JWT with no expiry or issuer claims, unlike a LiveKit server token,
     * which is signed and carries both.
     */
    private fun token(f: Map<String, String>): JSONObject {
        val room = f["room"].orEmpty(); val identity = f["identity"].orEmpty()
        if (room.isBlank() || identity.isBlank()) throw Fail(400, "Informe a sala e a identidade")
        val publisher = f["publisher"] == "true"
        if (publisher) rooms[room] = Room(room, f["host"].orEmpty().ifBlank { identity.substringBeforeLast('-') }, f["title"].orEmpty().ifBlank { "Ao vivo agora" }, f["category"].orEmpty(), f["owner"].orEmpty())
        val video = JSONObject().put("room", room).put("roomJoin", true).put("canPublish", publisher)
        fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        val unsigned = b64("""{"alg":"none","typ":"JWT"}""".toByteArray()) + "." + b64(JSONObject().put("sub", identity).put("video", video).toString().toByteArray(Charsets.UTF_8))
        return JSONObject().put("url", url.replaceFirst("http://", "ws://") + "/rtc").put("token", "$unsigned.stand-in")
    }
}
