package com.drasalin.framework.ai.rag.mappers;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drasalin.framework.ai.rag.entities.KnowledgeDocument;

import org.apache.ibatis.annotations.Mapper;

/**
 * 知识文档 Mapper
 */
@Mapper
public interface KnowledgeDocumentMapper extends BaseMapper<KnowledgeDocument> {
}
