/*
 * Runs each scenario directory by reading its scenario.json, loading every declared parameter from
 * its own file, and invoking the named public static method of a class in com.voxel.operator
 * through reflection, timing only that call. The return value is saved into the directory's result
 * folder as .bdc or zip files plus a summary, and each run, failed or not, ends by writing
 * result.json. main counts a run as OK when run returns null and as ERROR otherwise, then exits
 * with status 1 if any run failed. Scenario and argument files are read with a small recursive
 * JSON parser that shares a one-element cursor array.
 */
import com.voxel.operator.BasicDataCube;
import com.voxel.operator.Neighbor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * TS-* 시나리오를 실행하고 결과를 result 폴더에 저장한다.
 * <pre>
 *   java ScenarioRunner                          # 현재 폴더의 모든 TS-* 실행
 *   java ScenarioRunner TS-BDC-001 TS-JSON-001   # 지정한 시나리오만 실행
 * </pre>
 * 반환 종류에 따른 저장:
 * <pre>
 *   BasicDataCube    → result/result.bdc
 *   BasicDataCube[]  → result/result.zip
 *   (BasicDataCube[], double) → result/result.zip + summary.distance
 *   기타 (Object[], double[]) → summary.values 에 {클래스, 값} 기록
 * </pre>
 * summary = 반환값 설명 (값 + 객체 클래스). elapsedMs = 메소드 수행 시간 (로딩/저장 제외).
 */
public class ScenarioRunner {

    public static void main(String[] args) throws Exception {
        List<File> scenarios = new ArrayList<>();
        if (args.length > 0) {
            for (String arg : args) scenarios.add(new File(arg));
        } else {
            // listFiles returns null when the current folder cannot be listed, so the null check
            // below leaves the list empty.
            File[] dirs = new File(".").listFiles(f -> f.isDirectory() && f.getName().startsWith("TS-"));
            if (dirs != null) scenarios.addAll(Arrays.asList(dirs));
            // A null comparator sorts by File's natural path order, so TS-BDC-001 runs before
            // TS-JSON-001; scenarios given as arguments keep their given order.
            scenarios.sort(null);
        }
        int ok = 0, error = 0;
        for (File scenario : scenarios) {
            if (run(scenario.toPath()) == null) ok++; else error++;
        }
        System.out.println("total " + scenarios.size() + ", OK " + ok + ", ERROR " + error);
        System.exit(error > 0 ? 1 : 0);
    }

    /**
     * Returns null on success, otherwise "ExceptionSimpleName: message"; every Throwable is caught
     * so result.json is always written.
     */
    static String run(Path dir) throws Exception {
        Path result = dir.resolve("result");
        // Clearing the folder first means a failing run leaves only this run's result.json, not
        // files saved by an earlier run.
        cleanResult(result.toFile());
        // These stay null when scenario.json cannot be read, and writeJson then writes id, class
        // and method as the string "null".
        String id = null, className = null, method = null;
        String returnType = null;
        String summary = "{}";
        String error = null;
        long elapsedMs = 0;
        try {
            // A missing or broken scenario.json is recorded in result.json like any other failure.
            Map scenario = (Map) parseJson(Files.readString(dir.resolve("scenario.json")));
            id = (String) scenario.get("id");
            className = (String) scenario.get("class");
            method = (String) scenario.get("method");
            List params = (List) scenario.get("params");
            // types must follow params order because getMethod matches the exact parameter list,
            // so a parameter declared "int" does not match an Integer parameter.
            Class[] types = new Class[params.size()];
            Object[] args = new Object[params.size()];
            for (int i = 0; i < params.size(); i++) {                     // 인자를 type/file 로 읽는다
                Map param = (Map) params.get(i);
                types[i] = typeOf((String) param.get("type"));
                args[i] = load(dir.resolve((String) param.get("file")), types[i]);
            }
            Method m = Class.forName("com.voxel.operator." + className).getMethod(method, types);
            // Taken before the call, so returnType is recorded even when the method throws.
            returnType = m.getReturnType().getSimpleName();
            // The clock starts only after every argument is loaded, which keeps file reading out
            // of elapsedMs.
            long t0 = System.nanoTime();
            Object ret;
            try {
                ret = m.invoke(null, args);
            } catch (InvocationTargetException e) {                        // 예외로 나와도 elapsedMs 기록
                elapsedMs = (System.nanoTime() - t0) / 1_000_000;
                // Unwrapping makes the recorded error name the method's own exception instead of
                // InvocationTargetException.
                throw e.getCause();
            }
            elapsedMs = (System.nanoTime() - t0) / 1_000_000;
            // A failure while saving is caught like any other; elapsedMs is already set and
            // summary stays "{}".
            summary = save(result, ret);                                   // 반환값 저장 후 요약 반환
        } catch (Throwable e) {
            error = e.getClass().getSimpleName() + ": " + e.getMessage();
        }
        writeJson(result, id, className, method, elapsedMs, returnType, summary, error);
        System.out.println(id + (error == null ? " OK " + elapsedMs + " ms" : " ERROR " + error));
        return error;
    }

    /** 반환값을 result 폴더에 저장하고 summary JSON 문자열을 반환한다. */
    static String save(Path result, Object ret) throws Exception {
        // The checks run in this order because the final cast assumes an Object[]; any other
        // return type throws ClassCastException there, which run records as the error.
        if (ret instanceof BasicDataCube) {
            ((BasicDataCube) ret).writeToFile(result.resolve("result.bdc").toString());      // BasicDataCube → result.bdc
            return "{}";
        }
        if (ret instanceof BasicDataCube[]) {
            writeZip(result.resolve("result.zip"), (BasicDataCube[]) ret);                   // BasicDataCube[] → result.zip
            return "{}";
        }
        // Each double is boxed so values can print it through item, e.g. {1.5, 2.0} gives two
        // entries with class "Double".
        if (ret instanceof double[] doubles) {                            // double[] 해석
            Object[] arr = new Object[doubles.length];
            for (int i = 0; i < arr.length; i++) arr[i] = doubles[i];
            return values(arr);
        }
        Object[] arr = (Object[]) ret;
        if (arr.length == 2 && arr[1] instanceof BasicDataCube[]) {          // (BasicDataCube[], double) → result.zip, summary.distance
            writeZip(result.resolve("result.zip"), (BasicDataCube[]) arr[1]);
            return "{\"distance\": " + item(arr[0]) + "}";
        }
        // Eight-element layout: 0 and 1 are cut and cutVolume, 2 the cut cubes, 3 and 4 fill and
        // fillVolume, 5 the fill cubes, 6 the result cubes and 7 the surface cubes.
        if (arr.length == 8 && arr[2] instanceof BasicDataCube[]) {          // volumes 4개 → 각각 zip
            writeZip(result.resolve("cut.zip"), (BasicDataCube[]) arr[2]);
            writeZip(result.resolve("fill.zip"), (BasicDataCube[]) arr[5]);
            writeZip(result.resolve("result.zip"), (BasicDataCube[]) arr[6]);
            writeZip(result.resolve("surface.zip"), (BasicDataCube[]) arr[7]);
            // These values are joined through their toString, without the class information that
            // item adds.
            return "{\"cut\": " + arr[0] + ", \"cutVolume\": " + arr[1] + ", \"fill\": " + arr[3] + ", \"fillVolume\": " + arr[4] + "}";
        }
        return values(arr);
    }

    static String values(Object[] arr) {
        String s = "";                                                 // (Object[], double[]) → summary.values
        // The joiner and indentation line the entries up under result.json's two-space layout; an
        // empty array yields an empty values list.
        for (int i = 0; i < arr.length; i++) s += (i == 0 ? "" : ",\n      ") + item(arr[i]);
        return "{\n    \"values\": [\n      " + s + "\n    ]\n  }";
    }

    static String item(Object o) {
        // The value is written through toString without quotes, which forms valid JSON for
        // numbers, booleans and null.
        return "{\"class\": \"" + (o == null ? "null" : o.getClass().getSimpleName()) + "\", \"value\": " + o + "}";
    }

    // ============================================================
    // 인자 type <-> BasicDataCube 파일 / JSON value
    // ============================================================

    static Class<?> typeOf(String name) {
        // All "[]" pairs are stripped and counted: "BasicDataCube[][]" is 4 characters longer than
        // "BasicDataCube", 4 / 2 = 2, so arrayType is applied twice.
        String e = name.replace("[]", "");
        Class type = switch (e) {
            case "int" -> int.class;
            case "Object" -> Object.class;
            case "BasicDataCube" -> BasicDataCube.class;
            case "Neighbor" -> Neighbor.class;
            default -> throw new IllegalArgumentException("알 수 없는 type: " + name);
        };
        for (int i = (name.length() - e.length()) / 2; i > 0; i--) type = type.arrayType();
        return type;
    }

    static Object load(Path file, Class<?> type) throws Exception {
        // Cube arguments are read straight from the file and cube arrays from a zip; every other
        // type comes from the "value" field of a JSON file.
        if (type == BasicDataCube.class) return new BasicDataCube(file.toString());
        if (type == BasicDataCube[].class) return readZip(file);
        return convert(((Map) parseJson(Files.readString(file))).get("value"), type);
    }

    static Object convert(Object o, Class<?> type) {
        // JSON numbers arrive as BigDecimal, and intValueExact throws ArithmeticException for 3.5
        // or for values outside the int range.
        if (type == int.class) return ((BigDecimal) o).intValueExact();
        if (type == Neighbor.class) return Neighbor.valueOf((String) o);
        if (type == Object.class) return object((Map) o);               // Object 는 class 별로 복원
        // Reached only for array types, so a JSON null array becomes a null argument.
        if (o == null) return null;
        List list = (List) o;
        Object arr = Array.newInstance(type.getComponentType(), list.size());
        // Conversion recurses with the component type, so an int[][] is built one level at a time.
        for (int i = 0; i < list.size(); i++) Array.set(arr, i, convert(list.get(i), type.getComponentType()));
        return arr;
    }

    /** Object 인자를 class 에 맞는 primitive 로 복원한다 (JSON 수는 모두 BigDecimal). */
    static Object object(Map<?, ?> map) {
        Object v = map.get("value");
        // The "class" tag picks the boxed type, e.g. {"class": "Long", "value": 5} gives 5L; Float
        // and Double round, while the other numeric cases throw when the value does not fit
        // exactly.
        return switch ((String) map.get("class")) {
            case "null" -> null;
            case "Boolean" -> v;
            case "Byte" -> ((BigDecimal) v).byteValueExact();
            case "Short" -> ((BigDecimal) v).shortValueExact();
            case "Integer" -> ((BigDecimal) v).intValueExact();
            case "Long" -> ((BigDecimal) v).longValueExact();
            case "Float" -> ((BigDecimal) v).floatValue();
            case "Double" -> ((BigDecimal) v).doubleValue();
            default -> throw new IllegalArgumentException("알 수 없는 class: " + map.get("class"));
        };
    }

    // ============================================================
    // 파일 입출력
    // ============================================================

    static void cleanResult(File dir) {                                // 항상 직전 수행 결과로 덮어쓰기 위해 비운다
        // listFiles returns null when the folder does not exist yet, and mkdirs then creates it.
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.mkdirs();
    }

    static void writeJson(Path result, String id, String className, String method, long elapsedMs,
                          String returnType, String summary, String error) throws Exception {
        // summary is inserted raw because it is already JSON, while error goes through quote.
        String json = "{\n"
                + "  \"id\": \"" + id + "\",\n"
                + "  \"class\": \"" + className + "\",\n"
                + "  \"method\": \"" + method + "\",\n"
                + "  \"elapsedMs\": " + elapsedMs + ",\n"
                + "  \"returnType\": " + (returnType == null ? "null" : "\"" + returnType + "\"") + ",\n"
                + "  \"summary\": " + summary + ",\n"
                + "  \"error\": " + (error == null ? "null" : quote(error)) + "\n"
                + "}\n";
        Files.writeString(result.resolve("result.json"), json);
    }

    static String quote(String s) {
        // Backslashes are escaped first so the backslashes added for quotes and newlines are not
        // doubled: a"b becomes "a\"b".
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    static BasicDataCube[] readZip(Path file) throws Exception {
        List<BasicDataCube> list = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(file.toFile()))) {
            while (in.getNextEntry() != null) list.add(new BasicDataCube(in.readAllBytes()));
        }
        return list.toArray(new BasicDataCube[0]);
    }

    static void writeZip(Path file, BasicDataCube[] cubes) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file.toFile()))) {
            for (int i = 0; i < cubes.length; i++) {
                BasicDataCube dc = cubes[i];
                // The zero-padded index keeps entries ordered for readZip, e.g. index 7, level 3,
                // col 10, row 4, floor 0 gives 007_L3_C10_R4_F0.bdc.
                out.putNextEntry(new ZipEntry(String.format("%03d_L%d_C%d_R%d_F%d.bdc", i, dc.level(), dc.col(), dc.row(), dc.floor())));
                out.write(dc.getBdcBinary());
                out.closeEntry();
            }
        }
    }

    // ============================================================
    // 간단한 JSON 파서
    // ============================================================

    static Object parseJson(String text) {
        // The cursor is a one-element array so nested value calls advance one shared position.
        return value(text, new int[]{0});
    }

    static Object value(String s, int[] p) {
        skip(s, p);
        char c = s.charAt(p[0]);
        if (c == '{') {                                                    // {"a":1,...}
            Map map = new LinkedHashMap();
            p[0]++;
            while (true) {
                skip(s, p);
                if (s.charAt(p[0]) == '}') { p[0]++; break; }
                String key = (String) value(s, p);                          // "a"
                skip(s, p);
                // Steps over the ':' between key and value.
                p[0]++;                                                    // :
                map.put(key, value(s, p));
                skip(s, p);
                // The comma is optional, so both "[1,2]" and "[1 2]" parse to two elements.
                if (s.charAt(p[0]) == ',') p[0]++;
            }
            return map;
        }
        if (c == '[') {                                                    // [1,2,...]
            List list = new ArrayList();
            p[0]++;
            while (true) {
                skip(s, p);
                if (s.charAt(p[0]) == ']') { p[0]++; break; }
                list.add(value(s, p));
                skip(s, p);
                if (s.charAt(p[0]) == ',') p[0]++;
            }
            return list;
        }
        if (c == '"') {                                                    // "abc"
            StringBuilder sb = new StringBuilder();
            p[0]++;
            while (s.charAt(p[0]) != '"') {
                c = s.charAt(p[0]);
                if (c == '\\') {
                    c = s.charAt(++p[0]);
                    if (c == 'n') c = '\n';
                    else if (c == 't') c = '\t';
                    else if (c == 'u') { c = (char) Integer.parseInt(s.substring(p[0] + 1, p[0] + 5), 16); p[0] += 4; }
                }
                sb.append(c);
                p[0]++;
            }
            p[0]++;
            return sb.toString();
        }
        int i = p[0];                                                      // 123 / true / null
        while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
        String token = s.substring(p[0], i);
        p[0] = i;
        return switch (token) {
            case "true" -> Boolean.TRUE;
            case "false" -> Boolean.FALSE;
            case "null" -> null;
            // Numbers stay BigDecimal so convert and object can narrow them exactly; a token that
            // is not numeric throws NumberFormatException.
            default -> new BigDecimal(token);
        };
    }

    /**
     * Stops at the end of the text, so the caller's next charAt throws when input ends early.
     */
    static void skip(String s, int[] p) {
        while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++;
    }
}
