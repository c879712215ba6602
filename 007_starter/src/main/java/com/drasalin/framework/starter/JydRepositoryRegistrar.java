/*
 * Registers one RepositoryBase bean per concrete BaseEntity subclass found under the given
 * packages, each typed as IRepository of that entity so it can be injected by generic type.
 * Registration runs during bean-definition processing, before beans are created. Each found class
 * is loaded and abstract ones are skipped. Each definition gets the entity class and a reference
 * to a bean named jdbcTemplate as constructor arguments. A bean that already has the same name is
 * kept, and the bean-factory callback does nothing.
 */
package com.drasalin.framework.starter;

import com.drasalin.framework.domain.common.BaseEntity;
import com.drasalin.framework.domain.repositories.IRepository;
import com.drasalin.framework.infrastructure.repositories.RepositoryBase;

import java.lang.reflect.Modifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.ResolvableType;
import org.springframework.core.type.filter.AssignableTypeFilter;

/**
 * IRepository<T> 泛型仓储自动注册器
 * <p>
 * 扫描指定包路径下的 BaseEntity 子类（实体），
 * 为每个实体注册 RepositoryBase Bean，目标类型为 IRepository<{实体}>，
 * 子项目可直接通过 @Resource IRepository<OrderEntity> orderRepository 使用。
 * <p>
 * 如果扫描该包下没有实体，则不会注册任何 Bean，不影响正常启动。
 */
public class JydRepositoryRegistrar implements BeanDefinitionRegistryPostProcessor {

    private static final Logger log = LoggerFactory.getLogger(JydRepositoryRegistrar.class);

    /**
     * If no packages are passed, the loops never run and nothing is registered.
     */
    private final String[] basePackages;

    public JydRepositoryRegistrar(String... basePackages) {
        this.basePackages = basePackages;
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) {
        // 扫描 BaseEntity 子类（实体）
        ClassPathScanningCandidateComponentProvider scanner =
                new ClassPathScanningCandidateComponentProvider(false);
        // Passing false turns off the default component filters, so only classes assignable to
        // BaseEntity match.
        scanner.addIncludeFilter(new AssignableTypeFilter(BaseEntity.class));

        for (String pkg : basePackages) {
            for (BeanDefinition candidate :
                    scanner.findCandidateComponents(pkg)) {
                String className = candidate.getBeanClassName();
                Class<?> entityClass;
                try {
                    // A candidate whose class cannot be loaded is silently skipped.
                    entityClass = Class.forName(className);
                } catch (ClassNotFoundException e) {
                    continue;
                }

                // 跳过非具体类（抽象类如 BaseEntity 本身）
                if (Modifier.isAbstract(entityClass.getModifiers())) {
                    continue;
                }

                // 检查是否已存在同名 Bean（子项目自定义优先）
                String beanName = "jydRepository$" + entityClass.getSimpleName();
                // The name comes from the simple class name, e.g. OrderEntity gives
                // jydRepository$OrderEntity. Two entities with the same simple name in different
                // packages produce the same name, so only the first one found is registered.
                if (registry.containsBeanDefinition(beanName)) {
                    continue;
                }

                RootBeanDefinition def = new RootBeanDefinition();
                def.setBeanClass(RepositoryBase.class);
                // With autowiring off, the bean gets its dependencies only from the two indexed
                // constructor arguments set below.
                def.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_NO);
                // 构造函数参数: entityClass, jdbcTemplate
                def.getConstructorArgumentValues().addIndexedArgumentValue(0, entityClass);
                // This reference is resolved when the bean is created, so the context must contain
                // a bean named jdbcTemplate.
                def.getConstructorArgumentValues().addIndexedArgumentValue(1,
                        new RuntimeBeanReference("jdbcTemplate"));

                // 声明目标类型为 IRepository<EntityClass>
                def.setTargetType(ResolvableType.forClassWithGenerics(
                        IRepository.class, entityClass));

                // The target type set above lets generic injection see IRepository of the entity
                // and not just the raw RepositoryBase class.
                registry.registerBeanDefinition(beanName, def);
                log.info("自动注册仓储: IRepository<{}>", entityClass.getSimpleName());
            }
        }
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        // 不需要后处理
    }
}
