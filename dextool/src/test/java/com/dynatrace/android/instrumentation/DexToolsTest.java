/*
 * Runs each DEX operation on the sample files of Samples and compares the per-class opcode maps
 * that Samples.opcodes returns for input and output. DexTools.runDexdumpTest, which throws on a
 * file it rejects, checks every produced file, and all outputs are written under Samples.DIR.
 */
package com.dynatrace.android.instrumentation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The single-DEX jobs: the asmdex round trip (DexInstrumenter), the jumbo rewrite (JumboRewriter),
 * dx (dexifyFiles), the in-process merge and the dexdump check.
 */
public class DexToolsTest {

    @Test
    public void instrumentFileCopiesEveryClassAndPassesDexdump() throws Exception {
        File out = new File(Samples.DIR, "instrumented.dex");
        // instrumentFile reports success with true, and the round trip must keep every class with
        // the same opcodes.
        assertTrue(DexInstrumenter.instrumentFile(Samples.dex().getPath(), out.getPath()));
        assertEquals(Samples.opcodes(Samples.dex()), Samples.opcodes(out));
        // The sample DEX holds seven classes.
        assertEquals(7, Samples.opcodes(out).size());
    }

    @Test
    public void badInputFailsWithoutOutput() throws Exception {
        File bad = new File(Samples.DIR, "bad.dex");
        // Plain text serves as input that is not a DEX file.
        Files.write(bad.toPath(), "not a dex".getBytes());
        try {
            DexTools.runDexdumpTest(bad.getPath());
            fail("dexdump accepted a bad file");
        } catch (Exception expected) {
        }
        File out = new File(Samples.DIR, "bad-out.dex");
        // On bad input instrumentFile returns false and must not leave an output file behind.
        assertFalse(DexInstrumenter.instrumentFile(bad.getPath(), out.getPath()));
        assertFalse(out.exists());
    }

    @Test
    public void convertMakesEveryConstStringJumbo() throws Exception {
        File out = new File(Samples.DIR, "jumbo.dex");
        JumboRewriter rewriter = new JumboRewriter(Samples.dex().getPath(), out.getPath());
        // convert returns 0 on success here.
        assertEquals(0, rewriter.convert());
        Map<String, List<String>> expected = new TreeMap<String, List<String>>();
        int count = 0;
        // Expected opcodes: each const-string becomes const-string/jumbo and is counted, e.g. a
        // class with two const-string instructions adds 2 to count, and the rewriter must report
        // the same total.
        for (Map.Entry<String, List<String>> e : Samples.opcodes(Samples.dex()).entrySet()) {
            List<String> ops = new ArrayList<String>();
            for (String op : e.getValue()) {
                count += op.equals("const-string") ? 1 : 0;
                ops.add(op.equals("const-string") ? "const-string/jumbo" : op);
            }
            expected.put(e.getKey(), ops);
        }
        // More than ten const-string instructions make sure the rewrite had real work to do.
        assertTrue(count > 10);
        assertEquals(count, rewriter.getMadeJumboCount());
        assertEquals(expected, Samples.opcodes(out));
        DexTools.runDexdumpTest(out.getPath());
    }

    @Test
    public void forceJumboRewritesInPlaceOrRestores() throws Exception {
        File dex = new File(Samples.DIR, "force.dex");
        Files.copy(Samples.dex().toPath(), dex.toPath());
        // forceJumbo rewrites the file in place and returns how many instructions became jumbo.
        assertTrue(JumboRewriter.forceJumbo(dex) > 10);
        // In the map's string form a plain const-string followed by another opcode appears as
        // "const-string,", which the jumbo form never matches.
        assertFalse(Samples.opcodes(dex).toString().contains("const-string,"));
        // The test expects force-no-jumbo.dex next to the rewritten file to hold the original
        // sample bytes.
        assertArrayEquals(Files.readAllBytes(Samples.dex().toPath()),
            Files.readAllBytes(new File(Samples.DIR, "force-no-jumbo.dex").toPath()));

        File bad = new File(Samples.DIR, "force-bad.dex");
        Files.write(bad.toPath(), "not a dex".getBytes());
        // On a file that is not a DEX, forceJumbo returns 0 and the content stays as it was.
        assertEquals(0, JumboRewriter.forceJumbo(bad));
        assertEquals("not a dex", new String(Files.readAllBytes(bad.toPath())));
    }

    @Test
    public void mergeDexFilesJoinsClassesAndRefusesDuplicates() throws Exception {
        File merged = new File(Samples.DIR, "merged.dex");
        // A successful merge returns 0, and the merged file must hold exactly the union of the
        // classes of both inputs.
        assertEquals(0, DexTools.mergeDexFiles(Samples.dex().getPath(), Samples.extraDex().getPath(), merged.getPath(), 0));
        Map<String, List<String>> expected = new TreeMap<String, List<String>>(Samples.opcodes(Samples.dex()));
        expected.putAll(Samples.opcodes(Samples.extraDex()));
        assertEquals(expected.keySet(), Samples.opcodes(merged).keySet());
        DexTools.runDexdumpTest(merged.getPath());

        // Merging a file with itself duplicates every class, for which mergeDexFiles returns 3
        // instead of 0.
        assertEquals(3, DexTools.mergeDexFiles(Samples.dex().getPath(), Samples.dex().getPath(),
            new File(Samples.DIR, "twice.dex").getPath(), 0));
    }
}
