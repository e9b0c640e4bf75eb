package com.voxel.operator;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 연산자 라이브러리 대역: stands in for the operator library, which is not part of this project, so that every
 * argument type and result shape of ScenarioRunner can run from a scenario. Each method computes from its arguments.
 */
public class StubOperator {

    /** side 쪽으로 한 칸 옮긴 같은 셀의 큐브 (same level). */
    public static BasicDataCube neighbor(BasicDataCube cube, Neighbor side) {
        int col = cube.col(), row = cube.row(), floor = cube.floor();
        switch (side) {
            case EAST -> col++;
            case WEST -> col--;
            case NORTH -> row++;
            case SOUTH -> row--;
            case UP -> floor++;
            case DOWN -> floor--;
        }
        return at(cube, col, row, floor);
    }

    public static BasicDataCube[] neighbors(BasicDataCube cube, Neighbor[] sides) {
        BasicDataCube[] out = new BasicDataCube[sides.length];
        for (int i = 0; i < sides.length; i++) out[i] = neighbor(cube, sides[i]);
        return out;
    }

    /** address = {col, row, floor}; {가장 가까운 거리 (Double), 그 거리의 큐브들 (input order)}. */
    public static Object[] nearest(BasicDataCube[] cubes, int[] address) {
        double min = Double.POSITIVE_INFINITY;
        List<BasicDataCube> near = new ArrayList<>();
        for (BasicDataCube c : cubes) {
            double d = Math.sqrt(Math.pow(c.col() - address[0], 2) + Math.pow(c.row() - address[1], 2) + Math.pow(c.floor() - address[2], 2));
            if (d < min) { min = d; near.clear(); }
            if (d == min) near.add(c);
        }
        return new Object[]{min, near.toArray(new BasicDataCube[0])};
    }

    /** floor 높이로 고르기: {cut, cutVolume, cut cubes, fill, fillVolume, fill cubes, result cubes, surface cubes}. */
    public static Object[] cutFill(BasicDataCube[] cubes, int floor) {
        List<BasicDataCube> cut = new ArrayList<>(), fill = new ArrayList<>(), result = new ArrayList<>(), surface = new ArrayList<>();
        Map<List<Integer>, BasicDataCube> tops = new LinkedHashMap<>();                 // (col, row) 마다 맨 위 큐브
        for (BasicDataCube c : cubes) {
            if (c.floor() > floor) cut.add(c); else result.add(c);
            tops.merge(List.of(c.col(), c.row()), c, (a, b) -> b.floor() > a.floor() ? b : a);
        }
        for (BasicDataCube top : tops.values())
            for (int f = top.floor() + 1; f <= floor; f++) fill.add(at(top, top.col(), top.row(), f));
        result.addAll(fill);
        for (BasicDataCube c : result) if (c.floor() == floor) surface.add(c);
        return new Object[]{cut.size(), cells(cut), cut.toArray(new BasicDataCube[0]), fill.size(), cells(fill),
                fill.toArray(new BasicDataCube[0]), result.toArray(new BasicDataCube[0]), surface.toArray(new BasicDataCube[0])};
    }

    public static double[] doubles(Object[] values) {
        double[] out = new double[values.length];
        for (int i = 0; i < values.length; i++) out[i] = ((Number) values[i]).doubleValue();   // Boolean 은 수가 아니다
        return out;
    }

    public static Object[] address(BasicDataCube cube) {
        return new Object[]{cube.level(), cube.col(), cube.row(), cube.floor()};
    }

    static BasicDataCube at(BasicDataCube cube, int col, int row, int floor) {
        ByteBuffer b = ByteBuffer.wrap(cube.getBdcBinary().clone());
        return new BasicDataCube(b.putInt(4, col).putInt(8, row).putInt(12, floor).array());
    }

    static int cells(List<BasicDataCube> cubes) {
        int n = 0;
        for (BasicDataCube c : cubes) n += c.getBdcBinary().length - 16;
        return n;
    }
}
