import com.voxel.operator.BasicDataCube;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class ScenarioRunnerTest {

    @TempDir Path tmp;

    static BasicDataCube cube(int level, int col, int row, int floor, int cells) {
        return new BasicDataCube(ByteBuffer.allocate(16 + cells).putInt(level).putInt(col).putInt(row).putInt(floor).array());
    }

    static Object json(String text, String type) {
        return ScenarioRunner.convert(((Map) ScenarioRunner.parseJson(text)).get("value"), ScenarioRunner.typeOf(type));
    }

    @Test
    void typeOfAndConvert() {
        assertArrayEquals(new int[][]{{1, 2}, {3}}, (int[][]) json("{\"value\": [[1, 2], [3]]}", "int[][]"));
        assertNull(json("{\"value\": null}", "Neighbor[]"));
        assertThrows(ArithmeticException.class, () -> json("{\"value\": 1.5}", "int"));
        assertThrows(IllegalArgumentException.class, () -> ScenarioRunner.typeOf("long"));
    }

    @Test
    void objectRestoresEachClass() {
        Object[] got = (Object[]) json("{\"value\": [{\"class\": \"null\", \"value\": null}, {\"class\": \"Boolean\", \"value\": true},"
                + " {\"class\": \"Byte\", \"value\": 1}, {\"class\": \"Short\", \"value\": 2}, {\"class\": \"Integer\", \"value\": 3},"
                + " {\"class\": \"Long\", \"value\": 4}, {\"class\": \"Float\", \"value\": 0.5}, {\"class\": \"Double\", \"value\": 0.25}]}", "Object[]");
        assertArrayEquals(new Object[]{null, true, (byte) 1, (short) 2, 3, 4L, 0.5f, 0.25}, got);
        assertThrows(IllegalArgumentException.class, () -> ScenarioRunner.object(Map.of("class", "String", "value", "x")));
    }

    @Test
    void parseJsonAndQuote() {
        Map m = (Map) ScenarioRunner.parseJson("{ \"a\": [1, {\"b\": false}], \"s\": \"q\\\"\\\\\\u00e9\\n\", \"n\": null }");
        assertEquals(List.of(new BigDecimal(1), Map.of("b", false)), m.get("a"));
        assertEquals("q\"\\\u00e9\n", m.get("s"));
        assertTrue(m.containsKey("n"));
        assertEquals("\"a\\\\b\\\"c\\nd\"", ScenarioRunner.quote("a\\b\"c\nd"));
        assertEquals("a\\b\"c\nd", ScenarioRunner.parseJson(ScenarioRunner.quote("a\\b\"c\nd")));
    }

    @Test
    void zipRoundTrip() throws Exception {
        BasicDataCube[] cubes = {cube(3, 10, 2, 0, 2), cube(1, -1, 5, 7, 0)};
        cubes[0].getBdcBinary()[17] = 9;
        Path zip = tmp.resolve("a.zip");
        ScenarioRunner.writeZip(zip, cubes);
        BasicDataCube[] back = ScenarioRunner.readZip(zip);
        assertEquals(2, back.length);
        for (int i = 0; i < 2; i++) assertArrayEquals(cubes[i].getBdcBinary(), back[i].getBdcBinary());
        try (var in = new java.util.zip.ZipInputStream(java.nio.file.Files.newInputStream(zip))) {
            assertEquals("000_L3_C10_R2_F0.bdc", in.getNextEntry().getName());
            assertEquals("001_L1_C-1_R5_F7.bdc", in.getNextEntry().getName());
        }
    }
}
