/*
 * Supplies a fallback RemoteLocalEnvironment bean that reports DEVE and X86 when the application
 * defines none.
 */
package com.brisavel.remote.net.repository.conf;

import com.brisavel.remote.net.repository.service.RemoteLocalEnvironment;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Order
@Configuration
public class RemoteNetLastBean {

    /**
     * Registered only when no other RemoteLocalEnvironment bean exists, so any application-defined
     * one replaces these fixed answers.
     */
    @ConditionalOnMissingBean(RemoteLocalEnvironment.class)
    @Bean
    public RemoteLocalEnvironment localEnvironment(){
        return new RemoteLocalEnvironment(){

            @Override
            public RemoteLocalEnv doLocalEnv() {
                return RemoteLocalEnv.DEVE;
            }

            @Override
            public Arch arch() {
                return Arch.X86;
            }
        };
    }
}
