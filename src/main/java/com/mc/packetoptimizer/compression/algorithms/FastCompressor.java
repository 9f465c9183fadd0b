package com.mc.packetoptimizer.compression.algorithms;

import com.mc.packetoptimizer.PacketOptimizer;
import com.mc.packetoptimizer.compression.PacketHandler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Fast compression implementation
 * 
 * Prioritizes speed over compression ratio
 */
public class FastCompressor extends PacketHandler {
    
    private final Deflater deflater;
    private final Inflater inflater;
    private final byte[] buffer;
    
    private long totalBytesIn = 0;
    private long totalBytesOut = 0;
    private long packetCount = 0;
    
    /**
     * Create a new fast compressor
     */
    public FastCompressor() {
        // Initialize with a fast compression level
        this.deflater = new Deflater(3);
        this.inflater = new Inflater();
        this.buffer = new byte[8192]; // 8KB buffer
    }
    
    @Override
    public String getName() {
        return "Fast";
    }
    
    @Override
    public String getDescription() {
        return "Prioritizes speed over compression ratio, ideal for servers with many players.";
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
        // Lower CPU usage for fast algorithm
        return 0.3;
    }
    
    /**
     * This is the same flow as DefaultCompressor, with a stricter size threshold and a stricter
     * gain requirement.
     */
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
                    
                    // Only compress larger packets and with less aggressive settings
                    if (originalSize > 128) {
                        // Get bytes
                        byte[] data = new byte[originalSize];
                        packetData.getBytes(packetData.readerIndex(), data);
                        
                        // Compress
                        deflater.setInput(data);
                        deflater.finish();
                        
                        int compressedSize = deflater.deflate(buffer);
                        // Output that did not finish within the buffer is cut off, so it is not used
                        boolean finished = deflater.finished();
                        deflater.reset();
                        
                        // Only replace if we actually compressed
                        if (finished && compressedSize > 0 && compressedSize < originalSize * 0.9) { // Must achieve at least 10% compression
                            // Create a new ByteBuf with compressed data
                            ByteBuf compressedBuf = Unpooled.copiedBuffer(buffer, 0, compressedSize);
                            
                            // Replace the packet data
                            setPacketData(packet, compressedBuf);
                            
                            totalBytesOut += compressedSize;
                            packetCount++;
                            PacketOptimizer.getInstance().getMetricsCollector().incrementDataSaved(originalSize - compressedSize);
                        } else {
                            // No compression happened
                            totalBytesOut += originalSize;
                        }
                    } else {
                        // Packet too small to compress
                        totalBytesOut += originalSize;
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
                    
                    // Decompress
                    // Inbound data is inflated whether or not it was compressed. On failure the
                    // exception is swallowed and the packet is returned unchanged; the inflater is
                    // reset first, so the failure does not reach the next packet.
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
