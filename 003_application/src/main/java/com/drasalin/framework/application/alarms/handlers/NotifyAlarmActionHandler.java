/*
 * Sends an alarm as a notification to a set of users. execute first picks the receiver ids, either
 * from a static parameter list or by resolving roles bound to the alarm's area and then those
 * roles' users. It then builds one Notification per receiver, stores them in one batch and pushes
 * each one in real time to its receiver. getStringParam and getStaticReceivers accept both plain
 * Java values and Jackson JsonNode values, so the parameter map can come from either form.
 */
package com.drasalin.framework.application.alarms.handlers;

import com.fasterxml.jackson.databind.JsonNode;
import com.drasalin.framework.application.alarms.AlarmActionContext;
import com.drasalin.framework.application.alarms.AlarmActionResult;
import com.drasalin.framework.application.alarms.IAlarmActionHandler;
import com.drasalin.framework.application.common.IRealTimePusher;
import com.drasalin.framework.domain.entities.AlarmRecord;
import com.drasalin.framework.domain.entities.Notification;
import com.drasalin.framework.domain.entities.SubjectTarget;
import com.drasalin.framework.domain.entities.UserRole;
import com.drasalin.framework.domain.repositories.IRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * notify 动作：发送通知。
 *
 * 接收人两种模式：
 * - static：使用配置的 receiverIds 列表
 * - by_area_role：根据告警所在区域绑定的角色查找通知接收人
 */
@Component
public class NotifyAlarmActionHandler implements IAlarmActionHandler {

    private static final Logger log = LoggerFactory.getLogger(NotifyAlarmActionHandler.class);

    private final IRepository<Notification> notificationRepo;
    private final IRepository<SubjectTarget> subjectTargetRepo;
    private final IRepository<UserRole> userRoleRepo;
    private final IRealTimePusher pusher;

    public NotifyAlarmActionHandler(IRepository<Notification> notificationRepo,
                                     IRepository<SubjectTarget> subjectTargetRepo,
                                     IRepository<UserRole> userRoleRepo,
                                     IRealTimePusher pusher) {
        this.notificationRepo = notificationRepo;
        this.subjectTargetRepo = subjectTargetRepo;
        this.userRoleRepo = userRoleRepo;
        this.pusher = pusher;
    }

    @Override public String getActionType() { return "notify"; }
    @Override public String getDisplayName() { return "发送通知"; }

    @Override
    public AlarmActionResult execute(AlarmActionContext context) {
        AlarmRecord alarm = context.getAlarm();
        Map<String, Object> params = context.getParameters();

        // getStringParam returns null for anything that is not text, so a missing or non-string
        // mode also falls back to static.
        String receiverMode = getStringParam(params, "receiverMode");
        if (receiverMode == null) {
            receiverMode = "static";
        }

        List<String> receiverIds;
        // Area lookup needs both the by_area_role mode and a non-blank area id. For example,
        // by_area_role with an area id of "" falls through to the static receiverIds list.
        if ("by_area_role".equals(receiverMode) && alarm.getAreaId() != null && !alarm.getAreaId().isBlank()) {
            receiverIds = getUsersByArea(alarm.getAreaId());
        } else {
            receiverIds = getStaticReceivers(params);
        }

        // Having no receivers is reported as success with a message, not as a failure, so the
        // action counts as handled.
        if (receiverIds.isEmpty()) {
            log.warn("通知动作未找到接收人（模式: {}），跳过", receiverMode);
            return AlarmActionResult.ok("未找到接收人，跳过");
        }

        // 根据严重级别设置优先级
        String priority = "Critical".equalsIgnoreCase(alarm.getSeverity()) ? "urgent" : "normal";

        String title = "[" + alarm.getSeverity() + "] " + alarm.getAlarmContent();
        // Missing area, device or time are replaced by fixed texts ("未知", "无", empty). A null
        // severity or content still shows as "null" in the title.
        String content = "区域：" + (alarm.getAreaName() != null ? alarm.getAreaName() : "未知")
                + "，设备：" + (alarm.getDeviceName() != null ? alarm.getDeviceName() : "无")
                + "，时间：" + (alarm.getAlarmTime() != null ? alarm.getAlarmTime().toString() : "");

        // Each receiver id yields its own row. The static list is not de-duplicated, so an id
        // listed twice is notified twice. The area path de-duplicates ids.
        List<Notification> notifications = receiverIds.stream().map(rid -> {
            Notification n = new Notification();
            n.setNotificationType("alarm");
            n.setTitle(title);
            n.setContent(content);
            n.setPriority(priority);
            n.setReceiverId(rid);
            n.setReferenceId(alarm.getId());
            n.setReferenceType("alarm");
            n.setCreateAudit("system", "系统");
            return n;
        }).collect(Collectors.toList());

        // Rows are stored before any push. If the batch insert throws, nobody is pushed to.
        notificationRepo.insertBatch(notifications);
        // 实时推送给各接收人
        notifications.forEach(n -> pusher.pushNotification(n.getReceiverId(), n));

        log.info("告警通知已发送给 {} 人（模式: {}）", receiverIds.size(), receiverMode);
        return AlarmActionResult.ok("已通知 " + receiverIds.size() + " 人");
    }

    /**
     * Resolves users in two queries. It finds role-to-area bindings for this area, collects the
     * distinct role ids, then finds the users holding any of those roles. For example, roles r1
     * and r2 held by u1, u2 and u1 give [u1, u2].
     */
    private List<String> getUsersByArea(String areaId) {
        // 查区域绑定的角色
        var roleBindings = subjectTargetRepo.list(w -> w
                .eq(SubjectTarget::getSubjectType, "role")
                .eq(SubjectTarget::getTargetType, "area")
                .eq(SubjectTarget::getTargetId, areaId));

        List<String> roleIds = roleBindings.stream()
                .map(SubjectTarget::getSubjectId)
                .distinct()
                .collect(Collectors.toList());

        // With no bound roles, an empty list is returned and the user query with an empty IN set
        // is never issued.
        if (roleIds.isEmpty()) return new ArrayList<>();

        // 查这些角色的用户
        return userRoleRepo.list(w -> w.in(UserRole::getRoleId, roleIds)).stream()
                .map(UserRole::getUserId)
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Accepts receiverIds as a List or a JsonNode array. Non-string list items are dropped. JSON
     * nulls are skipped, and other JSON values become text via asText, so the number 42 becomes
     * "42". Any other shape yields an empty list.
     */
    private List<String> getStaticReceivers(Map<String, Object> params) {
        List<String> result = new ArrayList<>();
        Object raw = params.get("receiverIds");
        if (raw == null) return result;

        if (raw instanceof List<?> list) {
            list.forEach(item -> {
                if (item instanceof String s) result.add(s);
            });
        } else if (raw instanceof JsonNode node && node.isArray()) {
            node.forEach(n -> { if (!n.isNull()) result.add(n.asText()); });
        }
        return result;
    }

    /**
     * Only a String or a textual JsonNode counts. A number or boolean under the key returns null,
     * just like a missing key.
     */
    private String getStringParam(Map<String, Object> params, String key) {
        Object v = params.get(key);
        if (v == null) return null;
        if (v instanceof String s) return s;
        if (v instanceof JsonNode n && n.isTextual()) return n.asText();
        return null;
    }
}
