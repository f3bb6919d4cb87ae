package com.bravirix.meter

import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Drives the History histogram panel. Holds 1-per-second loudness cells from
 * two sources:
 *
 *   • Live mode: readings averaged per cell by `ingestLive` and written by
 *     `commitAccum`.
 *   • Burst receipt: a host-sent history buffer loaded by `ingestBurst`, with
 *     `gapBefore` marking jumps between timestamps.
 *
 * Total history is bounded by `MAX_HISTORY_DURATION_SEC`.
 */
object LoudnessHistogramStore {

    data class Sample(
        var timeSec: Double,
        var rawEbuST: Double,
        var rawAtscST: Double,
        var momLUFS: Double,
        var gapBefore: Boolean,
    )

    /** Per-anchor timeline offsets pushed by the host, in seconds.
     *
     *  `mom` aliases `shortTerm`, so the momentary trace shares the
     *  short-term anchor. */
    data class HostOffsets(
        val anchorSec: Double,
        val shortTerm: Double,
        val pseudoMed: Double,
        val pseudoSlow: Double,
    ) {
        val mom: Double get() = shortTerm

        companion object {
            val FALLBACK = HostOffsets(
                anchorSec = -2.0,
                shortTerm = 0.0,
                pseudoMed = -1.0,
                pseudoSlow = -1.5,
            )
        }
    }

    data class RenderedSample(
        val timeSec: Double,
        val atscTimeSec: Double,
        val momTimeSec: Double,
        val ebuLUFS: Double,
        val atscLUFS: Double,
        val momLUFS: Double,
        val gapBefore: Boolean,
    )

    enum class HistoMode(val rawValue: Int) {
        PSEUDO_MED(0),
        PSEUDO_SLOW(1),
        SHORT_TERM(2);

        val label: String
            get() = when (this) {
                PSEUDO_MED -> "med"
                PSEUDO_SLOW -> "slow"
                SHORT_TERM -> "fast"
            }

        /**
         * This cycles through all three modes and relies on rawValue matching each entry's
         * position.
         */
        val next: HistoMode
            get() = entries[(rawValue + 1) % 3]

        val taus: Pair<Double, Double>?
            get() = when (this) {
                PSEUDO_MED -> Pair(3.0, 6.0)
                PSEUDO_SLOW -> Pair(14.0, 22.0)
                SHORT_TERM -> null
            }
    }

    val shared: LoudnessHistogramStore = LoudnessHistogramStore

    /** Stored 1 s cells, kept sorted by timeSec. */
    val samples: SnapshotStateList<Sample> = mutableStateListOf()

    private val minTimeState = mutableDoubleStateOf(0.0)
    var minTime: Double
        get() = minTimeState.doubleValue
        private set(value) { minTimeState.doubleValue = value }

    private val maxTimeState = mutableDoubleStateOf(20.0)
    var maxTime: Double
        get() = maxTimeState.doubleValue
        private set(value) { maxTimeState.doubleValue = value }

    private val hasDataState = mutableStateOf(false)
    var hasData: Boolean
        get() = hasDataState.value
        private set(value) { hasDataState.value = value }

    // EBU silence tracking.
    var ebuSilenceStartedAt = -1.0
    var ebuClearFrom = -1.0

    var loudnessPlayheadSec = -1.0
        private set

    // Histogram settings, written via updateHistoTargetIdx / updateHistoZoneLU.
    var histoTargetIdx: Int = 5
        private set
    var histoZoneLU: Int = 2
        private set

    // Host-pushed per-anchor timeline offsets from the last ingestLive call.
    var displayOffsets: HostOffsets = HostOffsets.FALLBACK
        private set

    // Current playhead, written by updatePlayhead and ingestLive; -1 when unknown.
    var currentPlayhead = -1.0
        private set

    // Flipped by `touch()` so observers recompose after a histogram setting changes.
    private val touchTickState = mutableStateOf(false)
    internal var touchTick: Boolean
        get() = touchTickState.value
        private set(value) { touchTickState.value = value }

    // Live ingest tracking.
    private var lastReceivedPlayhead = -1.0
    private var lastStoredPlayhead = -1.0
    private var jumpCooldownUntil = -1.0
    private val liveEbuPI = PseudoIntegratorState()
    private val liveAtscPI = PseudoIntegratorState()
    private var liveLastTimeSec = -1.0

    // renderedSamples() cache; ingestBurst and reset replace it, and each commit invalidates it.
    private var renderedCache = RenderedCache()

    // Accumulator state — scalar fields, no allocation in hot path
    private var accumCellT = -1.0
    private var accumEbuLin = 0.0
    private var accumEbuCount = 0
    private var accumEbuSilence = false
    private var accumAtscLin = 0.0
    private var accumAtscCount = 0
    private var accumAtscSilence = false
    private var accumMomLin = 0.0
    private var accumMomCount = 0

    // End of the silence-clear windows for EBU and ATSC.
    private var ebuClearUntil = -1.0
    private var atscClearUntil = -1.0

    private class RenderedCache {
        var valid = false
        var rendered: List<RenderedSample> = emptyList()
        var sampleCount = 0
        var lastTimeSec = Double.NEGATIVE_INFINITY
        var viewMinSec = Double.NEGATIVE_INFINITY
        var ebuMode: HistoMode = HistoMode.PSEUDO_MED
        var atscMode: HistoMode = HistoMode.PSEUDO_MED
        var anchorSec = Double.NaN
        var shortTerm = Double.NaN
        var pseudoMed = Double.NaN
        var pseudoSlow = Double.NaN

        fun isValid(
            sc: Int, lt: Double, vm: Double,
            em: HistoMode, am: HistoMode, o: HostOffsets,
        ): Boolean {
            // Offsets are compared field by field with ==. A NaN offset never matches, so it
            // forces a rebuild on every call.
            return valid &&
                sc == sampleCount &&
                lt == lastTimeSec &&
                vm == viewMinSec &&
                em == ebuMode &&
                am == atscMode &&
                o.anchorSec == anchorSec &&
                o.shortTerm == shortTerm &&
                o.pseudoMed == pseudoMed &&
                o.pseudoSlow == pseudoSlow
        }

        fun store(
            result: List<RenderedSample>, sc: Int, lt: Double, vm: Double,
            em: HistoMode, am: HistoMode, o: HostOffsets,
        ) {
            rendered = result
            sampleCount = sc
            lastTimeSec = lt
            viewMinSec = vm
            ebuMode = em
            atscMode = am
            anchorSec = o.anchorSec
            shortTerm = o.shortTerm
            pseudoMed = o.pseudoMed
            pseudoSlow = o.pseudoSlow
            valid = true
        }
    }

    /** Decode the host timeline offsets from a packet. Byte 17 carries the
     *  anchor offset as a signed 6-bit value in its upper six bits; bytes
     *  18..20 are signed Int8 short-term, pseudo-med and pseudo-slow offsets.
     *  All values are in half-second steps.
     *
     *  Anything of 20 bytes or fewer returns `FALLBACK`. */
    fun decodeOffsets(data: ByteArray): HostOffsets {
        // The fallback is taken at 20 bytes or fewer, because the offsets reach index 20 and need
        // at least 21 bytes.
        if (data.size <= 20) return HostOffsets.FALLBACK
        // The value is shifted right by 2 to keep the upper six bits. Bit 5 of the result is the
        // sign, so raw 0x3F maps to -1, which is -0.5 s.
        val anchorRaw = (data[17].toInt() and 0xFF) shr 2
        val anchorSteps = (if ((anchorRaw and 0x20) != 0) anchorRaw - 64 else anchorRaw) // sign-extend 6 bits
        // Kotlin Byte is signed, so toInt already sign-extends these three offsets. A byte of 0xFE
        // gives -2, which is -1.0 s.
        val stSteps = data[18].toInt()
        val pmSteps = data[19].toInt()
        val psSteps = data[20].toInt()
        return HostOffsets(
            anchorSec = anchorSteps.toDouble() * 0.5,
            shortTerm = stSteps.toDouble() * 0.5,
            pseudoMed = pmSteps.toDouble() * 0.5,
            pseudoSlow = psSteps.toDouble() * 0.5,
        )
    }

    fun histoModeOffset(mode: HistoMode, o: HostOffsets): Double = when (mode) {
        HistoMode.SHORT_TERM -> o.shortTerm
        HistoMode.PSEUDO_MED -> o.pseudoMed
        HistoMode.PSEUDO_SLOW -> o.pseudoSlow
    }

    /**
     * This is the inverse of the -0.691 + 10·log10 mapping in meanLUFS, so averaging in energy
     * matches the LUFS scale.
     */
    private fun linEnergy(lufs: Double): Double = 10.0.pow((lufs + 0.691) / 10.0)

    private fun meanLUFS(sumLin: Double, count: Int): Double {
        // -200 is the silence sentinel. A mean below -100 LUFS also collapses to it.
        if (count <= 0) return -200.0
        val mean = sumLin / count
        // The floor of 1e-30 keeps log10 finite for a zero mean.
        val lufs = -0.691 + 10.0 * log10(max(mean, 1e-30))
        return if (lufs > -100.0) lufs else -200.0
    }

    fun updatePlayhead(sec: Double) {
        loudnessPlayheadSec = sec
        currentPlayhead = sec
    }

    fun updateHistoTargetIdx(idx: Int) {
        histoTargetIdx = idx
        touch()
    }

    fun updateHistoZoneLU(lu: Int) {
        histoZoneLU = lu
        touch()
    }

    private fun touch() {
        touchTick = !touchTick
    }

    /** Clears the per-cell accumulators and the silence-clear windows.
     *  The stored samples are left untouched. */
    private fun resetAccum() {
        accumCellT = -1.0
        accumEbuLin = 0.0
        accumEbuCount = 0
        accumEbuSilence = false
        accumAtscLin = 0.0
        accumAtscCount = 0
        accumAtscSilence = false
        accumMomLin = 0.0
        accumMomCount = 0
        ebuClearUntil = -1.0
        atscClearUntil = -1.0
    }

    /** Histogram pre-roll duration: 30s for PseudoMed, 90s for PseudoSlow, 0 for ST.
     *  Gives the rebuilt integrators history before the visible region; ST has
     *  no integrator and needs none. */
    fun preRollSec(mode: HistoMode): Double = when (mode) {
        HistoMode.SHORT_TERM -> 0.0
        HistoMode.PSEUDO_MED -> 30.0
        HistoMode.PSEUDO_SLOW -> 90.0
    }

    private class PseudoIntegratorState {
        var eAvg = 0.0; var initialized = false; var tauUp = 8.0; var tauDown = 24.0
        var absGateLUFS = -70.0

        fun reset() { eAvg = 0.0; initialized = false }

        fun seedFromLUFS(lufs: Double) {
            if (!lufs.isFinite()) return
            if (lufs < absGateLUFS) return
            eAvg = 10.0.pow((lufs + 0.691) / 10.0)
            initialized = true
        }

        fun update(shortTermLUFS: Double, dt: Double): Double {
            if (shortTermLUFS.isFinite() && shortTermLUFS >= absGateLUFS) {
                val eNew = 10.0.pow((shortTermLUFS + 0.691) / 10.0)
                if (!initialized) {
                    eAvg = eNew; initialized = true
                } else {
                    val tau = if (eNew > eAvg) tauUp else tauDown
                    // alpha = 1 - e^(-dt/tau). With dt 1 and tau 3 it is about 0.28, so a rise
                    // covers 28% of the gap per second. Rises use tauUp and falls use tauDown.
                    val alpha = 1.0 - exp(-dt / max(tau, 0.001))
                    eAvg += alpha * (eNew - eAvg)
                }
            } else {
                // Gated or non-finite input holds the last average. Before any valid input the
                // result is -infinity.
                if (!initialized) return Double.NEGATIVE_INFINITY
            }
            return -0.691 + 10.0 * log10(max(eAvg, 1e-30))
        }
    }

    /** Returns integrator-rebuilt samples for display, shifted by the host offsets.
     *  A mode switch produces a different projection of the same underlying buffer.
     *
     *  The result is cached while no cell is committed and the sample count, last timestamp,
     *  viewMinSec, both modes and the offsets stay unchanged. */
    fun renderedSamples(
        ebuMode: HistoMode,
        atscMode: HistoMode,
        offsets: HostOffsets,
        viewMinSec: Double,
    ): List<RenderedSample> {
        if (samples.isEmpty()) return emptyList()
        val sampleCount = samples.size
        val lastTimeSec = samples[sampleCount - 1].timeSec
        if (renderedCache.isValid(sampleCount, lastTimeSec, viewMinSec, ebuMode, atscMode, offsets)) {
            return renderedCache.rendered
        }
        val result = buildRenderedSamples(ebuMode, atscMode, offsets, viewMinSec)
        renderedCache.store(result, sampleCount, lastTimeSec, viewMinSec, ebuMode, atscMode, offsets)
        return result
    }

    private fun buildRenderedSamples(
        ebuMode: HistoMode,
        atscMode: HistoMode,
        offsets: HostOffsets,
        viewMinSec: Double,
    ): List<RenderedSample> {
        val ebuPI = PseudoIntegratorState()
        val atscPI = PseudoIntegratorState()
        ebuMode.taus?.let { (up, down) -> ebuPI.tauUp = up; ebuPI.tauDown = down }
        atscMode.taus?.let { (up, down) -> atscPI.tauUp = up; atscPI.tauDown = down }
        val ebuShiftSec = histoModeOffset(ebuMode, offsets)
        // The ATSC trace is shifted by the anchor plus its own mode offset, while EBU uses only
        // its mode offset.
        val atscShiftSec = offsets.anchorSec + histoModeOffset(atscMode, offsets)
        val momShiftSec = offsets.mom

        // With a pre-roll, binary-search the first sample inside
        // [viewMinSec - preRoll, ...); otherwise rebuild from the start.
        val preRoll = maxOf(preRollSec(ebuMode), preRollSec(atscMode))
        val preRollCutoff = viewMinSec - preRoll
        // Pre-roll only skips ahead when the cutoff lies after the first sample. Otherwise
        // integration starts at index 0 so no early history is dropped.
        val sampleStart = if (preRoll > 0.0 && preRollCutoff > samples[0].timeSec) {
            var lo = 0; var hi = samples.size
            while (lo < hi) {
                val mid = (lo + hi) / 2
                // This is a lower-bound search, so lo is the first index with timeSec at or above
                // the cutoff. It relies on samples staying sorted.
                if (samples[mid].timeSec < preRollCutoff) lo = mid + 1 else hi = mid
            }
            lo
        } else {
            0
        }
        val result = ArrayList<RenderedSample>(samples.size - sampleStart)
        var lastSampleTime = -1.0
        var lastSampleTimeAtsc = -1.0
        for (i in sampleStart until samples.size) {
            val s = samples[i]
            val ebuLUFS: Double
            if (ebuMode == HistoMode.SHORT_TERM) {
                ebuLUFS = s.rawEbuST
            } else {
                // A step over 1.5 s restarts the integrator, as does a burst gap flag. The step
                // after a restart integrates with dt = 1.0.
                val isGap = lastSampleTime >= 0.0 && s.timeSec - lastSampleTime > PI_GAP_THRESHOLD_SEC
                if (isGap || s.gapBefore) ebuPI.reset()
                val ebuDt = if (lastSampleTime >= 0.0 && !isGap) s.timeSec - lastSampleTime else 1.0
                // Inputs at -100 or below skip the update, so the integrator holds its level
                // through quiet cells without decaying toward them.
                ebuLUFS = if (s.rawEbuST > -100.0) {
                    val lufs = ebuPI.update(s.rawEbuST, ebuDt)
                    if (lufs.isFinite() && lufs > -100.0) lufs else -200.0
                } else {
                    -200.0
                }
            }
            lastSampleTime = s.timeSec

            val atscLUFS: Double
            if (atscMode == HistoMode.SHORT_TERM) {
                atscLUFS = s.rawAtscST
            } else {
                val isGap = lastSampleTimeAtsc >= 0.0 && s.timeSec - lastSampleTimeAtsc > PI_GAP_THRESHOLD_SEC
                if (isGap || s.gapBefore) atscPI.reset()
                val atscDt = if (lastSampleTimeAtsc < 0.0 || isGap) 1.0 else s.timeSec - lastSampleTimeAtsc
                atscLUFS = if (s.rawAtscST > -100.0) {
                    val lufs = atscPI.update(s.rawAtscST, atscDt)
                    if (lufs.isFinite() && lufs > -100.0) lufs else -200.0
                } else {
                    -200.0
                }
            }
            lastSampleTimeAtsc = s.timeSec

            result += RenderedSample(
                timeSec = s.timeSec + ebuShiftSec,
                atscTimeSec = s.timeSec + atscShiftSec,
                momTimeSec = s.timeSec + momShiftSec,
                ebuLUFS = ebuLUFS,
                atscLUFS = atscLUFS,
                momLUFS = s.momLUFS,
                gapBefore = s.gapBefore,
            )
        }
        return result
    }

    /** Feeds one live meter reading tagged with the host playhead. Readings are
     *  averaged into 1 s cells, and a cell is committed once the playhead moves
     *  into the next one. A playhead jump resets the accumulators and the live
     *  integrators.
     *
     *  @param offsets host-pushed per-anchor timeline offsets. Defaults to FALLBACK.
     *  `shortTerm` sets the EBU silence-clear window and `anchorSec` the ATSC one. */
    fun ingestLive(
        playheadSec: Double,
        ebu: Float,
        ebuValid: Boolean,
        atsc: Float,
        atscValid: Boolean,
        momentary: Float,
        momValid: Boolean,
        ebuWarmup: Boolean,
        atscWarmup: Boolean,
        inputSilent: Boolean,
        atscSilent: Boolean = false,
        offsets: HostOffsets = HostOffsets.FALLBACK,
    ) {
        displayOffsets = offsets
        currentPlayhead = playheadSec
        loudnessPlayheadSec = playheadSec
        // The EBU clear window opens |shortTerm| after silence starts and lasts |shortTerm|. With
        // the FALLBACK shortTerm of 0 it is empty, so EBU silence is never forced.
        if (inputSilent && ebuSilenceStartedAt < 0.0) {
            ebuSilenceStartedAt = playheadSec
            ebuClearFrom = playheadSec + abs(offsets.shortTerm)
            ebuClearUntil = ebuClearFrom + abs(offsets.shortTerm)
        }
        // A new silence run can only open a window after input has been non-silent at least once.
        if (!inputSilent) ebuSilenceStartedAt = -1.0
        val inEbuClear = ebuClearFrom >= 0.0 && playheadSec >= ebuClearFrom && playheadSec < ebuClearUntil
        // While ATSC is silent, and for |anchorSec| afterwards, ATSC cells are marked as silence.
        if (atscSilent) atscClearUntil = playheadSec + abs(offsets.anchorSec)
        // This stays true for |anchorSec| after the last silent reading. With FALLBACK that is 2.0
        // s past the last silent playhead.
        val inAtscClear = if (atscSilent) true else (atscClearUntil >= 0.0 && playheadSec < atscClearUntil)

        // A reading is kept while a silence-clear window is open even when neither meter is valid.
        // Otherwise that silence could never be written.
        val valid = playheadSec >= 0.0 && (ebuValid || atscValid || inEbuClear || inAtscClear)
        if (!valid) {
            lastReceivedPlayhead = -1.0
            lastStoredPlayhead = -1.0
            resetAccum()
            liveEbuPI.reset()
            liveAtscPI.reset()
            liveLastTimeSec = -1.0
            return
        }

        // The first valid reading after any reset counts as a jump, so it only primes tracking and
        // is never accumulated.
        val isJump = if (lastReceivedPlayhead < 0.0) true
            else abs(playheadSec - lastReceivedPlayhead) > JUMP_THRESHOLD_SEC
        lastReceivedPlayhead = playheadSec

        if (isJump) {
            // A jump normally discards the partial cell. A cell that saw silence is still
            // committed first, so the silence marker at -200 is not lost.
            if (accumCellT >= 0.0 && (accumEbuSilence || accumAtscSilence)) {
                commitAccum(accumCellT, false)
            }
            lastStoredPlayhead = -1.0
            // For one second after a jump, commits are appended beside any sample already at that
            // cell rather than replacing it.
            jumpCooldownUntil = playheadSec + 1.0
            resetAccum()
            liveEbuPI.reset()
            liveAtscPI.reset()
            liveLastTimeSec = -1.0
            return
        }

        // Each warmup flag only blocks its own accumulator.
        val inJumpCooldown = playheadSec < jumpCooldownUntil
        // A warming meter drops what it has gathered for the current cell. The other meter keeps
        // accumulating unless both are warming.
        if (ebuWarmup) { accumEbuLin = 0.0; accumEbuCount = 0 }
        if (atscWarmup) { accumAtscLin = 0.0; accumAtscCount = 0 }
        if (ebuWarmup && atscWarmup) return

        // Cells are labelled one grid step before the playhead's floor, so a playhead of 12.3 s
        // writes into the cell at 11.0 s, not 12.0 s.
        val newCellT = floor(playheadSec / GRID_SEC) * GRID_SEC - 1.0
        // The previous cell is committed only when the playhead crosses into a different cell. The
        // final partial cell stays in the accumulators until the next crossing, a jump or a reset.
        if (accumCellT >= 0.0 && newCellT != accumCellT) {
            commitAccum(accumCellT, inJumpCooldown)
        }
        if (newCellT != accumCellT) accumCellT = newCellT

        if (!ebuWarmup) {
            if (ebuValid && ebu.isFinite() && !inEbuClear) {
                accumEbuLin += linEnergy(ebu.toDouble()); accumEbuCount += 1
            } else if (inEbuClear) {
                accumEbuSilence = true
            }
        }
        if (!atscWarmup) {
            if (atscValid && atsc.isFinite() && !inAtscClear) {
                accumAtscLin += linEnergy(atsc.toDouble()); accumAtscCount += 1
            } else if (inAtscClear) {
                accumAtscSilence = true
            }
        }
        // Momentary readings are skipped inside the EBU clear window but never force silence, so
        // such cells commit mom at -200.
        if (momValid && momentary.isFinite() && !inEbuClear) {
            accumMomLin += linEnergy(momentary.toDouble()); accumMomCount += 1
        }
    }

    /** Writes the averaged cell at cellT into samples. Outside a jump cooldown
     *  the existing sample at cellT is replaced. An empty EBU or ATSC
     *  accumulator falls back to that existing sample's value; silence forces -200.
     *  Side effects: sets lastStoredPlayhead, updates the time range, caps history,
     *  and clears the accumulators. */
    private fun commitAccum(cellT: Double, inJumpCooldown: Boolean) {
        if (accumCellT < 0.0) return
        // Nothing is written for a cell that saw no valid readings and no silence. Any existing
        // sample at that time is left as it was.
        if (accumEbuCount == 0 && accumAtscCount == 0 && !accumEbuSilence && !accumAtscSilence) return

        // Existing sample for this cell — used as the fallback when accums are empty.
        val prev = samples.lastOrNull { it.timeSec == cellT }

        if (!inJumpCooldown) {
            // Drop the prev sample so the re-add below starts fresh.
            samples.removeAll { it.timeSec == cellT }
        }
        val commitEbuLufs = when {
            accumEbuCount > 0 -> meanLUFS(accumEbuLin, accumEbuCount)
            // Silence wins over the fallback, and a cell with no earlier sample also gets -200.
            accumEbuSilence || prev == null -> -200.0
            else -> prev.rawEbuST
        }
        val commitAtscLufs = when {
            accumAtscCount > 0 -> meanLUFS(accumAtscLin, accumAtscCount)
            accumAtscSilence || prev == null -> -200.0
            else -> prev.rawAtscST
        }
        val commitMomLufs = when {
            accumMomCount > 0 -> meanLUFS(accumMomLin, accumMomCount)
            else -> -200.0
        }
        val commit = Sample(cellT, commitEbuLufs, commitAtscLufs, commitMomLufs, false)
        // Sorted-insert so samples stays sorted by timeSec for the binary search
        // in buildRenderedSamples.
        if (samples.isEmpty() || samples.last().timeSec <= cellT) {
            samples.add(commit)
        } else {
            var idx = samples.size
            // The walk stops at the first sample not later than cellT, so equal timestamps go
            // after existing ones. This keeps ordering stable during a jump cooldown.
            while (idx > 0 && samples[idx - 1].timeSec > cellT) idx--
            samples.add(idx, commit)
        }
        lastStoredPlayhead = cellT
        // A replaced cell keeps the count and last timestamp, so the cache is dropped here.
        renderedCache.valid = false
        updateTimeRange(cellT)
        trimToMaxHistory()

        accumEbuLin = 0.0; accumEbuCount = 0; accumEbuSilence = false
        accumAtscLin = 0.0; accumAtscCount = 0; accumAtscSilence = false
        accumMomLin = 0.0; accumMomCount = 0
    }

    /**
     * Replaces the history with a host burst. Live samples newer than the
     * burst's last sample are kept after it.
     *
     * @param decodedSamples list of (timeSec, rawEbuST, rawAtscST).
     */
    fun ingestBurst(decodedSamples: List<Triple<Double, Double, Double>>) {
        if (decodedSamples.isEmpty()) {
            samples.clear()
            minTime = 0.0
            maxTime = 20.0
            hasData = false
            return
        }

        // Build the burst samples, flagging gaps where the timestamp jumps.
        val historyBurst = ArrayList<Sample>(decodedSamples.size)
        var lastTime = -1.0
        for ((t, ebu, atsc) in decodedSamples) {
            // The first burst sample is always flagged as a gap, as is any step over 1.5 s. A step
            // of exactly 1.5 s is not a gap.
            val isGap = lastTime < 0 || (t - lastTime) > BURST_GAP_THRESHOLD_SEC
            historyBurst += Sample(
                timeSec = t,
                rawEbuST = if (ebu.isFinite()) ebu else -200.0,
                rawAtscST = if (atsc.isFinite()) atsc else -200.0,
                momLUFS = -200.0,
                gapBefore = isGap,
            )
            lastTime = t
        }

        val mostRecentForwardTime = historyBurst.lastOrNull()?.timeSec ?: Double.NEGATIVE_INFINITY
        // Rebuild samples[] = historyBurst + kept-forward from current
        val keptForward = samples.filter { it.timeSec > mostRecentForwardTime }
        samples.clear()
        samples.addAll(historyBurst)
        samples.addAll(keptForward)

        // Reset the live integrators and seed them from the last burst sample.
        liveEbuPI.reset()
        liveAtscPI.reset()
        historyBurst.lastOrNull()?.let { lastBurstSample ->
            if (lastBurstSample.rawEbuST > -100.0) liveEbuPI.seedFromLUFS(lastBurstSample.rawEbuST)
            if (lastBurstSample.rawAtscST > -100.0) liveAtscPI.seedFromLUFS(lastBurstSample.rawAtscST)
            liveLastTimeSec = lastBurstSample.timeSec
        }

        // Drop any partially accumulated live cell.
        lastReceivedPlayhead = -1.0
        lastStoredPlayhead = -1.0
        resetAccum()

        // A fresh cache is needed because the count and last timestamp alone could match the old
        // buffer after a replacement.
        renderedCache = RenderedCache()

        // Recompute the time range from the merged buffer.
        val firstSample = samples.firstOrNull()
        val lastSample = samples.lastOrNull()
        if (firstSample != null && lastSample != null) {
            minTime = firstSample.timeSec
            // The view spans at least 20 s and extends 5 s past the newest sample. For samples
            // from 100 s to 110 s it runs from 100 to 120.
            maxTime = max(minTime + 20.0, lastSample.timeSec + 5.0)
            hasData = true
        } else {
            minTime = 0.0
            maxTime = 20.0
            hasData = false
        }
    }

    /** Clears the stored samples, time range, live tracking state and any partial cell. */
    fun reset() {
        resetAccum()
        samples.clear()
        minTime = 0.0
        maxTime = 20.0
        hasData = false
        currentPlayhead = -1.0
        lastReceivedPlayhead = -1.0
        lastStoredPlayhead = -1.0
        jumpCooldownUntil = -1.0
        ebuClearUntil = -1.0
        atscClearUntil = -1.0
        liveEbuPI.reset()
        liveAtscPI.reset()
        liveLastTimeSec = -1.0
        renderedCache = RenderedCache()
    }

    // ── Private ─────────────────────────────────────────────────────

    private fun updateTimeRange(playheadSec: Double) {
        if (!hasData) {
            minTime = max(0.0, playheadSec)
            maxTime = minTime + 20.0
            hasData = true
            return
        }
        minTime = min(minTime, playheadSec)
        maxTime = max(maxTime, playheadSec + 5.0)

        // Cap total history.
        if (maxTime - minTime > MAX_HISTORY_DURATION_SEC) {
            minTime = maxTime - MAX_HISTORY_DURATION_SEC
        }
    }

    private fun trimToMaxHistory() {
        val first = samples.firstOrNull()?.timeSec ?: return
        val last = samples.lastOrNull()?.timeSec ?: return
        if (last - first <= MAX_HISTORY_DURATION_SEC) return
        val cutoff = last - MAX_HISTORY_DURATION_SEC
        // After trimming, the span from the oldest to the newest sample is exactly 86,400 s or
        // less.
        samples.removeAll { it.timeSec < cutoff }
        samples.firstOrNull()?.let { minTime = it.timeSec }
    }

    const val BURST_GAP_THRESHOLD_SEC = 1.5
    const val GRID_SEC = 1.0
    const val JUMP_THRESHOLD_SEC = 0.5
    const val MAX_HISTORY_DURATION_SEC = 86_400.0
    const val OVERDUB_TOLERANCE_SEC = 0.5
    const val PI_GAP_THRESHOLD_SEC = 1.5
}
