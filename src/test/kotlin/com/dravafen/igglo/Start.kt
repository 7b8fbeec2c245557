package com.dravafen.igglo

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.GraphicsMode
import stubs.server.IggloServer
import java.io.File
import kotlin.system.exitProcess

/**
 * The README's start command: starts the app under Robolectric (its host here), runs the steps
 * given in -Dstart.steps, prints each screen it reaches and writes a PNG of the last one.
 */
object Start {
    @JvmStatic
    fun main(args: Array<String>) {
        val result = JUnitCore.runClasses(StartScreen::class.java)
        result.failures.forEach { println("START FAILED: ${it.message}\n${it.trace}") }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Not a test (surefire runs *Test classes only): the start itself, run by [Start]. */
@RunWith(AppTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @Test
    fun start() {
        IggloServer.start()
        val driver = AppDriver().launch()
        driver.settle(4.0)
        driver.run(System.getProperty("start.steps").orEmpty())
        driver.screenshot(File(System.getProperty("start.out", "."), "start.png"))
    }
}
