import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Scoring through the OCR stand-in (stubs/OcrService.java on tesseract), and giving up without it. */
public class ScoringTest
    {
        private static Process service;
        private static String ocrUrl;

        @Rule
        public TemporaryFolder tmp = new TemporaryFolder();

        private static int freePort() throws Exception
            {
                try (ServerSocket s = new ServerSocket(0))
                    {
                        return s.getLocalPort();
                    }
            }

        @BeforeClass
        public static void startService() throws Exception
            {
                int port = freePort();
                // The output, with standard error merged into it, is discarded, so the child never
                // blocks on a full pipe.
                service = new ProcessBuilder(TesterRun.JAVA, "stubs/OcrService.java", String.valueOf(port))
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                ocrUrl = "http://localhost:" + port + "/";
                // Polls up to 300 times with 100 ms pauses, about 30 seconds; the first successful
                // connection shows the server is listening and ends the setup.
                for (int i = 0; i < 300; i++)
                    {
                        try (Socket s = new Socket("localhost", port))
                            {
                                return;
                            }
                        catch (Exception e)
                            {
                                Thread.sleep(100);
                            }
                    }
                throw new AssertionError("OCR stand-in did not start");
            }

        @AfterClass
        public static void stopService()
            {
                service.destroy();
            }

        private static double score(TesterRun run)
            {
                assertEquals(run.err, 0, run.status);
                int at = run.err.indexOf("Your score = ");
                assertTrue(run.err, at >= 0);
                // 13 is the length of "Your score = "; for "Your score = 954545.45\n" this parses
                // 954545.45. A score with no newline after it would make substring throw.
                return Double.parseDouble(run.err.substring(at + 13, run.err.indexOf('\n', at)));
            }

        @Test
        public void scoresASolutionOnAnImageAndItsText() throws Exception
            {
                String prefix = tmp.getRoot() + "/out";
                TesterRun run = TesterRun.run(ocrUrl, "-exec", "sh examples/identity.sh", "-key", "anykey",
                                              "-image", "examples/case1.png", "-text", "examples/case1.txt", "-o", prefix);
                // A score above 900000 is expected, and the -o prefix must yield a non-empty .jpg
                // and an .ocr.txt holding the recognized text.
                assertTrue(run.err, score(run) > 900000);
                assertTrue(new File(prefix + ".jpg").length() > 0);
                assertTrue(new String(Files.readAllBytes(new File(prefix + ".ocr.txt").toPath())).contains("quick brown fox"));

                // The script reads rows and cols from the first line, skips the rows*cols*3 input
                // values and prints 255 as many times, an all-white picture that must score
                // exactly 0 (the third argument is a delta of 0).
                File white = tmp.newFile("white.sh");
                Files.write(white.toPath(), ("read rows cols\nhead -n $((rows * cols * 3)) > /dev/null\n"
                                             + "yes 255 | head -n $((rows * cols * 3))\n").getBytes());
                assertEquals(0.0, score(TesterRun.run(ocrUrl, "-exec", "sh " + white, "-key", "anykey",
                                                      "-image", "examples/case1.png", "-text", "examples/case1.txt", "-o", prefix)), 0);
            }

        @Test
        public void scoreCountsMatchedUnmatchedAndWrongWords() throws Exception
            {
                // "lazy" is read but not in the text (wrong), "zebra" is in the text but not read
                // (unmatched); 21 words of 3 or more characters match: 2e6*21/(42+1+1).
                File text = tmp.newFile("zebra.txt");
                Files.write(text.toPath(), new String(Files.readAllBytes(new File("examples/case1.txt").toPath()))
                            .replace("lazy", "zebra").getBytes());
                TesterRun run = TesterRun.run(ocrUrl, "-exec", "sh examples/identity.sh", "-key", "anykey",
                                              "-image", "examples/case1.png", "-text", text.getPath(), "-o", tmp.getRoot() + "/out");
                // 2E6*21/44 is about 954545.4545, checked to within 1e-6.
                assertEquals(2E6 * 21 / 44, score(run), 1e-6);
            }

        @Test
        public void scoresATestCaseOfTheTestCaseFile() throws Exception
            {
                // -seed 2 alone is expected to pick examples/case2.png and case2.txt; below,
                // -testcase with -folder "./" prefixes both paths with ./ and reports seed 1.
                TesterRun run = TesterRun.run(ocrUrl, "-exec", "sh examples/identity.sh", "-key", "anykey", "-seed", "2",
                                              "-o", tmp.getRoot() + "/out");
                assertTrue(run.err, run.err.contains("Seed = 2\nimageFile = examples/case2.png\ntextFile = examples/case2.txt"));
                assertTrue(run.err, score(run) > 900000);

                run = TesterRun.run(ocrUrl, "-exec", "sh examples/identity.sh", "-key", "anykey", "-testcase", "examples.txt",
                                    "-folder", "./", "-o", tmp.getRoot() + "/out");
                assertTrue(run.err, run.err.contains("Seed = 1\nimageFile = ./examples/case1.png\ntextFile = ./examples/case1.txt"));
                assertTrue(run.err, score(run) > 900000);
            }

        @Test
        public void givesUpWhenTheServiceCannotBeReached() throws Exception
            {
                // freePort gives a port nobody listens on, so every request is refused and the
                // tester must quit with status 24 after its retries.
                TesterRun run = TesterRun.run("http://localhost:" + freePort() + "/", "-exec", "sh examples/identity.sh", "-key", "anykey",
                                              "-image", "examples/case1.png", "-text", "examples/case1.txt", "-o", tmp.getRoot() + "/out");
                assertEquals(run.err, 24, run.status);
                assertTrue(run.err, run.err.contains("ERROR: Call to IDOL OnDemand failed after 9 retries."));
            }
    }
