package com.drasalin.framework.domain.entities;

import com.baomidou.mybatisplus.annotation.TableName;
import com.drasalin.framework.domain.common.BaseEntity;

import lombok.Getter;
import lombok.Setter;

/**
 * 文件管理表
 * 记录系统中所有文件的上传和存储信息
 */
@TableName("sys_file")
public class FileRecord extends BaseEntity {

    /** 文件名称（存储后的文件名） */
    @Getter @Setter
    private String fileName;

    /** 原始文件名（用户上传时的文件名） */
    @Getter @Setter
    private String originalName;

    /** 文件存储路径 */
    @Getter @Setter
    private String filePath;

    /** 文件大小（字节） */
    @Getter @Setter
    private long fileSize;

    /** MIME类型（如 image/jpeg, video/mp4, application/pdf） */
    @Getter @Setter
    private String contentType;

    /** 文件扩展名（如 .jpg, .png, .mp4, .pdf） */
    @Getter @Setter
    private String fileExtension;

    /** 存储类型 */
    @Getter @Setter
    private String storageType;

    /** 上传分类（如 avatar, report, image, video） */
    @Getter @Setter
    private String category;

    /** 关联业务ID（如工单ID、用户ID等） */
    @Getter @Setter
    private String referenceId;
}
