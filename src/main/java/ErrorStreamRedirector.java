import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Copies the solution's error stream to System.err line by line until it ends, so the child
 * never blocks on a full error pipe.
 */
public class ErrorStreamRedirector extends Thread
    {
        /**
         * Default charset decoding; the copy ends when readLine gives null at end of stream.
         */
        private final BufferedReader reader;

        public ErrorStreamRedirector(InputStream is)
            {
                reader = new BufferedReader(new InputStreamReader(is));
                // Daemon, so a child that never closes its error stream cannot keep the JVM from
                // exiting.
                setDaemon(true);
            }

        public void run()
            {
                try
                    {
                        String line;
                        while ((line = reader.readLine()) != null)
                            System.err.println(line);
                        reader.close();
                    }
                catch (IOException e)
                    {
                    }
            }
    }
