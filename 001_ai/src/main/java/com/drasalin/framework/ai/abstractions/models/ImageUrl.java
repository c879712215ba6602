package com.drasalin.framework.ai.abstractions.models;

import lombok.Getter;
import lombok.Setter;

/**
 * 图片地址（http(s) URL 或 base64 data URL）
 */
@Getter
@Setter
public class ImageUrl {

    private String url;

    /** 识别精度：auto / low / high（可选） */
    private String detail;
}
