/*
 * Starts the Spring Boot application, scanning every package under com.syvono, enabling JPA
 * auditing and exposing a QueryDSL JPAQueryFactory bean built on the container's EntityManager.
 */
package com.syvono.dongfangxinhua;

import com.querydsl.jpa.impl.JPAQueryFactory;

import javax.persistence.EntityManager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

@EnableJpaAuditing
@SpringBootApplication(scanBasePackages = "com.syvono")
public class Boot {

    public static void main(String... args){
        SpringApplication.run(Boot.class,args);
    }

    /**
     * One factory for the whole context; every query it creates runs through the EntityManager
     * passed in here.
     */
    @Bean
    public JPAQueryFactory jpaQueryFactory(EntityManager entityManager){
        return new JPAQueryFactory(entityManager);
    }
}
