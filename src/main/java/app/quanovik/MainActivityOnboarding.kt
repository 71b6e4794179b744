/*
 * Shows onboarding one step per screen in place of the main screen: step 0 picks the UI language,
 * 1 the scenarios, 2 the style, and any higher step the trial recording. Each Next rebuilds the
 * content with step + 1, and choices are saved as soon as they are made. The trial fills trialPcm
 * from an IO job started by startTrial; stopTrial waits for that job, sends the audio as WAV for
 * transcription and shows both texts. finishOnboarding ends the flow and builds the main screen.
 */
package app.quanovik

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ScrollView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Onboarding, shown in place of the main screen until OnboardingState.isCompleted:
// language, scenarios, style, a trial recording, then the main screen.

private val SCENARIOS = listOf(
    "messages" to R.string.onboarding_scenario_messages,
    "letters" to R.string.onboarding_scenario_letters,
    "notes" to R.string.onboarding_scenario_notes,
    "typing" to R.string.onboarding_scenario_typing,
)

internal fun MainActivity.showOnboarding(step: Int = 0) {
    val col = column()
    when (step) {
        0 -> {
            col.addView(heading(getString(R.string.onboarding_language_headline)))
            col.addView(text(getString(R.string.onboarding_language_body)))
            col.addView(choices(
                listOf("ru" to getString(R.string.lang_russian), "en" to getString(R.string.lang_english)),
                UiLanguageStore.get(this),
            ) { UiLanguageStore.saveOnly(this, it) })
        }
        1 -> {
            col.addView(heading(getString(R.string.onboarding_scenario_headline)))
            col.addView(text(getString(R.string.onboarding_scenario_body)))
            // Kept in tick order, and the whole set is saved on every change.
            val picked = linkedSetOf<String>()
            for ((key, label) in SCENARIOS) {
                col.addView(CheckBox(this).apply {
                    setText(label)
                    setOnCheckedChangeListener { _, on ->
                        if (on) picked.add(key) else picked.remove(key)
                        OnboardingState.saveScenario(this@showOnboarding, picked)
                    }
                })
            }
        }
        2 -> {
            col.addView(heading(getString(R.string.onboarding_style_headline)))
            col.addView(text(getString(R.string.onboarding_style_body)))
            col.addView(choices(DictationStyle.entries.map { it.raw to it.raw }, OnboardingState.getStyle(this)) {
                OnboardingState.saveStyle(this, it)
            })
        }
        else -> {
            col.addView(heading(getString(R.string.onboarding_trial_headline)))
            col.addView(text(getString(R.string.onboarding_trial_body)))
            val status = text(getString(R.string.onboarding_trial_idle))
            val recognized = text("")
            val processed = text("")
            // lateinit lets the click handler refer to its own button.
            lateinit var record: Button
            record = button("●") {
                if (trialRecording) stopTrial(record, status, recognized, processed) else startTrial(record, status)
            }
            col.addView(record); col.addView(status); col.addView(recognized); col.addView(processed)
            col.addView(button(getString(R.string.onboarding_redo)) {
                // Ignored while recording, so the texts are only cleared between takes.
                if (!trialRecording) {
                    recognized.text = ""; processed.text = ""
                    status.setText(R.string.onboarding_trial_idle)
                }
            })
            // Skip and Continue both finish onboarding.
            col.addView(button(getString(R.string.onboarding_skip_trial)) { finishOnboarding() })
            col.addView(button(getString(R.string.onboarding_continue)) { finishOnboarding() })
        }
    }
    // Steps 0 to 2 get Next; the trial step ends only through Skip or Continue.
    if (step < 3) col.addView(button(getString(R.string.onboarding_next)) { showOnboarding(step + 1) })
    setContentView(ScrollView(this).apply { addView(col) })
}

private fun MainActivity.startTrial(record: Button, status: TextView) {
    // Without the permission it is requested with code 2 and this tap does nothing more; the user
    // taps again after granting.
    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2)
        status.setText(R.string.onboarding_trial_mic_unavailable)
        return
    }
    // A null result shows the same unavailable status.
    val (minBuf, rec) = OverlayController.openMicrophone() ?: run {
        status.setText(R.string.onboarding_trial_mic_unavailable)
        return
    }
    // The buffer is emptied under its lock before recording starts, so a new take never carries
    // the previous one.
    synchronized(trialPcm) { trialPcm.reset() }
    trialRecording = true
    rec.startRecording()
    trialJob = CoroutineScope(Dispatchers.IO + TrialCoroutineExceptionHandler()).launch {
        // The recorder is stopped and released in finally, even if recording throws or the job is
        // cancelled.
        try { recordTrialAudio(minBuf, rec) } finally { rec.stop(); rec.release() }
    }
    record.text = "■"
    status.setText(R.string.onboarding_trial_recording)
}

private fun MainActivity.stopTrial(record: Button, status: TextView, recognized: TextView, processed: TextView) {
    // The flag is cleared first; the coroutine then joins trialJob, whose finally releases the
    // recorder, before copying the buffer.
    trialRecording = false
    record.text = "●"
    status.setText(R.string.onboarding_trial_processing)
    CoroutineScope(Dispatchers.Main + TrialCoroutineExceptionHandler()).launch {
        trialJob?.join()
        val pcm = synchronized(trialPcm) { trialPcm.toByteArray() }
        // An empty buffer skips the network call.
        if (pcm.isEmpty()) {
            status.setText(R.string.onboarding_trial_nothing_recorded)
            return@launch
        }
        val ctx = this@stopTrial
        // Any exception during transcription yields null.
        val result = withContext(Dispatchers.IO) {
            runCatching {
                OverlayController.transcribe(ctx, OverlayController.wavFromPcm(pcm), postprocess = true, style = OnboardingState.getStyle(ctx))
            }.getOrNull()
        }
        when {
            // Null or a non-2xx code reads as a network failure; a blank raw text as nothing
            // recorded.
            result == null || result.code !in 200..299 -> status.setText(R.string.onboarding_trial_network_fail)
            result.raw.isNullOrBlank() -> status.setText(R.string.onboarding_trial_nothing_recorded)
            else -> {
                status.setText(R.string.onboarding_trial_done)
                recognized.text = getString(R.string.onboarding_recognized) + "\n" + result.raw
                processed.text = getString(R.string.onboarding_processed) + "\n" + result.text
            }
        }
    }
}

private fun MainActivity.finishOnboarding() {
    trialRecording = false
    // Marked completed first, so later creations of the activity open the main screen; showMain
    // sets refresher before refresh, which would otherwise do nothing.
    OnboardingState.markCompleted(this)
    UiLanguageStore.applyStored(this)
    showMain()
    refresh()
}
