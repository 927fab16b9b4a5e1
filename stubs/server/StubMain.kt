/*
 * Starts the server and box stand-ins alone: `StubMainKt [port] [seed.json]` (port 0 = any free
 * port, seed defaults to stubs/server/seed.json), prints their addresses and blocks.
 */
package fr.alvoro.stubs

fun main(args: Array<String>) {
    val server = StubServer(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1) ?: "stubs/server/seed.json")
    server.start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("server ${server.url}")
    println("box ${server.boxUrl}")
    Thread.currentThread().join()
}
