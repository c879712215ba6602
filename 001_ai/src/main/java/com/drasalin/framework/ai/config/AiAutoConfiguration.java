/*
 * Spring Boot auto-configuration that, when jyd.ai.enabled is "true", builds the AI assistant, the
 * smart chat service and their HTTP controllers, plus two nested sections: knowledge-base
 * retrieval (RAG), active when jyd.ai.embedding.base-url is set, and text-to-SQL ask-data, active
 * when jyd.ai.ask-data.enabled is "true". Beans reach each other by type through method
 * parameters. The LLM provider factory feeds the assistant, smart chat and ask-data. Optional
 * collaborators come through ObjectProvider.getIfAvailable, so the assistant and smart chat
 * receive null for the RAG service, hybrid search, ask-data service or domain prompt provider
 * whenever the bean behind them is absent.
 */
package com.drasalin.framework.ai.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drasalin.framework.ai.abstractions.IAiAssistant;
import com.drasalin.framework.ai.abstractions.IAiDomainPromptProvider;
import com.drasalin.framework.ai.abstractions.IAiMetricsService;
import com.drasalin.framework.ai.abstractions.IAiTool;
import com.drasalin.framework.ai.abstractions.IAskDataSchemaProvider;
import com.drasalin.framework.ai.abstractions.IAskDataService;
import com.drasalin.framework.ai.abstractions.IConversationMemory;
import com.drasalin.framework.ai.abstractions.IEmbeddingProvider;
import com.drasalin.framework.ai.abstractions.IKnowledgeBaseScopeResolver;
import com.drasalin.framework.ai.abstractions.IKnowledgeStore;
import com.drasalin.framework.ai.abstractions.IRagService;
import com.drasalin.framework.ai.abstractions.IRerankerService;
import com.drasalin.framework.ai.abstractions.ISmartChatService;
import com.drasalin.framework.ai.askdata.AskDataService;
import com.drasalin.framework.ai.askdata.DefaultAskDataSchemaProvider;
import com.drasalin.framework.ai.askdata.VannaClient;
import com.drasalin.framework.ai.chat.SmartChatService;
import com.drasalin.framework.ai.core.AiAssistantService;
import com.drasalin.framework.ai.core.AiMetricsService;
import com.drasalin.framework.ai.core.AiPromptBuilder;
import com.drasalin.framework.ai.core.AiToolExecutor;
import com.drasalin.framework.ai.core.RedisConversationMemory;
import com.drasalin.framework.ai.llm.LlmProviderFactory;
import com.drasalin.framework.ai.rag.AiVectorSchemaValidator;
import com.drasalin.framework.ai.rag.DefaultKnowledgeBaseScopeResolver;
import com.drasalin.framework.ai.rag.HttpEmbeddingProvider;
import com.drasalin.framework.ai.rag.HttpRerankerService;
import com.drasalin.framework.ai.rag.HybridKnowledgeSearchService;
import com.drasalin.framework.ai.rag.KnowledgeBaseService;
import com.drasalin.framework.ai.rag.KnowledgeImportService;
import com.drasalin.framework.ai.rag.PgVectorStore;
import com.drasalin.framework.ai.rag.RagServiceImpl;
import com.drasalin.framework.ai.rag.ScopedKnowledgeStore;
import com.drasalin.framework.ai.rag.SearchKnowledgeTool;
import com.drasalin.framework.ai.rag.entities.KnowledgeBase;
import com.drasalin.framework.ai.rag.entities.KnowledgeDocument;
import com.drasalin.framework.ai.rag.parser.ExcelParser;
import com.drasalin.framework.ai.rag.parser.IDocumentParser;
import com.drasalin.framework.ai.rag.parser.MarkdownParser;
import com.drasalin.framework.ai.rag.parser.PdfParser;
import com.drasalin.framework.ai.rag.parser.PowerPointParser;
import com.drasalin.framework.ai.rag.parser.WordParser;
import com.drasalin.framework.ai.web.AiChatController;
import com.drasalin.framework.ai.web.AskDataController;
import com.drasalin.framework.ai.web.KnowledgeBaseController;
import com.drasalin.framework.ai.web.SmartChatController;
import com.drasalin.framework.application.redis.IRedisService;
import com.drasalin.framework.domain.repositories.IRepository;
import com.drasalin.framework.infrastructure.repositories.RepositoryBase;
import com.drasalin.framework.infrastructure.tenant.ITenantContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sql.DataSource;

import org.flywaydb.core.api.Location;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.flyway.FlywayConfigurationCustomizer;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

@AutoConfiguration
@ConditionalOnProperty(prefix = "jyd.ai", name = "enabled", havingValue = "true")
@EnableConfigurationProperties(AiProperties.class)
public class AiAutoConfiguration {

    /** LLM 提供方工厂 */
    @Bean
    public LlmProviderFactory llmProviderFactory(AiProperties props, ObjectMapper objectMapper) {
        // Only the llm sub-options of AiProperties reach the factory; embedding, reranker and
        // ask-data settings are passed separately to their own beans.
        return new LlmProviderFactory(props.getLlm(), objectMapper);
    }

    /** 工具执行器（注入所有 IAiTool Bean） */
    @Bean
    public AiToolExecutor aiToolExecutor(List<IAiTool> tools, ObjectMapper objectMapper) {
        // Spring fills the list with every IAiTool bean in the context, so the search-knowledge
        // tool from the RAG section joins it only when that section is active.
        return new AiToolExecutor(tools, objectMapper);
    }

    /** 系统提示词构建器（域提示词由可选的 IAiDomainPromptProvider 提供） */
    @Bean
    public AiPromptBuilder aiPromptBuilder(ObjectProvider<IAiDomainPromptProvider> domainPromptProvider) {
        // getIfAvailable returns null when no IAiDomainPromptProvider bean exists, and throws if
        // several exist and none of them is primary.
        IAiDomainPromptProvider provider = domainPromptProvider.getIfAvailable();
        // The domain prompt is fetched once, while this bean is created, and null is passed to the
        // builder when there is no provider.
        return new AiPromptBuilder(provider != null ? provider.getSystemPrompt() : null);
    }

    @Bean
    @ConditionalOnMissingBean(IConversationMemory.class)
    public IConversationMemory conversationMemory(IRedisService redisService, ObjectMapper objectMapper, AiProperties props) {
        return new RedisConversationMemory(redisService, objectMapper, props.getAssistant().getSessionTimeoutMinutes());
    }

    @Bean
    public IAiMetricsService aiMetricsService() {
        // One shared metrics instance is injected into both the assistant and the chat controller,
        // so both work with the same metrics object.
        return new AiMetricsService();
    }

    /** IAiAssistant：AI 助手服务（RAG 服务可选） */
    @Bean
    public IAiAssistant aiAssistant(LlmProviderFactory llmProviderFactory,
                                    AiToolExecutor toolExecutor,
                                    IConversationMemory memory,
                                    IAiMetricsService metrics,
                                    AiPromptBuilder promptBuilder,
                                    AiProperties props,
                                    ObjectMapper objectMapper,
                                    ObjectProvider<IRagService> ragService) {
        // ragService.getIfAvailable() is null unless RagConfiguration is active, which in turn
        // depends on the embedding base URL being configured.
        return new AiAssistantService(llmProviderFactory, toolExecutor, memory, metrics,
                promptBuilder, props.getAssistant(), objectMapper, ragService.getIfAvailable());
    }

    /** 流式输出专用线程池（守护线程），容器关闭时调用 shutdown */
    @Bean(name = "aiStreamExecutor", destroyMethod = "shutdown")
    public ExecutorService aiStreamExecutor() {
        // A cached pool creates threads on demand with no upper bound and reuses idle ones,
        // retiring them after sixty seconds idle. The threads are daemons, so they never keep the
        // JVM alive. On container close, the declared destroy method shutdown stops new tasks but
        // lets running ones finish.
        return Executors.newCachedThreadPool(r -> {
            // Every thread in this pool gets the same name, "ai-stream", so thread dumps show them
            // without an index.
            Thread t = new Thread(r, "ai-stream");
            t.setDaemon(true);
            return t;
        });
    }

    /** AI 助手 HTTP 接口 */
    @Bean
    public AiChatController aiChatController(IAiAssistant assistant, IAiMetricsService metrics,
                                             IConversationMemory memory, LlmProviderFactory llmFactory,
                                             ExecutorService aiStreamExecutor) {
        // The aiStreamExecutor bean is handed to the controller here, so streaming work runs on
        // the daemon pool above.
        return new AiChatController(assistant, metrics, memory, llmFactory, aiStreamExecutor);
    }

    /** 智能问答服务（知识库检索、实时问数与域提示词均为可选依赖）。 */
    @Bean
    public ISmartChatService smartChatService(LlmProviderFactory llmFactory,
                                               List<IAiTool> tools,
                                               ObjectProvider<HybridKnowledgeSearchService> hybridKnowledgeSearchService,
                                               ObjectProvider<IAskDataService> askDataService,
                                               ObjectProvider<IAiDomainPromptProvider> domainPromptProvider,
                                               ObjectMapper objectMapper) {
        // Each optional dependency is resolved once, at construction: hybrid search exists only
        // with RagConfiguration, and the ask-data service only with AskDataConfiguration, so
        // either may be null.
        return new SmartChatService(llmFactory, tools,
                hybridKnowledgeSearchService.getIfAvailable(),
                askDataService.getIfAvailable(),
                domainPromptProvider.getIfAvailable(),
                objectMapper);
    }

    @Bean
    public SmartChatController smartChatController(ISmartChatService smartChatService) {
        // The controller depends only on the ISmartChatService interface, so any replacement bean
        // of that type is served by it.
        return new SmartChatController(smartChatService);
    }

    // ==================== RAG 配置 ====================

    /**
     * RAG + 知识库配置。
     * <p>启用条件：配置了 {@code jyd.ai.embedding.base-url}。</p>
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(prefix = "jyd.ai.embedding", name = "base-url")
    @MapperScan("com.drasalin.framework.ai.rag.mappers")
    public static class RagConfiguration {

        @Bean
        public IEmbeddingProvider aiEmbeddingProvider(AiProperties props, ObjectMapper objectMapper) {
            return new HttpEmbeddingProvider(props.getEmbedding(), objectMapper);
        }

        @Bean
        public IRepository<KnowledgeBase> aiKnowledgeBaseRepository(JdbcTemplate jdbcTemplate) {
            // A generic repository bound to the KnowledgeBase entity over the shared JdbcTemplate;
            // its bean name is aiKnowledgeBaseRepository, and later parameters use that name.
            return new RepositoryBase<>(KnowledgeBase.class, jdbcTemplate);
        }

        @Bean
        public IRepository<KnowledgeDocument> aiKnowledgeDocumentRepository(JdbcTemplate jdbcTemplate) {
            return new RepositoryBase<>(KnowledgeDocument.class, jdbcTemplate);
        }

        @Bean
        public PgVectorStore pgVectorStore(JdbcTemplate jdbcTemplate,  ObjectMapper objectMapper) {
            // The raw vector store is injected only into the scoped store below. Other consumers
            // asking for IKnowledgeStore get the @Primary scoped bean.
            return new PgVectorStore(jdbcTemplate, objectMapper);
        }

        @Bean
        @ConditionalOnMissingBean(IKnowledgeBaseScopeResolver.class)
        public IKnowledgeBaseScopeResolver knowledgeBaseScopeResolver(
                IRepository<KnowledgeBase> aiKnowledgeBaseRepository) {
            // Registered only if the application supplies no IKnowledgeBaseScopeResolver. The same
            // resolver instance then serves both the scoped store and hybrid search.
            return new DefaultKnowledgeBaseScopeResolver(aiKnowledgeBaseRepository);
        }

        @Bean
        @Primary
        public IKnowledgeStore knowledgeStore(PgVectorStore pgVectorStore,
                                              IKnowledgeBaseScopeResolver resolver) {
            // @Primary makes this wrapper win wherever IKnowledgeStore is injected by type, so
            // import, knowledge-base management and hybrid search all go through it rather than
            // the bare PgVectorStore.
            return new ScopedKnowledgeStore(pgVectorStore, resolver);
        }

        @Bean
        public IRerankerService rerankerService(AiProperties props, ObjectMapper objectMapper) {
            // Built whenever this section is active, using whatever reranker options are set;
            // there is no separate property switch for it.
            return new HttpRerankerService(props.getReranker(), objectMapper);
        }

        @Bean
        public HybridKnowledgeSearchService hybridKnowledgeSearchService(
                IEmbeddingProvider embeddingProvider,
                IKnowledgeStore knowledgeStore,
                IKnowledgeBaseScopeResolver scopeResolver,
                IRerankerService rerankerService,
                JdbcTemplate jdbcTemplate) {
            // Hybrid search receives the embedding provider, the primary scoped store, the scope
            // resolver, the reranker and a JdbcTemplate. Both ragService and smartChatService
            // consume this one instance.
            return new HybridKnowledgeSearchService(embeddingProvider, knowledgeStore,
                    scopeResolver, rerankerService, jdbcTemplate);
        }

        @Bean
        public IRagService ragService(HybridKnowledgeSearchService hybridSearch, AiProperties props) {
            // The RAG service also takes the embedding options alongside hybrid search.
            return new RagServiceImpl(hybridSearch, props.getEmbedding());
        }

        @Bean
        public IAiTool searchKnowledgeTool(IRagService ragService) {
            // As an IAiTool bean, this tool is added to the tool lists injected into
            // aiToolExecutor and smartChatService, so the model can call knowledge search as a
            // tool.
            return new SearchKnowledgeTool(ragService);
        }

        @Bean
        public IDocumentParser markdownParser() {
            // Each of the five parser beans below is declared as IDocumentParser, so all of them
            // are collected into the parsers list given to KnowledgeImportService.
            return new MarkdownParser();
        }

        @Bean
        public IDocumentParser pdfParser() {
            return new PdfParser();
        }

        @Bean
        public IDocumentParser wordParser() {
            return new WordParser();
        }

        @Bean
        public IDocumentParser excelParser() {
            return new ExcelParser();
        }

        @Bean
        public IDocumentParser powerPointParser() {
            return new PowerPointParser();
        }

        @Bean
        public KnowledgeImportService knowledgeImportService(IKnowledgeStore knowledgeStore,
                                                             IEmbeddingProvider embeddingProvider,
                                                             List<IDocumentParser> parsers) {
            // The import service receives the primary scoped store, so imported chunks are written
            // through the scoping wrapper.
            return new KnowledgeImportService(knowledgeStore, embeddingProvider, parsers);
        }

        @Bean
        public KnowledgeBaseService knowledgeBaseService(
                IRepository<KnowledgeBase> aiKnowledgeBaseRepository,
                IRepository<KnowledgeDocument> aiKnowledgeDocumentRepository,
                KnowledgeImportService knowledgeImportService,
                IKnowledgeStore knowledgeStore,
                JdbcTemplate jdbcTemplate) {
            // The knowledge-base service works with both repositories, the import service, the
            // scoped store and raw JDBC, so records and vectors are managed from one place.
            return new KnowledgeBaseService(aiKnowledgeBaseRepository, aiKnowledgeDocumentRepository,
                    knowledgeImportService, knowledgeStore, jdbcTemplate);
        }

        @Bean
        public KnowledgeBaseController knowledgeBaseController(KnowledgeBaseService knowledgeBaseService) {
            return new KnowledgeBaseController(knowledgeBaseService);
        }

        /**
         * 在已有的 Flyway locations 之后追加 AI 扩展脚本目录（classpath:db/migration-ai）。
         */
        @Bean
        public FlywayConfigurationCustomizer aiFlywayCustomizer() {
            // The existing locations are copied into an ArrayList first, because Arrays.asList is
            // fixed-size and calling add on it would throw UnsupportedOperationException.
            return configuration -> {
                List<Location> locations = new ArrayList<>(Arrays.asList(configuration.getLocations()));
                // Appending keeps the existing scripts first, for example [classpath:db/migration]
                // becomes [classpath:db/migration, classpath:db/migration-ai].
                locations.add(new Location("classpath:db/migration-ai"));
                configuration.locations(locations.toArray(new Location[0]));
            };
        }

        /** 校验向量列维度与配置的 vectorDimension 一致。 */
        @Bean
        public AiVectorSchemaValidator aiVectorSchemaValidator(JdbcTemplate jdbcTemplate, AiProperties props) {
            // Only the configured vector dimension from the embedding options is passed, so
            // changing the embedding model's dimension without matching the column is caught by
            // this validator.
            return new AiVectorSchemaValidator(jdbcTemplate, props.getEmbedding().getVectorDimension());
        }
    }

    // ==================== AskData 配置 ====================

    /**
     * 实时问数（Text-to-SQL）配置。
     * <p>启用条件：{@code jyd.ai.ask-data.enabled=true}。通过 ask-data 下单独配置的 JDBC 连接访问业务库。</p>
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnProperty(prefix = "jyd.ai.ask-data", name = "enabled", havingValue = "true")
    public static class AskDataConfiguration {

        /**
         * Each call builds a new DriverManagerDataSource, which opens a fresh, unpooled JDBC
         * connection per getConnection. The schema provider and the SQL executor therefore hold
         * separate instances with the same URL and credentials.
         */
        private static DataSource readOnlyDataSource(AiProperties props) {
            AiProperties.AskDataOptions o = props.getAskData();
            return new DriverManagerDataSource(o.getJdbcUrl(), o.getUsername(), o.getPassword());
        }

        /** 默认 Schema 提供者：可被业务方按需替换。 */
        @Bean
        @ConditionalOnMissingBean(IAskDataSchemaProvider.class)
        public IAskDataSchemaProvider askDataSchemaProvider(AiProperties props) {
            // Only used when no other IAskDataSchemaProvider bean exists. It reads the schema
            // through the separate ask-data JDBC connection, not the application's main
            // DataSource.
            return new DefaultAskDataSchemaProvider(readOnlyDataSource(props), props.getAskData());
        }

        @Bean
        public IAskDataService askDataService(LlmProviderFactory llmProviderFactory,
                                              IAskDataSchemaProvider schemaProvider,
                                              AiProperties props,
                                              ObjectProvider<ITenantContext> tenantContext,
                                              ObjectMapper objectMapper) {
            AiProperties.AskDataOptions o = props.getAskData();
            // The Vanna client is created only for a non-null, non-blank base URL. For example, a
            // value of "   " counts as blank, so null is passed and AskDataService runs without
            // Vanna.
            VannaClient vanna = (o.getVannaBaseUrl() != null && !o.getVannaBaseUrl().isBlank())
                    ? new VannaClient(o.getVannaBaseUrl(), objectMapper) : null;
            // Tenant context is null when no ITenantContext bean exists. Generated SQL runs
            // through a JdbcSqlExecutor built on its own DriverManagerDataSource from the ask-data
            // settings.
            return new AskDataService(llmProviderFactory, schemaProvider, o, vanna,
                    tenantContext.getIfAvailable(), new AskDataService.JdbcSqlExecutor(readOnlyDataSource(props)));
        }

        @Bean
        public AskDataController askDataController(IAskDataService askDataService) {
            // This controller is registered only inside the ask-data section, so its endpoints
            // exist only when jyd.ai.ask-data.enabled is "true".
            return new AskDataController(askDataService);
        }
    }
}
