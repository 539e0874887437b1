/*
 * Foreground service that keeps the device in call audio mode for as long as it runs. On creation
 * it enters communication mode and requests transient voice focus, and it reports a denial or a
 * loss of focus to the application repository. On destruction it undoes all of this.
 */
package ru.zenronor.android

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.IBinder
import android.app.Service

class CallService:Service(){
    private lateinit var audio:AudioManager
    private var focus:AudioFocusRequest?=null
    override fun onBind(intent:Intent?):IBinder?=null
    /**
     * A denied request and a later full or transient loss both end in audioInterrupted. The
     * request is stored either way, so onDestroy always abandons it.
     */
    override fun onCreate(){super.onCreate();audio=getSystemService(AudioManager::class.java);startForeground(2002,Notifications.active(this));audio.mode=AudioManager.MODE_IN_COMMUNICATION;val request=AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT).setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).setOnAudioFocusChangeListener{change->if(change==AudioManager.AUDIOFOCUS_LOSS||change==AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)(application as ZenronorApplication).repository.audioInterrupted()}.build();if(audio.requestAudioFocus(request)!=AudioManager.AUDIOFOCUS_REQUEST_GRANTED)(application as ZenronorApplication).repository.audioInterrupted();focus=request}
    /**
     * The system does not restart the service after killing it.
     */
    override fun onStartCommand(intent:Intent?,flags:Int,startId:Int):Int=START_NOT_STICKY
    override fun onDestroy(){focus?.let(audio::abandonAudioFocusRequest);audio.mode=AudioManager.MODE_NORMAL;audio.isSpeakerphoneOn=false;super.onDestroy()}
}
