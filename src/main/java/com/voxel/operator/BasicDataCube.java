package com.voxel.operator;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * .bdc 큐브: level, col, row, floor (big-endian int 4개) 뒤에 셀 바이트 (one byte a cell, kept as they are).
 */
public class BasicDataCube {

    private final byte[] binary;
    private final int level, col, row, floor;

    public BasicDataCube(String file) throws IOException {
        this(Files.readAllBytes(Path.of(file)));
    }

    public BasicDataCube(byte[] binary) {
        this.binary = binary;
        ByteBuffer b = ByteBuffer.wrap(binary);
        level = b.getInt();
        col = b.getInt();
        row = b.getInt();
        floor = b.getInt();
    }

    public void writeToFile(String file) throws IOException {
        Files.write(Path.of(file), binary);
    }

    public byte[] getBdcBinary() { return binary; }

    public int level() { return level; }

    public int col() { return col; }

    public int row() { return row; }

    public int floor() { return floor; }
}
