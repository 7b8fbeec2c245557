package com.dravafen.igglo

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import app.extensions.LoginManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowWebView
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.NativeObject
import org.mozilla.javascript.Scriptable
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadow.api.Shadow
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Drives the app under Robolectric the way Android would: launches the manifest's launcher
 * activity, runs the main looper so that timers fire, follows each activity that is started and
 * each one that finishes, and acts as a user would (tap, type, back, wait).
 */
class AppDriver(private val out: (String) -> Unit = ::println) {
    private val app = installedApp()
    private val stack = ArrayList<Started>()

    private class Started(val controller: ActivityController<out Activity>, val requestCode: Int)

    val current: Activity get() = stack.last().controller.get()

    init {
        // The host's media player plays any clip for two seconds, as a device would play the
        // splash clip, then reports completion.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2000, 0) }
    }

    fun launch(): AppDriver {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        start(intent, -1)
        settle()
        return this
    }

    /** Runs the main looper for the given time, following the activities started meanwhile. */
    fun settle(seconds: Double = 0.0) {
        var left = Duration.ofMillis((seconds * 1000).toLong())
        val tick = Duration.ofMillis(100)
        do {
            val step = if (left > tick) tick else left
            shadowOf(Looper.getMainLooper()).idleFor(step)
            // Real time passes too, so that the answers of the server, which come on other
            // threads, arrive within the wait.
            Thread.sleep(step.toMillis() / 2)
            left -= step
            follow()
            render()
        } while (!left.isNegative && !left.isZero)
        follow()
    }

    private var lastSeen: Activity? = null

    /** True while the app is in the background (after the home step). */
    private var home = false

    private var frame: Bitmap? = null

    /** Draws each window, as the display does every frame (scrolls and animations step in draw). */
    private fun render() {
        for (root in roots()) {
            if (root.width <= 0 || root.height <= 0) continue
            val current = frame
            val bitmap = if (current != null && current.width >= root.width && current.height >= root.height) current
            else Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { frame = it }
            root.draw(Canvas(bitmap))
        }
    }

    private fun follow() {
        var changed = true
        while (changed) {
            changed = false
            shadowOf(Looper.getMainLooper()).idle()
            // The host hands the newest start first: a task's activities (TaskStackBuilder) start in
            // order. They are read through any activity, also once the last one has finished.
            val seen = stack.lastOrNull()?.controller?.get() ?: lastSeen ?: return
            val started = generateSequence { shadowOf(seen).nextStartedActivityForResult }.toList().asReversed()
            for (next in started) {
                start(next.intent, next.requestCode)
                changed = true
            }
            if (loadPages()) changed = true
            val finished = stack.filter { it.controller.get().isFinishing }
            for (done in finished) {
                finish(done)
                changed = true
            }
        }
    }

    private val loadedPages = java.util.WeakHashMap<WebView, String>()

    /**
     * Robolectric's WebView loads no page. For a WebView with a JavaScript interface the driver
     * plays its part: it fetches each URL that the WebView loads and runs the page's scripts, with
     * the interfaces under their names on `window`, so that what the page posts reaches them.
     */
    private fun loadPages(): Boolean {
        var loaded = false
        if (stack.isEmpty() || current.isFinishing) return false
        for (web in allViews(current.window.decorView).filterIsInstance<WebView>()) {
            val shadow = shadowOf(web)
            val url = shadow.lastLoadedUrl ?: continue
            @Suppress("UNCHECKED_CAST")
            val bridges = ShadowWebView::class.java.getDeclaredField("javascriptInterfaces")
                .apply { isAccessible = true }.get(shadow) as Map<String, Any>
            if (bridges.isEmpty() || loadedPages[web] == url) continue
            loadedPages[web] = url
            val page = java.net.URL(url).readText()
            val js = org.mozilla.javascript.Context.enter()
            try {
                js.optimizationLevel = -1
                val window = js.initStandardObjects()
                window.put("window", window, window)
                for ((name, bridge) in bridges) window.put(name, window, bridgeObject(bridge))
                for (script in Regex("<script>(.*?)</script>", RegexOption.DOT_MATCHES_ALL).findAll(page)) {
                    js.evaluateString(window, script.groupValues[1], url, 1, null)
                }
            } finally {
                org.mozilla.javascript.Context.exit()
            }
            loaded = true
        }
        return loaded
    }

    /** A JavaScript interface as a page sees it: its @JavascriptInterface methods only. */
    private fun bridgeObject(bridge: Any): Scriptable {
        val obj = NativeObject()
        for (method in bridge.javaClass.methods.filter { it.isAnnotationPresent(JavascriptInterface::class.java) }) {
            method.isAccessible = true
            obj.put(method.name, obj, object : BaseFunction() {
                override fun call(cx: org.mozilla.javascript.Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any? =
                    method.invoke(bridge, *args.mapIndexed { i, a -> org.mozilla.javascript.Context.jsToJava(a, method.parameterTypes[i]) }.toTypedArray())
            })
        }
        return obj
    }

    private class PermissionRequest(val activity: Activity, val names: Array<String>, val requestCode: Int)
    private var permissionRequest: PermissionRequest? = null

    private fun start(intent: Intent, requestCode: Int) {
        if (intent.action == Intent.ACTION_CHOOSER) {
            val shared = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            // A chooser for content, such as a gallery's image, waits for a pick: step
            if (shared?.action == Intent.ACTION_GET_CONTENT) {
                imageChooser = current to intent
                return out("CHOOSER: ${shared.type} (answer with pick:PATH)")
            }
            // No app here to share with: the shared text is printed, for the person to use
            return out("SHARED: ${shared?.getStringExtra(Intent.EXTRA_TEXT)}")
        }
        if (intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") {
            val names = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
            permissionRequest = PermissionRequest(current, names, requestCode)
            return out("PERMISSION ASKED: ${names.joinToString()} (answer with permission:allow or permission:deny)")
        }
        val name = intent.component?.className
            ?: app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
            ?: return out("(no activity for $intent)")
        if (name == BROWSER.className) return out("OPENED: ${intent.dataString}")
        // A new task's first screen (TaskStackBuilder's, a notification's): the task is cleared.
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) while (stack.isNotEmpty()) stack.removeAt(stack.size - 1).controller.close()
        val existing = stack.indexOfLast { it.controller.get().javaClass.name == name }
        if (existing >= 0 && intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0) {
            // One below the top, or all in the background, was stopped: it starts again first.
            val stopped = home || stack.size > existing + 1
            while (stack.size > existing + 1) stack.removeAt(stack.size - 1).controller.close()
            stack.last().controller.apply { if (stopped) restart() }.newIntent(intent).resume()
            home = false
        } else {
            if (!home) stack.lastOrNull()?.controller?.pause()
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<Activity>
            val controller = Robolectric.buildActivity(cls, intent).setup()
            lastSeen = controller.get()
            stack.add(Started(controller, requestCode))
            if (!home) stack.getOrNull(stack.size - 2)?.controller?.stop()
            home = false
            deliverSurfaces(controller.get().window.decorView)
        }
        printScreen()
    }

    private fun finish(done: Started) {
        val index = stack.indexOf(done)
        val activity = done.controller.get()
        stack.removeAt(index)
        done.controller.pause().stop().destroy()
        // Back from the last screen closes the app: the home screen shows.
        if (stack.isEmpty()) home = true
        val below = stack.getOrNull(index - 1) ?: return
        if (index == stack.size) {
            if (done.requestCode >= 0) {
                val shadow = shadowOf(activity)
                shadowOf(below.controller.get()).receiveResult(
                    Intent().setComponent(activity.componentName), shadow.resultCode, shadow.resultIntent)
            }
            below.controller.restart().resume()
            printScreen()
        }
    }

    /** The platform hands each TextureView its surface once the window shows. */
    private fun deliverSurfaces(view: View) {
        if (view is TextureView) {
            view.surfaceTextureListener?.onSurfaceTextureAvailable(SurfaceTexture(false), view.width, view.height)
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) deliverSurfaces(view.getChildAt(i))
    }

    private fun roots(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        // The windows of the activity on top (its own, its dialogs' and popups'): those below are covered.
        return (field.get(instance) as List<View>).filter { it.isShown && (stack.isEmpty() || activityOf(windowContext(it)) === current) }
    }

    /** A window's own context: a DecorView's is that of its Window (activity or dialog), a popup's its own. */
    private fun windowContext(root: View): android.content.Context? {
        val window = runCatching {
            root.javaClass.getDeclaredField("mWindow").apply { isAccessible = true }.get(root) as android.view.Window
        }.getOrNull()
        return window?.context ?: root.context
    }

    private fun activityOf(context: android.content.Context?): Activity? = when (context) {
        is Activity -> context
        is android.content.ContextWrapper -> activityOf(context.baseContext)
        else -> null
    }

    private fun views(root: View): Sequence<View> = sequence {
        // Shown and on the screen: a pager's neighbouring page lies outside the window.
        if (!root.isShown || !root.getGlobalVisibleRect(Rect())) return@sequence
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /** The visible texts of every window, top window last. */
    fun texts(): List<String> = roots().flatMap { r ->
        views(r).mapNotNull { v -> (v as? TextView)?.let { it.text?.toString() ?: "" }?.trim()?.takeIf { it.isNotEmpty() } }.toList()
    }

    private var toastsSeen = 0

    fun printScreen() {
        if (home) {
            out("SCREEN: (home)")
            return notifications().forEach { out("  | notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}") }
        }
        if (stack.isEmpty()) return out("SCREEN: (no activity)")
        out("SCREEN: ${current.javaClass.simpleName}")
        texts().forEach { out("  | $it") }
        // A toast floats over the screen for a while: a new one is printed once.
        if (ShadowToast.shownToastCount() > toastsSeen) out("  | TOAST: ${ShadowToast.getTextOfLatestToast()}")
        toastsSeen = ShadowToast.shownToastCount()
    }

    private fun idName(v: View): String? =
        if (v.id == View.NO_ID) null else runCatching { v.resources.getResourceEntryName(v.id) }.getOrNull()

    private fun find(target: String): View? {
        for (root in roots().reversed()) {
            val found = views(root).filter { matches(it, target) }.toList()
            // Of one window's same texts (a dialog's title and its button), the one that takes a tap
            (found.firstOrNull { it.isClickable } ?: found.firstOrNull())?.let { return it }
        }
        return scrollTo(target)
    }

    private fun matches(v: View, target: String) =
        idName(v) == target || (v as? TextView)?.text?.toString()?.trim().equals(target, ignoreCase = true) ||
            v.contentDescription?.toString().equals(target, ignoreCase = true) ||
            // An empty field, by the hint that it shows
            (v is EditText && v.text.isEmpty() && v.hint?.toString().equals(target, ignoreCase = true))

    /** A view below the fold of a scrolling view on the screen: scrolled into sight, as a user scrolls. */
    private fun scrollTo(target: String): View? {
        val scrollers = roots().reversed().flatMap { views(it).toList() }.filterIsInstance<android.widget.ScrollView>()
        for (scroller in scrollers) {
            val v = allViews(scroller).firstOrNull { it.isShown && matches(it, target) } ?: continue
            v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true)
            settle(0.1)
            return v
        }
        return null
    }

    private fun allViews(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(allViews(root.getChildAt(i)))
    }

    fun tap(target: String) {
        val found = find(target) ?: error("Nothing to tap: $target")
        var v = found
        // A text inside a clickable row: the row takes the tap.
        while (!v.isClickable && v.parent is View) v = v.parent as View
        // A list row (a popup menu's item) is picked by touching the list, as a finger does.
        val list = generateSequence(found) { it.parent as? View }.firstOrNull { it is android.widget.AdapterView<*> }
        // A frame around its button (ButtonWithProgressBar): the button inside takes the tap.
        val inner = if (found is ViewGroup) views(found).firstOrNull { it.isClickable && it.isEnabled } else null
        // A disabled control takes no tap.
        if (!(if (found.isClickable) found else inner ?: v).isEnabled) return out("(not enabled: $target)")
        when {
            list != null -> touch(found)
            found.isClickable -> found.performClick()
            inner != null -> inner.performClick()
            v.isClickable -> v.performClick()
            else -> touch(found)
        }
        settle(0.5)
    }

    /** A finger down and up at the view's centre, through its window (what lies on top takes it). */
    private fun touch(at: View) = gesture(at, 0f, 0f, 1)

    /** A finger down at the view's centre, moved by dx, dy in steps, then up, through its window. */
    private fun gesture(at: View, dx: Float, dy: Float, steps: Int) {
        val loc = IntArray(2).also { at.getLocationInWindow(it) }
        val x = loc[0] + at.width / 2f
        val y = loc[1] + at.height / 2f
        val time = SystemClock.uptimeMillis()
        for (i in 0..steps) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; steps -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val event = MotionEvent.obtain(time, time + i * 16, action, x + dx * i / steps, y + dy * i / steps, 0)
            at.rootView.dispatchTouchEvent(event)
            event.recycle()
        }
    }

    /** A finger drawn across the view from its centre by dx, dy pixels (a map is moved so). */
    fun drag(target: String, dx: Float, dy: Float) {
        gesture(find(target) ?: error("Nothing to drag: $target"), dx, dy, 10)
        settle(0.5)
    }

    fun type(target: String, text: String) {
        val v = find(target) ?: error("Nothing to type into: $target")
        val edit = if (v is EditText) v else views(v).firstOrNull { it is EditText } as EditText?
            ?: error("No text field in $target")
        edit.requestFocus()
        edit.setText(text)
        settle(0.5)
    }

    /** Turns the shown date picker to a date (YYYY-MM-DD), as a person scrolls its wheels. */
    fun pickDate(date: String) {
        val (y, m, d) = date.split('-').map { it.toInt() }
        val picker = roots().flatMap { views(it).toList() }.filterIsInstance<android.widget.DatePicker>().lastOrNull()
            ?: error("No date picker shown")
        picker.updateDate(y, m - 1, d)
        settle(0.5)
    }

    /** A link tapped in another app: a VIEW intent, resolved through the manifest. */
    fun open(url: String) {
        start(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), -1)
        settle(0.5)
    }

    /** Home: the app goes to the background, its screens stopped. */
    fun home() {
        stack.lastOrNull()?.controller?.pause()?.stop()
        home = true
        settle(0.5)
    }

    fun notifications(): List<Notification> =
        app.getSystemService(NotificationManager::class.java).activeNotifications.map { it.notification }

    /** Taps the system notification whose title or text is given: its intent is sent, and it is cancelled. */
    fun tapNotification(text: String) {
        val manager = app.getSystemService(NotificationManager::class.java)
        val posted = manager.activeNotifications.first { n ->
            listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT).any { n.notification.extras.getCharSequence(it)?.toString() == text }
        }
        posted.notification.contentIntent.send()
        if (posted.notification.flags and Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(posted.tag, posted.id)
        settle(0.5)
    }

    /** A push as Firebase hands it to the app's registered messaging service (a data message). */
    fun push(data: Map<String, String>) {
        val service = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0).single().serviceInfo
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildService(Class.forName(service.name) as Class<android.app.Service>).create()
        val extras = android.os.Bundle().apply {
            data.forEach { (k, v) -> putString(k, v) }
            putString("google.message_id", java.util.UUID.randomUUID().toString())
            putString("from", app.getString(R.string.gcm_defaultSenderId))
        }
        (controller.get() as com.google.firebase.messaging.FirebaseMessagingService)
            .handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras))
        controller.destroy()
        settle(0.5)
    }

    /** Answers the runtime permission request on the screen as the person would, in the platform's dialog. */
    fun answerPermission(allow: Boolean) {
        val request = permissionRequest ?: error("No permission request to answer")
        permissionRequest = null
        // The location dialog's "precise" answer brings the approximate location too.
        val coarse = if (Manifest.permission.ACCESS_FINE_LOCATION in request.names) arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION) else emptyArray()
        if (allow) grant(*request.names, *coarse)
        val results = IntArray(request.names.size) { if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        request.activity.onRequestPermissionsResult(request.requestCode, request.names, results)
        settle(0.5)
    }

    /** The shown chooser for content (a gallery's pick), with the activity that asked. */
    private var imageChooser: Pair<Activity, Intent>? = null
    private var picked = 0

    /**
     * The gallery's part: answers the shown image chooser with the file, as a gallery returns a
     * picked image (a content URI that it serves, readable by the app).
     */
    fun pick(path: String) {
        val (activity, chooser) = imageChooser ?: error("No image chooser shown")
        imageChooser = null
        val file = File(path).also { require(it.isFile) { "No file $path" } }
        val uri = android.net.Uri.parse("content://media/external/images/media/${++picked}")
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        settle(0.5)
    }

    fun back() {
        current.onBackPressed()
        settle(0.5)
    }

    /** Runs steps such as `tap:next_button; type:email=a@b.fi; drag:map=0,-200; back; wait:2; permission:allow`. */
    fun run(steps: String) {
        for (step in steps.split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            out("STEP: $step")
            val verb = step.substringBefore(':').trim()
            val arg = step.substringAfter(':', "").trim()
            when (verb) {
                "tap" -> tap(arg)
                "type" -> type(arg.substringBefore('='), arg.substringAfter('='))
                "back" -> back()
                "wait" -> settle(arg.toDouble())
                "date" -> pickDate(arg)
                "open" -> open(arg)
                "home" -> home()
                "notification" -> tapNotification(arg)
                "push" -> push(arg.split(',').associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() })
                "message" -> arg.substringBefore('=').split(':').let { (email, password) ->
                    OtherClient(email, password).message(LoginManager.userId!!, arg.substringAfter('='))
                }
                "permission" -> answerPermission(arg == "allow")
                "pick" -> pick(arg)
                "drag" -> arg.substringAfter('=').split(',').let { drag(arg.substringBefore('='), it[0].toFloat(), it[1].toFloat()) }
                else -> error("Unknown step: $step")
            }
            printScreen()
        }
    }

    companion object {
        /**
         * The application as a device installs it: the normal (install-time) permissions that the
         * manifest asks for are granted before it is created. Test classes load it lazily
         * (@LazyApplication) so that this runs first.
         */
        fun installedApp(): Application {
            grant(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE)
            return RuntimeEnvironment.getApplication().also { holdPushRegistration(it); installBrowser(it); javaImagePipeline(it) }
        }

        /** The device's browser: web pages (http, https) that no activity of the app handles. */
        private val BROWSER = android.content.ComponentName("com.android.browser", "com.android.browser.BrowserActivity")

        private fun installBrowser(app: Application) {
            val manager = shadowOf(app.packageManager)
            manager.addActivityIfNotPresent(BROWSER)
            manager.addIntentFilterForActivity(BROWSER, android.content.IntentFilter(Intent.ACTION_VIEW).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                addCategory(Intent.CATEGORY_BROWSABLE)
                addDataScheme("http")
                addDataScheme("https")
                priority = -1
            })
        }

        /**
         * Fresco's native library (imagepipeline) has no build for this host: as where it is
         * missing, the image pipeline keeps images in Java memory and decodes with the platform.
         */
        private fun javaImagePipeline(app: Application) = com.facebook.drawee.backends.pipeline.Fresco.initialize(app,
            com.facebook.imagepipeline.core.ImagePipelineConfig.newBuilder(app)
                .setMemoryChunkType(com.facebook.imagepipeline.core.MemoryChunkType.BUFFER_MEMORY).build(), null, false)

        private fun grant(vararg permissions: String) {
            val instrumentation = InstrumentationRegistry.getInstrumentation()
            val shadow = Shadow.extract<Any>(instrumentation)
            org.robolectric.shadows.ShadowInstrumentation::class.java.getDeclaredMethod("grantPermissions", Array<String>::class.java)
                .apply { isAccessible = true }
                .invoke(shadow, arrayOf(*permissions))
        }

        /** The push token that the device's push service gave this install. */
        const val PUSH_TOKEN = "fcm-token-of-this-device"

        /**
         * Google Play services' part: the app's registration with the push service, which can't be
         * reached here, as a device holds it once made. Firebase messaging keeps it in its store, so
         * that its getToken answers it.
         */
        private fun holdPushRegistration(app: Application) {
            val store = Class.forName("com.google.firebase.messaging.Store").getConstructor(android.content.Context::class.java).apply { isAccessible = true }.newInstance(app)
            @Suppress("DEPRECATION")
            val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString()
            store.javaClass.getMethod("saveToken", String::class.java, String::class.java, String::class.java, String::class.java)
                .apply { isAccessible = true }
                .invoke(store, "", app.getString(R.string.gcm_defaultSenderId), PUSH_TOKEN, version)
        }
    }

    fun screenshot(file: File) {
        if (stack.isEmpty()) return out("PNG: none (home)")
        val decor = current.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width.coerceAtLeast(1), decor.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        out("PNG: $file")
    }
}
