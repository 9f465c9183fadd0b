package com.mc.packetoptimizer.compression;

import com.mc.packetoptimizer.PacketOptimizer;
import com.mc.packetoptimizer.utils.MetricsCollector;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

/**
 * Abstract class for all packet handlers
 * Each compression algorithm should extend this class
 * One instance serves every player's pipeline, so it is sharable, and the compressors
 * synchronize on it, because those pipelines run on threads of their own
 */
@ChannelHandler.Sharable
public abstract class PacketHandler extends ChannelDuplexHandler {

    /**
     * Get the name of this compression algorithm
     * 
     * @return Algorithm name
     */
    public abstract String getName();
    
    /**
     * Get a description of this algorithm
     * 
     * @return Algorithm description
     */
    public abstract String getDescription();
    
    /**
     * Get the current compression ratio (0.0-1.0)
     * 
     * @return Compression ratio where 1.0 means no compression
     */
    public abstract double getCompressionRatio();
    
    /**
     * Get the CPU usage of this algorithm (0.0-1.0)
     * 
     * @return CPU usage where 1.0 means maximum usage
     */
    public abstract double getCpuUsage();
    
    /**
     * Process outbound packets (server to client)
     * 
     * @param packet Original Minecraft packet
     * @return Processed packet
     */
    protected abstract Object compressOutboundPacket(Object packet);
    
    /**
     * Process inbound packets (client to server)
     * 
     * @param packet Original Minecraft packet
     * @return Processed packet
     */
    protected abstract Object decompressInboundPacket(Object packet);
    
    /**
     * Inbound messages pass through decompressInboundPacket before they reach the handlers further
     * along the pipeline.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Process inbound packet
        Object processedPacket = decompressInboundPacket(msg);
        PacketOptimizer.getInstance().getMetricsCollector().incrementPacketsProcessed(1);
        
        // Forward to next handler
        super.channelRead(ctx, processedPacket);
    }
    
    /**
     * Outbound messages are rewritten before the next handler sees them. The same promise is
     * passed on, so completion still reflects the actual write.
     */
    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Process outbound packet, timing the compression
        long startTime = System.nanoTime();
        Object processedPacket = compressOutboundPacket(msg);
        MetricsCollector metrics = PacketOptimizer.getInstance().getMetricsCollector();
        metrics.addCompressionTime(System.nanoTime() - startTime);
        metrics.incrementPacketsProcessed(1);
        
        // Forward to next handler
        super.write(ctx, processedPacket, promise);
    }
}
