/*
 * Takes one question string and returns an AskDataResult.
 */
package com.drasalin.framework.ai.abstractions;

import com.drasalin.framework.ai.abstractions.models.AskDataResult;

public interface IAskDataService {

    AskDataResult ask(String question);
}
