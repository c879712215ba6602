package com.drasalin.framework.application.redis;

/**
 * ZSet 成员及其分数
 *
 * @param member 成员值
 * @param score  分数（用于排序和范围查询）
 */
public record ScoredMember(String member, double score) {
}
