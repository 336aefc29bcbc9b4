/*
 * Script-facing sound object that owns a list of MOMLMediaPlayer instances and addresses them by
 * the ID each player reports. createSound resolves a path, then either reuses a player already
 * loaded from that resolved path or builds a new one, and returns its ID. The play, pause, stop,
 * loop and end-script methods look the player up by linear search and do nothing for an unknown
 * ID. onActivate pauses playing sounds when the app goes inactive and resumes just those on
 * return, and onDestroyObject stops and drops every player.
 */
package org.fenmevex.moml.framework.pub.object;

import java.util.ArrayList;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.framework.pub.core.CallContext;
import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.objectapi.ObjectApiInfo;
import org.fenmevex.moml.framework.util.MOMLMisc;

public class MOMLSound extends DeviceBase {
	public final static String CLASS_NAME = MOMLSound.class.getName();
	public static final String OBJ_NAME = "sound";

	public static ObjectApiInfo objApiInfo;

	private ArrayList players = null;

	/* Players that were playing when the app was deactivated, to be resumed on activation. */
	private ArrayList pausedOnDeactivate = new ArrayList();

	public String m = "2";
	
	//for file name
	private int findIdByPath(String path) {
		// Returns the ID of the first player whose path equals the resolved path, or -1 when none
		// does.
		int id = -1;
		for (int i = 0, len = players.size(); i < len; i++) {
			MOMLMediaPlayer player = (MOMLMediaPlayer) players.get(i);
			if (player.getPath().equals(path)) {
				id = player.getID();
				break;
			}
		}
		return id;
	}

	public MOMLSound(MOMLContext momlContext) {
		super(momlContext);
		initPlayers();
	}

	private void initPlayers() {
		players = new ArrayList();
	}

	private boolean hasPlayer(int id) {
		boolean check = false;
		for (int i = 0; i < players.size(); i++) {
			MOMLMediaPlayer player = (MOMLMediaPlayer) players.get(i);
			if (player.getID() == id) {
				check = true;
				break;
			}
		}
		return check;
	}

	private MOMLMediaPlayer getPlayer(int id) {
		MOMLMediaPlayer result = null;
		for (int i = 0; i < players.size(); i++) {
			MOMLMediaPlayer player = (MOMLMediaPlayer) players.get(i);
			if (player.getID() == id) {
				result = player;
				break;
			}
		}
		return result;
	}

	public static ObjectApiInfo getObjectApiInfo() {
		// Built once and kept in the static field; the two play registrations correspond to the
		// two play overloads below.
		if (objApiInfo == null) {
			objApiInfo = ObjectApiInfo.createObjectApiInfo(MOMLSound.OBJ_NAME, "1.1.2", "1.0.4", "",
					MOMLSound.class.getSuperclass());
			objApiInfo.registerMethod("createSound", null, true, 3, "1.0.4", "1.0.4", "");
			objApiInfo.registerMethod("play", null, true, 3, "1.0.4", "1.0.4", "");
			objApiInfo.registerMethod("play", null, 1, "1.0.4", "1.0.4", "");
			objApiInfo.registerMethod("isPlay", null, 1, "1.1.2", "1.1.2", "");
			objApiInfo.registerMethod("stop", null, 1, "1.0.4", "1.0.4", "");
			objApiInfo.registerMethod("pause", null, 1, "1.0.4", "1.0.4", "");
			objApiInfo.registerMethod("loop", null, 2, "1.0.4", "1.0.4", "");
			objApiInfo.registerMethod("stopAll", null, 0, "1.0.4", "1.0.4", "");
		}

		return objApiInfo;
	}

	/*
	 * 지정한 경로의 sound 를 생성한다. 앱 내부에서는 중복 Sound 객체 생성을 허용함.
	 */
	public int createSound(CallContext callContext, String path, String option, String endScript) {
		int result = -1;
		boolean isAutoPlay = MOMLMisc.containsOption(option, "autoPlay");
		boolean isLoop = MOMLMisc.containsOption(option, "loop");
		boolean shareResource = MOMLMisc.containsOption(option, "shareResource");
		// The path is first joined to the caller's relative path, then mapped by the resource file
		// manager, so sharing compares fully resolved paths.
		String convertPath = MOMLMisc.combinePath(callContext.getRelativePath(), path);
		convertPath = getMomlContext().getResFileManager().calculateResPath(convertPath);
		result = findIdByPath(convertPath);
		// A new player is made unless shareResource is set and a match was found; any found ID of
		// zero or less counts as no match. With sharing off, the same path can get several
		// players.
		if (result <= 0 || !shareResource) {
			MOMLMediaPlayer player = new MOMLMediaPlayer(getMomlContext());
			if (player.setPath(convertPath)) {
				player.setEndScript(callContext,endScript);
				player.loop(isLoop);
				players.add(player);
				if (isAutoPlay) {
					play(callContext, player.getID(), isLoop, endScript);
				}
				result = player.getID();
			} else {
				// -1 tells the script that the path could not be set on the player; that player is
				// not kept in the list.
				result = -1;
			}
		} else {
			// A shared player takes the new loop flag and end script either way; with autoPlay it
			// also starts playing.
			if(isAutoPlay){
				play(callContext,result,isLoop,endScript);
			}else{
				loop(result, isLoop);
				setEndScript(callContext, result, endScript);
			}
		}
		return result;
	}

	@Override
	public String getDefaultName() {
		return OBJ_NAME;
	}

	/* 지정한 ID의 sound 가 재생 중인지 */
	public String isPlay(int nID) {
		// Returns a string, not a boolean; an unknown ID gives "false".
		return hasPlayer(nID) && getPlayer(nID).isPlay() ? "true" : "false";
	}

	/* 지정한 ID의 sound 재생을 반복한다(또는 반복하지 않는다). */
	public void loop(int nID, boolean isLoop) {
		MOMLMediaPlayer player = getPlayer(nID);
		if (player != null) player.loop(isLoop);
	}

	public void onActivate(boolean isActivated) {
		for (int i = 0, len = players.size(); i < len; i++) {
			MOMLMediaPlayer mmp = (MOMLMediaPlayer) players.get(i);
			// 0: stopped
			if (mmp.getPlayStatus() != 0) {
				if (isActivated) {
					// Only players paused here on deactivation resume, so sounds the script paused
					// itself stay paused.
					if (pausedOnDeactivate.contains(mmp)) play(mmp.getID());
				} else if (mmp.isPlay()) {
					pausedOnDeactivate.add(mmp);
					pause(mmp.getID());
				}
			}
		}
		// Cleared after resuming so that a later activation does not restart these players again.
		if (isActivated) pausedOnDeactivate.clear();
	}

	@Override
	public void onDestroyObject() {

		for (int i = 0, len = players.size(); i < len; i++) {
			// Always index 0: each pass removes the head, and len was fixed beforehand, so the
			// loop empties the list.
			MOMLMediaPlayer player = (MOMLMediaPlayer) players.get(0);
			player.stop();
			players.remove(player);
		}
		super.onDestroyObject();
	}

	/*
	 * 지정한 ID의 sound 를 일시정지한다. 일시정지된 sound를 다시 재생하려면 play() 메소드를 사용한다.
	 */
	public void pause(int nID) {
		MOMLMediaPlayer player = getPlayer(nID);
		if (player != null) player.pause();
	}

	/* 지정한 ID의 sound를 재생한다. */
	public void play(int nID) {
		if (hasPlayer(nID)) getPlayer(nID).startPlay();
	}

	/*
	 * 지정한 ID의 sound를 재생한다.
	 */
	public void play(CallContext callContext,int nID, boolean isLoop, String endScript) {
		if (hasPlayer(nID)) {
			MOMLMediaPlayer player = getPlayer(nID);
			player.setEndScript(callContext, endScript);
			player.loop(isLoop);
			player.startPlay();
		}
	}

	/* 지정한 ID의 sound 종료 시 실행할 모듈를 지정한다. */
	public void setEndScript(CallContext callContext, int nID, String endScript) {
		MOMLMediaPlayer player = getPlayer(nID);
		if (player != null) player.setEndScript(callContext,endScript);
	}

	/* 지정한 ID의 sound 재생을 정지한다. */
	public void stop(int nID) {
		MOMLMediaPlayer player = getPlayer(nID);
		if (player != null) player.stop();
	}

	/* 현재 sound 객체에 의해 재생 중인 모든 sound 파일의 재생을 중지한다. */
	public void stopAll() {
		// Stops each player but keeps it in the list, so its ID stays valid for later calls here.
		for (int i = 0, len = players.size(); i < len; i++) {
			MOMLMediaPlayer player = (MOMLMediaPlayer) players.get(i);
			if (player != null) player.stop();
		}
	}
}
