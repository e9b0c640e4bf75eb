/*
 * Tests ScenarioRunner through its JSON reader and value conversion, the zip packing of cubes, and
 * whole scenario runs against StubOperator. Each scenario test first builds a directory under the
 * per-test temp folder with scenario() (one file per parameter plus scenario.json). It then calls
 * ScenarioRunner.run on it, which must return null on success, and reads result/result.json. runOk
 * reads only its summary; failed reads the whole record. The last test starts a separate JVM whose
 * working directory is that temp folder and checks main's output and exit code.
 */
import com.voxel.operator.BasicDataCube;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

class ScenarioRunnerTest {

    @TempDir Path tmp;

    /**
     * Builds a 16-byte big-endian header plus `cells` zero bytes, laid out the way BasicDataCube
     * reads it; cube(3, 10, 2, 0, 2) is 18 bytes long.
     */
    static BasicDataCube cube(int level, int col, int row, int floor, int cells) {
        return new BasicDataCube(ByteBuffer.allocate(16 + cells).putInt(level).putInt(col).putInt(row).putInt(floor).array());
    }

    /**
     * Parses the whole text, takes its "value" entry and converts that to the named type, the same
     * {"value": ...} shape the scenario parameter files use here.
     */
    static Object json(String text, String type) {
        return ScenarioRunner.convert(((Map) ScenarioRunner.parseJson(text)).get("value"), ScenarioRunner.typeOf(type));
    }

    @Test
    void typeOfAndConvert() {
        assertArrayEquals(new int[][]{{1, 2}, {3}}, (int[][]) json("{\"value\": [[1, 2], [3]]}", "int[][]"));
        assertNull(json("{\"value\": null}", "Neighbor[]"));
        // A fractional number must fail for an int rather than be truncated.
        assertThrows(ArithmeticException.class, () -> json("{\"value\": 1.5}", "int"));
        assertThrows(IllegalArgumentException.class, () -> ScenarioRunner.typeOf("long"));
    }

    @Test
    void objectRestoresEachClass() {
        // Each element carries a "class" tag, and the number is narrowed to that boxed type, so 4
        // must come back as 4L and 0.5 as 0.5f.
        Object[] got = (Object[]) json("{\"value\": [{\"class\": \"null\", \"value\": null}, {\"class\": \"Boolean\", \"value\": true},"
                + " {\"class\": \"Byte\", \"value\": 1}, {\"class\": \"Short\", \"value\": 2}, {\"class\": \"Integer\", \"value\": 3},"
                + " {\"class\": \"Long\", \"value\": 4}, {\"class\": \"Float\", \"value\": 0.5}, {\"class\": \"Double\", \"value\": 0.25}]}", "Object[]");
        assertArrayEquals(new Object[]{null, true, (byte) 1, (short) 2, 3, 4L, 0.5f, 0.25}, got);
        assertThrows(IllegalArgumentException.class, () -> ScenarioRunner.object(Map.of("class", "String", "value", "x")));
    }

    @Test
    void parseJsonAndQuote() {
        // Numbers come back as BigDecimal, string escapes are decoded, and a JSON null still
        // leaves its key present.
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
        // Index 17 is the second cell byte after the 16-byte header, so the round trip must keep
        // cell content, not just the header.
        cubes[0].getBdcBinary()[17] = 9;
        Path zip = tmp.resolve("a.zip");
        ScenarioRunner.writeZip(zip, cubes);
        BasicDataCube[] back = ScenarioRunner.readZip(zip);
        assertEquals(2, back.length);
        for (int i = 0; i < 2; i++) assertArrayEquals(cubes[i].getBdcBinary(), back[i].getBdcBinary());
        // Entry names are a three-digit index followed by level, col, row and floor from the
        // header; the negative col keeps its minus sign.
        assertEquals(List.of("000_L3_C10_R2_F0.bdc", "001_L1_C-1_R5_F7.bdc"), names(zip));
    }

    static List<String> names(Path zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            for (var e = in.getNextEntry(); e != null; e = in.getNextEntry()) names.add(e.getName());
        }
        return names;
    }

    byte[] zip(BasicDataCube... cubes) throws Exception {
        Path zip = Files.createTempFile(tmp, "cubes", ".zip");
        ScenarioRunner.writeZip(zip, cubes);
        return Files.readAllBytes(zip);
    }

    /** params: type, then the file's content (JSON text or bytes). */
    Path scenario(String id, String method, Object... params) throws Exception {
        Path dir = Files.createDirectories(tmp.resolve(id));
        String ps = "";
        for (int i = 0; i < params.length; i += 2) {
            Path file = dir.resolve("p" + i);
            if (params[i + 1] instanceof byte[] b) Files.write(file, b); else Files.writeString(file, (String) params[i + 1]);
            ps += (i == 0 ? "" : ", ") + "{\"type\": \"" + params[i] + "\", \"file\": \"p" + i + "\"}";
        }
        Files.writeString(dir.resolve("scenario.json"), "{\"id\": \"" + id + "\", \"class\": \"StubOperator\", \"method\": \"" + method + "\", \"params\": [" + ps + "]}");
        return dir;
    }

    static Map runOk(Path dir) throws Exception {
        assertNull(ScenarioRunner.run(dir));
        return (Map) ((Map) ScenarioRunner.parseJson(Files.readString(dir.resolve("result/result.json")))).get("summary");
    }

    @Test
    void cubeResult() throws Exception {
        BasicDataCube c = cube(2, 10, 3, 0, 2);
        // The cell byte must be copied into the result, while EAST moves col from 10 to 11.
        c.getBdcBinary()[16] = 7;
        Path dir = scenario("TS-BDC", "neighbor", "BasicDataCube", c.getBdcBinary(), "Neighbor", "{\"value\": \"EAST\"}");
        runOk(dir);
        BasicDataCube expected = cube(2, 11, 3, 0, 2);
        expected.getBdcBinary()[16] = 7;
        assertArrayEquals(expected.getBdcBinary(), Files.readAllBytes(dir.resolve("result/result.bdc")));
    }

    @Test
    void cubeArrayResult() throws Exception {
        Path dir = scenario("TS-ARR", "neighbors", "BasicDataCube", cube(2, 10, 3, 0, 1).getBdcBinary(), "Neighbor[]", "{\"value\": [\"UP\", \"SOUTH\"]}");
        runOk(dir);
        // UP raises floor 0 to 1 and SOUTH lowers row 3 to 2, in the order given.
        assertEquals(List.of("000_L2_C10_R3_F1.bdc", "001_L2_C10_R2_F0.bdc"), names(dir.resolve("result/result.zip")));
    }

    @Test
    void distanceResult() throws Exception {
        // Distances from (0, 0, 0) are 5 for (3, 4, 0), sqrt(243) for (9, 9, 9) and 5 for (0, 5,
        // 0). The tie keeps both cubes in input order, and the Double lands in the summary with
        // its class tag.
        Path dir = scenario("TS-NEAR", "nearest", "BasicDataCube[]", zip(cube(1, 3, 4, 0, 1), cube(1, 9, 9, 9, 1), cube(1, 0, 5, 0, 1)),
                "int[]", "{\"value\": [0, 0, 0]}");
        assertEquals(Map.of("distance", Map.of("class", "Double", "value", new BigDecimal("5.0"))), runOk(dir));
        assertEquals(List.of("000_L1_C3_R4_F0.bdc", "001_L1_C0_R5_F0.bdc"), names(dir.resolve("result/result.zip")));
    }

    @Test
    void cutFillResult() throws Exception {
        // With floor 1, the 3-cell cube at F2 is cut (volume 3). Column (1, 0) tops out at F0, so
        // one copy of its 2-cell cube fills F1 (volume 2).
        Path dir = scenario("TS-CUT", "cutFill", "BasicDataCube[]",
                zip(cube(1, 0, 0, 0, 1), cube(1, 0, 0, 1, 1), cube(1, 0, 0, 2, 3), cube(1, 1, 0, 0, 2)), "int", "{\"value\": 1}");
        Map summary = runOk(dir);
        // Comparing toString also checks the key order of the parsed summary map.
        assertEquals("{cut=1, cutVolume=3, fill=1, fillVolume=2}", summary.toString());
        Path r = dir.resolve("result");
        assertEquals(List.of("000_L1_C0_R0_F2.bdc"), names(r.resolve("cut.zip")));
        assertEquals(List.of("000_L1_C1_R0_F1.bdc"), names(r.resolve("fill.zip")));
        assertEquals(List.of("000_L1_C0_R0_F0.bdc", "001_L1_C0_R0_F1.bdc", "002_L1_C1_R0_F0.bdc", "003_L1_C1_R0_F1.bdc"), names(r.resolve("result.zip")));
        // Surface is every result cube whose floor equals 1, including the filled one.
        assertEquals(List.of("000_L1_C0_R0_F1.bdc", "001_L1_C1_R0_F1.bdc"), names(r.resolve("surface.zip")));
    }

    @Test
    void valuesResults() throws Exception {
        Map doubles = runOk(scenario("TS-DBL", "doubles", "Object[]", "{\"value\": [{\"class\": \"Integer\", \"value\": 2}, {\"class\": \"Float\", \"value\": 0.5}]}"));
        assertEquals("{values=[{class=Double, value=2.0}, {class=Double, value=0.5}]}", doubles.toString());
        Map address = runOk(scenario("TS-ADDR", "address", "BasicDataCube", cube(4, 5, 6, 7, 0).getBdcBinary()));
        // Every Integer element of an Object[] result is listed with its class tag.
        assertEquals("{values=[{class=Integer, value=4}, {class=Integer, value=5}, {class=Integer, value=6}, {class=Integer, value=7}]}", address.toString());
    }

    @Test
    void failuresRecorded() throws Exception {
        Map missing = failed(scenario("TS-MISS", "nothing", "int", "{\"value\": 1}"));
        assertNull(missing.get("returnType"));
        // No matching method leaves returnType absent, and the error names the full signature.
        assertEquals("NoSuchMethodException: com.voxel.operator.StubOperator.nothing(int)", missing.get("error"));
        Map thrown = failed(scenario("TS-THROW", "doubles", "Object[]", "{\"value\": [{\"class\": \"Boolean\", \"value\": true}]}"));
        // The method was found before the stub's cast failed, so its return type is still
        // recorded.
        assertEquals("double[]", thrown.get("returnType"));
        assertTrue(((String) thrown.get("error")).startsWith("ClassCastException: class java.lang.Boolean cannot be cast"));
        Path noScenario = Files.createDirectories(tmp.resolve("TS-NONE"));
        // A directory without scenario.json is still recorded as a failure.
        assertTrue(((String) failed(noScenario).get("error")).startsWith("NoSuchFileException: "));
    }

    static Map failed(Path dir) throws Exception {
        // A non-null return marks failure, and the whole result record is returned here, not just
        // its summary.
        assertNotNull(ScenarioRunner.run(dir));
        return (Map) ScenarioRunner.parseJson(Files.readString(dir.resolve("result/result.json")));
    }

    @Test
    void mainRunsAllSortedAndExitsOne() throws Exception {
        scenario("TS-B", "nothing");
        scenario("TS-A", "address", "BasicDataCube", cube(1, 2, 3, 4, 0).getBdcBinary());
        // Runs main on the same classpath inside the temp folder. TS-A is created second but must
        // be reported first, and one error makes the exit code 1.
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "ScenarioRunner").directory(tmp.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(1, p.waitFor());
        assertTrue(out.matches("TS-A OK \\d+ ms\nTS-B ERROR NoSuchMethodException: \\S+\ntotal 2, OK 1, ERROR 1\n"), out);
    }
}
