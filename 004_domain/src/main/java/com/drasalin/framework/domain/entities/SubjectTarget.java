package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * 主体-目标 多对多关联表
 * <p>
 * 用于实现以下多对多场景：
 * <ul>
 *   <li>人员 ↔ 门禁（出入权限配置）</li>
 *   <li>人员 ↔ 设备（访问控制）</li>
 *   <li>人员 ↔ 区域（巡更范围/告警通知范围等）</li>
 *   <li>工单 ↔ 区域（工单负责区域）</li>
 * </ul>
 * 主体类型通过 subjectType 区分：person / workorder<br>
 * 目标类型通过 targetType 区分：access / device / area
 * </p>
 */
@TableName("sys_subject_target")
public class SubjectTarget extends BaseEntity {

    /** 主体类型：person / workorder */
    @TableField("subject_type")
    @Getter @Setter
    private String subjectType = "";

    /** 主体ID（如 person_id / workorder_id） */
    @TableField("subject_id")
    @Getter @Setter
    private String subjectId = "";

    /** 目标类型：access / device / area */
    @TableField("target_type")
    @Getter @Setter
    private String targetType = "";

    /** 目标ID（如 access_id / device_id / area_id） */
    @TableField("target_id")
    @Getter @Setter
    private String targetId = "";
}
