/*
 * Mutable wrapper holding one question string, empty by default.
 */
package com.drasalin.framework.ai.abstractions.models;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AskDataRequest {

    private String question = "";
}
