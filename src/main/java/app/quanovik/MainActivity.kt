/*
 * Builds the main screen in code and keeps it current, or hands over to the onboarding steps until
 * they are completed. showMain lays out the views once and gives the ones that change to a
 * MainActivityRefreshRunnable kept in refresher. refresh posts that runnable on the main handler,
 * so it does nothing before showMain runs. refreshViews redraws service status, queue and history
 * at once, then loads the notice, billing status and dictionary on an IO coroutine and renders
 * them on Main. Dictionary edits go through dictionaryCall and showOutcome, which pass the
 * server's term list to a callback that redraws the card.
 */
package app.quanovik

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import java.io.ByteArrayOutputStream
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Главный экран: онбординг до его завершения, затем статус сервиса, баннер, тариф,
 * личный словарь, очередь неотправленных записей, история и настройки. Экран собран в коде.
 */
class MainActivity : AppCompatActivity() {
    @Volatile var trialRecording = false
    /**
     * Trial audio; the onboarding code locks on this object to reset it and to copy it out.
     */
    val trialPcm = ByteArrayOutputStream()
    /**
     * stopTrial joins this job before reading trialPcm, so the buffer is complete.
     */
    internal var trialJob: Job? = null

    /**
     * Null until showMain runs; refreshViews stops after the queue and history while it is null.
     */
    internal var dictionaryHolder: LinearLayout? = null
    /**
     * Current history search text; every refresh filters history by it.
     */
    internal var historyQuery = ""
    /**
     * Set when opened from the queue notification and cleared by refreshViews after it scrolls, so
     * the scroll happens once and only after the async content has rendered.
     */
    internal var scrollToQueue = false
    private var refresher: Runnable? = null
    private var scroll: ScrollView? = null
    private var anchor: View? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posts through the main handler so refresh always runs on the main thread, whichever thread
     * calls the listener; the Int is ignored.
     */
    private val pendingListener: (Int) -> Unit = { _ -> handler.post { refresh() } }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashReporter.onActivityCreate(this, "MainActivity")
        // The listener removes itself on its first call, so markFirstFrame runs once, and returns
        // true so that frame still draws.
        window.decorView.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                window.decorView.viewTreeObserver.removeOnPreDrawListener(this)
                CrashReporter.markFirstFrame(this@MainActivity)
                return true
            }
        })
        // PendingRunner is started before the screen is chosen, so this runs during onboarding as
        // well.
        PendingRunner.start(this)
        FlavorUpdater.checkForUpdate(this)
        if (OnboardingState.isCompleted(this)) showMain() else showOnboarding()
    }

    override fun onResume() {
        super.onResume()
        // The listener is attached only between onResume and onPause.
        PendingRunner.addListener(pendingListener)
        // Re-reading on every resume picks up changes made while away, such as the accessibility
        // setting.
        refresh()
    }

    override fun onPause() {
        PendingRunner.removeListener(pendingListener)
        super.onPause()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so openPendingIfAsked reads the extra from the new one.
        setIntent(intent)
        openPendingIfAsked()
        refresh()
    }

    /** Posts a re-read of everything the main screen shows. */
    fun refresh() {
        refresher?.let { handler.post(it) }
    }

    internal fun showMain() {
        val col = column()
        col.addView(heading(getString(R.string.app_name)))
        col.addView(text(getString(R.string.home_tagline)))
        val statusText = text("")
        col.addView(statusText)
        col.addView(button(getString(R.string.home_service_start)) {
            startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        })
        // Banner slot; renderBanner empties and refills it.
        val holder = FrameLayout(this)
        col.addView(holder)

        col.addView(heading(getString(R.string.section_plan)))
        val panel = column()
        // The checkbox persists across refreshes; renderPlan only updates it and swaps its
        // listener.
        val checkBox = CheckBox(this).apply { setText(R.string.payg_checkbox_label) }
        val label = text("")
        col.addView(panel); col.addView(checkBox); col.addView(label)

        col.addView(heading(getString(R.string.section_personal_dictionary)))
        col.addView(text(getString(R.string.dictionary_description)))
        val counter = text("")
        val errorRow = text("").apply { setTextColor(ERROR_COLOR); visibility = View.GONE }
        val listHolder = column()
        dictionaryHolder = listHolder
        val termField = EditText(this).apply { setHint(R.string.dictionary_add_hint); isSingleLine = true }
        col.addView(counter); col.addView(errorRow); col.addView(listHolder); col.addView(termField)
        col.addView(button("+") {
            val term = termField.text.toString()
            // The term is read and the field cleared before the IO call; the reply redraws the
            // card or shows the error row.
            termField.setText("")
            dictionaryCall(this, errorRow, DictionaryCardSubmitCallback(counter, listHolder, this, errorRow)) {
                QuanovikDictionary.add(this, term)
            }
        })

        // Not added to col here: renderQueueAndHistory puts it at the top of container on the
        // first render, and scrollToAnchor scrolls to it.
        val anchor = heading(getString(R.string.pending_records_title))
        val container = column()
        col.addView(container)
        addSettings(col)

        scroll = ScrollView(this).apply { addView(col) }
        setContentView(scroll)
        this.anchor = anchor
        val missing = listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Only the permissions not yet granted are requested, with request code 1.
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
        // Built last, once every view it gets exists; the refresh in onResume is the first to use
        // it.
        refresher = MainActivityRefreshRunnable(this, this, counter, errorRow, statusText, holder, anchor, panel, checkBox, label, container)
        openPendingIfAsked()
    }

    private fun addSettings(col: LinearLayout) {
        col.addView(heading(getString(R.string.settings_title)))
        col.addView(text(getString(R.string.settings_transcription_lang_label)))
        col.addView(choices(
            listOf("auto" to getString(R.string.settings_lang_auto), "ru" to getString(R.string.lang_russian),
                "en" to getString(R.string.lang_english)),
            LanguageStore.get(this),
        ) { LanguageStore.set(this, it) })
        col.addView(text(getString(R.string.settings_style_label)))
        // Style options use the raw string as both value and label.
        col.addView(choices(DictationStyle.entries.map { it.raw to it.raw }, StyleStore.get(this).raw) {
            StyleStore.set(this, DictationStyle.fromRaw(it))
        })
        col.addView(text(getString(R.string.settings_ui_lang_label)))
        col.addView(choices(
            listOf("ru" to getString(R.string.lang_russian), "en" to getString(R.string.lang_english)),
            UiLanguageStore.get(this),
        ) { UiLanguageStore.set(this, it) })
        col.addView(button(getString(R.string.settings_logout)) { AuthStore.clear(this); refresh() })
        col.addView(text(getString(R.string.settings_label_version) + ": " + BuildConfig.VERSION_NAME))
    }

    /** Opened from the queue notification: scroll to the queue once the screen has its content. */
    private fun openPendingIfAsked() {
        // Only ever sets the flag; refreshViews clears it after scrolling.
        if (intent.getBooleanExtra(PendingNotifier.EXTRA_OPEN_PENDING, false)) scrollToQueue = true
    }

    /** Scrolls the screen to the queue's header. */
    internal fun scrollToAnchor() {
        // Returns quietly when showMain has not built the screen yet.
        val sv = scroll ?: return
        val view = anchor ?: return
        val r = Rect()
        // The anchor's rect in its own coordinates is shifted into the scroll view's, so r.top is
        // the y to scroll to: an anchor 1200 px below the column's top gives scrollTo(0, 1200).
        view.getDrawingRect(r)
        sv.offsetDescendantRectToMyCoords(view, r)
        sv.scrollTo(0, r.top)
    }

    /**
     * Offers three plans; which is the tapped index in plans, and its id is sent to checkout on
     * IO.
     */
    internal fun upgrade() {
        val plans = listOf(
            "lite" to R.string.billing_plan_lite_title, "pro" to R.string.billing_plan_pro_title,
            "ultra" to R.string.billing_plan_ultra_title,
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.settings_upgrade_plan)
            .setItems(plans.map { getString(it.second) }.toTypedArray()) { _, which ->
                CoroutineScope(Dispatchers.IO).launch {
                    // Any exception counts as no session and shows the checkout error toast;
                    // otherwise the returned redirect URL is opened.
                    val session = runCatching { QuanovikBilling.checkout(this@MainActivity, plans[which].first) }.getOrNull()
                    withContext(Dispatchers.Main) {
                        if (session == null) toast(getString(R.string.billing_error_checkout))
                        else openUrl(this@MainActivity, session.redirectUrl)
                    }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    companion object {
        private const val ERROR_COLOR = 0xFFC62828.toInt()
        /**
         * Tags for finding the queue and history columns inside container on later refreshes.
         */
        private const val TAG_QUEUE = "queue"
        private const val TAG_HISTORY = "history"

        /** Re-reads everything that the main screen shows. */
        fun refreshViews(
            activity: MainActivity, owner: MainActivity, counter: TextView, errorRow: TextView,
            statusText: TextView, holder: FrameLayout, anchor: View, panel: LinearLayout,
            checkBox: CheckBox, label: TextView, container: LinearLayout,
        ) {
            // Status, queue and history are drawn synchronously; the three network loads that
            // follow each fail on their own, a failed notice or status becoming null and a failed
            // dictionary call a Network outcome.
            if (activity.isFinishing || activity.isDestroyed) return
            statusText.setText(
                if (serviceEnabled(activity)) R.string.home_service_active else R.string.home_service_inactive
            )
            renderQueueAndHistory(activity, owner, anchor, container)
            val listHolder = owner.dictionaryHolder ?: return
            CoroutineScope(Dispatchers.IO).launch {
                val notice = runCatching { NoticeClient.fetch(activity) }.getOrNull()
                    ?.takeUnless { NoticeClient.isDismissed(activity, it.id) }
                val status = runCatching { QuanovikBilling.status(activity) }.getOrNull()
                val words = runCatching { QuanovikDictionary.list(activity) }
                    .getOrElse { QuanovikDictionary.Outcome.Network(it.message.orEmpty()) }
                withContext(Dispatchers.Main) {
                    // The activity may have gone while the loads ran.
                    if (activity.isDestroyed) return@withContext
                    renderBanner(activity, holder, notice)
                    renderPlan(activity, panel, checkBox, label, status)
                    showOutcome(activity, errorRow, words, DictionaryCardRenderCallback(counter, listHolder, activity, errorRow))
                    if (owner.scrollToQueue) {
                        owner.scrollToQueue = false
                        // Posted so the scroll measures the layout after the new content is in
                        // place.
                        container.post { owner.scrollToAnchor() }
                    }
                }
            }
        }

        /** The dictionary card: count, and each term with its remove action. */
        fun dictionaryCardRender(counter: TextView, listHolder: LinearLayout, activity: MainActivity, errorRow: TextView, items: List<String>) {
            // Count over a fixed 100 shown as text, e.g. 3 terms read 3 / 100.
            counter.text = "${items.size} / 100"
            listHolder.removeAllViews()
            if (items.isEmpty()) listHolder.addView(activity.text(activity.getString(R.string.dictionary_empty)))
            for (term in items) {
                // Row order is text then remove button; the remove button sends that term and
                // redraws from the list the server returns.
                listHolder.addView(activity.row(activity.text(term), activity.button("✕") {
                    dictionaryCall(activity, errorRow, DictionaryCardRemoveCallback(counter, listHolder, activity, errorRow)) {
                        QuanovikDictionary.remove(activity, term)
                    }
                }))
            }
        }

        private fun dictionaryCall(
            activity: MainActivity, errorRow: TextView, render: (List<String>) -> Unit,
            call: () -> QuanovikDictionary.Outcome,
        ) {
            CoroutineScope(Dispatchers.IO).launch {
                // Any exception becomes a Network outcome with its message, so the error row still
                // shows.
                val outcome = runCatching(call).getOrElse { QuanovikDictionary.Outcome.Network(it.message.orEmpty()) }
                withContext(Dispatchers.Main) { showOutcome(activity, errorRow, outcome, render) }
            }
        }

        private fun showOutcome(activity: MainActivity, errorRow: TextView, outcome: QuanovikDictionary.Outcome, render: (List<String>) -> Unit) {
            // Only Success redraws the list, with the returned terms; every other outcome leaves
            // the list as is and puts its message in the error row, e.g. Duplicate shows the
            // duplicate error. A null error hides the row.
            val error = when (outcome) {
                is QuanovikDictionary.Outcome.Success -> { render(outcome.terms); null }
                QuanovikDictionary.Outcome.Duplicate -> activity.getString(R.string.dictionary_error_duplicate)
                QuanovikDictionary.Outcome.NotFound -> activity.getString(R.string.dictionary_error_not_found)
                QuanovikDictionary.Outcome.AuthExpired -> activity.getString(R.string.error_auth_expired)
                is QuanovikDictionary.Outcome.Invalid -> outcome.msg
                is QuanovikDictionary.Outcome.Network -> activity.getString(R.string.error_network_prefix) + " " + outcome.msg
            }
            errorRow.text = error.orEmpty()
            errorRow.visibility = if (error == null) View.GONE else View.VISIBLE
        }

        private fun serviceEnabled(ctx: Context): Boolean {
            val me = ComponentName(ctx, QuanovikAccessibilityService::class.java)
            val enabled = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
            // The setting is a colon-separated list of flattened component names; a null setting
            // becomes empty and gives false.
            return enabled.orEmpty().split(':').any { ComponentName.unflattenFromString(it) == me }
        }

        private fun renderBanner(activity: MainActivity, holder: FrameLayout, notice: NoticeClient.Notice?) {
            // A server notice wins; without one the slot shows a summary of the pending queue, or
            // stays empty when the queue is empty too.
            holder.removeAllViews()
            val box = activity.column()
            if (notice != null) {
                box.addView(activity.text(notice.text))
                // The action button needs both a label and a URL.
                if (notice.actionLabel != null && notice.actionUrl != null) {
                    box.addView(activity.button(notice.actionLabel) { openUrl(activity, notice.actionUrl) })
                }
                if (notice.dismissible) box.addView(activity.button("✕") {
                    NoticeClient.markDismissed(activity, notice.id)
                    activity.refresh()
                })
            } else {
                val pending = PendingQueue.list(activity)
                if (pending.isEmpty()) return
                // The cached title and body apply if any queued entry is cached, else the waiting
                // ones; the body is formatted with the queue size.
                val cached = pending.any { it.isCached }
                box.addView(activity.heading(activity.getString(
                    if (cached) R.string.pending_banner_cached_title else R.string.pending_banner_waiting_title)))
                box.addView(activity.text(activity.getString(
                    if (cached) R.string.pending_banner_cached_body else R.string.pending_banner_waiting_body, pending.size)))
                box.setOnClickListener { activity.scrollToAnchor() }
            }
            holder.addView(box)
        }

        private fun renderPlan(activity: MainActivity, panel: LinearLayout, checkBox: CheckBox, label: TextView, status: QuanovikBilling.Status?) {
            panel.removeAllViews()
            // Detached first so that setting isChecked below does not fire a toggle request.
            checkBox.setOnCheckedChangeListener(null)
            // Without a status the plan shows only the load error and the checkbox is disabled.
            if (status == null) {
                panel.addView(activity.text(activity.getString(R.string.billing_error_load)))
                checkBox.isEnabled = false
                label.text = ""
                return
            }
            // Known plan ids get their titles; any other id is shown as it is.
            val title = when (status.plan) {
                "lite" -> activity.getString(R.string.billing_plan_lite_title)
                "pro" -> activity.getString(R.string.billing_plan_pro_title)
                "ultra" -> activity.getString(R.string.billing_plan_ultra_title)
                "enterprise" -> activity.getString(R.string.billing_plan_enterprise_title)
                "free" -> activity.getString(R.string.billing_quota_free)
                else -> status.plan
            }
            panel.addView(activity.heading(title))
            val q = status.quota
            // legacyUnlimited shows the unlimited text; otherwise quotaHuman or used over total
            // month time in m:ss, plus a daily suffix in whole minutes when a daily limit exists:
            // 125 of 3600 s give 2:05 and 60:00, 90 of 600 daily s give 1 and 10.
            val quota = if (status.legacyUnlimited) activity.getString(R.string.billing_unlimited)
            else (q.quotaHuman ?: activity.getString(R.string.billing_quota_month, minutes(q.usedAudioSeconds), minutes(q.monthlyAudioSeconds))) +
                (q.dailyAudioSeconds?.let { activity.getString(R.string.billing_quota_daily_suffix, q.dailyUsedAudioSeconds / 60, it / 60) } ?: "")
            panel.addView(activity.text(quota))
            status.activeUntil?.let {
                // activeUntil is in seconds; Date wants milliseconds.
                panel.addView(activity.text(activity.getString(R.string.billing_until_suffix, DateFormat.getDateInstance().format(Date(it * 1000)))))
            }
            panel.addView(activity.button(activity.getString(R.string.settings_upgrade_plan)) { activity.upgrade() })
            val payg = status.payg
            checkBox.isChecked = payg.enabled
            checkBox.isEnabled = payg.available
            // Kopek amounts divided by 100.0 give rubles as fractions, e.g. 150 becomes 1.5.
            label.text = activity.getString(R.string.payg_rate_per_min, payg.kopeksPerMinute / 100.0) + " · " +
                activity.getString(if (payg.enabled) R.string.payg_meta_enabled else R.string.payg_meta_disabled,
                    payg.usedKopeksThisMonth / 100.0, payg.monthlyCapKopeks / 100.0)
            // On failure the listener is detached before reverting the box, so the revert sends no
            // second request, and it stays detached until the next refresh rewires it; on success
            // refresh re-reads the status.
            checkBox.setOnCheckedChangeListener { _, on ->
                CoroutineScope(Dispatchers.IO).launch {
                    val result = runCatching { QuanovikBilling.setPaygEnabled(activity, on) }.getOrNull()
                    withContext(Dispatchers.Main) {
                        if (result == null) {
                            checkBox.setOnCheckedChangeListener(null)
                            checkBox.isChecked = !on
                            label.setText(R.string.payg_error_toggle)
                        } else activity.refresh()
                    }
                }
            }
        }

        /** Seconds as m:ss. */
        private fun minutes(sec: Long) = "%d:%02d".format(sec / 60, sec % 60)

        private fun renderQueueAndHistory(activity: MainActivity, owner: MainActivity, anchor: View, container: LinearLayout) {
            // The fixed part, including the search field, is built once when container is empty;
            // later calls only rebuild the queue and history columns, so the field keeps its text
            // and focus while typing.
            if (container.childCount == 0) {
                container.addView(anchor)
                container.addView(activity.column().apply { tag = TAG_QUEUE })
                container.addView(activity.row(activity.heading(activity.getString(R.string.history_section)),
                    activity.button(activity.getString(R.string.history_clear_all)) {
                        confirm(activity, R.string.history_clear_confirm_title, R.string.history_clear_confirm_body, R.string.history_clear_all) {
                            HistoryStore.clearAll(activity)
                            activity.refresh()
                        }
                    }))
                container.addView(EditText(activity).apply {
                    setHint(R.string.history_search_hint)
                    isSingleLine = true
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                        override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                        // Each edit stores the query and triggers a full refresh.
                        override fun afterTextChanged(s: Editable?) {
                            owner.historyQuery = s?.toString().orEmpty()
                            activity.refresh()
                        }
                    })
                })
                container.addView(activity.column().apply { tag = TAG_HISTORY })
            }
            val queue = container.findViewWithTag<LinearLayout>(TAG_QUEUE)
            queue.removeAllViews()
            val pending = PendingQueue.list(activity)
            if (pending.isEmpty()) queue.addView(activity.text(activity.getString(R.string.pending_records_empty)))
            for (meta in pending) {
                // The partial transcript serves as the preview, or a placeholder when there is
                // none.
                queue.addView(activity.text(meta.partial ?: activity.getString(R.string.history_pending_no_preview)))
                val state = activity.getString(if (meta.isCached) R.string.pending_status_cached else R.string.pending_status_waiting)
                queue.addView(activity.text(state + " · " + activity.getString(R.string.history_attempt, meta.retryCount)))
                queue.addView(activity.row(
                    activity.button(activity.getString(R.string.pending_retry)) {
                        PendingRunner.kick(activity)
                        activity.toast(activity.getString(R.string.pending_sending))
                    },
                    activity.button(activity.getString(R.string.history_cancel_record)) {
                        confirm(activity, R.string.history_cancel_confirm_title, R.string.history_cancel_confirm_body, R.string.history_cancel_record) {
                            // Cancelling drops the recording from the queue and records a
                            // cancelled, recovered history entry with whole seconds, e.g. 4500 ms
                            // gives 4 and a missing duration 0.
                            PendingQueue.discard(activity, meta.id)
                            HistoryStore.append(activity, HistoryStore.Entry(
                                id = meta.id, createdAt = System.currentTimeMillis(),
                                durationSec = ((meta.durationMs ?: 0L) / 1000L).toInt(), style = meta.style,
                                textRaw = meta.partial.orEmpty(), textClean = "",
                                status = HistoryStore.STATUS_CANCELLED, source = HistoryStore.SOURCE_RECOVERED,
                            ))
                            activity.refresh()
                        }
                    },
                ))
            }
            val history = container.findViewWithTag<LinearLayout>(TAG_HISTORY)
            history.removeAllViews()
            val entries = HistoryStore.search(activity, owner.historyQuery)
            if (entries.isEmpty()) {
                history.addView(activity.heading(activity.getString(R.string.history_empty_title)))
                history.addView(activity.text(activity.getString(R.string.history_empty_body)))
            }
            for (e in entries) {
                // Clean text when present, else the raw text; this is also what Copy puts on the
                // clipboard.
                val shown = e.textClean.ifEmpty { e.textRaw }
                history.addView(activity.text(shown))
                val status = activity.getString(
                    if (e.status == HistoryStore.STATUS_CANCELLED) R.string.history_status_cancelled else R.string.history_status_delivered)
                history.addView(activity.text(DateFormat.getDateTimeInstance().format(Date(e.createdAt)) + " · " + status))
                history.addView(activity.row(
                    activity.button(activity.getString(R.string.history_copy)) {
                        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("А-ГОЛОС", shown))
                        activity.toast(activity.getString(R.string.history_copied))
                    },
                    activity.button(activity.getString(R.string.history_delete)) {
                        HistoryStore.delete(activity, e.id)
                        activity.refresh()
                    },
                ))
            }
        }

        private fun confirm(activity: MainActivity, title: Int, body: Int, ok: Int, action: () -> Unit) {
            // action runs only on the positive button; cancel just closes the dialog.
            AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(body)
                .setPositiveButton(ok) { _, _ -> action() }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        private fun openUrl(activity: MainActivity, url: String) {
            // A failed launch, such as no app for the URL, is swallowed.
            runCatching { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        }
    }
}

// Plain widgets the screens are built from.
internal fun Context.column() = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // 12 dp at the sides and 6 dp top and bottom, in pixels: at density 2.0 that is 24 px and 12
    // px.
    val p = (12 * resources.displayMetrics.density).toInt()
    setPadding(p, p / 2, p, p / 2)
}

internal fun Context.row(vararg views: View) = LinearLayout(this).apply {
    orientation = LinearLayout.HORIZONTAL
    views.forEach { addView(it) }
}

internal fun Context.text(s: String) = TextView(this).apply { text = s; textSize = 15f }

internal fun Context.heading(s: String) = TextView(this).apply {
    text = s; textSize = 18f; setTypeface(typeface, Typeface.BOLD)
}

internal fun Context.button(label: String, onClick: () -> Unit) = Button(this).apply {
    text = label
    // Keeps labels such as + and ✕ exactly as given.
    isAllCaps = false
    setOnClickListener { onClick() }
}

internal fun Context.toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

/** Radio buttons for (value, label) pairs; [onPick] gets the value picked. */
internal fun Context.choices(options: List<Pair<String, String>>, selected: String, onPick: (String) -> Unit) =
    RadioGroup(this).apply {
        for ((value, label) in options) {
            addView(RadioButton(this@choices).apply {
                // Each button needs its own id for RadioGroup to uncheck the others on a pick.
                id = View.generateViewId()
                text = label
                isChecked = value == selected
                // onPick fires on user clicks only, not for the initial isChecked.
                setOnClickListener { onPick(value) }
            })
        }
    }
