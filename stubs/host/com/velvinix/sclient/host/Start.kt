// The app's start: runs the app in its host stand-in (Host) on the API stand-in's data file
// (-Ddata=..., default stubs/server/data.json) and prints the screen when it comes to rest, then
// after each command read from standard input:
//   click ID|TEXT   type ID TEXT   item N (tap row N of the area list)   back   wait SECONDS
package com.velvinix.sclient.host

import java.io.File

import kotlin.system.exitProcess

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun run() {
        Host(File(System.getProperty("data", "stubs/server/data.json"))).use { host ->
            print(host.launch().screen())
            System.`in`.bufferedReader().forEachLine { line ->
                val words = line.trim().split(" ", limit = 3)
                println("> ${line.trim()}")
                when (words[0]) {
                    "click" -> host.click(words.drop(1).joinToString(" "))
                    "type" -> host.type(words[1], words.getOrElse(2) { "" })
                    "item" -> host.item(words[1].toInt())
                    "back" -> host.back()
                    "wait" -> host.run(words[1].toLong() * 1000).settle()
                    else -> if (words[0].isNotEmpty()) println("commands: click, type, item, back, wait")
                }
                print(host.screen())
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(Start::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
