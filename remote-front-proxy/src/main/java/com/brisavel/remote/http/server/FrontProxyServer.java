/*
 * Runs a Netty HTTP server that forwards each incoming request to a target chosen by the request's
 * own headers. Each connection's pipeline decodes HTTP, gathers the message into one
 * FullHttpRequest, and hands it to a handler that passes the underscore-prefixed target settings,
 * the request and the channel context to NettyApacheHttpClientAdaptor.redirectHttps. That call
 * writes the answer and closes the channel itself, so the handler writes nothing.
 */
package com.brisavel.remote.http.server;

import com.brisavel.remote.http.client.NettyApacheHttpClientAdaptor;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.util.concurrent.DefaultEventExecutorGroup;
import io.netty.util.concurrent.EventExecutorGroup;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 前置代理服务器: 读取请求头中的目标服务器信息, 以 Apache Http Client 转发请求
 * </p>
 */
public final class FrontProxyServer {
    private static final Logger log = LoggerFactory.getLogger(FrontProxyServer.class);
    /**
     * 64 × 1024 × 1024 = 67,108,864 bytes is the cap on one aggregated inbound request. It does
     * not limit the target's answer, which the adaptor buffers on its own.
     */
    private static final int MAX_CONTENT_LENGTH = 64 * 1024 * 1024;
    private static final EventLoopGroup BOSS = new NioEventLoopGroup(1);
    private static final EventLoopGroup WORKER = new NioEventLoopGroup();
    /** 转发为阻塞调用, 在独立线程组中执行 */
    private static final EventExecutorGroup FORWARD = new DefaultEventExecutorGroup(Runtime.getRuntime().availableProcessors() * 4);

    private FrontProxyServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        // The first argument is the listening port, and 9090 is used when there is none. A
        // non-numeric argument fails with NumberFormatException. The call then blocks until the
        // server channel closes.
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
        start(port).closeFuture().sync();
    }

    /**
     * 启动代理服务器
     *
     * @param port 端口
     * @return 监听连接
     */
    public static Channel start(int port) throws InterruptedException {
        Channel channel = new ServerBootstrap()
                .group(BOSS, WORKER)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // The aggregator must come before the handler so the handler gets the
                        // whole body at once. The handler runs on FORWARD, so the blocking forward
                        // does not hold a WORKER event loop.
                        ch.pipeline()
                                .addLast(new HttpServerCodec())
                                .addLast(new HttpObjectAggregator(MAX_CONTENT_LENGTH))
                                .addLast(FORWARD, new ForwardHandler());
                    }
                })
                .bind(port).sync().channel();
        log.info("Front proxy server started on port {}", port);
        return channel;
    }

    private static final class ForwardHandler extends SimpleChannelInboundHandler<FullHttpRequest> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest request) {
            HttpHeaders headers = request.headers();
            // Missing headers fall back to http, port 80 and a 2000 ms timeout, which the adaptor
            // turns into 8000 ms to connect and read and 2000 ms to lease a pooled connection.
            // SimpleChannelInboundHandler releases the request after this returns, and
            // redirectHttps has finished with it by then.
            NettyApacheHttpClientAdaptor.redirectHttps(
                    headers.get("_target_ssl_"),
                    headers.get("_request_id_"),
                    headers.get("_target_schema_", "http"),
                    headers.get("_target_host_"),
                    headers.getInt("_target_port_", 80),
                    headers.getInt("_target_timeout_", 2000),
                    headers.get("_target_raw_type_"),
                    request,
                    ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.info("Front proxy server exception: {}", cause.getMessage(), cause);
            ctx.close();
        }
    }
}
