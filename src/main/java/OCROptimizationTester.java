/*
 * Tests an external image-processing program by running it as a child process, sending it an
 * image's pixels and reading back a processed image. The processed image is then sent to a remote
 * OCR service, and the recognized words are scored against a reference text. run parses the
 * arguments and may pick an image/text pair from a testcase file by seed. It then calls loadImage,
 * execute, loadText and calcScore in that order. These methods share instance state: rows, cols,
 * image, sourceMap, solution, outputPrefix and apiKey, so loadImage must run before execute and
 * calcScore, and loadText before calcScore. Most failures end the JVM through System.exit with a
 * distinct code.
 */
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

public class OCROptimizationTester
    {
        private static final boolean DEBUG = true;
        /**
         * Minimum token length counted on both sides: in the reference total and in OCR matching.
         * Shorter tokens neither earn nor cost score.
         */
        private static final int LENGTH_LIMIT = 3;
        /**
         * Total number of OCR attempts, not extra ones. The do-while decrements before testing, so
         * with 9 the call runs at most 9 times.
         */
        private static final int NUM_OF_RETRIES = 9;
        
        /**
         * CRLF is used for every multipart header, blank separator line and boundary line.
         */
        private static final String LINE_FEED = "\r\n";
        private static final String APIKEY_FIELD = "apikey";
        private static final String IMAGE_FILE_FIELD = "file";
        private static final String CHARSET = "UTF-8";
        /**
         * Can be overridden with the system property ocr.url, for example -Docr.url=... on the
         * java command line.
         */
        private static final String IOD_OCR_URL = System.getProperty("ocr.url", "http://api.idolondemand.com/1/api/sync/ocrdocument/v1");

        /**
         * Child process started by execute; stopSolution destroys it.
         */
        public Process solution;
        public String execCommand;
        public String imageFile;
        public String textFile;
        public String apiKey;
        public String outputPrefix;
        public String testcaseFile;
        public String folder; 
        /**
         * rows and cols are set by loadImage and used by execute to announce the size and by
         * calcScore to rebuild the image.
         */
        public int rows;
        public int cols;
        public int seed;
        /**
         * Flat RGB array in row-major order with three ints per pixel, so its length is
         * rows*cols*3.
         */
        public int[] image;
        /**
         * Maps each reference word to its remaining count. calcScore decrements entries as OCR
         * words match, so the map is consumed by scoring.
         */
        public HashMap<String, Integer> sourceMap;
        
        /**
         * Destroys the child process if one was started, and swallows any exception so error paths
         * can call it freely.
         */
        public void stopSolution()
            {
                try
                 {
                  if (solution!=null)
                    solution.destroy();
                 }
                catch (Exception e)
                 {
                 }
            }
        
        /**
         * Builds a multipart/form-data POST by hand with two parts: the API key as text and the
         * file as binary bytes. On HTTP 200 it extracts the recognized text with getResponse. It
         * returns null on any other status or an IOException, which calcScore treats as a failed
         * attempt and retries.
         */
        public static String callIDOLOnDemand(String apiKey, File imageFile) 
        {
            OutputStream os = null;
            PrintWriter writer = null;
            BufferedReader rd = null;
            FileInputStream fis = null;
            HttpURLConnection conn = null;
            try {
                
                // The boundary is built from the current millis; at 12345 ms it would be
                // "===12345===". It must not occur inside the file bytes.
                String boundary = "===" + System.currentTimeMillis() + "===";
                URL url = new URL(IOD_OCR_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setUseCaches(false);
                // Enabling output turns the request into a POST.
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestProperty("Content-Type","multipart/form-data; boundary=" + boundary);
                // The PrintWriter and the raw stream write to the same connection. Each text
                // section is flushed before raw bytes go out, so the parts arrive in the right
                // order.
                os = conn.getOutputStream();
                writer = new PrintWriter(new OutputStreamWriter(os, CHARSET), true);
                
                /*****************************
                 * insert api key data.
                 *****************************/
                writer.append("--" + boundary).append(LINE_FEED);
                writer.append("Content-Disposition: form-data; name=\"" + APIKEY_FIELD + "\"").append(LINE_FEED);
                writer.append("Content-Type: text/plain; charset=" + CHARSET).append(LINE_FEED);
                writer.append(LINE_FEED);
                writer.append(apiKey).append(LINE_FEED);
                // The writer buffers text. Without this flush, the key part could land after bytes
                // written directly to os.
                writer.flush();

                
                String fileName = imageFile.getName();
                writer.append("--" + boundary).append(LINE_FEED);
                writer.append("Content-Disposition: form-data; name=\"" + IMAGE_FILE_FIELD + "\"; filename=\"" + fileName + "\"").append(LINE_FEED);
                // The content type is guessed from the file extension, for example image/jpeg for
                // a .jpg name.
                writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
                writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
                writer.append(LINE_FEED);
                writer.flush();

                System.err.println("call IDOLOnDemand with filename: " + fileName);



                // The file is copied to the raw stream in 4 KB chunks, bypassing the character
                // writer so the bytes stay unchanged.
                fis = new FileInputStream(imageFile);
                byte[] buffer = new byte[4096];
                int bytesRead = -1;
                while ((bytesRead = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                }
                os.flush();
                fis.close();
                
                // This CRLF ends the file part before the closing boundary.
                writer.append(LINE_FEED);
                writer.flush();
                
                StringBuffer response = new StringBuffer();
                List<String> lines = new ArrayList<String> ();
                writer.append(LINE_FEED).flush();
                // A boundary followed by "--" marks the end of the multipart body. Closing the
                // writer also closes os, which completes the request body.
                writer.append("--" + boundary + "--").append(LINE_FEED);
                writer.close();
                
                // getResponseCode sends the request if needed and waits for the status line.
                int status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String line = null;
                    while ((line = rd.readLine()) != null) {
                        lines.add(line);
                        response.append(line).append(DEBUG ? "\n" : "");
                    }
                    // Only the first line that starts with the text field is used; see
                    // getResponse.
                    return getResponse(lines);
                } else {
                    System.err.println("IO Exception in HTTP Request " + status);
                    return null;
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return null;
            } finally {
                try { if (fis != null) fis.close(); if (rd != null) rd.close(); } catch (IOException e) {}
                if (writer != null) writer.close();
                if (conn != null) conn.disconnect();
            }
        }
        
        /**
         * Scans the response line by line for the first trimmed line starting with the quoted key
         * text. It returns that field's value, or null if no line matches, which leads to a retry.
         * The response must carry the field on its own line with one space after the colon and a
         * trailing quote and comma. JSON escapes such as backslash-n stay in the result as literal
         * characters.
         */
        private static String getResponse(List<String> lines)
        {
            if (lines==null) 
            {
                return null;
            }
            for (int i=0; i<lines.size(); i++)
            {
                String line = lines.get(i);
                if (line==null) continue;
                line = line.trim();
                if (line.startsWith("\"text\":"))
                {
                    // drop the leading "text": " and the last two characters
                    line = line.substring(9);
                    line = line.substring(0, line.length()-2);
                    line = line.trim();
                    return line; 
                }
            }
            
            return null;
        }
        
        /**
         * Replaces real newline characters with spaces so they split like spaces. A null input is
         * returned as is.
         */
        private static String cleanText(String text)
        {
            if (text==null) 
                return text;
            
            text = text.replaceAll("\n", " ");
            return text;
        }
        
        /**
         * Increments the word's count, starting a new key at 1.
         */
        public static void addWord(HashMap<String, Integer> map, String key)
        {
            Integer count = map.get(key);
            if(null != count)
            {
                map.put(key, count + 1);
            }
            else
            {
              map.put(key, 1);
            }
        }
        
        /**
         * Decrements only keys that exist. A count can reach zero while the key stays, and
         * getWordCount's result then blocks further matches.
         */
        public static void removeWord(HashMap<String, Integer> map, String key)
        {
            Integer count = map.get(key);
            if(null != count)
            {
                map.put(key, count - 1);
            }
        }
        
        /**
         * Absent keys read as 0.
         */
        public static int getWordCount(HashMap<String, Integer> map, String key)
        {
            Integer count = map.get(key);
            if(null != count)
            {
              return count;
            }
            
            return 0;
        }

        public static HashMap<String, Integer> parseStringToHash(String input) {
            return parseStringToHash(new HashMap<String, Integer>(), input);
          }
        
        public static HashMap<String, Integer> parseStringToHash(HashMap<String, Integer> map, String input) {
            // The regex splits on a single space or on the two-character sequence backslash-n, as
            // left in the raw JSON text. Two spaces in a row yield an empty token. For example,
            // ab, two spaces, cd, backslash-n, ef gives ab, an empty token, cd, ef.
            final String[] words = input.split("( )|(\\\\n)");
            for(int i=0;i<words.length;i++)
            {
              addWord(map, words[i]);
            }
            
            return map;
          }
        
        /**
         * Reads the whole reference file, joins its lines with spaces and fills sourceMap. It
         * returns the number of tokens at least LENGTH_LIMIT long, which is the reference word
         * total for scoring. Short tokens also enter the map but are never looked up. Exits with
         * 6, 7 or 8 on open, read or close failure.
         */
        public int loadText(String textFile)
        {
            File f = new File(textFile);
            BufferedReader reader = null;
            try
            {
                reader = new BufferedReader(new FileReader(f));
            }
            catch (FileNotFoundException e)
            {
                System.err.println("text file does not exist!");
                System.exit(6);
            }
            StringBuffer buf = new StringBuffer();
            String line;
            try
            {
                while ((line = reader.readLine()) != null)
                {
                    // The appended space keeps the last word of one line apart from the first word
                    // of the next.
                    buf.append(line+" ");
                }
            } 
            catch (IOException e)
            {
                System.out.println("ERROR: error while reading the text file! "+e);
                System.exit(7);
            }
            
            try
            {
                reader.close();
            } 
            catch (IOException e)
            {
                System.out.println("ERROR: error while closing the text file! "+e);
                System.exit(8);
            }
            
            String text = buf.toString();
            text = cleanText(text);
            sourceMap = parseStringToHash(text);
            // Uses the same split as parseStringToHash so the count agrees with the map's tokens.
            String[] words = text.split("( )|(\\\\n)");
            int count = 0;
            for (int i=0; i<words.length; i++)
                if (words[i].length()>=LENGTH_LIMIT)
                    count++;
            return count;
        }

        void loadImage(String imageFile)
            {
                // the image is read into the image array, rows and cols are set from it
                BufferedImage img = null;
        		try{
        		    img = ImageIO.read(new File(imageFile));
        		    // ImageIO.read returns null for formats it cannot decode. Turning that into an
        		    // IOException routes it to the same exit 5 as a missing file.
        		    if (img == null) throw new IOException("unsupported image format");
        		}
        		catch (IOException e){
        			System.err.println("image file does not exist / image is not readable");
        			System.exit(5);
        		}
                rows=img.getHeight();
                cols=img.getWidth();
                // Three ints per pixel, one for each channel.
                image=new int[rows*cols*3];
                System.err.println("rows = "+rows+", cols = "+cols);
            	int ptr=0;
            	int tmp=0;
            	for(int i=0;i<rows;i++)
            	{
            		for(int j=0;j<cols;j++)
            		{
            			// getRGB takes (x, y), so j is the column and i the row. The shifts
            			// extract 8-bit channels and drop alpha: 0xFF336699 gives r=51, g=102,
            			// b=153.
            			tmp = img.getRGB(j,i);
            		    int r = tmp>>16&0xFF;
            		    int g = tmp>>8&0xFF;
            		    int b = tmp&0xFF;
            		    image[ptr++] = r;
            		    image[ptr++] = g;
            		    image[ptr++] = b;
            		}
            	}
            	System.err.println("image successfully loaded from "+imageFile);
            }

        
        
        
        
        /**
         * Protocol with the child: it writes "rows cols" and then every channel value on its own
         * line. It expects exactly rows*cols*3 lines back, each an integer from 0 to 255. An
         * out-of-range value exits -1, and a missing or non-numeric line exits -2. Returns null
         * only when the process cannot be started.
         */
        int[] execute(String command) // process image
            {
                System.err.println("calling "+command);
                solution = null;
                try
                    {
                        solution=Runtime.getRuntime().exec(command);
                    }
                    catch (Exception e)
                    {
                        System.err.println("ERROR: Unable to execute your solution using the provided command: "+command+".");
                        return null;
                    }
                System.err.println("\tprocess created...");
                BufferedReader in = new BufferedReader(new InputStreamReader(solution.getInputStream()));
                // The PrintWriter buffers everything until the flush below. Without that flush the
                // child might never receive the image and would stall before replying.
                PrintWriter out = new PrintWriter(solution.getOutputStream());
                // The child's error stream is handed to an ErrorStreamRedirector started before
                // any input is written.
                new ErrorStreamRedirector(solution.getErrorStream()).start();
                out.write(rows+" "+cols+"\n");
            	for(int i=0;i<image.length;i++){
        			out.write(image[i]+"\n");
        		}
                out.flush();
                System.err.println("\timage written...");
                
                // reading the solution results
                int result[]=new int[rows*cols*3];
    			for(int i=0;i<result.length;i++){
    				try{
    					// At end of stream readLine gives null, and parseInt throws on it. That
    					// lands in the catch as the not-enough-lines error.
    					int val=Integer.parseInt(in.readLine());
    					if(val<0 || val>255){
    						System.err.println("ERROR: rbg values should lie in 0-255.");
    						stopSolution();
    						System.exit(-1);
    					}
    					result[i]=val;
    				}
    				catch(Exception e){
    					System.err.println("ERROR: no enough valid lines in your rgb output");
    					stopSolution();
    					System.exit(-2);
    				}
    			}
                
                System.err.println("\timage returned...");
            	// The child is destroyed as soon as all values are read, whether or not it would
            	// have exited on its own.
            	stopSolution();
            	System.err.println("\tprocess destroyed...");
                System.err.println("calling ends");
                
                return result;
            }
        
                                            
        /**
         * Wraps the OCR call so any unchecked exception also becomes null, which keeps the retry
         * loop in calcScore going.
         */
        public static String getOCRText(String result, String apiKey)
            {
                try
                    {
                        return callIDOLOnDemand(apiKey, new File(result));
                    }
                catch (Exception e)
                    {
                        e.printStackTrace();
                        System.err.println("ERROR: error while using the OCR API");
                        return null;
                    }
            }
        
        /**
         * Rebuilds the returned pixels into an image, saves it as JPG, runs OCR with retries,
         * saves the OCR text and scores it. totalWords is decremented for each match, so it ends
         * as the count of missed reference words. The score is 2e6*c/(2c+missed+wrong). For 10
         * reference words with 8 matched and 1 wrong: 16e6/19 ≈ 842105. A perfect match gives
         * 1000000. With no qualifying words on either side the expression is 0/0, which is NaN in
         * double arithmetic.
         */
        public double calcScore(int[] result, int totalWords)
            {
                BufferedImage img = new BufferedImage(cols, rows , BufferedImage.TYPE_INT_RGB);
            	int ptr = 0;
                for(int i=0;i<rows;i++)
                {
                	for(int j=0;j<cols;j++)
                	{
        		    int r = result[ptr++];
        		    int g = result[ptr++];
        		    int b = result[ptr++];
        		    // run has already checked each value is 0 to 255, so the three shifted
        		    // channels never overlap.
        		    img.setRGB(j,i,(r<<16)+(g<<8)+b);
                	}
                }
                try {
                    // save the result image
                    ImageIO.write(img, "JPG", new File(outputPrefix+".jpg"));
                } catch (IOException e) {
                    System.err.println("Unable to output results");
                    System.exit(-1000);
                }
                
                String ocr_txt = null;
                int retries = NUM_OF_RETRIES;
                do {
                    ocr_txt = getOCRText(outputPrefix+".jpg", apiKey);
                }
                while (ocr_txt==null && --retries>0); 
                if (ocr_txt==null) {
                    System.err.println("ERROR: Call to IDOL OnDemand failed after " + NUM_OF_RETRIES + " retries.");
                    System.exit(-1000);
                }
                
                FileWriter fw = null;
                try {
                    // The raw OCR text is saved as the prefix plus .ocr.txt for inspection.
                    fw = new FileWriter(new File(outputPrefix+".ocr.txt"));
                    fw.write(ocr_txt);
                    fw.close();
                    } 
                catch (IOException e)
                    {
                        System.err.println("ERROR: cannot create ocr output file.");
                        e.printStackTrace();
                        System.exit(-1000);
                    }
                
                String[] words = cleanText(ocr_txt).split("( )|(\\\\n)");
                double correctWords = 0;
                double wrongWords = 0;
                for (int i=0; i<words.length; i++)
                    {
                    if (words[i].length()>=LENGTH_LIMIT) 
                        {
                            // Each match consumes one occurrence. A word present twice in the
                            // reference can match twice; a third OCR copy counts as wrong.
                            if(getWordCount(sourceMap,words[i]) > 0) 
                            {
                                correctWords++; 
                                totalWords--;
                                removeWord(sourceMap,words[i]);
                            }
                            else 
                                wrongWords++;
                        }
                    }
                return 2E6*correctWords/(2*correctWords+totalWords+wrongWords);
            }

        
        public void run(String args[])
            {
                outputPrefix = "your";
                seed = 1;
                testcaseFile = "examples.txt";
                folder = "";
                for (int i=0; i<args.length; i++)
                    {
                        if (args[i].equals("-exec"))
                            execCommand = args[++i];
                        else if (args[i].equals("-testcase"))
                            testcaseFile = args[++i];
                        else if (args[i].equals("-folder"))
                            folder = args[++i];
                        else if (args[i].equals("-seed"))
                            seed = Integer.parseInt(args[++i]);
                        else if (args[i].equals("-image"))
                            imageFile = args[++i];
                        else if (args[i].equals("-text"))
                            textFile = args[++i];
                        else if (args[i].equals("-key"))
                            apiKey = args[++i];
                        else if (args[i].equals("-o"))
                            outputPrefix  = args[++i];
                        else 
                            System.err.println("WARNING: unknown argument "+args[i]+".");
                    }
                if (execCommand==null)
                    {
                        System.err.println("ERROR: You did not provide the command to execute your solution."+
                                           "Please use -exec <command> for this.");
                        System.exit(1);
                    }
                if (imageFile==null && textFile!=null)
                    {
                        System.err.println("ERROR: You did not provide the image file path."+
                                        "Please use -image <image file path> for this.");
                        System.exit(2);
                    }
                if (textFile==null && imageFile!=null)
                    {
                        System.err.println("ERROR: You did not provide the text file path."+
                                        "Please use -text <text file path> for this.");
                        System.exit(3);
                    }
                if (apiKey==null)
                    {
                        System.err.println("ERROR: You did not provide the api key."+
                                           "Please use -key <api key> for this.");
                        System.exit(4);
                    }
                try
                    {
                        if (imageFile==null || textFile ==null)
                            {
                                BufferedReader testcaseReader = new BufferedReader(new FileReader(testcaseFile));
                                for (int i=0; i<seed; i++)
                                    {
                                        imageFile = folder+testcaseReader.readLine();
                                        textFile = folder+testcaseReader.readLine();
                                    }
                                testcaseReader.close();
                                System.err.println("Seed = "+seed+"\nimageFile = "+imageFile+"\ntextFile = "+textFile);
                            }
                        loadImage(imageFile);
                        // A null result means the process could not be started at all.
                        int result[] = execute(execCommand);
                        if (result == null) {
                            System.exit(-3);
                        }
                        // double check resulting image size
                        if (result.length != image.length) {
                            System.err.println("ERROR: wrong result image length!");
                            System.exit(-100);
                        }
                        for (int i=0; i<result.length; i++) {
                             if (result[i]<0 || result[i]>255) {
                                 System.err.println("ERROR: wrong rgb values in the result image!");
                                 System.exit(-101);
                             }
                        }
                        // The reference text is loaded only after the child has produced its
                        // image; the word total is then passed into scoring.
                        int totalWords = loadText(textFile);
                        double score = calcScore(result, totalWords);
                        // ok, print the score
                        System.err.println("Your score = "+score);
                    }
                catch (Exception e)
                    {
                        System.err.println("ERROR: Unexpected error while running your test case.");
                        e.printStackTrace();
                        // Any unexpected exception still kills the child so it does not outlive
                        // the tester.
                        stopSolution();
                    }
                System.err.println("done.");
            }
        /**
         * Runs one test case with the command-line arguments on a new instance.
         */
        public static void main(String[] args)
            {
                OCROptimizationTester ocrot = new OCROptimizationTester();
                ocrot.run(args);
            }
    }
