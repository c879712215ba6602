package com.drasalin.framework.starter;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;

/**
 * 框架自动配置入口
 * <p>
 * 通过 Spring Boot 自动配置机制，无需手动注册 Bean。
 * 扫描框架包内的所有组件 + 自动注册 IRepository 泛型 Bean。
 */
@AutoConfiguration
@ComponentScan(basePackages = "com.drasalin.framework",
        excludeFilters = @ComponentScan.Filter(type = FilterType.REGEX, pattern = "com\\.drasalin\\.framework\\.(ai|starter)\\..*"))
@MapperScan("com.drasalin.framework.infrastructure.mappers")
public class JydFrameworkAutoConfiguration {

    /**
     * IRepository<T> 泛型仓储自动注册
     * <p>
     * 扫描 com.drasalin.framework.domain.entities 下的 BaseEntity 子类，
     * 为每个实体注册 RepositoryBase Bean（类型为 IRepository<T>），子项目可直接按泛型注入。
     */
    @Bean
    public static JydRepositoryRegistrar jydRepositoryRegistrar() {
        // Static so Spring can create this registry post-processor before the configuration class
        // itself is instantiated. Only the framework entities package is scanned.
        return new JydRepositoryRegistrar("com.drasalin.framework.domain.entities");
    }
}
