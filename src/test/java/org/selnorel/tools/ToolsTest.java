/*
 * Black-box tests of the config tools. Each test lays out workbooks, CSV, yml or proto input in a
 * temporary folder, runs a tool's main class in a child JVM with that folder as working directory,
 * and checks the generated Lua, CSV, C# and Java. Where Java is generated, it is compiled into
 * dir/cls, and once it is loaded through a URLClassLoader so its loader can read the exported
 * data.
 */
package org.selnorel.tools;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.poi.excel.ExcelUtil;
import cn.hutool.poi.excel.ExcelWriter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.selnorel.csv.CsvBuilder;
import org.selnorel.xls.ExcelExport;

import javax.tools.ToolProvider;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.*;

/** The tools run as their users run them: a JVM in a working directory that holds the input. */
class ToolsTest {

    /**
     * The child JVMs reuse the test classpath, so they see the tools and their libraries.
     */
    static final String CP = System.getProperty("java.class.path");

    /**
     * JUnit gives each test method a fresh folder and deletes it afterwards.
     */
    @TempDir
    Path dir;

    /** Runs a main class in dir and returns what it printed; it must exit 0. */
    String run(String main, String... args) throws Exception {
        // main goes right after -cp. A JVM option passed as main therefore still comes before the
        // class name, which then arrives as the first of args.
        List<String> cmd = new ArrayList<>(asList(System.getProperty("java.home") + "/bin/java",
                "--add-exports", "java.base/sun.security.action=ALL-UNNAMED", "-cp", CP, main));
        cmd.addAll(asList(args));
        // stderr is merged into stdout so a single readAllBytes drains the child. Reading before
        // waitFor keeps a full pipe from blocking it.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), UTF_8);
        // The child's output becomes the failure message.
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    String read(String path) throws Exception {
        return Files.readString(dir.resolve(path));
    }

    /** Compiles the .java files of a folder into dir/cls. */
    void compile(String src) throws Exception {
        // Compiles against the test classpath so generated code can use library types such as
        // ConfigTable.
        List<String> args = new ArrayList<>(asList("-cp", CP, "-d", dir + "/cls"));
        try (var files = Files.list(dir.resolve(src))) {
            files.forEach(f -> args.add(f.toString()));
        }
        // Null streams mean the compiler uses the standard streams. A return of 0 means success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    /** A workbook whose sheets hold names, types, remarks, tags and data rows. */
    static void book(Path file, String sheet1, List<List<?>> rows1, String sheet2, List<List<?>> rows2) {
        file.getParent().toFile().mkdirs();
        // The sheet name "table|display name" supplies the table name, for example equip_info|装备
        // gives Equip_infoConfig.
        ExcelWriter w = ExcelUtil.getWriter(file.toFile(), sheet1);
        w.write(rows1);
        if (sheet2 != null) {
            // Switches the writer to a second sheet with the given name.
            w.setSheet(sheet2);
            w.write(rows2);
        }
        w.close();
    }

    /**
     * Rows in order: field names, types, remarks, tags, then one data row. memo, tagged "n", is
     * missing from the Java class but present in the Lua data.
     */
    static final List<List<?>> ITEM = asList(
            asList("id", "name", "desc", "cost", "attr", "info", "memo"),
            asList("int", "str", "txt", "ints", "map", "json", "str"),
            asList("编号", "名字", "描述", "价格", "属性", "信息", "备注"),
            asList("c|s", "c|s", "c|s", "c|s", "c|s", "c|s", "n"),
            asList(1, "sword", "锋利的剑", "10,20", "1=5|2=7", "{\"a\":1}", "x"));

    /**
     * txt values are replaced in the data by the MD5 of their text and looked up again through the
     * I18n tables.
     */
    static final String SWORD = SecureUtil.md5("锋利的剑");

    @Test
    void exportTableWritesCodeThatLoadsItsData() throws Exception {
        book(dir.resolve("tables/book.xlsx"), "item|物品", ITEM, "equip_info|装备", asList(
                asList("id", "name", "Level", "tags"), asList("int", "str", "int", "strs"),
                asList("编号", "名字", "等级", "标签"), asList("c|s", "c|s", "s", "c"),
                asList(101, "helm", 3, "a,b")));
        // A yml file next to the workbooks becomes a Lua table named after the file.
        Files.writeString(dir.resolve("tables/setting.yml"), "port: 8001\n");
        Files.writeString(dir.resolve("ExportConfig.yml"), "ExcelPath: tables\nOutPutPath: out\n"
                + "JavaPackageName: g\nextends:\n  equip_info: item\n");
        run("org.selnorel.ExportTable");

        String cs = read("out/script/c#/Equip_infoConfig.cs");
        assertTrue(cs.contains("class Equip_infoConfig : ItemConfig") && cs.contains("public string[] Tags;"), cs);
        // The C# loader keys each table by its upper-cased name and each row by Id.
        assertTrue(read("out/script/c#/ClientConfigLoader.cs").contains("EQUIP_INFO[config.Id] = config;"));
        assertFalse(read("out/script/java/ItemConfig.java").contains("memo"));
        // ints "10,20" become a Lua array, the map "1=5|2=7" becomes an integer-keyed table, and
        // json becomes a Lua table.
        assertTrue(read("out/data/lua/ItemConfigTable.lua").contains(
                "cost = {10, 20}, attr = {[1] = 5, [2] = 7}, info = {a=1}, memo = \"x\""));
        assertTrue(read("out/data/lua/settingConfigTable.lua").contains("port=8001"));
        assertTrue(read("out/data/lua/I18nConfigTable.lua").contains("[\"" + SWORD + "\"] = \"锋利的剑\""));
        assertTrue(read("out/data/csv/I18n.csv").contains(SWORD + ";锋利的剑"));

        // A helper in the generated package g compiles together with the loader. The test reaches
        // it only through Function, since the generated types are unknown at test compile time.
        Files.writeString(dir.resolve("out/script/java/P.java"), "package g; public class P implements "
                + "java.util.function.Function<String, String> { public String apply(String d) {"
                + " JavaConfigLoader.load(d); ItemConfig i = JavaConfigLoader.ITEM.get(1);"
                + " Equip_infoConfig e = JavaConfigLoader.EQUIP_INFO.get(101);"
                + " return java.util.Arrays.toString(i.cost) + i.attr + i.info + JavaConfigLoader.I18N.get(i.desc)"
                + " + e.id + e.name + e.level + java.util.Arrays.toString(e.tags); } }");
        compile("out/script/java");
        // The default parent of URLClassLoader is the system class loader, so library classes
        // still resolve from the test classpath.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{dir.resolve("cls").toUri().toURL()})) {
            Function<String, String> p = (Function<String, String>) loader.loadClass("g.P").getConstructor().newInstance();
            // Expected output, in order: cost array, attr map, info json, the I18n text for desc's
            // MD5 key, then equip id, name, level and tags.
            assertEquals("[10, 20]{1=5, 2=7}{\"a\":1}锋利的剑101helm3[a, b]", p.apply(dir + "/out/data/csv"));
        }
    }

    @Test
    void convertUtilWritesClientLuaAndServerCsv() throws Exception {
        // On a Unix file system this Windows-style path is relative, so it resolves inside dir,
        // the working directory in which ConvertUtil runs.
        book(dir.resolve("C:/Users/Administrator/Desktop/gameConfig/item.xlsx"), "item|物品", ITEM, null, null);
        Files.writeString(dir.resolve("C:/Users/Administrator/Desktop/gameConfig/setting.yml"), "port: 8001\n");
        run("org.selnorel.xlsx.ConvertUtil");
        // On Unix a backslash is an ordinary file-name character, so this names one folder with
        // backslashes in its name under dir.
        String out = "C:\\Users\\Administrator\\Desktop\\gameConfig/";
        assertTrue(read(out + "client/item.lua").startsWith("local item = {\n\t[1] = {id = 1, name = \"sword\", desc = \""
                + SWORD + "\", cost = {10, 20}, attr = {[1] = 5, [2] = 7}, info = {a=1}"));
        assertTrue(read(out + "client/setting.lua").contains("port=8001"));
        // The server CSV is ';'-separated, keeps ints and map values as written, and puts the MD5
        // key in place of txt.
        assertTrue(read(out + "server/item.csv").contains("1;sword;" + SWORD + ";10,20;1=5|2=7;"));
        assertTrue(read(out + "server/setting.yml").contains("port: 8001"));
        assertTrue(read(out + "client/i18n.lua").contains("\"锋利的剑\""));
        assertTrue(read(out + "server/i18n.csv").contains(SWORD + ";锋利的剑"));
    }

    @Test
    void csvBuilderWritesClassesThatCompile() throws Exception {
        Files.createDirectories(dir.resolve("design"));
        // Each CSV design file has the same five rows as the workbooks: names, types, remarks,
        // tags, data.
        Files.writeString(dir.resolve("design/item.csv"), "id;name\nint;str\n编号;名字\nc|s;c|s\n1;sword\n");
        // user_bag has no data rows. Its column tagged "c" only (skip) must not appear in the
        // generated class.
        Files.writeString(dir.resolve("design/user_bag.csv"), "user_id;items;skip\nint;ints;str\n用户;物品;x\ns;S;c\n");
        // Arguments: design folder, output folder, package, and a file=parent pair that makes
        // UserBagCsv extend ItemCsv.
        run("org.selnorel.example.tools.CsvGen", "design", "gen", "g", "user_bag.csv=ItemCsv");
        String bag = read("gen/UserBagCsv.java");
        // Snake-case names become CamelCase class and getter names and an upper-case constant.
        assertTrue(bag.contains("class UserBagCsv extends ItemCsv") && bag.contains("String USER_ID = \"user_id\"")
                && bag.contains("public int[] getItems()") && !bag.contains("skip"), bag);
        assertTrue(read("gen/ItemCsv.java").contains("class ItemCsv implements ConfigTable"));
        compile("gen");
    }

    /** Both tools: string values keep ":" and brackets and are escaped, integer keys get brackets. */
    @Test
    void luaKeepsStringValuesAndBracketsIntegerKeys() throws Exception {
        // The data row has quotes, a newline, a backslash, colons and brackets to exercise
        // escaping.
        List<List<?>> rows = asList(asList("id", "name", "desc", "info"), asList("int", "str", "txt", "json"),
                asList("编号", "名字", "描述", "信息"), asList("c|s", "c|s", "c|s", "c|s"),
                asList(1, "say \"hi\"\nC:\\", "他说\"好\"\n", "{\"t\":\"12:30\",\"l\":[\"[x]\"]}"));
        String in = "C:/Users/Administrator/Desktop/gameConfig/", out = "C:\\Users\\Administrator\\Desktop\\gameConfig/";
        // The same input goes to both folders, one for ExportTable and one for ConvertUtil.
        for (String folder : asList("tables/", in)) {
            book(dir.resolve(folder + "item.xlsx"), "item|物品", rows, null, null);
            // The quoted '12:30' must stay a string, and {1: 10} has an integer key.
            Files.writeString(dir.resolve(folder + "setting.yml"), "open: '12:30'\ndrops: {1: 10}\n");
        }
        Files.writeString(dir.resolve("ExportConfig.yml"), "ExcelPath: tables\nOutPutPath: out\nJavaPackageName: g\nextends: {}\n");
        run("org.selnorel.ExportTable");
        run("org.selnorel.xlsx.ConvertUtil");
        // Decoded, name reads "say \"hi\"\nC:\\" in Lua. desc holds the MD5 of the raw text, and
        // json strings keep ":" and brackets.
        String item = "name = \"say \\\"hi\\\"\\nC:\\\\\", desc = \"" + SecureUtil.md5("他说\"好\"\n")
                + "\", info = {t=\"12:30\",l={\"[x]\"}}";
        // The I18n tables hold the original text with quotes and newline escaped.
        String text = "\"他说\\\"好\\\"\\n\"";
        for (String lua : asList(read("out/data/lua/ItemConfigTable.lua"), read(out + "client/item.lua"))) {
            assertTrue(lua.contains(item), lua);
        }
        assertTrue(read("out/data/lua/I18nConfigTable.lua").contains(text));
        assertTrue(read(out + "client/i18n.lua").contains(text));
        for (String lua : asList(read("out/data/lua/settingConfigTable.lua"), read(out + "client/setting.lua"))) {
            // The integer key 1 is written as [1]=10, and the time stays a quoted string.
            assertTrue(lua.contains("open=\"12:30\"") && lua.contains("[1]=10"), lua);
        }
    }

    /** The builders run without exts; CsvBuilder writes UTF-8 where the platform charset is another. */
    @Test
    void buildersRunWithoutExts() throws Exception {
        Files.createDirectories(dir.resolve("design"));
        Files.writeString(dir.resolve("design/item.csv"), "id\nint\n编号\ns\n1\n");
        // With ISO-8859-1 as the platform charset, the Chinese remark must still come out intact.
        run("-Dfile.encoding=ISO-8859-1", NoExts.class.getName(), "csv"); // a JVM option, then the main class
        assertTrue(read("gen/ItemCsv.java").contains("/** 编号 */"));
        book(dir.resolve("tables/book.xlsx"), "item|物品", ITEM, null, null);
        run(NoExts.class.getName(), "xls");
        assertTrue(read("out/data/lua/ItemConfigTable.lua").contains("name = \"sword\""));
    }

    public static class NoExts {
        public static void main(String[] args) throws Exception {
            // user.dir is the working directory set by ProcessBuilder.directory, that is the test
            // folder.
            String dir = System.getProperty("user.dir");
            if (args[0].equals("csv")) {
                CsvBuilder.builder().designSourcePath(dir + "/design").sourcePath(dir + "/gen").packageName("g").build().exec();
            } else {
                ExcelExport.builder().designSourcePath(dir + "/tables").outputPath(dir + "/out").packageName("g").build().exec();
            }
        }
    }

    @Test
    void appRunsProtocOnChangedProtoFiles() throws Exception {
        Files.createDirectories(dir.resolve("src/main/java"));
        Files.createDirectories(dir.resolve("proto"));
        // App finds protoc under the name proto/protoc.exe. This link points it at the system
        // protoc.
        Files.createSymbolicLink(dir.resolve("proto/protoc.exe"), Path.of("/usr/bin/protoc"));
        Path proto = Files.writeString(dir.resolve("proto/move.proto"), "syntax = \"proto3\";\nmessage Move { int32 x = 1; }\n");
        // App prints the protoc command it runs, including the output folder and proto path.
        assertTrue(run("org.selnorel.core.App").contains("--java_out=" + dir + "/src/main/java " + proto));
        File out = dir.resolve("src/main/java/MoveOuterClass.java").toFile();
        // Polls up to 100 × 100 ms for the generated Java file.
        for (int i = 0; i < 100 && !out.exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(out.exists());
        // A second run with the proto unchanged prints no protoc call.
        assertFalse(run("org.selnorel.core.App").contains("protoc.exe"));
        // Appending changes the file's MD5, so the third run calls protoc again.
        Files.writeString(proto, "message Stop {}\n", StandardOpenOption.APPEND);
        assertTrue(run("org.selnorel.core.App").contains("protoc.exe"));
        // proto.back records each proto file name with the MD5 of its latest processed content.
        assertTrue(read("proto.back").contains("move.proto=" + SecureUtil.md5(proto.toFile())));
    }
}
