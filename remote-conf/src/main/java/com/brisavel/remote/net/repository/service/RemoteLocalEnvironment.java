package com.brisavel.remote.net.repository.service;

/**
 * <p>
 * 本地运行环境
 * </p>
 */
public interface RemoteLocalEnvironment {

    /**
     * @return 运行环境
     */
    RemoteLocalEnv doLocalEnv();

    /**
     * @return 处理器架构
     */
    Arch arch();

    /**
     * 运行环境
     */
    enum RemoteLocalEnv {
        DEVE
    }

    /**
     * 处理器架构
     */
    enum Arch {
        X86
    }
}
