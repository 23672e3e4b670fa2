/*
 * Plays one video through ExoPlayer for the swing-analysis screen and keeps a seek bar, time
 * labels, frame-step buttons, a play/pause button and a speed label in step with it. bindViews
 * must run before loadVideo, because loadVideo and the player listener use the lateinit views.
 * When the player turns ready, the listener fills in the duration once per load, applies any saved
 * seek, and then either starts the progress ticker or pauses. While playing, the ticker refreshes
 * every 300 ms, and each refresh animates the seek bar toward the player position. When the video
 * ends, that animation rewinds to zero and starts playing again.
 */
package kr.co.solrerio.android.solrerio.ui.swing_analysis

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.video.VideoSize

import app.core.DeviceFeatures
import app.core.ExecutorTask
import app.core.SyLog
import app.util.DateUtils

import kr.co.solrerio.android.solrerio.R

/**
 * The callback is told once per loadVideo call, the first time the player is ready with
 * playWhenReady set.
 */
class VideoPlayerController(
    private val activity: Activity,
    val callback: OnReadyListener?
) {
    interface OnReadyListener {
        fun onReadyToPlay()
    }

    // Periodically refreshes the play position while the video is playing.
    private inner class ProgressTicker(private val videoPart: VideoPlayerController) : ExecutorTask<Void, Void, Void>() {
        /**
         * Sleeps updateIntervalMs and publishes progress until the task is cancelled; an
         * InterruptedException during the sleep just ends the loop.
         */
        override fun doInBackground(vararg voids: Void): Void? {
            try {
                while (!isCancelled) {
                    Thread.sleep(updateIntervalMs.toLong())
                    publishProgress()
                }
            } catch (ignore: InterruptedException) {
            }
            return null
        }

        /**
         * Each tick animates the seek bar to the current position without end handling.
         */
        override fun onProgressUpdate(vararg values: Void) {
            videoPart.updateProgress(false, true)
        }

        /**
         * Refreshes once right away, so the first update does not wait a full interval.
         */
        override fun onPreExecute() {
            videoPart.updateProgress(false, true)
        }
    }

    private lateinit var loadingBar: ProgressBar
    private lateinit var surfaceContainer: AspectRatioFrameLayout
    private lateinit var videoSurface: SurfaceView
    lateinit var bottomControl: ViewGroup
    lateinit var currPlayTime: TextView
    lateinit var totalPlayTime: TextView
    lateinit var playSeekBar: SeekBar
    lateinit var prevFrameButton: ImageButton
    lateinit var playControlButton: ImageButton
    lateinit var nextFrameButton: ImageButton
    lateinit var playSpeedText: TextView

    /**
     * Created on the first loadVideo and set to null by release, so every operation checks it for
     * null first.
     */
    var player: ExoPlayer? = null
        private set
    /**
     * At most one ticker is kept; launchProgressTask cancels the old one before it starts another.
     */
    private var task: ProgressTicker? = null
    /**
     * The seek bar animation currently running, stopped by stopProgressAnimation before a new one
     * is made.
     */
    private var animator: ValueAnimator? = null

    /**
     * Only the first loadVideo on this controller starts playing by itself; later loads stay
     * paused.
     */
    private var started = false
    /**
     * Reset by each loadVideo so the duration and seek bar max are set only at the first READY of
     * that load.
     */
    var isPrepared = false
    var isListenerNotified = false
    /**
     * Video length in ms, used as the seek bar max; a negative player duration is clamped to 0.
     */
    var duration = 0

    private var speedIndex = initialSpeedIndex
    /**
     * Each frame-step button moves the position by this many ms.
     */
    private var frameStepMs = 33L
    /**
     * A value of -1 means no seek is saved; pauseAndSavePosition stores a position, which the next
     * READY state applies and then clears.
     */
    var pendingSeekMs = -1

    private val defaultFrameStepMs = 33
    /**
     * Used both as the ticker sleep and as the default seek bar animation length.
     */
    private val updateIntervalMs = 300
    private val playIconRes = R.drawable.swing_analysis__video_play
    private val pauseIconRes = R.drawable.swing_analysis__video_button_pause

    private val playerListener: Player.Listener = object : Player.Listener {
        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
        }

        override fun onPlayerError(playbackException: PlaybackException) {
            SyLog.debug("onPlayerError:$playbackException")
        }

        // A seek also passes through buffering back to READY, which is why the one-time setup is
        // guarded by isPrepared.
        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            when (playbackState) {
                Player.STATE_READY -> {
                    if (!isPrepared) {
                        isPrepared = true
                        duration = player!!.duration.toInt()
                        if (duration < 0) {
                            duration = 0
                        }
                        loadingBar.visibility = View.INVISIBLE
                        playSeekBar.max = duration
                        totalPlayTime.text = DateUtils.formatDuration(duration.toLong(), false)
                    }

                    // The saved seek is applied only now, after the new media is ready, and then
                    // cleared so it runs once.
                    if (pendingSeekMs != -1) {
                        player!!.seekTo(pendingSeekMs.toLong())
                        pendingSeekMs = -1
                    }

                    // Ready and set to play: shows the pause icon, restarts the ticker and tells
                    // the callback once.
                    if (playWhenReady) {
                        playControlButton.setImageResource(pauseIconRes)
                        launchProgressTask()
                        if (!isListenerNotified && callback != null) {
                            isListenerNotified = true
                            callback.onReadyToPlay()
                        }
                    } else {
                        // Ready but paused: shows the play icon and stops the ticker and the
                        // animation.
                        playControlButton.setImageResource(playIconRes)
                        pausePlayback()
                    }
                }

                // Repeat mode is off, so the end is handled here: the final animation's end
                // listener rewinds to 0 and resumes, and the video loops.
                Player.STATE_ENDED -> {
                    updateProgress(true, true)
                }

                else -> {
                }
            }
        }

        override fun onPositionDiscontinuity(reason: Int) {
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            super.onVideoSizeChanged(videoSize)
            val width = videoSize.width
            val height = videoSize.height
            // A zero width or height falls back to a square ratio; for example 1920x1080 gives
            // about 1.78.
            val videoAspectRatio = if (height == 0 || width == 0) 1f else width.toFloat() / height
            surfaceContainer.setAspectRatio(videoAspectRatio)
        }
    }

    private val seekBarListener: SeekBar.OnSeekBarChangeListener =
        object : SeekBar.OnSeekBarChangeListener {
            // Only user drags act here: playback pauses first, so the ticker stops, and then the
            // time label is set straight from the dragged value.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    if (isPlaying) {
                        pausePlayback()
                    }
                    seekToPosition(progress.toLong())
                    currPlayTime.text = DateUtils.formatDuration(progress.toLong(), false)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        }

    /**
     * Pauses, steps one frame either way, then sets the seek bar without animation so it jumps at
     * once.
     */
    private val frameClickListener = View.OnClickListener { it ->
        if (isPlaying) {
            pausePlayback()
        }
        if (it == prevFrameButton) {
            movePrevFrame()
        } else {
            moveNextFrame()
        }
        updateProgress(false, false)
    }

    /**
     * resume only sets playWhenReady; the icon changes later, when the listener sees READY.
     */
    private val playClickListener = View.OnClickListener {
        if (isPlaying) {
            pausePlayback()
        } else {
            resume()
        }
    }

    private val speedClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View) {
            applySpeed(true)
        }
    }

    /**
     * On devices with basic support the animator is paused and keeps its listeners. Otherwise its
     * listeners are removed before cancel, because cancel fires onAnimationEnd, and the end
     * listener would rewind and resume.
     */
    private fun stopProgressAnimation() {
        if (DeviceFeatures.instance.hasBasicSupport()) {
            if (animator != null) {
                animator!!.pause()
            }
        } else {
            if (animator != null) {
                animator!!.removeAllListeners()
                animator!!.cancel()
            }
        }
    }

    private fun launchProgressTask() {
        if (task != null) {
            task!!.cancel(true)
        }
        task = ProgressTicker(this)
        task!!.executeParallel()
    }

    private fun cancelProgressTask() {
        if (task != null) {
            task!!.cancel(true)
        }
        task = null
    }

    /**
     * With initiateEnd set, the ticker is cancelled and the animation gets a rewind-and-replay end
     * listener. With animation off, the seek bar is set directly.
     */
    private fun updateProgress(initiateEnd: Boolean, animation: Boolean) {
        if (player == null) {
            cancelProgressTask()
            stopProgressAnimation()
            return
        }
        if (initiateEnd) {
            cancelProgressTask()
        }
        stopProgressAnimation()

        val currentPosition = player!!.currentPosition.toInt()
        var durationMs = updateIntervalMs
        val remainDuration = duration - currentPosition
        // Shortens the animation near the end; for example, duration 5000 and position 4850 leave
        // 150, so it runs 150 ms instead of 300. A remainder of 0 or less keeps 300.
        if (remainDuration in 1 until durationMs) {
            durationMs = remainDuration
        }

        currPlayTime.text =
            DateUtils.formatDuration(currentPosition.toLong(), false)
        val progress = currentPosition
        if (!animation) {
            playSeekBar.progress = progress
        } else {
            // Animates from the value the seek bar shows now to the player position, so the bar
            // moves smoothly between ticks.
            animator = ValueAnimator.ofInt(playSeekBar.progress, progress)
            animator!!.setDuration(durationMs.toLong())
            animator!!.addUpdateListener(AnimatorUpdateListener { valueAnimator ->
                val animatedProgress = valueAnimator.animatedValue as Int
                playSeekBar.progress = animatedProgress
            })
            if (initiateEnd)
                animator!!.addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super.onAnimationEnd(animation)
                        seekToPosition(0)
                        playSeekBar.progress = 0
                        resume()
                    }
                })
            animator!!.start()
        }
    }

    /**
     * Updates the player speed and then the label from the same index, so the two stay matched.
     */
    private fun applySpeed(jump: Boolean) {
        setupPlaybackSpeed(jump)
        playSpeedText.text = speedLabels[speedIndex]
    }

    private fun resume() {
        if (player == null) {
            SyLog.debug("[exoPlayerResume] player is null")
            return
        }
        player!!.playWhenReady = true
    }

    private fun seekToPosition(position: Long) {
        if (player == null) {
            SyLog.debug("[exoPlayerSeekTo] player is null")
            return
        }

        // A negative player duration makes this range empty, so every seek is refused.
        if (position !in 0..player!!.duration) {
            SyLog.debug("[exoPlayerSeekTo] invalid seek to pos : $position")
            return
        }

        player!!.seekTo(position)
    }

    private fun setupPlaybackSpeed(jump: Boolean) {
        if (player == null) {
            SyLog.debug("[exoPlayerSetupSpeed] player is null")
            return
        }

        // Rejects an index outside the speed table before using it.
        if (speedIndex !in 0 until playbackSpeeds.size) {
            SyLog.warn("invalid speed index($speedIndex)")
            return
        }

        if (jump) {
            // Cycles through the speeds; index 3 (1/8X) becomes (3+1)%4 = 0, back to 1X.
            speedIndex = (speedIndex + 1) % playbackSpeeds.size
        }

        val speed = playbackSpeeds[speedIndex]
        val params = player!!.playbackParameters
        // Changes only the speed and keeps the current pitch.
        val playParams = PlaybackParameters(speed, params.pitch)
        player!!.playbackParameters = playParams
    }

    val isBottomControlVisible: Boolean
        get() = bottomControl.visibility == View.VISIBLE

    /**
     * False while buffering or idle even if playWhenReady is set, since the state must be READY.
     */
    val isPlaying: Boolean
        get() = (player != null && player!!.playWhenReady
                && player!!.playbackState == Player.STATE_READY)

    /**
     * Looks up every view and attaches the listeners; it must be called before loadVideo or any
     * control is used.
     */
    fun bindViews(bundle: Bundle?) {
        loadingBar = activity.findViewById(R.id.swing_analysis__pd_video_loading)
        surfaceContainer =
            activity.findViewById(R.id.swing_analysis__vg_video_surface_container)
        surfaceContainer.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT)
        videoSurface = activity.findViewById(R.id.swing_analysis__sv_video_surface)

        bottomControl = activity.findViewById(R.id.swing_analysis__vg_bottom_video_control)
        currPlayTime = bottomControl.findViewById(R.id.swing_analysis__tv_play_time)
        totalPlayTime = bottomControl.findViewById(R.id.swing_analysis__tv_total_play_time)
        playSeekBar = bottomControl.findViewById(R.id.swing_analysis__sb_play_seekbar)
        prevFrameButton = bottomControl.findViewById(R.id.swing_analysis__btn_prev_frame)
        playControlButton = bottomControl.findViewById(R.id.swing_analysis__btn_play_control)
        nextFrameButton = bottomControl.findViewById(R.id.swing_analysis__btn_next_frame)
        playSpeedText = bottomControl.findViewById(R.id.swing_analysis__btn_play_speed)

        playSeekBar.setOnSeekBarChangeListener(seekBarListener)
        prevFrameButton.setOnClickListener(frameClickListener)
        nextFrameButton.setOnClickListener(frameClickListener)
        playControlButton.setOnClickListener(playClickListener)
        playSpeedText.setOnClickListener(speedClickListener)
    }

    /**
     * After this, the next loadVideo builds a new player.
     */
    fun release() {
        if (player != null) {
            player!!.stop()
        }
        if (player != null) {
            player!!.release()
        }
        player = null
    }

    /**
     * Stores the position so the next READY state seeks back to it, for example after loadVideo is
     * called again.
     */
    fun pauseAndSavePosition() {
        pausePlayback()
        if (player != null) {
            pendingSeekMs = player!!.currentPosition.toInt()
        }
    }

    /**
     * Besides pausing the player, stops the ticker and the seek bar animation, so the bar stays
     * where it is.
     */
    fun pausePlayback() {
        if (player != null) {
            player!!.setPlayWhenReady(false)
        }
        cancelProgressTask()
        stopProgressAnimation()
    }

    fun setBottomControlVisible(visible: Boolean) {
        bottomControl.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Resets the per-load flags, then either builds and sets up the player or stops the old one.
     * The current speed is applied without stepping it. The uri must not be null, and the method
     * returns true in every case where it does not throw.
     */
    fun loadVideo(uri: Uri?): Boolean {
        isPrepared = false
        isListenerNotified = false

        if (player == null) {
            player = ExoPlayer.Builder(activity).build()

            player!!.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            player!!.addListener(playerListener)
            player!!.setVideoSurfaceView(videoSurface)
            player!!.setRepeatMode(Player.REPEAT_MODE_OFF)
        } else {
            player!!.stop()
        }

        val mediaItem = MediaItem.fromUri(uri!!)
        applySpeed(false)
        player!!.setMediaItem(mediaItem)
        player!!.prepare()
        if (!started) {
            player!!.setPlayWhenReady(true)
            started = true
        } else {
            player!!.setPlayWhenReady(false)
        }

        loadingBar.visibility = View.VISIBLE
        return true
    }

    fun movePrevFrame() {
        if (player == null) {
            SyLog.debug("[exoPlayerMovePrevFrame] player is null")
            return
        }

        // Clamps at the start; for example, position 20 minus 33 gives -13, which becomes 0.
        var seekPos = player!!.currentPosition - frameStepMs
        if (seekPos < 0) {
            seekPos = 0
        }
        player!!.seekTo(seekPos)
    }

    fun moveNextFrame() {
        if (player == null) {
            SyLog.debug("[exoPlayerMoveNextFrame] player is null")
            return
        }

        var seekPos = player!!.currentPosition + frameStepMs
        // Clamps at the stored duration, so stepping past the end seeks to the end.
        if (seekPos > duration) {
            seekPos = duration.toLong()
        }
        player!!.seekTo(seekPos)
    }

    /**
     * The speeds and labels are parallel arrays indexed by speedIndex, so both must keep the same
     * length and order.
     */
    private val playbackSpeeds = floatArrayOf(1f, 0.5f, 0.25f, 0.125f)
    private val speedLabels = arrayOf("1X", "1/2X", "1/4X", "1/8X")

    companion object {
        private const val initialSpeedIndex = 0
    }
}
