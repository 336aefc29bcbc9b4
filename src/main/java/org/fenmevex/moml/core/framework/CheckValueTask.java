/*
 * Extends DefaultRecordTask and acts in onLevel for each level it is given. The display update is
 * posted to the context's main UI handler, while the threshold check runs at once on the calling
 * thread. So the check may stop the recording before the posted value is shown.
 */
package org.fenmevex.moml.core.framework;

import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.object.MOMLAudioRecord;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * Watches the recorded level for audioRecorder.setCheckValue: the control id, if given, shows
 * each level as its value, and once the level falls below checkValue the recording stops and
 * endFunction runs.
 */
public final class CheckValueTask extends DefaultRecordTask {
	private final MOMLAudioRecord record;
	private final String id;
	private final int checkValue;
	private final String endFunction;

	public CheckValueTask(MOMLAudioRecord record, String id, int checkValue, String endFunction) {
		this.record = record;
		this.id = id;
		this.checkValue = checkValue;
		this.endFunction = endFunction;
	}

	@Override
	public void onLevel(final int level) {
		if (MOMLMisc.isNotEmpty(id)) {
			record.getMomlContext().mainUIHandler.post(new Runnable() {
				@Override
				public void run() {
					CallContext cc = MOMLAudioRecord.getCallContext(record);
					// autoCreate is false, so an id that names nothing leaves the level
					// undisplayed, and a result that is not a BaseControl is skipped.
					MOMLUIFrameLayout control = ContainerResolver.findLayout(cc, id, false);
					if (control instanceof BaseControl) {
						((BaseControl) control).setAttrValue("value", String.valueOf(level));
					}
				}
			});
		}
		MOMLAudioRecord.checkAndStopIfBelow(record, level, checkValue, endFunction);
	}
}
