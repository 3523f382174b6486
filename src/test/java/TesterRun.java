/*
 * Builds a command of java -cp target/classes, the optional -Docr.url property,
 * OCROptimizationTester and the given arguments, runs it from the current directory with output
 * discarded and standard error written to a temporary file, and returns the exit status and error
 * text once it ends within 120 seconds.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;

/**
 * Runs the built tester in a child JVM from the project root, as its users do, and keeps its
 * exit status and standard error.
 */
class TesterRun
    {
        static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

        int status;
        String err;

        static TesterRun run(String ocrUrl, String... args) throws Exception
            {
                List<String> command = new ArrayList<String>(Arrays.asList(JAVA, "-cp", "target/classes"));
                if (ocrUrl != null)
                    command.add("-Docr.url=" + ocrUrl);
                command.add("OCROptimizationTester");
                command.addAll(Arrays.asList(args));
                // A file instead of a pipe means the child cannot block on a full buffer, and its
                // output stays readable after a forced kill.
                File errFile = File.createTempFile("tester", ".err");
                Process p = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(errFile).start();
                boolean ended = p.waitFor(120, TimeUnit.SECONDS);
                if (!ended)
                    p.destroyForcibly();
                TesterRun run = new TesterRun();
                run.err = new String(Files.readAllBytes(errFile.toPath()));
                errFile.delete();
                // err is read before this assert so a timeout message includes it; exitValue comes
                // after because it throws on a process that is still running.
                assertTrue("tester did not end: " + run.err, ended);
                run.status = p.exitValue();
                return run;
            }
    }
