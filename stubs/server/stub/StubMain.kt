/*
 * Runs the stub server on its own (stub): the backend on https://127.0.0.1:<stub.port>
 * (default 8443) and the fixed hosts (server.example, updates.example, api.klipy.com,
 * static*.klipy.com) on port 443 of 127.0.0.1, as stubs/hosts names them. Arguments
 * "login:password" create accounts that are all friends of each other; -Dstub.apk=path,versionCode,
 * versionName[,minSdk] publishes that APK on updates.example. E-mail codes are printed and served
 * at <backend>/stub/mail?to=<address>. Started by the README's command.
 */
package stub

fun main(args: Array<String>) {
    val stub = StubServer.start(System.getProperty("stub.port", "8443").toInt())
    val users = args.map { it.split(':', limit = 2) }.filter { it.size == 2 }.map { (login, password) -> stub.createUser(login, password) }
    users.forEachIndexed { i, a -> users.drop(i + 1).forEach { b -> stub.befriend(a, b) } }
    System.getProperty("stub.apk")?.split(',')?.let { parts ->
        val (path, code, name) = parts
        stub.publishUpdate(code.toLong(), name, parts.getOrNull(3)?.toInt() ?: 26, java.io.File(path).readBytes())
    }
    println("[stub] backend ${stub.url}; ${StubServer.FIXED_HOSTS} at ${stub.fixedAddress ?: "(not served)"}:443")
    users.forEach { println("[stub] user ${it.username} (${it.id})") }
    println("[stub] mail: ${stub.url}/stub/mail?to=<address>; Ctrl+C stops")
    Thread.currentThread().join()
}
