/*
 * Fallback IRealTimePusher whose every method discards its arguments. Spring registers it only
 * when no other IRealTimePusher bean exists. Naming its own class under ignored stops it from
 * counting as that other bean.
 */
package com.drasalin.framework.application.common;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.stereotype.Component;

@Component
@ConditionalOnMissingBean(value = IRealTimePusher.class, ignored = NoOpRealTimePusher.class)
public class NoOpRealTimePusher implements IRealTimePusher {

	@Override public void pushToDevice(String deviceId, String method, Object data) {}
	@Override public void pushToArea(String areaId, String method, Object data) {}
	@Override public void pushAlarm(Object alarmData) {}
	@Override public void pushEvent(Object eventData) {}
	@Override public void pushNotification(String userId, Object notification) {}
}
