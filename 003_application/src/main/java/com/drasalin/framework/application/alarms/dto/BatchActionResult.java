/*
 * Tally of a batch operation: successes are counted through the setter, and failures through
 * addFailed.
 */
package com.drasalin.framework.application.alarms.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * 批量操作结果：成功数、失败数与失败的 ID。
 */
@Data
public class BatchActionResult {
    private int success;
    private int failed;
    private List<String> failedIds = new ArrayList<>();

    /**
     * Bumps the count and records the id together, so failed equals failedIds.size() as long as
     * only this method is used; an id added twice counts twice.
     */
    public void addFailed(String id) {
        failed++;
        failedIds.add(id);
    }
}
