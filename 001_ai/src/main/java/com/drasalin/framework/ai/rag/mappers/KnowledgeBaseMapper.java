package com.drasalin.framework.ai.rag.mappers;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.drasalin.framework.ai.rag.entities.KnowledgeBase;

import org.apache.ibatis.annotations.Mapper;

/**
 * 知识库 Mapper
 */
@Mapper
public interface KnowledgeBaseMapper extends BaseMapper<KnowledgeBase> {
}
