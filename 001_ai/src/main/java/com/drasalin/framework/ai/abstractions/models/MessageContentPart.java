package com.drasalin.framework.ai.abstractions.models;

import lombok.Getter;
import lombok.Setter;

/**
 * 消息内容部分
 */
@Getter
@Setter
public class MessageContentPart {

    /** 类型，默认 "text" */
    private String type = "text";

    /** 文本内容 */
    private String text;

    /** 图片 URL */
    private ImageUrl imageUrl;
}
