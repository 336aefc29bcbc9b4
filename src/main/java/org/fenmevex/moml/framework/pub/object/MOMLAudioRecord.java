/*
 * Records sound on a timer and, in check mode, ends recording and posts a script callback when a
 * measured value falls below a threshold. Both play and setCheckValue go through initRecorder,
 * which lazily creates the RecordTimer and the Handler used to post callbacks. stop cancels and
 * drops the timer, so the next start builds a fresh one. CheckValueTask reaches back into this
 * object through the static helpers.
 */
package org.fenmevex.moml.framework.pub.object;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Handler;

import org.fenmevex.moml.core.framework.CheckValueTask;
import org.fenmevex.moml.core.framework.DefaultRecordTask;
import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.MessageTask;
import org.fenmevex.moml.core.framework.RecordTimer;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;

/**
 * 
 * 사운드를 녹음하여 기준값과 비교한다.
 *
 */
public class MOMLAudioRecord extends DeviceBase {
    public static final String CLASS_NAME = MOMLAudioRecord.class.getName();
    /**
     * With these defaults each scheduled read is 256 × 1 = 256 samples at 8000 Hz, as passed to
     * RecordTimer.schedule.
     */
    private int sampleRate = 8000;
    private int bufferSize = 256;
    private int bufferCount = 1;
    private RecordTimer recorder;
    private Handler handler;
    private CallContext callContext;
    
    public MOMLAudioRecord(MOMLContext ctx) {
        super(ctx);
    }
    
    /**
     * Gives collaborators the context saved by setCheckValue. It stays null if only play has been
     * called.
     */
    public static CallContext getCallContext(MOMLAudioRecord audioRecord) {
    	return audioRecord.callContext;
    }
    
    private void initRecorder() {
        if (recorder == null) {
            recorder = new RecordTimer();
            // new Handler binds to the calling thread's Looper, so callbacks posted later run on
            // the thread that started recording.
            handler = new Handler();
        }
        
        ((Activity)getWindowContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
    
    private void stopIfBelow(int camVar, int value, String endfunction) {
        // The comparison is strict. With value 5, a reading of 4 posts endfunction and stops,
        // while a reading of 5 keeps recording.
        if (camVar < value) {
            postMessage(endfunction);
            this.stop();
        }
    }
    
    private void postMessage(String msg) {
        // No message is posted for a null or empty callback name, but stopIfBelow still stops.
        if (msg != null && !msg.equals("")) {
            handler.post(new MessageTask(this).build(msg));
        }
    }
    
    /**
     * Static bridge so other classes, given this object, can run the private threshold check.
     */
    public static void checkAndStopIfBelow(MOMLAudioRecord record, int camVar, int value, String endfunction) {
        record.stopIfBelow(camVar, value, endfunction);
    }
    
	/* object api info */
	public static ObjectApiInfo objApiInfo = null;
	public static ObjectApiInfo getObjectApiInfo() {
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo(
					"audioRecorder"
					, "1.0.8.dev"
					, "1.0.8"
					, ""
					, MOMLAudioRecord.class.getSuperclass());
			objApiInfo.registerMethod("play"
							, null
							, 0
							, "1.0.8.dev"
							, "1.0.8"
							, "");
			objApiInfo.registerMethod("stop"
					  , null
					  , 0
					  , "1.0.8.dev"
					  , "1.0.8"
					  , "");
		}
		return objApiInfo;
	}
    
    @Override
    public String getDefaultName() {
    	return "audioRecorder";
    }
    
    public void play() {
        this.initRecorder();
        recorder.schedule(sampleRate, (bufferSize * bufferCount), new DefaultRecordTask());
    }
    
    public void setCheckValue(CallContext ctx, String id, int checkValue, String endfunction) {
        callContext = ctx;
        this.initRecorder();
        recorder.schedule(sampleRate, (bufferSize * bufferCount), new CheckValueTask(this, id, checkValue, endfunction));
    }
    
    public void stop() {
        if (recorder != null) {
            recorder.cancel();
            recorder = null;
        }
    }
}
