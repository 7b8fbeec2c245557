package com.dravafen.igglo

import android.os.Build
import android.view.Choreographer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Accessor
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The host's render thread for a view's RenderNodeAnimator (such as a circular reveal) under
 * native graphics: there, nothing plays it, so it never ends, and an AnimatorSet that holds it
 * asks for frames for ever. As a device's render thread does, it plays on the frames for its
 * duration once started (its start invalidates the view's parent) and then ends (onFinished).
 * robolectric.properties installs it.
 */
@Implements(className = "android.view.RenderNodeAnimator", minSdk = Build.VERSION_CODES.R, isInAndroidSdk = false)
class RenderThreadAnimatorShadow {
    @RealObject
    private lateinit var real: android.view.RenderNodeAnimator
    private var started = false
    private var startTime = -1L
    private val frame: Choreographer.FrameCallback = Choreographer.FrameCallback { now ->
        if (startTime < 0) startTime = now
        if ((now - startTime) / 1_000_000 < real.duration) next() else if (state.getState() == RUNNING) {
            // Through the animator's own onFinished (a reveal's lifts its clip).
            android.graphics.animation.RenderNodeAnimator::class.java.getDeclaredMethod("onFinished")
                .apply { isAccessible = true }.invoke(real)
        }
    }

    private val state get() = reflector(State::class.java, real)

    @Implementation
    protected fun invalidateParent(forceRedraw: Boolean) {
        reflector(Real::class.java, real).invalidateParent(forceRedraw)
        if (!started && state.getState() == RUNNING) {
            started = true
            next()
        }
    }

    private fun next(): Unit = Choreographer.getInstance().postFrameCallback(frame)

    @ForType(android.view.RenderNodeAnimator::class)
    internal interface Real {
        @Direct fun invalidateParent(forceRedraw: Boolean)
    }

    @ForType(android.graphics.animation.RenderNodeAnimator::class)
    internal interface State {
        @Accessor("mState") fun getState(): Int
    }

    private companion object {
        const val RUNNING = 2
    }
}
