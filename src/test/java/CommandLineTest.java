/*
 * Runs the tester in a child JVM with no OCR address and checks that each incomplete command line
 * or invalid solution output ends it with its own exit status and a matching message on standard
 * error. Every case goes through TesterRun.run and is judged by assertRefused, and the cases that
 * need a readable image get one from tinyImage in the per-test temporary folder.
 */
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Incomplete command lines and bad answers of a solution; no OCR is reached. */
public class CommandLineTest
    {
        @Rule
        public TemporaryFolder tmp = new TemporaryFolder();

        /**
         * Writes a 2x2 PNG whose pixels are all zero (black), a readable image that lets a run get
         * past the image check.
         */
        private String tinyImage() throws Exception
            {
                File f = tmp.newFile("tiny.png");
                ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", f);
                return f.getPath();
            }

        /**
         * The tester's standard error is passed as the assertion message, so a failure shows what
         * it actually printed.
         */
        private static void assertRefused(TesterRun run, int status, String message)
            {
                assertEquals(run.err, status, run.status);
                assertTrue(run.err, run.err.contains(message));
            }

        @Test
        public void incompleteCommandLinesAreRefused() throws Exception
            {
                // By these expectations -exec is checked first, and a lone -image or -text demands
                // the other, while with neither of them the key is asked for.
                assertRefused(TesterRun.run(null), 1, "Please use -exec <command>");
                assertRefused(TesterRun.run(null, "-exec", "cat", "-text", "t.txt"), 2, "Please use -image <image file path>");
                assertRefused(TesterRun.run(null, "-exec", "cat", "-image", "i.png"), 3, "Please use -text <text file path>");
                TesterRun noKey = TesterRun.run(null, "-exec", "cat", "-frobnicate");
                assertRefused(noKey, 4, "Please use -key <api key>");
                assertTrue(noKey.err, noKey.err.contains("WARNING: unknown argument -frobnicate."));
                // Status 5 is expected both for a path that does not exist and, next, for an
                // existing text file that is no image.
                assertRefused(TesterRun.run(null, "-exec", "cat", "-key", "k", "-image", tmp.getRoot() + "/none.png", "-text", "t.txt"),
                              5, "image file does not exist / image is not readable");
                assertRefused(TesterRun.run(null, "-exec", "cat", "-key", "k", "-image", "examples/case1.txt", "-text", "t.txt"),
                              5, "image file does not exist / image is not readable");
                // With a valid image the run gets as far as the text file check.
                assertRefused(TesterRun.run(null, "-exec", "sh examples/identity.sh", "-key", "k", "-image", tinyImage(), "-text", tmp.getRoot() + "/none.txt"),
                              6, "text file does not exist!");
            }

        @Test
        public void badAnswersAreRefused() throws Exception
            {
                String image = tinyImage();
                // yes 300 prints 300 endlessly, above the 0-255 range; echo 5 below gives a single
                // line, far too few values.
                assertRefused(TesterRun.run(null, "-exec", "yes 300", "-key", "k", "-image", image, "-text", "t.txt"),
                              255, "ERROR: rbg values should lie in 0-255.");
                assertRefused(TesterRun.run(null, "-exec", "echo 5", "-key", "k", "-image", image, "-text", "t.txt"),
                              254, "ERROR: no enough valid lines in your rgb output");
                // A command that cannot be started is checked only by its message, not by its
                // status.
                TesterRun missing = TesterRun.run(null, "-exec", tmp.getRoot() + "/no-such-solution", "-key", "k", "-image", image, "-text", "t.txt");
                assertTrue(missing.err, missing.err.contains("ERROR: Unable to execute your solution using the provided command"));
            }
    }
