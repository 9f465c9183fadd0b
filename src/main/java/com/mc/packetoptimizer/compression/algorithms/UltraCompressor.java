package com.mc.packetoptimizer.compression.algorithms;

import com.mc.packetoptimizer.PacketOptimizer;
import com.mc.packetoptimizer.compression.PacketHandler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Ultra compression implementation
 * 
 * Maximum compression with caching of common packets
 */
public class UltraCompressor extends PacketHandler {
    
    private final Deflater deflater;
    private final Inflater inflater;
    private final byte[] buffer;
    
    // Cache of compressed packets (keyed by the packet's bytes)
    private final Map<ByteBuffer, byte[]> packetCache;
    private static final int CACHE_SIZE = 128;
    
    private long totalBytesIn = 0;
    private long totalBytesOut = 0;
    private long packetCount = 0;
    
    /**
     * Create a new ultra compressor
     */
    public UltraCompressor() {
        // Initialize with maximum compression
        this.deflater = new Deflater(Deflater.BEST_COMPRESSION);
        this.inflater = new Inflater();
        this.buffer = new byte[16384]; // 16KB buffer for maximum compression
        this.packetCache = new HashMap<>();
    }
    
    @Override
    public String getName() {
        return "Ultra";
    }
    
    @Override
    public String getDescription() {
        return "Maximum compression ratio at the cost of CPU usage, ideal for servers with few players.";
    }
    
    @Override
    public double getCompressionRatio() {
        if (totalBytesIn == 0) {
            return 1.0;
        }
        return (double) totalBytesOut / totalBytesIn;
    }
    
    @Override
    public double getCpuUsage() {
        // Higher CPU usage for ultra algorithm
        return 0.8;
    }
    
    @Override
    protected synchronized Object compressOutboundPacket(Object packet) {
        try {
            // Only process Minecraft packets
            if (isMinecraftPacket(packet)) {
                // Extract packet data
                ByteBuf packetData = getPacketData(packet);
                if (packetData != null) {
                    int originalSize = packetData.readableBytes();
                    totalBytesIn += originalSize;
                    
                    // Get bytes
                    byte[] data = new byte[originalSize];
                    packetData.getBytes(packetData.readerIndex(), data);
                    
                    // A ByteBuffer's equals and hashCode compare the bytes, so a cached result
                    // only serves a packet with the same bytes
                    ByteBuffer packetKey = ByteBuffer.wrap(data);
                    
                    // Check if we have this packet in cache
                    if (packetCache.containsKey(packetKey)) {
                        // The cached array is wrapped directly, so every packet that hits this
                        // entry shares one backing array.
                        byte[] cachedCompressed = packetCache.get(packetKey);
                        
                        // Create a new ByteBuf with cached compressed data
                        ByteBuf compressedBuf = Unpooled.wrappedBuffer(cachedCompressed);
                        
                        // Replace the packet data
                        setPacketData(packet, compressedBuf);
                        
                        totalBytesOut += cachedCompressed.length;
                        packetCount++;
                        PacketOptimizer.getInstance().getMetricsCollector().incrementDataSaved(originalSize - cachedCompressed.length);
                        
                    } else {
                        // Compress
                        deflater.setInput(data);
                        deflater.finish();
                        
                        int compressedSize = deflater.deflate(buffer);
                        // Output that did not finish within the buffer is cut off, so it is not used
                        boolean finished = deflater.finished();
                        deflater.reset();
                        
                        if (finished && compressedSize > 0 && compressedSize < originalSize) {
                            // Store a copy of the compressed data
                            byte[] compressed = new byte[compressedSize];
                            System.arraycopy(buffer, 0, compressed, 0, compressedSize);
                            
                            // Add to cache, evict an arbitrary entry if full
                            if (packetCache.size() >= CACHE_SIZE) {
                                packetCache.remove(packetCache.keySet().iterator().next());
                            }
                            packetCache.put(packetKey, compressed);
                            
                            // Create a new ByteBuf with compressed data
                            ByteBuf compressedBuf = Unpooled.wrappedBuffer(compressed);
                            
                            // Replace the packet data
                            setPacketData(packet, compressedBuf);
                            
                            totalBytesOut += compressedSize;
                            packetCount++;
                            PacketOptimizer.getInstance().getMetricsCollector().incrementDataSaved(originalSize - compressedSize);
                        } else {
                            // No compression happened
                            totalBytesOut += originalSize;
                        }
                    }
                }
            }
            
            return packet;
            
        } catch (Exception e) {
            return packet;
        }
    }
    
    @Override
    protected synchronized Object decompressInboundPacket(Object packet) {
        try {
            // Only process Minecraft packets
            if (isMinecraftPacket(packet)) {
                // Extract packet data
                ByteBuf packetData = getPacketData(packet);
                if (packetData != null) {
                    // Get compressed bytes
                    byte[] compressedData = new byte[packetData.readableBytes()];
                    packetData.getBytes(packetData.readerIndex(), compressedData);
                    
                    // Decompress, resetting first so that a packet that failed does not reach this one
                    inflater.reset();
                    inflater.setInput(compressedData);
                    int decompressedSize = inflater.inflate(buffer);
                    
                    if (decompressedSize > 0 && inflater.finished()) {
                        // Create a new ByteBuf with decompressed data
                        ByteBuf decompressedBuf = Unpooled.copiedBuffer(buffer, 0, decompressedSize);
                        
                        // Replace the packet data
                        setPacketData(packet, decompressedBuf);
                    }
                }
            }
            
            return packet;
            
        } catch (Exception e) {
            return packet;
        }
    }
    
    /**
     * Check if the packet is a Minecraft packet
     */
    private boolean isMinecraftPacket(Object packet) {
        return packet != null && packet.getClass().getName().contains("Packet");
    }
    
    /**
     * Extract ByteBuf data from a packet using reflection
     */
    private ByteBuf getPacketData(Object packet) {
        try {
            // Use the first ByteBuf field declared by the packet class
            for (Field field : packet.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (field.getType() == ByteBuf.class) {
                    return (ByteBuf) field.get(packet);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Set new ByteBuf data in a packet using reflection
     */
    private boolean setPacketData(Object packet, ByteBuf data) {
        try {
            // Find ByteBuf field and replace it
            for (Field field : packet.getClass().getDeclaredFields()) {
                field.setAccessible(true);
                if (field.getType() == ByteBuf.class) {
                    field.set(packet, data);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
