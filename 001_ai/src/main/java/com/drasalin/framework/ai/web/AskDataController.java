/*
 * Exposes POST /api/ai/ask-data, created only when jyd.ai.ask-data.enabled is "true", and returns
 * whatever the ask-data service produces for the question in the request body.
 */
package com.drasalin.framework.ai.web;

import com.drasalin.framework.ai.abstractions.IAskDataService;
import com.drasalin.framework.ai.abstractions.models.AskDataRequest;
import com.drasalin.framework.ai.abstractions.models.AskDataResult;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/ai")
@ConditionalOnProperty(prefix = "jyd.ai.ask-data", name = "enabled", havingValue = "true")
public class AskDataController {

    private final IAskDataService askData;

    public AskDataController(IAskDataService askData) {
        this.askData = askData;
    }

    @PostMapping("/ask-data")
    public AskDataResult ask(@RequestBody AskDataRequest request) {
        // Only the question text reaches the service, not the request object itself.
        return askData.ask(request.getQuestion());
    }
}
