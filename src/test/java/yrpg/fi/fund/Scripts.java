/*
 * Builds one script from literal text parts and classpath files, in order, and hands it to
 * Host.run; the assertion helpers then search the returned printed lines for whole-line matches.
 */
package yrpg.fi.fund;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;

import cosmic.Host;

/** 测试用：经宿主在新库上运行脚本（类路径上的 .txt 文件或脚本行），按打印的行断言 */
public class Scripts {
    /** 依次拼接各部分后运行 */
    public static List<String> run(String... parts) {
        // Each part is followed by a newline so that a file without a final newline does not merge
        // with the next part; any part ending in .txt is read as a resource, never as script text.
        StringBuilder script = new StringBuilder();
        for (String part : parts) {
            script.append(part.endsWith(".txt") ? resource(part) : part).append('\n');
        }
        return Host.run(script.toString());
    }

    public static void assertPrinted(List<String> output, String line) {
        // The message supplier runs only on failure and lists the whole output.
        assertTrue(output.contains(line), () -> "没有打印 " + line + "\n" + String.join("\n", output));
    }

    public static void assertNotPrinted(List<String> output, String line) {
        assertTrue(!output.contains(line), () -> "不应打印 " + line + "\n" + String.join("\n", output));
    }

    private static String resource(String name) {
        // A missing resource yields a null stream, which makes Scanner throw NullPointerException;
        // that is rethrown with the name. The \A delimiter reads the whole stream as one token,
        // and an empty file makes next() throw NoSuchElementException, which is not caught here.
        try (InputStream in = Scripts.class.getClassLoader().getResourceAsStream(name)) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        } catch (IOException | NullPointerException e) {
            throw new IllegalArgumentException("没有脚本 " + name, e);
        }
    }
}
