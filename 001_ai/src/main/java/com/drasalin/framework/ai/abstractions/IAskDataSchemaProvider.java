package com.drasalin.framework.ai.abstractions;

/**
 * 数据库 schema 提供者（业务方实现）。
 *
 * 返回视图/表的列语义文本，供 LLM 生成 SQL。
 */
public interface IAskDataSchemaProvider {

    String getSchemaText();
}
