/*
 * Mutable response with a success flag, text content, an untyped data payload and metadata that is
 * non-null by default.
 */
package com.drasalin.framework.ai.abstractions.models;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AiResponse {

    private boolean success;
    private String content = "";
    private Object data;
    private AiResponseMetadata metadata = new AiResponseMetadata();
}
