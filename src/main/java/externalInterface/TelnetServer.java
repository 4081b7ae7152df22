package externalInterface;

import externalInterface.cmdparser.QPSCommandHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.codec.Delimiters;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The automation interface: a TCP server on this machine (loopback only) at the port of the
 * setting qps.automation.port (a system property; 9822 if unset). Each line a client sends
 * (ended by \r\n or \n) is one command; QPSCommandHandler answers it, and the reply lines go back
 * joined by \r\n, the last one being the prompt ">".
 */
public class TelnetServer {

    private static final Logger LOGGER = LogManager.getLogger();

    public static final String PORT_SETTING = "qps.automation.port";
    public static final int DEFAULT_PORT = 9822;
    private static final int MAX_LINE_LENGTH = 8192;

    private static EventLoopGroup bossGroup;
    private static EventLoopGroup workerGroup;
    private static Channel serverChannel;

    private TelnetServer() {
    }

    /** The port the setting names. */
    public static int configuredPort() {
        String value = System.getProperty(PORT_SETTING);
        try {
            return value != null && !value.isBlank() ? Integer.parseInt(value.trim()) : DEFAULT_PORT;
        } catch (NumberFormatException e) {
            LOGGER.warn("Invalid {} setting {}, using {}", PORT_SETTING, value, DEFAULT_PORT);
            return DEFAULT_PORT;
        }
    }

    /**
     * Starts listening (once) at the configured port. Returns false if the port cannot be bound.
     */
    public static synchronized boolean start() {
        if (serverChannel != null) {
            return true;
        }
        int port = configuredPort();
        bossGroup = new NioEventLoopGroup(1);
        workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap bootstrap = new ServerBootstrap()
                    .group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            ch.pipeline().addLast(new DelimiterBasedFrameDecoder(MAX_LINE_LENGTH, Delimiters.lineDelimiter()));
                            ch.pipeline().addLast(new StringDecoder(StandardCharsets.UTF_8));
                            ch.pipeline().addLast(new StringEncoder(StandardCharsets.UTF_8));
                            ch.pipeline().addLast(new CommandChannelHandler(new QPSCommandHandler(ch.remoteAddress())));
                        }
                    });
            serverChannel = bootstrap.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port)).sync().channel();
            LOGGER.info("Automation interface listening on {}", serverChannel.localAddress());
            return true;
        } catch (Exception e) {
            LOGGER.error("Cannot start the automation interface on port {}", port, e);
            shutdown();
            return false;
        }
    }

    /** The port listened on, or -1 if not started. */
    public static synchronized int getPort() {
        return serverChannel == null ? -1 : ((InetSocketAddress) serverChannel.localAddress()).getPort();
    }

    public static synchronized void shutdown() {
        if (serverChannel != null) {
            serverChannel.close().syncUninterruptibly();
            serverChannel = null;
        }
        if (bossGroup != null) {
            bossGroup.shutdownGracefully();
            bossGroup = null;
        }
        if (workerGroup != null) {
            workerGroup.shutdownGracefully();
            workerGroup = null;
        }
    }

    /**
     * Runs one client's commands in order, off the network threads (commands may take a while).
     */
    private static class CommandChannelHandler extends SimpleChannelInboundHandler<String> {
        private final QPSCommandHandler commandHandler;

        CommandChannelHandler(QPSCommandHandler commandHandler) {
            this.commandHandler = commandHandler;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, String line) {
            String commandLine = line.trim();
            if (commandLine.isEmpty()) {
                ctx.writeAndFlush(">");
                return;
            }
            List<String> reply = commandHandler.handleCommand(commandLine);
            ctx.writeAndFlush(String.join("\r\n", reply));
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            LOGGER.warn("Automation client {} closed: {}", ctx.channel().remoteAddress(), cause.getMessage());
            ctx.close();
        }
    }
}
