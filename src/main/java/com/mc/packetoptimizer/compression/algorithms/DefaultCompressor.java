package com.mc.packetoptimizer.compression.algorithms;

import com.mc.packetoptimizer.PacketOptimizer;
import com.mc.packetoptimizer.compression.PacketHandler;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Default compression implementation
 * 
 * Uses Java's built-in Deflater for balanced performance
 */
public class DefaultCompressor extends PacketHandler {
    
    private final Deflater deflater;
    private final Inflater inflater;
    /**
     * This scratch buffer is shared by every call, so each packet gets a copy of its bytes.
     */
    private final byte[] buffer;
    
    private long totalBytesIn = 0;
    private long totalBytesOut = 0;
    private long packetCount = 0;
    
    /**
     * Create a new default compressor
     */
    public DefaultCompressor() {
        // Initialize compression utilities
        this.deflater = new Deflater(6);
        this.inflater = new Inflater();
        this.buffer = new byte[8192]; // 8KB buffer
    }
    
    @Override
    public String getName() {
        return "Default";
    }
    
    @Override
    public String getDescription() {
        return "Balanced compression algorithm with moderate CPU usage and good compression ratio.";
    }
    
    @Override
    public double getCompressionRatio() {
        // Before any data has been counted, this reports 1.0, meaning no compression.
        if (totalBytesIn == 0) {
            return 1.0;
        }
        return (double) totalBytesOut / totalBytesIn;
    }
    
    @Override
    public double getCpuUsage() {
        // Moderate CPU usage for default algorithm
        return 0.5;
    }
    
    /**
     * Returns the same packet object in every case. Failures are swallowed and leave the packet as
     * it was.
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
                    
                    // Only compress larger packets
                    if (originalSize > 64) {
                        // Get bytes
                        byte[] data = new byte[originalSize];
                        // Uses getBytes at readerIndex, so the source buffer's reader index is
                        // left unchanged.
                        packetData.getBytes(packetData.readerIndex(), data);
                        
                        // Compress
                        deflater.setInput(data);
                        deflater.finish();
                        
                        int compressedSize = deflater.deflate(buffer);
                        // Output that did not finish within the buffer is cut off, so it is not used
                        boolean finished = deflater.finished();
                        // Reset after each packet, so the next call starts a new, independent
                        // deflate stream.
                        deflater.reset();
                        
                        // Only replace if we actually compressed
                        if (finished && compressedSize > 0 && compressedSize < originalSize) {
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
                    // Every inbound buffer is inflated, with nothing marking whether it was
                    // compressed. Data that is not deflate data makes inflate throw
                    // DataFormatException and the catch returns the packet unchanged; the reset
                    // comes first, so that failure does not reach the next packet.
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
        // Matches any class whose name contains "Packet", so the check depends only on naming.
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
