package com.voxel.operator;

/** 큐브의 여섯 면 이웃 (the six face neighbours of a cube). */
public enum Neighbor {
    EAST, WEST, NORTH, SOUTH, UP, DOWN
}
