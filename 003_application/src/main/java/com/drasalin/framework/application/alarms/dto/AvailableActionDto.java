package com.drasalin.framework.application.alarms.dto;

/** 可用联动动作类型：类型代码与显示名称。 */
public record AvailableActionDto(String actionType, String displayName) {}
