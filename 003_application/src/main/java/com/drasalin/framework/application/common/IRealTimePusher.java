/*
 * Contract for pushing payloads in real time to a device, an area or a user, or as alarms and
 * events.
 */
package com.drasalin.framework.application.common;

public interface IRealTimePusher {

	void pushToDevice(String deviceId, String method, Object payload);

	void pushToArea(String areaId, String method, Object payload);

	void pushAlarm(Object alarmData);

	void pushEvent(Object eventData);

	/**
	 * 推送通知给指定用户
	 */
	void pushNotification(String userId, Object notification);
}
